/*
 * Runs a tile-map battle: it loads a stage's units, trigger table and bytecode script, handles
 * keys, advances animation and enemy AI each frame, draws every screen, and saves or restores
 * progress in a record store. The integer state drives everything: setState does a state's entry
 * work, onKey its input, updateAction its per-frame progress and paint its drawing, while
 * runScript executes opcodes as long as state is STATE_START. A unit's action passes through
 * choosing, moving, a command menu, targeting, a battle scene and resolveAttack. Units sit at
 * index id - 1, and tileInfo keeps each tile's terrain and occupant id, which every move must
 * update.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Graphics;

/**
 * The fields are shared by the input, update, paint and script paths, and many are reused across
 * states. For example, selectedRow is a menu row, then an item number once an item is confirmed,
 * and a two-line dialogue page while someone speaks. Read a field's meaning from the state it is
 * used in.
 */
public final class BattleGame {
    /**
     * Current stage number. loadData reads this stage's block, saveGame stores it as the first
     * header byte, and winning advances it, folding 21 back to 17 and, at the end of a turn,
     * turning 18 into 99.
     */
    private int stage;
    private TileMap camera;
    /**
     * Map size in tiles, copied from the camera by initBoard; every tile index in this class is y
     * * mapWidth + x.
     */
    private int mapWidth;
    private int mapHeight;
    private Image cursorImage;
    /**
     * Script-controlled value that opcode 22 changes and clamps to 0..100 and opcode 20 can
     * compare; resetState starts it at 50 and the header record saves it.
     */
    private int meter;
    /**
     * One byte per map tile: the top three bits are the terrain class, where 0 blocks movement and
     * spawning, and the low five bits are the occupying unit's id, 0 when empty. Because of this,
     * unit ids must stay below 32.
     */
    private byte tileInfo[];
    private static Random random = new Random();
    /**
     * Stage and turn of the two save slots as pairs [stage, turn]; a -1 stage marks an empty slot.
     * loadSaveData fills it when the slot screen opens.
     */
    private int[] campaignSlots;
    private int skillCost;
    /**
     * Name and description for each skill id, two strings per id, so a skill's name is at id * 2
     * and its text at id * 2 + 1.
     */
    public final String skillTable[] = new String[]{"CONSCRIPTION", "$Conscript soldiers, complement military strength ",
        "DAHUIFU", "$nothing ",
        "FLAME", "$Damages a single enemy by using fire ",
        "FIRE", "$Damages enemies within the certain area by using fire ",
        "MORALE BOOST", "$Raises the fight and morale of soldiers ",
        "CONFUSION ", "$Demoralizes the enemy, decrease their morale ",
        "FLASH HIT", "$Damage bonus given to cavalry units ",
        "FORCE RAID", "$Power bonus which increase one attack ",
        "ARROW RAIN", "$A continuous long range arrow attack within a specific area ",
        "QUICK ARROW", "$Begins shooting at the enemy while moving at high speed ",
        "MANOEUVRE", "$Afresh stand-by by using the army which has been finished the task ",
        "WHIRLPOOL", "$Create a whirlpool in the water in a specified area to attack the enemy ",
        "ROCKSLIDE", "$Use a rockslide to attack the enemy ",
        "SHENXING", "$nothing ",
        "CHIHUAN", "$nothing ",
        "GUHUO", "$nothing ",
        "BINGSHAN", "$nothing ",
        "CEFAN", "$nothing ",
        "WEIZHUANG", "$nothing ",};
    /**
     * Five ints per skill id: the category at offset 0, which picks the branch in resolveAttack
     * and is 0 for skills used on the user's own side; a subtype; two effect parameters; and the
     * skill-point cost at offset 4. Skills with an id above 12 are paid from counters instead of
     * points.
     */
    private int skillCosts[] = new int[]{0, 0, 0, 240, 15, 0, 0, 2, 3, 20,
        1, 0, 4, 6, 12, 1, 0, 5, 5, 25,
        0, 1, 8, 1, 25, 2, 0, 0, 5, 10,
        1, 1, 4, 4, 20, 1, 1, 5, 5, 25,
        1, 1, 5, 5, 25, 3, 1, 4, 5, 20,
        0, 2, 0, 0, 15, 1, 0, 4, 6, 15,
        1, 1, 4, 7, 10, 0, 3, 4, 1, 10,
        4, 0, 5, 3, 18, 5, 1, 4, 7, 10,
        0, 3, 4, 7, 10, 1, 2, 3, 7, 10,
        0, 4, 3, 7, 10,};
    /**
     * Name and description pairs indexed by item number, matching the stock counts in actionUses.
     */
    public final String[] itemTable = new String[]{
        "FLAG", "$Recovers a limited amount of military strength ",
        "KING SYMBOL", "$Recovers a large amount of military strength ",
        "ANCIENT $POTION", "$Recovers a limited amount of skill ",
        "PILL", "$Recovers a large amount of skill ",
        "GINSENG", "$Recovers all of your skill ",
        "DRUMSTICK", "$Recovers a limited amount of the life of military officers ",
        "QIANG DRUG", "$Recovers a large amount of the life of military officers ",
        "SHUPI", "$NOTING ", "YECAI", "$NOTHING ", "JINGANGWAN", "$NOTHING "};
    /**
     * Two ints per item: the effect kind that resolveAttack switches on (0 troops, 1 skill points,
     * 2 life and physical force, 3 status, 4 full troops and a status reset) and its amount.
     */
    private int itemEffects[] = new int[]{0, 300, 0, 200, 1, 33, 1, 66, 1,
        100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};
    /**
     * Script-running state: update runs runScript while it holds, and paint draws nothing.
     */
    private static final int STATE_START = 13;
    private int max_option;
    /**
     * Value handed to the owner through getBattleState. The value 4 also makes scripted moves
     * return to the script instead of opening menus, both in updateAction and in setState(4).
     */
    private int battleState;
    private int charList[];
    /**
     * Stage bytecode from loadData. runScript executes it from pc, and the trigger table lives at
     * scriptOffset. Opcode 17 and fired triggers write back into it, which is why saveGame stores
     * the trigger flags.
     */
    private byte[] script;
    private Image bossImage;
    private Image enemyImage;
    /**
     * Box style from opcode 6: 0 and 1 draw the dialogue box at the top, 2 at the bottom, and any
     * other value draws no box.
     */
    private int introStage;
    private int introTick;
    private int battleType;
    private int attackTargetCount;
    private int skillCount;
    private int activeItems;
    private int targetChoice;
    private int targetChoiceCount;
    private int rangeRadius;
    private int rangeBtm;
    private int rangeCount;
    /**
     * Skill codes per unit type. Each byte holds the skill id in its upper five bits, read as
     * (code & 0xff) >>> 3, and in its low three bits the rank that the unit's level must exceed. A
     * byte of 83 would give id 10 and require a level above 3.
     */
    public final byte unitSkills[][] = new byte[][]{
        {40, 32, 84, 2},
        {20, 0, 41, 82},
        {17, 2, 41, 29, 104, 112},
        {19, 4, 55},
        {97, 60},
        {40, 73, -120, -112},
        {40, 35, 102, 120, -128},
        {89, 67},
        {17, 40, 93, 70},
        {53},
        {50, 4},
        {40, 97, 28},
        {42, 76},
        {48, 56, 0}, // 13
        {24, 16, 0},
        {96, 48, 0},
        {16, 32, 48, 0},
        {40, 0},
        {24, 0},
        {48, 0}, //19
        {24, 0},
        {96, 0},
        {48, 0},
        {48, 0},
        {96, 0},
        new byte[0],
        new byte[0],
        new byte[0],
        {96},
        new byte[0],
        new byte[0],
        {48},
        {40, 0},
        {16, 0},};
    private byte bgData[];
    private int busyState, heldKey, repeatTimer;
    /**
     * What the camera scroll follows: the map cursor normally, and the walking unit during state
     * 1.
     */
    private Mover activeCursor;
    private int cursorMoveSpeed;
    /**
     * 5x5 grid of bitmasks centred on the attacker; bit n of a cell is set when attack pattern n
     * reaches that cell.
     */
    private final int attackRangePatterns[] = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55,
        0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0,
        0,
    };
    /**
     * Map cursor in pixel coordinates. Its move mode is nonzero while it slides between tiles, and
     * onKey ignores commands during that slide.
     */
    private Mover cursor;
    private int tileWidth;
    private int tileHeight;
    /**
     * Units indexed by id - 1. Entries may be null, and dead units stay in the array, so every
     * loop checks both.
     */
    private Unit[] units;
    private Image backgroundImage;
    private int originY;
    private Unit[] reserveUnits;
    /**
     * Stored officer stats, ten ints for each of the 13 roster kinds: level, provisions, troop
     * type, troops, attack, defense, intelligence, command, morale and max troops, in that order
     * at kind * 10.
     */
    private int[] unitStats;
    /**
     * Uses left of the six consumable skills, ids 13 to 18 at index id - 13. They are refilled to
     * 3 for each stage, and counters[3] also chooses the fire slot.
     */
    private byte[] counters;
    /**
     * Three fire slots of four bytes each: turns left, the centre tile index as two big-endian
     * bytes, and a mask of which of the eight neighbours burn.
     */
    private byte[] fireTimers;
    private byte turnSide;
    private int[] effectsUnused;
    private boolean paused;
    /**
     * Stock of each item by item number. activeItems counts the entries above zero, so it must be
     * updated whenever a count crosses zero.
     */
    private byte[] actionUses;
    /**
     * Eight short map effects of three ints each: map x, map y and a frame counter. A slot draws
     * while its counter is below 5.
     */
    private int[] effects;
    /**
     * 9x9 grid of bitmasks centred on the caster; bit n of a cell is set when skill id n reaches
     * it.
     */
    private final int skillAreaPatterns[] = {0, 0, 0, 16640, 17152, 16640, 0, 0, 0,
        0, 0, 0, 16640, 83724, 16640, 0, 0, 0,
        0, 0, 0, 17672, 515367, 17672, 0, 0, 0,
        16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640,
        17152, 83724, 515367, 523511, 19, 523511, 515367, 83724, 17152,
        16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640,
        0, 0, 0, 17672, 515367, 17672, 0, 0, 0,
        0, 0, 0, 16640, 83724, 16640, 0, 0, 0,
        0, 0, 0, 16640, 17152, 16640, 0, 0, 0};
    /**
     * 3x3 grid for items: bit 0 marks the unit's own tile and its four neighbours.
     */
    private final int pathTargets[] = {0, 1, 0, 1, 1, 1, 0, 1, 0};
    /**
     * Damage percentages indexed 6 * attacker class + defender class. They are read with & 0xFF,
     * so a stored -126 counts as 130.
     */
    private final byte attackFactors[] = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80,
        100, -126, 100, 80, 80, 110, 70, -126, 120, 100, 110, 80,
        120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};
    /**
     * Terrain percentages indexed 6 * (terrain - 1) + class, for terrain classes 1 to 7, read in
     * the same unsigned way.
     */
    private final byte damageFactors[] = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80,
        105, 90, 110, 70, 80, 70, 70, 120, 90, 80, 80, 120, 80, 120,
        80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60};
    /**
     * Offset of the trigger table in script: a count byte, then entries of type 1 (flag, x, y,
     * jump), 2 (granary, x, y, jump), 3 (turn, jump) or 4 (flag, unit id, x, y, jump). Each jump
     * is four bytes, so the entries take 8, 8, 6 and 9 bytes.
     */
    private int scriptOffset;
    private String[] dialogLines;
    /**
     * Movement cost per terrain class and movement class, indexed (terrain - 1) * 3 + class.
     */
    private final int moveCosts[] = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
    /**
     * Living units on the player's side; when this or enemyCount drops to zero, defeat or victory
     * is declared.
     */
    private int playerCount;
    /**
     * Roster officers spawned with stored stats in this battle, with the sums of their levels,
     * troop-weighted strength and troops. scaleToRosterAverage and the battle sprite count divide
     * by these sums.
     */
    private int rosterCount;
    private int rosterLevelSum;
    private int rosterStrengthSum;
    private int rosterTroopSum;
    private int enemyCount;
    /** Unit count taken from playerCount or enemyCount when the turn changes. */
    private int activeCount;
    /**
     * Index in units of the unit that is acting or being examined.
     */
    private int activeIndex;
    /**
     * Targets of the current action. Slot 0 is the main target, or the negative 9x9 cell picked
     * for the fire skill and later its tile index. The other slots hold extra targets or burning
     * tiles, and nine slots fit a main target plus eight neighbours.
     */
    private int[] candidateUnits;
    private String message;
    /**
     * Movement points left on each of the 41 cells within four steps of the active unit, indexed
     * by cellIndex; -1 means unreachable.
     */
    private byte[] reachMap;
    /**
     * Turn shown on the banner and stored in saves. The value 0 marks the end-of-stage save prompt
     * and a save made there.
     */
    private int turnNumber;
    /**
     * Next unused tile in pathBuffer for the members of a spawned group.
     */
    private int spawnTileIndex;
    private int menuScroll;
    /**
     * Four ints per granary: owner (0 enemy, 1 ours, any other value burned), tile x, tile y and
     * provisions. It is null when the stage has none.
     */
    private int[] granaries;
    private byte[][] mapLayers;
    private int viewX;
    private int viewY;
    /**
     * Saved in the header as byte 13, which is 0 when this is true.
     */
    private boolean hardMode;
    /**
     * Bit i is cleared while officer kind i is picked on the selection screen; deployUnit spawns
     * the offered kinds whose bit is clear.
     */
    private int unpickedMask;
    private int frameCounter;
    /**
     * Shared countdown and frame counter: AI delays in states 4 and 8, fire animation length in
     * state 24, and blinking markers in menus.
     */
    private int animFrame;
    private boolean showGrid;
    private boolean confirmPending;
    private byte[][] dialogData;
    private int dialogIndex;
    private int dialogLine;
    private int shakeX;
    private int shakeY;
    /**
     * Up to four tile indices of the planned walk, stored from the destination back toward the
     * unit; -1 entries are empty or already walked.
     */
    private int[] pathTiles;
    private int bonusPoints;
    private int rewardPoints;
    private int goldAmount;
    private Image mapImage;
    private Image statusImage;
    private int availableMask; // 고를 수 있는 항목의 비트 마스크
    /**
     * Preview units for the selection screen, one per offered kind; paint builds them lazily.
     */
    private Unit[] allies;
    private int maxPicks; // 고를 수 있는 최대 수
    private int pickedCount; // 현재 고른 수
    private int selectedRow; // 선택한 메뉴 줄 번호
    /**
     * Stat page on the selection screen and half-page on the unit info screen.
     */
    private int optionCount;
    /**
     * First visible row of whichever scrolled list is open.
     */
    private int scrollOffset;
    /**
     * Confirm prompt choice: 0 none, 1 and 2 the two options, while 3 and 4 make the message page
     * end the stage.
     */
    private byte menuChoice;
    private int choiceCount;
    /**
     * Label index and jump target pairs for the choice list of opcode 10.
     */
    private int[] codePairs;
    /**
     * Whether the defender strikes back in a normal attack. It is set when both troop types give
     * the same SpriteSheet.isAllowed(1, ...) answer and the defender has provisions.
     */
    private boolean counterAttack;
    /**
     * Label index of the success condition text.
     */
    private int conditionIndex;
    private boolean playerTurn; // 현재 턴인 쪽
    /**
     * Strings of the stage; labels[0] is shown as the stage title.
     */
    private String[] labels;
    private int[] targetPattern; // 현재 쓰이는 대상 패턴
    private int anchorY;
    /**
     * Number of filled entries in candidateUnits; 0 while no target is picked.
     */
    private int candidateCount;
    /**
     * Current screen and phase; change it through setState so that the entry work runs.
     */
    private int state;
    /**
     * State to return to after an info page, a message or a script. For a chosen target, it is
     * also the state that target had when picked.
     */
    private int nextState;
    /**
     * Pixel position the active unit started its move from, used to undo the move.
     */
    private int moveStartX;
    private int moveStartY;
    /**
     * Kind of action: 0 stand by, 1 attack, 2 skill, 3 item, 4 duel.
     */
    private int attackMode;
    /**
     * Officer-skill requests for the next clash: bit 0 for the active unit, bit 1 for its main
     * target. resolveAttack clears them after a normal attack.
     */
    private int officerSkillFlags;
    /**
     * Script program counter, an index into script.
     */
    private int pc;
    /**
     * System menu rows; row 3 is blank because paint draws the music setting in its place.
     */
    private String[] systemMenuItems = {"NEXT TURN", "SUCCESS CONDITION", "SAVE GAME", "", "HELP", "MAIN MENU"};
    /**
     * Frame counter of the battle scene in state 16.
     */
    private int battleFrame;
    /**
     * Lines from TextRenderer.splitLines for whichever panel is open.
     */
    private byte[][] messageLines;
    /**
     * Dialogue animation: negative while the box opens, 0 while text is shown, positive while the
     * next lines scroll in.
     */
    private int dialogScroll;
    private byte menuFlag;
    /**
     * Groups of 1-based unit ids that share AI changes and morale losses.
     */
    private byte[][] groupTable;
    private Image overlayImage;
    private Image bannerImage;
    /**
     * Speaker of the current dialogue: a commander index when 0 or more, a fixed title for -1 and
     * for -3 to -8.
     */
    private int speakerId;
    /**
     * Speaker of the previous dialogue line, kept by opcode 6.
     */
    private int messageTimer;
    private Image panelImage;
    private byte[] mapTiles;
    /**
     * Next effects slot used for the walking dust.
     */
    private int clickState;
    /**
     * Battle-scene sprites of the main target's side, drawn on the right.
     */
    private AnimatedSprite[] rightSprites;
    /**
     * Battle-scene sprites of the active unit's side, drawn on the left.
     */
    private AnimatedSprite[] leftSprites;
    private byte[] pathBuffer; // x/y pairs of free tiles found for spawning
    private int unitCount;
    private int unitCursor;
    private int unitPhase;
    private int reserveCount;
    private int reserveCursor;
    private int reservePhase;
    private int[] valueBuffer;
    private byte[] unitFlags;
    private byte phase;
    private boolean busy;
    private int[] rangeCells;
    private int targetX;
    private int targetY;
    private int targetIndex;
    /**
     * Frames to wait after the cursor stops before the tile info panel appears.
     */
    private int infoPanelDelay;
    /**
     * Chance in percent that the duel is fought, computed while the duel target is displayed.
     */
    private int duelChance;
    private int scrollX;
    private int scrollY;
    private int turn;
    private int subMode;
    private int menuCount;
    private int menuColumnOffset;
    /**
     * Duel outcome: -1 fought, 0 the opponent ran away, 1 the active unit lost, 2 the target lost.
     */
    private int combatResult;
    /**
     * Set when the current duel strike is a powerful hit.
     */
    private boolean powerfulHit;
    /**
     * Set when the current duel strike misses.
     */
    private boolean missed;
    private Image iconImage;
    private int[] valueTable;
	private Image spriteImage;
	private int cursorTile;
	private int selectedTile;
	private int[] tileData;
	private int[] rangeMap;
	private int menuTop;
    private Image highImage;
    private Image traitImage;
    private int[] markerValues;
   /**
    * Order value of the leader who just fell, recorded before the script runs.
    */
   private int leaderSlot;

    /**
     * Allocates the arrays that persist across stages and saves; map-bound data comes from
     * initBoard and loadData.
     */
    public BattleGame() {
        camera = new TileMap();
        pathTiles = new int[4];
        unitStats = new int[130];
        counters = new byte[6];
        fireTimers = new byte[12];
        campaignSlots = new int[]{-1, -1, -1, -1};
    }

    /**
     * Loads the stage map into the camera and creates the per-battle cursor and buffers. loadSave
     * and the script both need this, and loadData, done first.
     */
    public final void initBoard() {
        camera.loadMap(stage);
        camera.setScrollStep(6);
        effects = new int[24];
        for (int i = 0; i < 8; i++) {
            // Each effect slot starts at frame 4, one frame before it stops drawing.
            effects[(i * 3) + 2] = 4;
        }

        candidateUnits = new int[9];
        mapWidth = camera.getMapWidth();
        mapHeight = camera.getMapHeight();
        tileHeight = camera.getTileHeight();
        this.tileWidth = camera.getTileWidth();
        cursor = new Mover();
        cursor.setSpeed(6);
        activeCursor = cursor;
        // 41 cells cover every offset within Manhattan distance 4 of the unit.
        reachMap = new byte[41];
        tileInfo = camera.getAttributeBytes();
        turnNumber = 1;
    }

    /**
     * Starts a new campaign: default item stock, cleared officer stats, full consumable skills and
     * no fires, then hands control to the stage script.
     */
    public final void resetState() {
        // Starting stock: two of item 0 and one of item 2.
        actionUses = new byte[]{2, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        hardMode = false;
        meter = 50;
        originY = 60;
        for (int i1 = 0; i1 < unitStats.length; i1++) {
            unitStats[i1] = 0;
        }
        for (int i1 = 0; i1 < counters.length; i1++) {
            counters[i1] = 3;
        }
        for (int i1 = 0; i1 < fireTimers.length; i1++) {
            fireTimers[i1] = 0;
        }
        activeItems = 0;
        for (int i1 = 0; i1 < actionUses.length; i1++) {
            if (actionUses[i1] > 0) {
                activeItems++;
            }
        }
        // Scripted moves return to the script instead of opening menus.
        battleState = 4;
        setState(STATE_START);
    }

    /**
     * Restores save slot slot from records 1 + 6 * slot to 6 + 6 * slot. With inBattle false, only
     * campaign values are read and the stage script starts fresh. The stage's script, granaries,
     * map and cursor must already be set up. Any exception is printed, and fields keep whatever
     * was read up to that point.
     */
    public final void loadSave(int slot, boolean inBattle) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("ki", true);
            byte[] record = recordstore.getRecord(1 + (6 * slot));
            // Bytes are masked with 0xff so that values from 128 to 255 come back positive.
            meter = record[1] & 0xff;
            originY = record[2] & 0xff;
            if (inBattle) {
                rosterCount = record[3] & 0xff;
                rosterLevelSum = record[4] & 0xff;
                // Four bytes are read big-endian: bytes 1, 2, 3, 4 give 0x01020304.
                rosterStrengthSum = ((record[5] & 0xff) << 24)
                        + ((record[6] & 0xff) << 16)
                        + ((record[7] & 0xff) << 8)
                        + ((record[8] & 0xff) << 0);
                rosterTroopSum = ((record[9] & 0xff) << 24)
                        + ((record[10] & 0xff) << 16)
                        + ((record[11] & 0xff) << 8)
                        + ((record[12] & 0xff) << 0);
            }
            // Matching saveGame, a 0 byte means hard mode.
            hardMode = record[13] == 0;
            record = recordstore.getRecord(2 + (6 * slot));
            // Each stat is two bytes with the high byte first, and the six counters follow the 260
            // stat bytes.
            for (int i1 = 0; i1 < unitStats.length; i1++) {
                unitStats[i1] = ((record[(i1 * 2) + 0] & 0xff) << 8) + ((record[(i1 * 2) + 1] & 0xff) << 0);
            }
            for (int i1 = 0; i1 < counters.length; i1++) {
                counters[i1] = record[(unitStats.length * 2) + i1];
            }
            if (inBattle) {
                record = recordstore.getRecord(3 + (6 * slot));
                byte count = record[0];
                // A count byte, then two bytes per granary value; the count must fit the array
                // that loadData created.
                for (int i1 = 0; i1 < count; i1++) {
                    granaries[i1] = ((record[(i1 * 2) + 1] & 0xff) << 8) + ((record[(i1 * 2) + 2] & 0xff) << 0);
                }
            }
            record = recordstore.getRecord(4 + (6 * slot));
            // Saved counts are added to the current stock. When the stock is null it is first
            // created empty, so the result equals the saved counts.
            if (actionUses == null) {
                // The record holds the item counts followed by the twelve fire bytes, so its
                // length minus twelve is the number of items.
                actionUses = new byte[record.length - fireTimers.length];
            }
            activeItems = 0;
            for (int i1 = 0; i1 < actionUses.length; i1++) {
                actionUses[i1] += record[i1];
                if (actionUses[i1] > 0) {
                    activeItems++;
                }
            }
            for (int i1 = 0; i1 < fireTimers.length; i1++) {
                // Fire slots survive only within a battle; a stage start loads them as zero.
                fireTimers[i1] = inBattle ? record[i1 + actionUses.length] : 0;
            }
            // each entry of four bytes: turns left, packed tile index (two bytes), mask of the eight neighbours
            for (int i1 = 0; i1 < 3; i1++) {
                if (fireTimers[i1 * 4] > 0) {
                    if (fireTimers[i1 * 4] != 0) {
                        // Tiles burning at save time are blocked again on the freshly loaded map:
                        // always the centre, and each neighbour whose mask bit is set.
                        int j1 = ((fireTimers[i1 * 4 + 1] & 255) << 8) + (fireTimers[i1 * 4 + 2] & 255);
                        int j1y = j1 / mapWidth;
                        int j1x = j1 % mapWidth;
                        int yxi = 0;
                        for (int xi = -1; xi < 2; xi++) {
                            for (int yi = -1; yi < 2; yi++) {
                                // The centre test short-circuits before the bit counter advances,
                                // so bits 0 to 7 map to the eight neighbours in the same order
                                // that setState(24) assigned them.
                                if ((xi != 0 || yi != 0) && (fireTimers[i1 * 4 + 3] & (1 << yxi++)) == 0) {
                                    continue;
                                }
                                clearTile(j1x + xi, j1y + yi);
                            }
                        }
                    }
                }
            }
            if (inBattle) {
                record = recordstore.getRecord(5 + (6 * slot));
                byte unitCount = record[0];
                int i2 = 1;
                // Each present unit is a flag byte of 1 plus 45 data bytes, and an absent slot is
                // a single 0 byte. The layout must match saveGame exactly.
                units = new Unit[unitCount];
                for (int j2 = 0; j2 < unitCount; j2++) {
                    if (record[i2++] == 1) {
                        int troops = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int maxTroops = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int experience = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte level = record[i2++];
                        byte supply = record[i2++];
                        int attack = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int baseAttack = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int defense = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int baseDefense = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int command = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int morale = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        // Current morale is cast to short so that a saved negative value survives.
                        short currentMorale = (short) (((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0));
                        byte status = record[i2++];
                        byte converted = record[i2++];
                        boolean enemy = record[i2++] == 1;
                        byte aiType = record[i2++];
                        byte kind = record[i2++];
                        byte skillPoints = record[i2++];
                        byte id = record[i2++];
                        byte troopType = record[i2++];
                        int strength = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte life = record[i2++];
                        int order = ((record[i2++] & 255) << 24)
                                + ((record[i2++] & 255) << 16)
                                + ((record[i2++] & 255) << 8)
                                + ((record[i2++] & 255) << 0);
                        int px = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int py = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte direction = record[i2++];
                        byte flags = record[i2++];
                        int intelligence = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        units[j2] = new Unit(troops, maxTroops, experience, level, supply, attack, baseAttack, defense, baseDefense,
                                command, morale, status, converted, kind, skillPoints, id, troopType, strength, life, order, px, py, flags, intelligence);
                        units[j2].setMorale(currentMorale);
                        units[j2].setEnemy(enemy);
                        units[j2].setAiType(aiType);
                        units[j2].setDirection(direction);
                        units[j2].setSpeed(6);
                        // Only living units are placed on the map and counted. The last player
                        // unit that can still act becomes the active unit.
                        if (units[j2].isAlive()) {
                            setOccupant(px / tileWidth, py / tileHeight, id);
                            if (units[j2].isEnemy()) {
                                enemyCount++;
                            } else {
                                playerCount++;
                                if (units[j2].canAct()) {
                                    activeCount++;
                                    activeIndex = j2;
                                }
                            }
                        }
                    }
                }
                byte condRecord[] = recordstore.getRecord(6 + (6 * slot));
                int i3 = 1;
                // Walks the trigger table with the same entry sizes as checkTileEvents. It writes
                // back the one saved flag byte of type 1 and type 4 entries and skips the
                // placeholder byte of types 2 and 3.
                int j3 = scriptOffset;
                byte condCount = script[scriptOffset];

                // restore the saved values into the condition entries of the script
                for (int k3 = 0; k3 < condCount; k3++) {
                    int condType = script[++j3];
                    if (condType == 1) {
                        j3++;
                        script[j3] = condRecord[i3++];
                        j3 += 6;
                    } else if (condType == 2) {
                        j3 += 7;
                        i3++;
                    } else if (condType == 3) {
                        j3 += 5;
                        i3++;
                    } else if (condType == 4) {
                        j3++;
                        script[j3] = condRecord[i3++];
                        j3 += 7;
                    }
                }

                // The turn number is the last byte of the record.
                turnNumber = condRecord[condRecord.length - 1];
                playerTurn = true;
                cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                cursor.setKind(9);
                camera.setViewCenter(cursor.getX(), cursor.getY());
                battleState = 0;
                // The battle resumes on the player's map state with the cursor on the active unit.
                setState(0);
            } else {
                battleState = 4;
                setState(STATE_START);
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 키 입력 처리. 키: 0 위, 1 아래, 2 왼쪽, 3 오른쪽, 4 메뉴, 5 취소, 6 정보, 7 결정
     */
    public final int onKey(int keyCode) {
        if (this.cursor.getMoveMode() != 0) { // 이동중일 때에는 다른 명령은 쓰지 않는다
            return keyCode;
        }
        // Returns keyCode when a cursor step was started or one is already running, and -1
        // otherwise. The key meanings are listed in the comment above.
        switch (this.state) {
            case 0:
            case 4:
                if (!this.playerTurn) { // 플레이어 턴이 아닐 때는 입력도 안됨
                    return -1;
                }
                switch (keyCode) {
                    case -1:
                        // Key release (-1) stops edge scrolling.
                        this.camera.setScrollDirection(0);
                        return -1;
                    case 0:
                        // Each arrow moves the cursor one tile unless it is at the map edge; the
                        // move directions are 1 up, 2 down, 3 left and 4 right.
                        if (this.cursor.getY() / this.tileHeight > 0) {
                            this.cursor.startMove(1, this.tileHeight);
                            return keyCode;
                        }
                        return -1;
                    case 1:
                        if (this.cursor.getY() / this.tileHeight < this.mapHeight - 1) {
                            this.cursor.startMove(2, this.tileHeight);
                            return keyCode;
                        }
                        return -1;
                    case 2:
                        if (this.cursor.getX() / this.tileWidth > 0) {
                            this.cursor.startMove(3, this.tileWidth);
                            return keyCode;
                        }
                        return -1;
                    case 3:
                        if (this.cursor.getX() / this.tileWidth < this.mapWidth - 1) {
                            this.cursor.startMove(4, this.tileWidth);
                            return keyCode;
                        }
                        return -1;
                    case 4: // 시스템 메뉴
                        if (this.state == 0 && this.camera.getScrollDirection() == 0) {
                            this.setState(19);
                        }
                        return -1;
                    case 5: // 돌아오기
                        if (this.state == 4) {
                            // During destination choice, the unit's id is written back to its
                            // tile, because entering state 4 cleared it.
                            this.setOccupant(this.units[this.activeIndex].getX() / this.tileWidth,
                                this.units[this.activeIndex].getY() / this.tileHeight,
                                this.units[this.activeIndex].getId());
                        } else {
                            this.selectNextUnit();
                        }
                        this.setState(10);
                        return -1;
                    case 6: { // 커서 위치의 유닛 정보
                        // Divides the cursor position by 24 to find its tile; the stored id is
                        // 1-based, so -1 means no unit.
                        int unitIndex = this.getOccupant(this.cursor.getX() / 24, this.cursor.getY() / 24) - 1;

                        if (unitIndex >= 0) {
                            this.nextState = this.state; // 돌아갈 상태를 저장
                            this.setState(17);
                            this.selectedRow = 0;
                            this.optionCount = 0;
                            // Page 2 of the info screen shows these lines.
                            this.messageLines = TextRenderer.splitLines(0,
                                "$" + this.units[unitIndex].getName(), 118);
                        }
                        return -1;
                    }
                    case 7: {
                        int cursorX = this.cursor.getX() / this.tileWidth;
                        int cursorY = this.cursor.getY() / this.tileHeight;
                        int occupant = this.getOccupant(cursorX, cursorY);

                        if (this.state == 4) { // 이동할 곳을 고르는 중
                            // The destination must be empty and inside the flood-filled reach.
                            if (occupant != 0 || !this.isReachable(cursorX, cursorY)) {
                                return -1;
                            }
                            this.setState(1);
                        } else {
                            // Only a living unit of the side in turn that can still act may be
                            // chosen. isEnemy equal to playerTurn means the unit belongs to the
                            // other side.
                            if (occupant == 0
                                || this.units[occupant - 1].isEnemy() == this.playerTurn
                                || !this.units[occupant - 1].isAlive()
                                || !this.units[occupant - 1].canAct()) {
                                return -1;
                            }
                            this.activeIndex = occupant - 1;
                            this.setState(4);
                        }
                        return -1;
                    }
                    default:
                        return -1;
                }

            case 2: // 명령 메뉴
                switch (keyCode) {
                    case 0:
                        // Up attacks; it is only possible when state 2 found targets in range.
                        if (this.attackTargetCount > 0) {
                            this.attackMode = 1;
                            this.targetPattern = this.attackRangePatterns;
                            this.targetChoice = 0;
                            this.targetChoiceCount = this.attackTargetCount;
                            this.cursor.setKind(11);
                            this.candidateCount = 0;
                            this.setState(8);
                            break;
                        }
                        return -1;
                    case 1:
                        // Down stands by: the unit targets itself, and state 3 finishes its turn.
                        this.attackMode = 0;
                        this.candidateUnits[0] = this.activeIndex;
                        this.units[this.activeIndex].setKind(3);
                        this.setState(3);
                        break;
                    case 2:
                        if (this.skillCount > 0) {
                            this.setState(18);
                            break;
                        }
                        return -1;
                    case 3:
                        // Right opens items, with selectedRow starting on the first item in stock.
                        if (this.activeItems > 0) {
                            // 첫 번째로 가진 아이템을 고른다
                            this.selectedRow = 0;
                            while (this.actionUses[this.selectedRow] == 0) {
                                this.selectedRow++;
                            }
                            this.setState(21);
                            break;
                        }
                        return -1;
                    case 5: // 이동 취소, 원래 위치로 되돌린다
                        // Cancel undoes the walk. It clears the new tile, puts the unit, cursor
                        // and view back at the start, and reopens destination choice, which clears
                        // the start tile again and recomputes the reach.
                        this.clearOccupant(this.units[this.activeIndex].getX() / this.tileWidth,
                            this.units[this.activeIndex].getY() / this.tileHeight);
                        this.units[this.activeIndex].setPosition(this.moveStartX, this.moveStartY);
                        this.cursor.setPosition(this.moveStartX, this.moveStartY);
                        this.camera.setViewCenter(this.moveStartX, this.moveStartY);
                        this.setState(4);
                        break;
                    default:
                        return -1;
                }
                return -1;

            case 7:
                switch (keyCode) {
                    case 7:
                        // With turnNumber 0 the banner shows message instead of a turn number;
                        // confirming moves to turn 1 and keeps the banner up.
                        if (this.turnNumber == 0) {
                            this.turnNumber++;
                            break;
                        }
                        this.selectNextUnit();
                        this.activeCursor = this.cursor;
                        this.setState(10);
                        break;
                    default:
                        break;
                }
                return -1;

            case 8: // 대상 선택
                if (!this.playerTurn) {
                    return -1;
                }
                switch (keyCode) {
                    case 0:
                    case 2:
                        // Adding count - 1 before the modulo steps backwards without going
                        // negative: choice 0 of 3 becomes 2.
                        this.targetChoice = (this.targetChoice + this.targetChoiceCount - 1) % this.targetChoiceCount;
                        break;
                    case 1:
                    case 3:
                        this.targetChoice = (this.targetChoice + 1) % this.targetChoiceCount;
                        break;
                    case 5:
                        this.setState(2);
                        this.cursor.setKind(9);
                        break;
                    case 7:
                        // A negative main target is an empty cell chosen for the fire skill, which
                        // state 24 handles.
                        if (this.candidateUnits[0] < 0) {
                            this.setState(24);
                            this.cursor.setKind(9);
                        } else {
                            // The target's current state is kept so that a target on the acting
                            // side can get it back after the action.
                            this.nextState = this.units[this.candidateUnits[0]].getState();
                            this.collectCandidates();
                            if (this.attackMode == 1) {
                                // 같은 종류의 공격이고 반격할 수 있으면 반격한다
                                this.counterAttack = SpriteSheet.isAllowed(1, this.units[this.activeIndex].getTroopType())
                                        == SpriteSheet.isAllowed(1, this.units[this.candidateUnits[0]].getTroopType())
                                    && this.units[this.candidateUnits[0]].getProvisions() > 0;
                            } else {
                                this.counterAttack = false;
                            }
                            this.setState(3);
                        }
                        this.units[this.activeIndex].setKind(2);
                        break;
                    default:
                        break;
                }
                return -1;

            case 9:
                switch (keyCode) {
                    case 0:
                    case 1:
                        // While the confirm prompt is open, up and down flip between its two
                        // options.
                        if (this.menuChoice == 1) {
                            this.menuChoice = 2;
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.menuChoice = 1;
                            break;
                        }
                        if (this.menuChoice == 0) {
                            if (keyCode == 1) {
                                // Otherwise, up and down page through the three stat pages.
                                this.optionCount = Math.min(this.optionCount + 1, 2);
                                break;
                            }
                            this.optionCount = Math.max(this.optionCount - 1, 0);
                        }
                        break;
                    case 2:
                        if (this.menuChoice == 0) {
                            // Left and right move along the officer row. Four officers fit on
                            // screen, so the window scrolls one officer at a time.
                            this.selectedRow = Math.max(this.selectedRow - 1, 0);
                            if (this.selectedRow < this.scrollOffset) {
                                this.scrollOffset = this.selectedRow; // 한 줄 스크롤
                            }
                        }
                        break;
                    case 3:
                        if (this.menuChoice == 0) {
                            this.selectedRow = Math.min(this.selectedRow + 1, this.choiceCount - 1);
                            if (this.selectedRow > this.scrollOffset + 4 - 1) {
                                this.scrollOffset = this.selectedRow + 1 - 4; // 한 줄 스크롤
                            }
                        }
                        break;
                    case 4:
                    case 7: {
                        if (this.menuChoice == 1) { // YES
                            this.menuChoice = 0;
                            this.setState(STATE_START);
                            this.allies = null;
                            break;
                        }
                        if (this.menuChoice == 2) { // NO
                            this.menuChoice = 0;
                            break;
                        }
                        // Maps the selected row to an officer kind: it is the selectedRow-th set
                        // bit of availableMask, so with bits 0, 2 and 5 set, row 1 is kind 2.
                        // Picking clears the bit in unpickedMask only while fewer than maxPicks
                        // are picked, and picking again restores it.
                        int selection = 0;
                        for (int i = 0; i < 13; i++) {
                            if ((1 << i & this.availableMask) != 0) {
                                if (selection == this.selectedRow) {
                                    if ((this.unpickedMask & 1 << i) == 0) {
                                        this.pickedCount--;
                                        this.unpickedMask ^= 1 << i;
                                        break;
                                    }
                                    if (this.pickedCount < this.maxPicks) {
                                        this.pickedCount++;
                                        this.unpickedMask ^= 1 << i;
                                    }
                                    break;
                                }
                                selection++;
                            }
                        }
                        break;
                    }
                    case 5:
                        if (this.menuChoice == 0) {
                            this.menuChoice = 1;
                        }
                        break;
                    default:
                        break;
                }
                return -1;

            case 11:
                if (keyCode == 7) {
                    // The stage was already advanced by the victory. Stages 99 and 18 end here
                    // with a battleState for the owner, and any other stage frees the map and
                    // sprite images and asks to save.
                    if (this.stage == 99) {
                        this.reset();
                        this.actionUses = null;
                        this.battleState = 3;
                    } else if (this.stage == 18) {
                        this.reset();
                        this.battleState = 1;
                    } else {
                        this.camera.unloadTileImages();
                        AnimatedSprite.releaseAllImages();
                        this.setState(23);
                    }
                }
                return -1;

            case 12:
                if (keyCode == 7) {
                    this.reset();
                    this.actionUses = null;
                    this.battleState = 2;
                }
                return -1;

            case 14:
                if (keyCode == 7) {
                    // Lines show two at a time. If lines remain after the current pair, confirm
                    // starts the scroll animation instead of closing.
                    if (this.selectedRow * 2 < this.messageLines.length - 2) {
                        if (this.dialogScroll == 0) {
                            this.dialogScroll = 1;
                        }
                        return -1;
                    }
                } else if (keyCode != 5) {
                    return -1;
                }
                this.setState(STATE_START);
                return -1;

            case 15:
                if (keyCode == 7) {
                    // Jumps the script to the target paired with the chosen row.
                    this.pc = this.codePairs[this.selectedRow * 2 + 1];
                    this.setState(STATE_START);
                } else if (keyCode == 0) {
                    this.selectedRow = (this.selectedRow + this.choiceCount - 1) % this.choiceCount;
                } else if (keyCode == 1) {
                    this.selectedRow = (this.selectedRow + 1) % this.choiceCount;
                }
                return -1;

            case 16:
                // Cancel skips the battle scene, except in a duel.
                if (keyCode == 5 && this.attackMode != 4) {
                    this.setState(27);
                } else if (keyCode == 7 && this.attackMode == 1 && this.battleFrame < 64) {
                    // Confirm before frame 64 requests the officer skill for the player's unit:
                    // the attacker on the player's turn, the defender otherwise.
                    if (this.playerTurn
                        && this.units[this.activeIndex].getSpecialType() == 1
                        && this.units[this.activeIndex].getRage() > 20) {
                        this.officerSkillFlags |= 1;
                    }
                    if (!this.playerTurn
                        && this.units[this.candidateUnits[0]].getSpecialType() == 1
                        && this.units[this.candidateUnits[0]].getRage() > 20) {
                        this.officerSkillFlags |= 2;
                    }
                }
                return -1;

            case 17: // 유닛 정보창
                if (keyCode == 5) {
                    this.setState(this.nextState);
                } else if (keyCode == 2) {
                    // Adding 2 modulo 3 steps back through the three pages.
                    this.selectedRow = (this.selectedRow + 2) % 3;
                    this.optionCount = 0;
                } else if (keyCode == 3) {
                    this.selectedRow = (this.selectedRow + 1) % 3;
                    this.optionCount = 0;
                } else if (keyCode == 0 && this.optionCount == 1) {
                    this.optionCount = 0;
                } else if (keyCode == 1 && this.optionCount == 0
                    && (this.messageLines.length > 5 || this.selectedRow != 2)) {
                    // Down opens the second half of a page only where one exists; page 2 needs
                    // more than five lines.
                    this.optionCount = 1;
                }
                return -1;

            case 18: { // 스킬 메뉴
                final int unitType = this.units[this.activeIndex].getType();

                if (keyCode == 7) { // 스킬을 사용할 때
                    int row = 0;
                    // Finds the selected row and accepts it only if the unit's level exceeds the
                    // row's rank threshold. A locked row falls through to the duel check, which
                    // returns because the row is not the last one.
                    while (row < this.skillCount) {
                        final int skillId = (this.unitSkills[unitType][row] & 0xff) >>> 3;

                        if (this.units[this.activeIndex].getLevel() <= (this.unitSkills[unitType][row] & 7)
                            || this.selectedRow != row) {
                            row++;
                            continue;
                        }

                        boolean hasSkill;
                        // Ids 13 and up spend a use from counters; the others need the skill
                        // points at offset 4.
                        if (skillId > 12) { // 횟수제 스킬
                            hasSkill = this.counters[skillId - 13] > 0;
                        } else { // 스킬 포인트 비교
                            hasSkill = this.units[this.activeIndex].getSkillPoints() >= this.skillCosts[skillId * 5 + 4];
                        }

                        if (hasSkill) {
                            // Category 0 skills target the user's own side, which also decides the
                            // cursor look.
                            boolean ownSide = this.skillCosts[skillId * 5] == 0;
                            this.attackTargetCount = this.countTargets(
                                this.units[this.activeIndex].getX() / this.tileWidth,
                                this.units[this.activeIndex].getY() / this.tileHeight,
                                this.skillAreaPatterns, skillId, ownSide);

                            if (this.attackTargetCount > 0) {
                                this.attackMode = 2;
                                this.targetPattern = this.skillAreaPatterns;
                                this.targetChoice = 0;
                                this.targetChoiceCount = this.attackTargetCount;

                                if (ownSide) {
                                    this.cursor.setKind(10);
                                } else {
                                    this.cursor.setKind(11);
                                }

                                this.candidateCount = 0;
                                this.setState(8);
                            } else {
                                // Skill 16 targets empty cells, so its failure message differs.
                                this.messageLines = TextRenderer.splitLines(0,
                                    skillId == 16
                                    ? "$No empty place " :
                                    "$No aim ", 112);
                            }
                        } else if (skillId > 12) {
                            this.messageLines = TextRenderer.splitLines(0,
                                "$No enough skill point ", 112);
                        } else {
                            this.messageLines = TextRenderer.splitLines(0,
                                "$No enough skill point ", 112);
                        }

                        break;
                    }

                    // 마지막 줄은 결투 신청
                    if (this.selectedRow != this.skillCount) {
                        return -1;
                    }
                    // A duel costs a third of the unit's maximum skill points and needs targets in
                    // attackTargetCount.
                    if (this.units[this.activeIndex].getSkillPoints()
                        < this.units[this.activeIndex].getMaxSkillPoints() / 3) {
                        this.messageLines = TextRenderer.splitLines(0,
                            "$No enough skill point ", 112);
                        return -1;
                    }
                    if (this.attackTargetCount <= 0) {
                        this.messageLines = TextRenderer.splitLines(0,
                            "$No aim ", 112);
                        return -1;
                    }

                    this.attackMode = 4;
                    this.targetPattern = this.attackRangePatterns;
                    this.targetChoice = 0;
                    this.targetChoiceCount = this.attackTargetCount;
                    this.cursor.setKind(11);
                    this.candidateCount = 0;
                    this.setState(8);
                } else if (keyCode == 1) {
                    // Rows run from 0 to skillCount, the last being the duel. Two rows are
                    // visible, so the window follows the selection.
                    this.selectedRow = Math.min(this.skillCount, this.selectedRow + 1);

                    if (this.selectedRow - this.scrollOffset > 1) {
                        this.scrollOffset = this.selectedRow - 1;
                    }

                    // 계급이 충분하면 스킬 설명, 아니면 경고
                    if (this.selectedRow < this.skillCount) {
                        if (this.units[this.activeIndex].getLevel()
                            > (this.unitSkills[unitType][this.selectedRow] & 7)) {
                            this.messageLines = TextRenderer.splitLines(0,
                                this.skillTable[((this.unitSkills[unitType][this.selectedRow] & 0xff) >>> 3) * 2 + 1],
                                112);
                            return -1;
                        }
                        this.messageLines = TextRenderer.splitLines(0,
                            "$Rank too low ", 112);
                        return -1;
                    }
                    this.messageLines = TextRenderer.splitLines(0,
                        "$Invite opponent's military officer to a duel ", 112);
                    return -1;
                } else if (keyCode == 0) {
                    this.selectedRow = Math.max(this.selectedRow - 1, 0);

                    if (this.selectedRow < this.scrollOffset) {
                        this.scrollOffset = this.selectedRow;
                    }

                    if (this.selectedRow < this.skillCount) {
                        if (this.units[this.activeIndex].getLevel()
                            > (this.unitSkills[unitType][this.selectedRow] & 7)) {
                            this.messageLines = TextRenderer.splitLines(0,
                                this.skillTable[((this.unitSkills[unitType][this.selectedRow] & 0xff) >>> 3) * 2 + 1],
                                112);
                            return -1;
                        }
                        this.messageLines = TextRenderer.splitLines(0,
                            "$Rank too low ", 112);
                        return -1;
                    }
                    this.messageLines = TextRenderer.splitLines(0,
                        "$Invite opponent's military officer to a duel ", 112);
                    return -1;
                } else if (keyCode == 5) {
                    this.setState(2);
                }

                return -1;
            }

            case 19: // 시스템 메뉴
                if (keyCode == 7) {
                    switch (this.selectedRow) {
                        case 0: // next turn
                            this.setState(5);
                            break;
                        case 1: // 성공 조건
                            // Shows the stage title and its success condition; the page returns to
                            // this menu when closed.
                            this.messageLines = TextRenderer
                                .splitLines(0, "$" + this.labels[0]
                                        + " &$SUCCESS CONDITION: $"
                                        + this.labels[this.conditionIndex] + " ", 120);
                            this.nextState = this.state;
                            this.setState(20);
                            break;
                        case 2: // save game
                            this.setState(22);
                            break;
                        case 3:
                            // Row 3 is the music toggle drawn in place of its blank label.
                            MainCanvas.toggleSound();
                            break;
                        case 4: // help
                            // battleState 5 hands control to the owner for the HELP row; entering
                            // state 19 again resets it to 0.
                            this.battleState = 5;
                            break;
                        case 5: // main menu
                            this.reset();
                            this.actionUses = null;
                            this.battleState = 6;
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == 5) {
                    this.setState(0);
                } else if (keyCode == 1) {
                    this.selectedRow = (this.selectedRow + 1) % this.systemMenuItems.length;
                } else if (keyCode == 0) {
                    this.selectedRow = (this.selectedRow + this.systemMenuItems.length - 1)
                        % this.systemMenuItems.length;
                }
                return -1;

            case 20:
                if (keyCode == 7) {
                    // menuChoice 3 or 4 marks a page that ends the stage or returns to the main
                    // menu.
                    if (this.menuChoice == 3) {
                        this.reset();
                        this.battleState = 1;
                    } else if (this.menuChoice == 4) {
                        this.reset();
                        this.actionUses = null;
                        this.battleState = 6;
                    } else {
                        this.setState(this.nextState);
                    }
                } else if (keyCode == 1 && this.messageLines.length > 10) {
                    // Ten lines fit on the page, so scrolling stops once the last line is visible.
                    this.scrollOffset = Math.min(this.scrollOffset + 1, this.messageLines.length - 10);
                } else if (keyCode == 0) {
                    this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
                }
                return -1;

            case 21: // 아이템 메뉴
                if (keyCode == 7) {
                    // Items reach the unit itself and its four neighbours.
                    this.attackTargetCount = this.countTargets(
                        this.units[this.activeIndex].getX() / this.tileWidth,
                        this.units[this.activeIndex].getY() / this.tileHeight,
                        this.pathTargets, 0, true);
                    if (this.attackTargetCount > 0) {
                        this.attackMode = 3;
                        this.targetPattern = this.pathTargets;
                        this.targetChoice = 0;
                        this.targetChoiceCount = this.attackTargetCount;
                        this.cursor.setKind(10);
                        this.candidateCount = 0;
                        this.setState(8);
                    }
                    // 목록 줄 번호를 아이템 번호로 바꾼다
                    int visible = -1;
                    // From here on, selectedRow is the item number that resolveAttack uses to take
                    // stock and look up itemEffects.
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.selectedRow = index;
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 1) {
                    // Four item rows are visible, and the window moves once the selection passes
                    // the last one.
                    this.selectedRow = Math.min(this.selectedRow + 1, this.activeItems - 1);
                    if (this.scrollOffset + 3 < this.selectedRow) {
                        this.scrollOffset = this.selectedRow - 3;
                    }
                    int visible = -1;
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.messageLines = TextRenderer.splitLines(0, this.itemTable[index * 2 + 1], 110);
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 0) {
                    this.selectedRow = Math.max(this.selectedRow - 1, 0);
                    if (this.scrollOffset > this.selectedRow) {
                        this.scrollOffset = this.selectedRow;
                    }
                    int visible = -1;
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.messageLines = TextRenderer.splitLines(0, this.itemTable[index * 2 + 1], 110);
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 5) {
                    this.setState(2);
                }
                return -1;

            case 22: // 세이브 슬롯 선택
                // Slot 1 is offered only once slot 0 holds a save, so slot 1's six records are
                // appended after slot 0's.
                if (this.campaignSlots[0] != -1 && (keyCode == 1 || keyCode == 0)) {
                    this.selectedRow ^= 1;
                } else if (keyCode == 7) {
                    this.saveGame(this.selectedRow);
                    // In a battle the message returns to the map. At the end-of-stage prompt,
                    // menuChoice 3 makes the message end the stage.
                    if (this.turnNumber != 0) {
                        this.nextState = 0;
                    } else {
                        this.menuChoice = 3;
                    }
                    this.setState(20);
                } else if (keyCode == 5) {
                    this.setState(this.turnNumber != 0 ? 19 : 23);
                }
                return -1;

            case 23:
                switch (keyCode) {
                    case 0:
                    case 1:
                        // Up or down toggles between YES and NO.
                        if (this.menuChoice == 1) {
                            this.menuChoice = 2;
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.menuChoice = 1;
                        }
                        break;
                    case 7:
                        if (this.menuChoice == 1) {
                            this.setState(22);
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.reset();
                            this.battleState = 1;
                        }
                        break;
                    default:
                        break;
                }
                return -1;

            default:
                return -1;
        }
    }

    /**
     * 스킬의 범위에 맞는 추가 대상 유닛들을 모은다
     */
    private void collectCandidates() {
        // Only skills gather extra targets. candidateCount already counts the main target, and
        // each extra target is appended after it.
        if (this.targetPattern == this.skillAreaPatterns) {
            final int unitType = this.units[this.activeIndex].getType();
            final int skillId = (this.unitSkills[unitType][this.selectedRow] & 0xff) >>> 3;

            int x = this.units[this.candidateUnits[0]].getX() / this.tileWidth;
            int y = this.units[this.candidateUnits[0]].getY() / this.tileHeight;

            if (skillId == 8) { // 주변 3x3
                int index = 1;

                for (int j = 0; j < 9; ++j) {
                    int foundIndex;

                    // j walks the 3x3 square around the main target row by row. Living units of
                    // the other side, apart from the main target, are added; isEnemy equal to
                    // playerTurn selects that side.
                    if ((foundIndex = this.getOccupant(x - 1 + (j % 3), y - 1 + (j / 3))) > 0
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() == this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (skillId == 3) { // 십자 모양 4방향
                int index = 1;

                for (int candidate = 0; candidate < 9; ++candidate) {
                    int foundIndex;

                    // The odd cells of the 3x3 square, cells 1, 3, 5 and 7, are the four
                    // orthogonal neighbours.
                    if ((foundIndex = this.getOccupant(x - 1 + (candidate % 3), y - 1 + (candidate / 3))) > 0
                        && (candidate % 2) == 1
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() == this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (skillId == 4 || skillId == 13) { // 십자 모양 4방향, 반대편 유닛
                int index = 1;

                for (int candidate = 0; candidate < 9; ++candidate) {
                    int foundIndex;

                    // Same cross as above, but collecting units of the side in turn.
                    if ((foundIndex = this.getOccupant(x - 1 + (candidate % 3), y - 1 + (candidate / 3))) > 0
                        && (candidate % 2) == 1
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() != this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (skillId == 6) { // 바라보는 방향 뒤쪽 한 칸
                int foundIndex;
                int facing;

                // Facing was set toward the target in state 8, so this is the tile beyond the
                // target: facing 2 looks down, 1 up, 3 left and anything else right.
                if ((facing = this.units[this.activeIndex].getDirection()) == 2) {
                    foundIndex = this.getOccupant(x, y + 1);
                } else if (facing == 1) {
                    foundIndex = this.getOccupant(x, y - 1);
                } else if (facing == 3) {
                    foundIndex = this.getOccupant(x - 1, y);
                } else {
                    foundIndex = this.getOccupant(x + 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[1] = foundIndex - 1;
                    // The main target plus this one make two.
                    this.candidateCount = 2;
                }
                return;
            }
            if (skillId == 7) { // 바라보는 방향의 양 옆
                int index = 1;
                int foundIndex;
                int direction;

                // For a horizontal facing, the tiles above and below the target are checked; for a
                // vertical facing, the tiles to its left and right.
                if ((direction = this.units[this.activeIndex].getDirection()) != 2 && direction != 1) {
                    foundIndex = this.getOccupant(x, y - 1);
                } else {
                    foundIndex = this.getOccupant(x - 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[index++] = foundIndex - 1;
                    ++this.candidateCount;
                }

                if (direction != 2 && direction != 1) {
                    foundIndex = this.getOccupant(x, y + 1);
                } else {
                    foundIndex = this.getOccupant(x + 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[index] = foundIndex - 1;
                    ++this.candidateCount;
                }
            }
        }
    }

    /**
     * 다음으로 행동할 수 있는 유닛을 고른다
     */
    private void selectNextUnit() {
        // Scans units circularly after the current one. If no other unit qualifies, it stops back
        // at the start index without testing that unit again.
        int baseIndex = this.activeIndex;

        do {
            this.activeIndex = (this.activeIndex + 1) % this.units.length;

            if (this.activeIndex == baseIndex) {
                break;
            }
        } while (this.units[this.activeIndex] == null
            || this.units[this.activeIndex].isEnemy() == this.playerTurn
                || !this.units[this.activeIndex].canAct()
                || !this.units[this.activeIndex].isAlive());
    }

    // Each slot uses six records: header, unit stats, extra stats, tables, units and script state.
    private boolean saveGame(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ki", true);
            // Record ids follow insertion order. When the store holds no more than 6 * slot
            // records, the six are appended; otherwise they are overwritten at ids 1 + 6 * slot to
            // 6 + 6 * slot.
            int count = store.getNumRecords();
            byte[] record = new byte[14];
            record[0] = (byte)stage;
            record[1] = (byte)meter;
            record[2] = (byte)originY;
            record[3] = (byte)rosterCount;
            record[4] = (byte)rosterLevelSum;
            record[5] = (byte)((rosterStrengthSum >> 24) & 0xFF);
            record[6] = (byte)((rosterStrengthSum >> 16) & 0xFF);
            record[7] = (byte)((rosterStrengthSum >> 8) & 0xFF);
            record[8] = (byte)(rosterStrengthSum & 0xFF);
            record[9] = (byte)((rosterTroopSum >> 24) & 0xFF);
            record[10] = (byte)((rosterTroopSum >> 16) & 0xFF);
            record[11] = (byte)((rosterTroopSum >> 8) & 0xFF);
            record[12] = (byte)(rosterTroopSum & 0xFF);
            // 0 means hard mode.
            record[13] = (byte)(hardMode ? 0 : 1);
            if (count <= 6 * slot) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1 + 6 * slot, record, 0, record.length);
            }

            // Stats are two big-endian bytes each, followed by the six counters; bits above 16 are
            // dropped.
            byte[] statsRecord = new byte[unitStats.length * 2 + counters.length];
            int i;
            for (i = 0; i < unitStats.length; i++) {
                statsRecord[i * 2] = (byte)((unitStats[i] >> 8) & 0xFF);
                statsRecord[i * 2 + 1] = (byte)(unitStats[i] & 0xFF);
            }
            for (i = 0; i < counters.length; i++) {
                statsRecord[unitStats.length * 2 + i] = counters[i];
            }
            if (count <= 6 * slot) {
                store.addRecord(statsRecord, 0, statsRecord.length);
            } else {
                store.setRecord(2 + 6 * slot, statsRecord, 0, statsRecord.length);
            }

            int extraLen;
            byte[] extraRecord;
            // Writes a count byte of 0 when the stage has no granaries.
            if (granaries == null) {
                extraLen = 1;
                extraRecord = new byte[extraLen];
                extraRecord[0] = 0;
            } else {
                extraLen = 1 + granaries.length * 2;
                extraRecord = new byte[extraLen];
                extraRecord[0] = (byte)granaries.length;
                for (i = 0; i < granaries.length; i++) {
                    extraRecord[i * 2 + 1] = (byte)((granaries[i] >> 8) & 0xFF);
                    extraRecord[i * 2 + 2] = (byte)(granaries[i] & 0xFF);
                }
            }
            if (count <= 6 * slot) {
                store.addRecord(extraRecord, 0, extraRecord.length);
            } else {
                store.setRecord(3 + 6 * slot, extraRecord, 0, extraRecord.length);
            }

            byte[] tableRecord = new byte[actionUses.length + fireTimers.length];
            for (i = 0; i < actionUses.length; i++) {
                tableRecord[i] = actionUses[i];
            }
            for (i = 0; i < fireTimers.length; i++) {
                tableRecord[i + actionUses.length] = fireTimers[i];
            }
            if (count <= 6 * slot) {
                store.addRecord(tableRecord, 0, tableRecord.length);
            } else {
                store.setRecord(4 + 6 * slot, tableRecord, 0, tableRecord.length);
            }

            // One flag byte per slot plus 45 bytes for each present unit, the layout that loadSave
            // reads.
            int unitLen = 1;
            for (i = 0; i < units.length; i++) {
                unitLen++;
                if (units[i] != null) {
                    unitLen += 45;
                }
            }
            byte[] unitRecord = new byte[unitLen];
            unitRecord[0] = (byte)units.length;
            int pos = 1;
            for (i = 0; i < units.length; i++) {
                if (units[i] == null) {
                    unitRecord[pos++] = 0;
                } else {
                    unitRecord[pos++] = 1;
                    unitRecord[pos++] = (byte)((units[i].getTroops() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getTroops() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMaxTroops() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMaxTroops() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getExperience() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getExperience() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getLevel();
                    unitRecord[pos++] = (byte)units[i].getProvisions();
                    unitRecord[pos++] = (byte)((units[i].getAttack() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getAttack() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getAttack() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getAttack() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getDefense() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getDefense() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getDefense() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getDefense() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getCommand() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getCommand() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMorale() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMorale() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMorale() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMorale() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getStatus();
                    unitRecord[pos++] = (byte)units[i].getConverted();
                    unitRecord[pos++] = (byte)(units[i].isEnemy() ? 1 : 0);
                    unitRecord[pos++] = (byte)units[i].getAiType();
                    unitRecord[pos++] = (byte)units[i].getType();
                    unitRecord[pos++] = (byte)units[i].getSkillPoints();
                    unitRecord[pos++] = (byte)units[i].getId();
                    unitRecord[pos++] = (byte)units[i].getTroopType();
                    unitRecord[pos++] = (byte)((units[i].getTroops() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getTroops() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getLife();
                    unitRecord[pos++] = (byte)((units[i].getOrder() >> 24) & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getOrder() >> 16) & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getOrder() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getOrder() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getX() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getX() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getY() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getY() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getDirection();
                    unitRecord[pos++] = (byte)units[i].getFlags();
                    unitRecord[pos++] = (byte)((units[i].getIntelligence() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getIntelligence() & 0xFF);
                }
            }
            if (count <= 6 * slot) {
                store.addRecord(unitRecord, 0, unitRecord.length);
            } else {
                store.setRecord(5 + 6 * slot, unitRecord, 0, unitRecord.length);
            }

            int scanPtr = scriptOffset;
            // Count byte, one byte per trigger and the turn number, count + 2 bytes in all. Types
            // 1 and 4 store their fired flag; types 2 and 3 store a -1 placeholder.
            byte[] scriptRecord = new byte[script[scriptOffset] + 2];
            scriptRecord[0] = script[scriptOffset];
            int outPos = 1;
            for (i = 0; i < script[scriptOffset]; i++) {
                byte op = script[++scanPtr];
                if (op == 1) {
                    scriptRecord[outPos++] = script[++scanPtr];
                    scanPtr += 6;
                } else if (op == 2) {
                    scriptRecord[outPos++] = -1;
                    scanPtr += 7;
                } else if (op == 3) {
                    scriptRecord[outPos++] = -1;
                    scanPtr += 5;
                } else if (op == 4) {
                    scriptRecord[outPos++] = script[++scanPtr];
                    scanPtr += 7;
                }
            }
            scriptRecord[outPos] = (byte)turnNumber;
            if (count <= 6 * slot) {
                store.addRecord(scriptRecord, 0, scriptRecord.length);
            } else {
                store.setRecord(6 + 6 * slot, scriptRecord, 0, scriptRecord.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
            messageLines = TextRenderer.splitLines(0, "$^SAVE FAILED ", 128);
            return false;
        }
        messageLines = TextRenderer.splitLines(0, "$#SAVE COMPLETED ", 128);
        return true;
    }

    /**
     * Begins the next stage keeping the item stock and officer stats: it recounts items, refills
     * consumable skills, clears fires and hands control to the script.
     */
    public final void startNextStage() {
        activeItems = 0;
        int i;
        for (i = 0; i < actionUses.length; i++) {
            if (actionUses[i] > 0) {
                activeItems++;
            }
        }
        for (i = 0; i < counters.length; i++) {
            counters[i] = 3;
        }
        for (i = 0; i < fireTimers.length; i++) {
            fireTimers[i] = 0;
        }
        battleState = 4;
        setState(STATE_START);
    }

    /**
     * Reads the current stage's block from the /s.dat resource after handing the stream and stage
     * to MainCanvas.readRecordSize. The block holds the unit count, a skipped int, the
     * trigger-table offset, granaries, the success-condition label, unit groups, script bytes and
     * labels. Errors are swallowed, leaving whatever was read.
     */
    public final void loadData() {
        DataInputStream in;
        pc = 0;
        try {
            MainCanvas.readRecordSize(in = new DataInputStream(getClass().getResourceAsStream("/s.dat")), stage);
            units = new Unit[in.readByte()];
            in.readInt();
            scriptOffset = MainCanvas.readVarShort(in);
            byte extraCount;
            if ((extraCount = in.readByte()) != 0) {
                // Four values per granary: owner, x, y and provisions.
                granaries = new int[extraCount * 4];
                for (int i = 0; i < granaries.length; i++) {
                    granaries[i] = MainCanvas.readVarShort(in);
                }
            }
            conditionIndex = in.readByte();
            byte groupCount;
            if ((groupCount = in.readByte()) != 0) {
                groupTable = new byte[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    byte memberCount = in.readByte();
                    groupTable[i] = new byte[memberCount];
                    for (int j = 0; j < memberCount; j++) {
                        groupTable[i][j] = in.readByte();
                    }
                }
            }
            int scriptLen = in.readInt();
            script = new byte[scriptLen];
            for (int i = 0; i < scriptLen; i++) {
                script[i] = in.readByte();
            }
            int labelCount = in.readInt();
            labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labels[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    // Executes script opcodes for as long as the game stays in the scripted state.
    private void runScript() {
        while (state == STATE_START) {
            int i;
            int frames;
            // Each opcode reads its operands from script and advances pc. An opcode that calls
            // setState ends the loop; all the others continue in the same frame. Unknown opcodes
            // consume only their own byte.
            switch (script[pc++] & 0xff) {
                case 0:
                    // Opcode 0 spawns a unit at a tile from its operands: x, y, kind, direction,
                    // unit number, level, a skipped byte, enemy flag and AI type. The tile
                    // coordinates are converted to pixels here.
                    i = script[pc++] * tileWidth;
                    frames = script[pc++] * tileHeight;
                    byte unitKind = script[pc++];
                    byte unitDir = script[pc++];
                    byte unitNumber = script[pc++];
                    byte unitLevel = script[pc++];
                    pc++;  // unused byte
                    byte enemyFlag = script[pc++];
                    byte unitAiType = script[pc++];
                    spawnUnit(i, frames, unitKind, unitDir, unitNumber, unitLevel, enemyFlag > 0, unitAiType);
                    break;

                case 1:
                    // Opcode 1 makes a unit active and enters movement; because battleState is 4,
                    // setState(4) computes its reach and returns straight to the script.
                    activeIndex = script[pc++] - 1;
                    cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    setState(4);
                    break;

                case 2:
                    // Opcode 2 opens officer selection with a pick limit, a skipped int and the
                    // mask of offered kinds.
                    setPickLimit(script[pc++]);
                    readScriptInt();
                    initGroups(readScriptInt());
                    setState(9);
                    break;

                case 3:
                    int x = script[pc++] * tileWidth;
                    int y = script[pc++] * tileHeight;
                    int kind = script[pc++];
                    int weight = script[pc++];
                    // Opcode 3 places the next picked officer at a tile.
                    deployUnit(x, y, kind, weight);
                    break;

                case 4:
                    // Opcode 4 starts the player's first turn with its banner.
                    activeCount = playerCount;
                    playerTurn = true;
                    battleState = 0;
                    setState(7);
                    break;

                case 5:
                    // 100 means "the active unit's position", otherwise a tile coordinate
                    int targetX = script[pc++] == 100 ? units[activeIndex].getX() : script[pc - 1] * tileWidth;
                    int targetY = script[pc++] == 100 ? units[activeIndex].getY() : script[pc - 1] * tileHeight;
                    cursor.setPosition(targetX, targetY);
                    // The walk uses the reach computed for the active unit by an earlier opcode 1;
                    // afterwards state 1 returns to the script because battleState is 4.
                    tracePath(targetX / tileWidth, targetY / tileHeight);
                    setState(1);
                    break;

                case 6:
                    // Opcode 6 starts a dialogue with its speaker, box style and label index.
                    messageTimer = speakerId;
                    speakerId = script[pc++];
                    introStage = script[pc++];
                    message = labels[script[pc++]];
                    setState(14);
                    break;

                case 7:
                    i = script[pc++];
                    switch (i & 0xff) {
                        case 0:
                            // Opcode 7: sub-op 0 sets a unit's order from a four-byte value, and
                            // sub-op 1 clears it.
                            units[script[pc++] - 1].setOrder(readScriptInt());
                            break;
                        case 1:
                            units[script[pc++] - 1].clearOrder();
                    }
                    break;

                case 8:
                    // Opcode 8 ends the script and goes back to the state saved in nextState.
                    battleState = 0;
                    setState(nextState);
                    break;

                case 9:
                    battleState = 0;
                    // Opcode 9 ends the script in the state given by its operand, with a message
                    // for states 12 and 11.
                    if (script[pc] == 12) {
                        message = "Commanding general $dead, failed!";
                    } else if (script[pc] == 11) {
                        message = "PASS!";
                    }
                    setState(script[pc++]);
                    break;

                case 10:
                    // Opcode 10 opens a choice list of label and jump-target pairs.
                    choiceCount = script[pc++];
                    codePairs = new int[choiceCount * 2];
                    for (i = 0; i < choiceCount * 2; i += 2) {
                        codePairs[i] = script[pc++];
                        codePairs[i + 1] = readScriptInt();
                    }
                    selectedRow = 0;
                    setState(15);
                    break;

                case 11:
                    // Opcode 11 shows the success condition. nextState is the script state, so the
                    // script resumes when the page closes.
                    messageLines = TextRenderer.splitLines(0, "$" + labels[0]
                            + " &$SUCCESS CONDITION: $" + labels[conditionIndex] + " ", 120);
                    nextState = state;
                    setState(20);
                    break;

                case 12:
                    conditionIndex = script[pc++];
                    break;

                case 13:
                    // Opcode 13 shows the same page but leaves nextState unchanged, so closing the
                    // page enters that state.
                    messageLines = TextRenderer.splitLines(0, "$" + labels[0]
                            + " &$SUCCESS CONDITION: $" + labels[conditionIndex] + " ", 120);
                    battleState = 0;
                    setState(20);
                    break;

                case 14:
                    // Opcode 14 gives one of each listed item; an item whose count just became 1
                    // is newly in stock.
                    byte count = script[pc++];
                    for (i = 0; i < count; i++) {
                        actionUses[script[pc++]]++;
                        if (actionUses[script[pc - 1]] == 1) {
                            activeItems++;
                        }
                    }
                    break;

                case 15:
                    // Opcode 15 stores a unit's stats in the unitStats row of its type for later
                    // stages.
                    Unit unit = units[script[pc++] - 1];
                    int index = unit.getType();
                    unitStats[index * 10] = unit.getLevel();
                    unitStats[index * 10 + 1] = unit.getProvisions();
                    unitStats[index * 10 + 2] = unit.getTroopType();
                    unitStats[index * 10 + 3] = unit.getTroops();
                    unitStats[index * 10 + 4] = unit.getAttack();
                    unitStats[index * 10 + 5] = unit.getDefense();
                    unitStats[index * 10 + 6] = unit.getIntelligence();
                    unitStats[index * 10 + 7] = unit.getCommand();
                    unitStats[index * 10 + 8] = unit.getMorale();
                    unitStats[index * 10 + 9] = unit.getMaxTroops();
                    break;

                case 16:
                    stage = script[pc++];
                    break;

                case 17:
                    // Opcode 17 writes a byte into the script. The index is one byte when bit 7 is
                    // clear; otherwise it is 15 bits from that byte's low bits and the next byte,
                    // so 0x81 0x02 gives 0x102.
                    byte varIndex = script[pc++];
                    if ((varIndex & 0x80) == 0) {
                        script[varIndex] = script[pc++];
                    } else {
                        int longIndex = ((varIndex & 0x7F) << 8) + (script[pc++] & 0xff);
                        script[longIndex] = script[pc++];
                    }
                    break;

                case 18:
                    // Opcode 18 scales units without roster stats to the roster averages.
                    scaleToRosterAverage();
                    break;

                case 19:
                    // Opcode 19 spawns a group member near a tile. A group size above 0 searches
                    // for that many free tiles; a size of 0 takes the next tile left from the
                    // previous search.
                    x = script[pc++];
                    y = script[pc++];
                    kind = script[pc++];
                    weight = script[pc++];
                    int unitId = script[pc++];
                    int level = script[pc++];
                    int groupSize = script[pc++];
                    boolean isEnemy = script[pc++] > 0;
                    int groupAiType = script[pc++];
                    spawnUnit(x, y, kind, weight, unitId, level, groupSize, isEnemy, groupAiType);
                    break;

                case 20:
                    // Opcode 20 compares a value with a signed byte threshold and jumps. Operand 0
                    // is meter, 1 enemyCount, 2 playerCount, 3 the active unit's troops, 4 its
                    // status and 5 originY; unknown operands compare 0.
                    int metric = 0;
                    switch (script[pc++] & 0xff) {
                        case 0:
                            metric = meter;
                            break;
                        case 1:
                            metric = enemyCount;
                            break;
                        case 2:
                            metric = playerCount;
                            break;
                        case 3:
                            metric = units[activeIndex].getTroops();
                            break;
                        case 4:
                            metric = units[activeIndex].getStatus();
                            break;
                        case 5:
                            metric = originY;
                    }

                    byte comparator = script[pc++];
                    byte threshold = script[pc++];
                    // jump to the first target when the comparison holds, else to the second
                    switch (comparator & 0xff) {
                        case 0:
                            if (metric < threshold) {
                                // Two four-byte targets follow: readScriptInt takes the first and
                                // moves pc past it, and the false branch reads the second four
                                // bytes further on.
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 1:
                            if (metric <= threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 2:
                            if (metric == threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 3:
                            if (metric >= threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 4:
                            if (metric > threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        default:
                            pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 21:
                    // Opcode 21 jumps by whether a unit is alive, using the same two-target
                    // layout.
                    if (units[script[pc++] - 1].isAlive()) {
                        pc = readScriptInt();
                    } else {
                        pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 22:
                    byte target = script[pc++];
                    switch (target & 0xff) {
                        case 0:
                            // Opcode 22 adds a signed byte to meter, clamped to 0..100, or to
                            // originY without a limit.
                            meter += script[pc++];
                            if (meter < 0) {
                                meter = 0;
                            } else if (meter > 100) {
                                meter = 100;
                            }
                            break;
                        case 1:
                            originY += script[pc++];
                    }
                    break;

                case 23:
                    // Opcode 23 gives the active unit 0 to 255 experience.
                    units[activeIndex].addExperience(script[pc++] & 0xff);
                    break;

                case 24:
                    int unitIndex = script[pc++] - 1;
                    cursor.setPosition(units[unitIndex].getX(), units[unitIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    break;

                case 25:
                    // Opcode 25 looks for another tile trigger under the active unit. If none
                    // fires, or the unit is dead, the script ends in nextState.
                    if (units[activeIndex].isAlive() && checkTileEvents()) {
                        break;
                    }
                    battleState = 0;
                    setState(nextState);
                    break;

                case 26:
                    cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    break;

                case 27:
                    units[activeIndex].addTroops(script[pc++]);
                    break;

                case 99:
                    // Opcode 99 skips bytes. The compound assignment takes pc before the length
                    // byte is read, so pc ends at the length byte's position plus its value: a
                    // length byte at 50 holding 5 leaves pc at 55.
                    pc += script[pc++];
                    break;

                case 28:
                    // Opcode 28 sets the AI type of every living player unit for side 0, or of
                    // every living enemy otherwise.
                    byte side = script[pc++];
                    byte aiValue;
                    int index3;
                    if (side == 0) {
                        aiValue = script[pc++];

                        for (index3 = 0; index3 < units.length; index3++) {
                            if (units[index3] != null && units[index3].isAlive() && !units[index3].isEnemy()) {
                                units[index3].setAiType(aiValue);
                            }
                        }
                    } else {
                        aiValue = script[pc++];

                        for (index3 = 0; index3 < units.length; index3++) {
                            if (units[index3] != null && units[index3].isAlive() && units[index3].isEnemy()) {
                                units[index3].setAiType(aiValue);
                            }
                        }
                    }
                    break;

                case 29:
                    // Opcode 29 jumps by whether a unit slot holds the given type.
                    int unitNo = script[pc++] - 1;
                    byte unitType = script[pc++];
                    if (units[unitNo] != null && units[unitNo].getType() == unitType) {
                        pc = readScriptInt();
                    } else {
                        pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 30:
                    // Opcode 30 sets the AI type of a group's living enemy members.
                    int group = script[pc++];
                    byte aiType = script[pc++];

                    for (int index2 = 0; index2 < groupTable[group].length; index2++) {
                        if (units[groupTable[group][index2] - 1] != null && units[groupTable[group][index2] - 1]
                                .isAlive() && units[groupTable[group][index2] - 1].isEnemy()) {
                            units[groupTable[group][index2] - 1].setAiType(aiType);
                        }
                    }
                    break;

                case 31:
                    // Opcode 31 reads two unit numbers. The first unit is set to state 2; the
                    // second takes 5000 damage, enters state 7 and is removed from its side's
                    // count.
                    units[script[pc++] - 1].setState(2);
                    units[script[pc++] - 1].takeDamage(5000);
                    units[script[pc - 1] - 1].setState(7);
                    if (units[script[pc - 1] - 1].isEnemy()) {
                        --enemyCount;
                    } else {
                        --playerCount;
                    }
            }
        }
    }

    /**
     * Reads a big-endian int at pc and advances pc by four.
     */
    private int readScriptInt() {
        return ((script[pc++] & 0xff) << 24) + ((script[pc++] & 0xff) << 16) + ((script[pc++] & 0xff) << 8) +
                (script[pc++] & 0xff);
    }

    /**
     * Reads the same way at a given offset without moving pc.
     */
    private int readScriptIntAt(int offset) {
        return ((script[offset++] & 0xff) << 24) + ((script[offset++] & 0xff) << 16) + ((script[offset++] & 0xff) <<
                8) + (script[offset]
                & 0xff);
    }

    /**
     * Loads the four shared map images only on the first call.
     */
    public final void loadImages() {
        if (backgroundImage == null) {
            backgroundImage = MainCanvas.loadImage(4);
            overlayImage = MainCanvas.loadImage(11);
            bannerImage = MainCanvas.loadImage(2);
            cursorImage = MainCanvas.loadImage(3);
        }
    }

    public static void clearDisplay() {
        AnimatedSprite.loadImages();
    }

    public static void releaseResources() {
        SpriteSheet.loadImages();
    }

    /**
     * Sets how many officers may be picked and resets the picked count.
     */
    private void setPickLimit(int limit) {
        maxPicks = limit;
        pickedCount = 0;
    }

    public final int getStage() {
        return stage;
    }

    public final void setStage(int slot) {
        stage = slot;
    }

    /**
     * Counts the offered officer kinds for the selection screen. Kinds 10 to 12 are dropped unless
     * they have a stored level.
     */
    private void initGroups(int availableMask) {
        choiceCount = 0;

        int i;
        for (i = 0; i < 13; i++) {
            if ((1 << i & availableMask) != 0) {
                if (unitStats[i * 10] == 0 && i >= 10) {
                    availableMask &= ~(1 << i);
                } else {
                    choiceCount++;
                }
            }
        }

        unpickedMask = availableMask;
        this.availableMask = availableMask;
        allies = new Unit[choiceCount];
    }

    /**
     * Creates unit unitNumber at pixel x, y. A player unit of a roster kind below 13 takes its
     * stored stats and adds to the roster sums; any other unit gets zero stats and the given
     * level. The unit is then marked on its tile and counted for its side.
     */
    private void spawnUnit(int x, int y, int kind, int direction, int unitNumber, int level, boolean isEnemy,
            int aiType) {
        units[unitNumber - 1] = new Unit();
        if (kind < 13 && !isEnemy) {
            units[unitNumber - 1].init(x, y, kind, unitStats[kind * 10 + 3], unitStats[kind * 10 + 4],
                    unitStats[kind * 10 + 5], unitStats[kind * 10 + 6], unitStats[kind * 10 + 7],
                    unitStats[kind * 10 + 8], unitStats[kind * 10 + 9], unitNumber, unitStats[kind * 10],
                    unitStats[kind * 10 + 1], isEnemy, aiType);
            rosterCount++;
            rosterTroopSum += units[unitNumber - 1].getTroops();
            rosterLevelSum += units[unitNumber - 1].getLevel();
            // The strength sum weights the stored troops stat by the new unit's troops.
            rosterStrengthSum += unitStats[kind * 10 + 3] * units[unitNumber - 1].getTroops();
        } else {
            units[unitNumber - 1].init(x, y, kind, 0, 0, 0, 0, 0, 0, 0, unitNumber, level, 0, isEnemy, aiType);
        }

        units[unitNumber - 1].setStatus(6);
        setOccupant(x / tileWidth, y / tileHeight, unitNumber);
        if (isEnemy) {
            ++enemyCount;
        } else {
            ++playerCount;
        }

    }

    // Collects up to count free, walkable tiles around (x + offset, y) into pathBuffer.
    private boolean collectNearbyTiles(int x, int y, int count, int offset) {
        spawnTileIndex = 0;
        int column = x + offset;
        // A column past either map edge is pinned to that edge. On the top or bottom row the
        // overflow moves y instead, so the search walks up or down the map side: column -2 on the
        // bottom row raises y by 2.
        if (column < 0) {
            if (y == mapHeight - 1) {
                y += column;
            } else if (y == 0) {
                y -= column;
            }
            column = 0;
        } else if (column > mapWidth - 1) {
            if (y == mapHeight - 1) {
                y -= column - (mapWidth - 1);
            } else if (y == 0) {
                y += column - (mapWidth - 1);
            }
            column = mapWidth - 1;
        }
        int found = 0;
        // The pinned tile, then the tiles to its left, right, above and below, are taken in that
        // order if empty and not terrain 0. The method returns true as soon as count tiles are
        // found.
        if (getOccupant(column, y) == 0 && getTerrainType(column, y) != 0) {
            pathBuffer[0] = (byte) column;
            pathBuffer[1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (column > 0 && getOccupant(column - 1, y) == 0 && getTerrainType(column - 1, y) != 0) {
            pathBuffer[found * 2] = (byte) (column - 1);
            pathBuffer[found * 2 + 1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (column < mapWidth - 1 && getOccupant(column + 1, y) == 0 && getTerrainType(column + 1, y) != 0) {
            pathBuffer[found * 2] = (byte) (column + 1);
            pathBuffer[found * 2 + 1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (y > 0 && getOccupant(column, y - 1) == 0 && getTerrainType(column, y - 1) != 0) {
            pathBuffer[found * 2] = (byte) column;
            pathBuffer[found * 2 + 1] = (byte) (y - 1);
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (y < mapHeight - 1 && getOccupant(column, y + 1) == 0 && getTerrainType(column, y + 1) != 0) {
            pathBuffer[found * 2] = (byte) column;
            pathBuffer[found * 2 + 1] = (byte) (y + 1);
            if (--count == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns one member of a group near tile x, y. A positive groupSize searches for that many
     * free tiles; later members with groupSize 0 take the following tiles from the same buffer.
     */
    private void spawnUnit(int x, int y, int kind, int direction, int unitNumber, int level, int groupSize, boolean isEnemy,
            int aiType) {
        if (groupSize > 0) {
            pathBuffer = new byte[10];
            // Offsets run 0, 1, -1, 2, -2, 3 and so on. The search ends only when enough tiles are
            // found, and at most five tiles fit in pathBuffer.
            for (
                int i = 0; !collectNearbyTiles(x, y, groupSize, i); i = (i <= 0) ? 1 - i : -i
            ) {
                // widen the search one column at a time, alternating sides
            }
        }
        // Coordinates in pathBuffer are tiles; they are converted to pixels here.
        int j = pathBuffer[spawnTileIndex * 2] * tileWidth;
        int k = pathBuffer[spawnTileIndex * 2 + 1] * tileHeight;
        spawnTileIndex++;
        units[unitNumber - 1] = new Unit();
        if(kind >= 13 || isEnemy) {
            units[unitNumber - 1].init(j, k, kind, 0, 0, 0, 0, 0, 0, 0, unitNumber, level, 0, isEnemy, aiType);
        } else {
            units[unitNumber - 1].init(j, k, kind, unitStats[kind * 10 + 3], unitStats[kind * 10 + 4], unitStats[kind * 10 + 5], unitStats[kind * 10 + 6], unitStats[kind * 10 + 7], unitStats[kind * 10 + 8], unitStats[kind * 10 + 9], unitNumber, unitStats[kind * 10], unitStats[kind * 10 + 1], isEnemy, aiType);
            rosterCount++;
            rosterTroopSum += units[unitNumber - 1].getTroops();
            rosterLevelSum += units[unitNumber - 1].getLevel();
            rosterStrengthSum += unitStats[kind * 10 + 3] * units[unitNumber - 1].getTroops();
        }
        units[unitNumber - 1].setStatus(6);
        setOccupant(j / tileWidth, k / tileHeight, unitNumber);
        if(isEnemy) {
            enemyCount++;
        } else {
            playerCount++;
            // Player members spawned this way also count as able to act this turn.
            activeCount++;
        }
    }

    /**
     * Spawns the lowest-numbered picked officer kind still offered and removes it from
     * availableMask, so successive calls place the picked officers in kind order. It does nothing
     * once no picks remain.
     */
    private void deployUnit(int x, int y, int unitNumber, int aiType) {
        if(pickedCount == 0) {
            return;
        }
        for(int i = 0; i < 13; i++) {
            if(((1 << i) & availableMask) != 0 && ((1 << i) & unpickedMask) == 0) {
                spawnUnit(x, y, i, 0, unitNumber, 0, false, aiType);
                availableMask ^= 1 << i;
                pickedCount--;
                return;
            }
        }
    }

    /**
     * Keeps the terrain bits and writes the unit id into the low five bits.
     */
    private void setOccupant(int x, int y, int value) {
        int i = y * mapWidth + x;
        tileInfo[i] &= 0xe0;
        tileInfo[i] |= value;
    }

    private void clearOccupant(int x, int y) {
        tileInfo[y * mapWidth + x] &= 0xe0;
    }

    /**
     * Tiles outside the map read as empty.
     */
    private int getOccupant(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        return tileInfo[y * mapWidth + x] & 0x1f;
    }

    /**
     * Tiles outside the map read as terrain 0, the blocking class.
     */
    private int getTerrainType(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        return (tileInfo[y * mapWidth + x] & 0xff) >> 5;
    }

    /**
     * Drops everything tied to the finished battle and clears the counts; loadData and initBoard
     * must run again before another battle.
     */
    private void reset() {
        enemyCount = playerCount = rosterCount = activeCount = rosterLevelSum = rosterTroopSum = rosterStrengthSum = 0;
        turnNumber = 1;
        menuChoice = 0;
        codePairs = null;
        granaries = null;
        groupTable = null;
        reachMap = null;
        tileInfo = null;
        effects = null;
        targetPattern = null;
        message = null;
        messageLines = null;
        script = null;
        labels = null;
        AnimatedSprite.releaseAllImages();
        rightSprites = null;
        leftSprites = null;
        camera.unloadMap();
        cursor = null;
        units = null;
        activeCursor = null;
        candidateUnits = null;
    }

    /**
     * Draws the current state. Full-screen states return early; the others draw the map,
     * highlights, effects, units, status marks and cursor, then the state's panel. Some panels
     * also set values that input relies on: drawHighlights picks the state 8 target, and
     * drawTileInfo computes duelChance.
     */
    public final void paint(Graphics graphics) {
        if(state == STATE_START) {
            return;
        }
        if (state == 16) {
            if (attackMode == 4) {
                drawDuel(graphics);
            } else {
                drawClash(graphics);
            }
            return;
        }
        if (state == 28) {
            graphics.setClip(0, 0, 128, 160);
            TextRenderer.drawString(graphics, 1, "LOADING", 128, 4, Graphics.TOP | Graphics.RIGHT);
            return;
        } else if(state == 9) {
            MainCanvas.drawBox(graphics, 0, 0, 128, 160, 0x232620);
            // Shows how many more officers may be picked.
            TextRenderer.drawString(graphics, 0, maxPicks - pickedCount + "", 112, 18, Graphics.TOP | Graphics.RIGHT);
            TextRenderer.drawText(graphics, 1, "SELECT MILITARY $OFFICER", 8, 8, Graphics.TOP | Graphics.LEFT);
            int k = 0;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xff00);
            if(scrollOffset > 0) {
                graphics.fillTriangle(13, 129, 13, 141, 7, 135);
            }
            if(scrollOffset < choiceCount - 4) {
                graphics.fillTriangle(115, 129, 115, 141, 121, 135);
            }
            // k counts offered kinds in display order; unpicked officers are drawn as already
            // acted.
            for(int l = 0; l < 13; l++) {
                if(((1 << l) & availableMask) == 0) {
                    continue;
                }
                if(allies[k] == null) {
                    allies[k] = new Unit();
                    allies[k].init(0, 0, l, unitStats[l * 10 + 3], unitStats[l * 10 + 4], unitStats[l * 10 + 5], unitStats[l * 10 + 6], unitStats[l * 10 + 7], unitStats[l * 10 + 8], unitStats[l * 10 + 9], 0, unitStats[l * 10], unitStats[l * 10 + 1], false, 0);
                }
                allies[k].setActed((1 << l & unpickedMask) != 0);
                // An officer is drawn only inside the visible window: (k - scrollOffset + 1) * 24
                // must fit within 112 pixels, which allows four officers.
                if((k - scrollOffset + 1) * 24 <= 112 && k >= scrollOffset) {
                    allies[k].drawSprite(graphics, 16 + (k - scrollOffset) * 24, 112 + 8, true);
                }
                if(k == selectedRow) {
                    SpriteSheet.drawTile(graphics, 9, animFrame, 16 + (k - scrollOffset) * 24 + 12, 132, 0);
                    // The selection marker's four-frame animation advances on each paint.
                    animFrame = (animFrame + 1) % 4;
                    MainCanvas.drawBox(graphics, 0, 28, 128, 52, 0x232620);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0xff00);
                    if(optionCount > 0) {
                        graphics.fillTriangle(6, 49, 18, 49, 12, 43);
                    }
                    if(optionCount < 2) {
                        graphics.fillTriangle(6, 68, 18, 68, 12, 74);
                    }
                    TextRenderer.drawString(graphics, 2, allies[k].getName(), 4, 34, Graphics.TOP | Graphics.LEFT);
                    if(optionCount == 0) {
                        TextRenderer.drawString(graphics, 1, "RANK", 25, 45, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(graphics, 0, allies[k].getLevel() + "", 123, 44, Graphics.TOP | Graphics.RIGHT);
                        TextRenderer.drawString(graphics, 1, "LIFE", 25, 56, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(graphics, 0, allies[k].getLife() + "", 123, 55, Graphics.TOP | Graphics.RIGHT);
                        TextRenderer.drawString(graphics, 1, "COMMAND", 25, 67, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(graphics, 0, allies[k].getCommand() + "", 123, 56 + 10, Graphics.TOP | Graphics.RIGHT);
                    } else if(optionCount == 1) {
                        TextRenderer.drawText(graphics, 1, "MILITARY $FORCE", 25, 45, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(graphics, 0, allies[k].getAttack() + "", 123, 45 + 5, Graphics.TOP | Graphics.RIGHT);
                        TextRenderer.drawText(graphics, 1, "INTELLECT", 25, 67, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(graphics, 0, allies[k].getIntelligence() + "", 123, 56 + 10, Graphics.TOP | Graphics.RIGHT);
                    } else if(optionCount == 2) {
                        if(allies[k].getTroopType() == 29) {
                            TextRenderer.drawText(graphics, 1, "ARCHER$CAVALRY", 25, 45, Graphics.TOP | Graphics.LEFT);
                        } else {
                            TextRenderer.drawString(graphics, 1, Unit.getCommanderName(allies[k].getTroopType()), 25, 45, Graphics.TOP | Graphics.LEFT);
                        }
                        TextRenderer.drawString(graphics, 0, allies[k].getTroops() + "", 123, 44, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                k++;
            }
            if(menuChoice != 0) {
                MainCanvas.drawBox(graphics, 0, 53, 128, 53, 0x232620);
                TextRenderer.drawString(graphics, menuChoice == 1 ? 2 : 1, "OK", 64, 70, Graphics.TOP | Graphics.HCENTER);
                TextRenderer.drawString(graphics, menuChoice == 1 ? 1 : 2, "REDO", 64, 82, Graphics.TOP | Graphics.HCENTER);
            } else {
                MainCanvas.drawSprite(graphics, 216, 1, 16, 16, 0, 105, 140);
            }
            return;
        } else if(state == 23) {
            MainCanvas.drawBoxFlagged(graphics, 0, 0, 128, 160, false, 0x232620);
            TextRenderer.drawString(graphics, 1, "SAVE GAME?", 16, 21, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawString(graphics, menuChoice == 1 ? 2 : 1, "YES", 64, 70, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawString(graphics, menuChoice == 1 ? 1 : 2, "NO", 64, 82, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if(state == 22) {
            drawSaveSlots(graphics);
            return;
        } else if(state == 20 && (menuChoice == 3 || menuChoice == 4)) {
            MainCanvas.drawPageBox(graphics, messageLines[0], 80);
            return;
        } else if(state == 24 && animFrame < 5 + (candidateCount - 1) * 2) {
            if(animFrame % 2 == 0) {
                graphics.translate(0, -3);
            } else {
                graphics.translate(0, 6);
            }
        }
        camera.paint(graphics);
        if(state == 4) {
            drawReachAndPath(graphics);
        } else if(state == 8) {
            if(attackMode == 1) {
                drawHighlights(graphics, targetPattern, units[activeIndex].getAttackPattern(), false);
            } else if(attackMode == 4) {
                drawHighlights(graphics, targetPattern, units[activeIndex].getAttackPattern(), false);
            } else if(attackMode == 2) {
                int j = units[activeIndex].getType();
                int i = (unitSkills[j][selectedRow] & 0xff) >>> 3;
                drawHighlights(graphics, targetPattern, i, skillCosts[i * 5] == 0);
            } else if(attackMode == 3) {
                drawHighlights(graphics, targetPattern, 0, true);
            }
        }
        // Each effect draws one 9-pixel frame of cursorImage through a 9x8 clip. The counter is
        // advanced before the draw, so a slot checked at 2 shifts the image 27 pixels left.
        for(int m = 0; m < 8; m++) {
            if(effects[m * 3 + 2]++ < 5) {
                graphics.setClip(effects[m * 3] - camera.getViewX(), effects[m * 3 + 1] - camera.getViewY(), 9, 8);
                graphics.drawImage(cursorImage, effects[m * 3] - effects[m * 3 + 2] * 9 - camera.getViewX(), effects[m * 3 + 1] - camera.getViewY(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Units are drawn first and their status marks in a second pass, so marks stay above every
        // sprite; dying units in state 7 are still drawn.
        for(int i2 = 0; i2 < units.length; i2++) {
            if(units[i2] != null && (units[i2].isAlive() || units[i2].getState() == 7)) {
                int k = units[i2].getX() - camera.getViewX();
                int i = units[i2].getY() - camera.getViewY();
                if(!isOffScreen(k, i)) {
                    units[i2].drawSprite(graphics, k, i, playerTurn);
                } else {
                    units[i2].updateOffScreen(playerTurn);
                }
            }
        }
        for(int j2 = 0; j2 < units.length; j2++) {
            int j, k;
            if(units[j2] != null) {
                j = units[j2].getX() - camera.getViewX();
                k = units[j2].getY() - camera.getViewY();
                graphics.setClip(0, 0, 128, 160);
                if(!isOffScreen(j, k)) {
                    units[j2].drawStatus(graphics, j, k);
                }
            }
        }
        cursor.paint(graphics, cursor.getX() - camera.getViewX(), cursor.getY() - camera.getViewY());
        switch(state) {
            case 7:
                if(turnNumber > 0) {
                    MainCanvas.drawTextBox(graphics, "Turn " + turnNumber, 80);
                } else {
                    MainCanvas.drawTextBox(graphics, message, 80);
                }
                return;

            case 18:
                drawSkills(graphics, units[activeIndex].getX() - camera.getViewX(), units[activeIndex].getY() - camera.getViewY());
                return;

            case 1:
                // While a unit walks, each frame drops a dust effect at its feet, cycling through
                // the eight slots. Starting at -3, a slot passes the frame check eight times.
                clickState = (clickState + 1) % 8;
                effects[clickState * 3] = units[activeIndex].getX() + 7;
                effects[clickState * 3 + 1] = units[activeIndex].getY() + 14;
                effects[clickState * 3 + 2] = -3;
                return;

            case 2:
                drawActionMenu(graphics, activeCursor.getX() - camera.getViewX(), activeCursor.getY() - camera.getViewY());
                return;

            case 11:
            case 12:
                MainCanvas.drawBox(graphics, 0, 74, 128, 32, 0);
                TextRenderer.drawText(graphics, 0, message, 64, 80, Graphics.TOP | Graphics.HCENTER);
                return;

            case 19:
                paintMainMenu(graphics);
                return;

            case 14:
                drawIntro(graphics);
                return;

            case 3:
                int k3;
                if(candidateCount < 0) {
                    return;
                }
                // Markers appear on the targets while the attacker is in state 5, 8 or 9 and
                // either the main target is in state 4 or the attacker is in 9.
                if(((k3 = units[activeIndex].getState()) == 5 || k3 == 9 || k3 == 8)
                        && (units[candidateUnits[0]].getState() == 4 || units[activeIndex].getState() == 9)) {
                    for(int i3 = 0; i3 < candidateCount; i3++) {
                        int k = units[candidateUnits[i3]].getX() - camera.getViewX();
                        int i = units[candidateUnits[i3]].getY() - camera.getViewY();
                        if(attackMode == 1) {
                            SpriteSheet.drawSheet(graphics, 13, 11, 11, 11, k + 6, i + 6);
                        } else if(attackMode == 2) {
                            int j = units[activeIndex].getType();
                            int skill = (unitSkills[j][selectedRow] & 0xff) >>> 3;
                            SpriteSheet.drawSheet(graphics, skillCosts[skill * 5] == 0 ? 0 : 13, 11, 11, 11, k + 6, i + 6);
                        } else if(attackMode == 3) {
                            SpriteSheet.drawSheet(graphics, 0, 11, 11, 11, k + 6, i + 6);
                        }
                    }
                }
                return;

            case 15:
                drawOptionList(graphics);
                return;

            case 17:
                drawGeneralInfo(graphics);
                return;

            case 20:
                if(menuChoice != 3) {
                    if(menuChoice == 4) {
                        return;
                    }
                    if(messageLines.length == 1) {
                        MainCanvas.drawPageBox(graphics, messageLines[0], 80);
                        return;
                    }
                    MainCanvas.drawBox(graphics, 0, 0, 128, 160, 0);
                    for(int j = scrollOffset; j < messageLines.length; j++) {
                        int i = 8 + (j - scrollOffset) * 15;
                        if(i <= 151) {
                            // Pages with fewer than three lines are centred.
                            TextRenderer.drawGlyphs(graphics, 0, messageLines[j], messageLines.length < 3 ? 64 : 4, i, Graphics.TOP | (
                                    messageLines.length < 3 ? Graphics.HCENTER : Graphics.LEFT));
                        }
                    }
                }
                return;

            case 21:
                drawStats(graphics, units[activeIndex].getX() - camera.getViewX(), units[activeIndex].getY() - camera.getViewY());
                return;

            case 24:
                for(int i3 = 0; i3 < candidateCount; i3++) {
                    // Each burning tile's overlay falls 20 pixels per frame and lands when
                    // animFrame reaches 5 + 2i. It is drawn only once animFrame is at most 10 +
                    // (count - i) * 5.
                    if(animFrame <= 10 + (candidateCount - i3) * 5) {
                        int j = candidateUnits[i3] % mapWidth * tileWidth - camera.getViewX();
                        int i = candidateUnits[i3] / mapWidth * tileHeight - camera.getViewY();
                        camera.drawOverlay(graphics, j, i - Math.max(20 * (animFrame - 5 - i3 * 2), 0));
                    }
                }
                return;

            case 26:
                graphics.setClip(0, 0, 128, 160);
                TextRenderer.drawString(graphics, 1, "LOADING", 64, 80, Graphics.TOP | Graphics.HCENTER);
                return;

            default:
                drawTileInfo(graphics, cursor.getX(), cursor.getY());
                break;
        }
    }

    /**
     * Row 3's blank label is right-aligned at the centre, and the music state is drawn over it.
     */
    private void paintMainMenu(Graphics graphics) {
        MainCanvas.drawBox(graphics, 0, 31, 128, 96, 0);
        for(int k = 0; k < 6; k++) {
            TextRenderer.drawString(graphics, selectedRow == k ? 2 : 1, systemMenuItems[k], 64, 47 + k * 12, Graphics.TOP | (k == 3 ? Graphics.RIGHT : Graphics.HCENTER));
        }
        TextRenderer.drawString(graphics, selectedRow == 3 ? 2 : 1, MainCanvas.isSoundOn() ? "MUSIC ON" : "MUSIC OFF", 64, 83, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Skill panel beside the unit: the title with current and maximum points, two visible rows
     * with the last row being the duel at a third of the maximum, and the selected row's
     * description. Costs appear only for unlocked skills, and consumable ids show their uses left.
     */
    private void drawSkills(Graphics g, int x, int y) {
        // Places the panel on the side away from the unit's half of the screen.
        int panelX = x + 12 > 64 ? Math.max(0, (x - 120) - 10 - 4) : Math.min((x + 24) + 4, 128 - 130);
        int panelY = y + 12 > 80 ? Math.min((y + 12) - (48 + 5), 48 + 5) : Math.max((y + 12) - (48 + 5), 0);
        MainCanvas.drawBox(g, panelX, panelY, 130, 107, 0);
        g.setColor(65280);
        if (this.scrollOffset > 0) {
            g.fillTriangle(panelX + 7, (9 + panelY) + 8 + 3, panelX + 4, (9 + panelY) + 11 + 3, panelX + 10, (9 + panelY) + 11 + 3);
        }
        if (this.scrollOffset + 1 < this.skillCount) {
            g.fillTriangle(panelX + 7, (22 + panelY) + 6 + 6, panelX + 4, ((22 + panelY) + 6) - 3 + 6, panelX + 10, ((22 + panelY) + 6) - 3 + 6);
        }
        g.translate(10, 0);
        g.setColor(255);
        for (int i = 0; i < this.messageLines.length; i++) {
            TextRenderer.drawGlyphs(g, 0, this.messageLines[i], panelX + 4, (3 + i) * 14 + panelY + 6, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(16777215);
        TextRenderer.drawString(g, 1, "SKILLS", panelX + 5, panelY + 6, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[this.activeIndex].getSkillPoints()).append("/").append(this.units[this.activeIndex].getMaxSkillPoints()).toString(), (panelX + 120) - 6, panelY + 6, Graphics.TOP | Graphics.RIGHT);
        int offY = panelY + 14;
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(panelX + 4 - 10, offY + 1, 122, 1);
        g.fillRect(panelX + 4 - 10, offY + 28 + 3, 122, 1);
        int unitType = this.units[this.activeIndex].getType();
        for (int i2 = this.scrollOffset; i2 < this.scrollOffset + 2; i2++) {
            if (i2 == this.skillCount) {
                TextRenderer.drawString(g, this.selectedRow == i2 ? 2 : 1, "PK", panelX + 5, offY + 6, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[this.activeIndex].getMaxSkillPoints() / 3).append("").toString(), (panelX + 120) - 6, offY + 6, Graphics.TOP | Graphics.RIGHT);
            } else if (i2 <= this.skillCount) {
                // low three bits: rank needed to show the cost; upper bits: skill index
                int code = this.unitSkills[unitType][i2] & 255;
                if (this.units[this.activeIndex].getLevel() > (code & 7)) {
                    TextRenderer.drawString(g, 0, new StringBuffer().append(code >>> 3 > 12 ? this.counters[(code >>> 3) - 13] : this.skillCosts[((code >>> 3) * 5) + 4]).append("").toString(), (panelX + 120) - 6, offY + 6, Graphics.TOP | Graphics.RIGHT);
                }
                TextRenderer.drawString(g, this.selectedRow == i2 ? 2 : 1, this.skillTable[(code >>> 3) * 2], panelX + 5, offY + 6, Graphics.TOP | Graphics.LEFT);
            }
            offY += 14;
        }
        g.translate(-10, 0);
    }

        /**
         * Item panel: up to four stocked items from scrollOffset with their counts, then the
         * selection's description. Item 2 takes two text lines, so its row is 22 pixels high
         * instead of 11.
         */
        private void drawStats(Graphics g, int x, int y) {
        int panelY = y + 12 > 80 ? Math.min((y + 12) - 48, 63) : Math.max((y + 12) - 48, 0);
        MainCanvas.drawBox(g, 0, panelY, 128, 97, 0);
        g.setColor(65280);
        if (this.scrollOffset > 0) {
            g.fillTriangle(7, panelY + 7 + 3, 4, (panelY + 10) + 3, 10, (panelY + 10) + 3);
        }
        if (this.scrollOffset + 4 < this.activeItems) {
            g.fillTriangle(7, (33 + panelY) + 6 + 7, 4, ((33 + panelY) + 6) - 3 + 7, 10, ((33 + panelY) + 6) - 3 + 7);
        }
        g.translate(10, 0);
        g.setColor(16777215);
        int n = 0;
        for (int i = 0; i < this.actionUses.length; i++) {
            if (this.actionUses[i] > 0) {
                if (n >= this.scrollOffset) {
                    if (i == 2) {
                        TextRenderer.drawText(g, this.selectedRow == n ? 2 : 1, this.itemTable[(i << 1) + 0], 5, panelY + 6, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.actionUses[i]).toString(), 112, panelY + 6 + 6, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        TextRenderer.drawString(g, this.selectedRow == n ? 2 : 1, this.itemTable[(i << 1) + 0], 5, panelY + 6, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.actionUses[i]).toString(), 112, panelY + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (i == 2) {
                        panelY += 22;
                    } else {
                        panelY += 11;
                    }
                }
                if (++n == this.activeItems) {
                    break;
                } else if (n == this.scrollOffset + 4) {
                    break;
                }
            }
        }
        // A short list still leaves room for four rows before the description.
        if (this.activeItems < 4) {
            panelY += (4 - this.activeItems) * 11;
        }
        g.setColor(16777215);
        g.setClip(0, 0, 128, 160);
        g.drawLine(-6, panelY + 3, 114, panelY + 3);
        g.setColor(255);
        for (int i2 = 0; i2 < this.messageLines.length; i2++) {
            TextRenderer.drawGlyphs(g, 0, this.messageLines[i2], 4, panelY + 6, Graphics.TOP | Graphics.LEFT);
            panelY += 11;
        }
        g.translate(-10, 0);
    }

        /**
         * Panel for the tile under the cursor: the duel preview, a unit summary or a granary.
         * Panels wait infoPanelDelay frames after the cursor stops and go to the screen half away
         * from the cursor.
         */
        private void drawTileInfo(Graphics g, int mapX, int mapY) {
        if (this.cursor.getMoveMode() != 0) {
            this.infoPanelDelay = 6;
            return;
        }
    
        int index = getOccupant(mapX / 24, mapY / 24) - 1;
    
        // four ints per granary: owner, tile x, tile y, provisions
        int base = -1;
        if (this.granaries != null) {
            // Finds a granary on the cursor tile; base is its number.
            for (int i = 0; i < this.granaries.length; i += 4) {
                if (mapX / 24 == this.granaries[i + 1] && mapY / 24 == this.granaries[i + 2]) {
                    base = i / 4;
                    break;
                }
            }
        }
    
        if (index >= 0) {
            // During duel targeting the main target shows the duel preview, whose chance is kept
            // for setState(16).
            if (this.state == 8 && this.attackMode == 4 && index == this.candidateUnits[0]) {
                int panelY = this.units[index].getY() - this.camera.getViewY() + 12 > 80 ? 0 : 32;
                MainCanvas.drawBox(g, 0, panelY, 128, 128, 0);
                AnimatedSprite.drawType(g, 5, (64 + panelY) - 12, this.units[index].getType(), this.units[index].isEnemy());
                g.setClip(0, panelY, 128, 128);
    
                int targetRank = this.units[index].getLevel();
                int targetLife = this.units[index].getLife();
                int targetMilitary = this.units[index].getAttack();
                int targetIntellect = this.units[index].getIntelligence();
                int targetForce = this.units[index].getTroops();
                int ownRank = this.units[this.activeIndex].getLevel();
                int ownLife = this.units[this.activeIndex].getLife();
                int ownMilitary = this.units[this.activeIndex].getAttack();
                int ownForce = this.units[this.activeIndex].getTroops();
    
                TextRenderer.drawString(g, 0, "RANK", 32, panelY + 10, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetRank).toString(), 128 - 5, panelY + 10, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawText(g, 0, "MILITARY $FORCE", 32, panelY + 10 + 9 + 6, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetMilitary).toString(), 128 - 5, panelY + 10 + 9 + 12, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, "LIFE", 32, panelY + 10 + 45, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetLife).toString(), 128 - 5, panelY + 10 + 45, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawText(g, 0, "PHYSICAL $FORCE", 32, panelY + 10 + 60, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getPhysicalForce()).toString(), 128 - 5, panelY + 10 + 6 + 60, Graphics.TOP | Graphics.RIGHT);
    
                // The chance adds a troop ratio, an attack ratio, 15 per rank difference, the life
                // difference and a bonus for low target intellect. 1000 own troops against 500
                // gives 30, equal attack of 80 gives 15, equal rank and life add 0, and intellect
                // 50 adds 10, for 55 percent.
                this.duelChance = ownForce * 15 / targetForce + targetMilitary * 15 / ownMilitary + (targetRank - ownRank) * 15 + targetLife - ownLife + (10 - targetIntellect / 10) * 2;
    
                if (this.duelChance < 0) {
                    this.duelChance = 0;
                } else if (this.duelChance > 100) {
                    this.duelChance = 100;
                }
    
                TextRenderer.drawText(g, 0, "Probability $of PK", 32, panelY + 10 + 90, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.duelChance).toString(), 128 - 5, panelY + 10 + 6 + 90, Graphics.TOP | Graphics.RIGHT);
                return;
            }
    
            if (this.infoPanelDelay < 0) {
                // Non-enemy roster officers get an extra rage gauge below the panel.
                int showGauge = !this.units[index].isEnemy() && this.units[index].getType() < 13 ? 1 : 0;
                int panelY = mapY - this.camera.getViewY() + 12 > 80 ? 0 : 160 - 52 - (showGauge != 0 ? 8 : 0);
                MainCanvas.drawBox(g, 0, panelY, 128, 52, 0);
                AnimatedSprite.drawType(g, 5, (panelY + 26) - 7, this.units[index].getType(), this.units[index].isEnemy());
                g.setClip(0, panelY, 128, 52);
                TextRenderer.drawString(g, this.units[index].isEnemy() ? 2 : 1, this.units[index].getName(), 5, panelY + 7, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, "FORCE", 32 + 1, panelY + 7 + 22, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getTroops()).toString(), 128 - 5, panelY + 7 + 22, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, "RANK", 32 + 1, panelY + 7 + 9 + 2, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getLevel()).toString(), 128 - 5, panelY + 7 + 9 + 2, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, "PROVISIONS", 1 + 32, panelY + 7 + 33, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getProvisions()).toString(), 128 - 5, panelY + 7 + 33, Graphics.TOP | Graphics.RIGHT);
    
                if (showGauge != 0) {
                    MainCanvas.drawBox(g, 0, panelY + 52, 128, 8, 0);
                    g.setColor(2003199);
                    // The gauge is rage * 120 / 100 wide, so rage 50 fills 60 pixels.
                    g.fillRect(4, panelY + 52 + 3, this.units[index].getRage() * 120 / 100, 2);
                }
                return;
            }
    
            this.infoPanelDelay--;
            return;
        }
    
        if (base != -1) {
            if (this.infoPanelDelay < 0) {
                int panelY = mapY - this.camera.getViewY() + 12 > 80 ? 0 : 160 - 40;
                MainCanvas.drawBoxFlagged(g, 0, panelY, 128, 40, true, 0);
    
                if (this.granaries[base * 4 + 0] == 0) {
                    TextRenderer.drawString(g, 2, "ENEMY GRANARY", 16, panelY + 10, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawString(g, 0, new StringBuffer().append("PROVISIONS: ").append(this.granaries[base * 4 + 3]).toString(), 16, panelY + 10 + 9 + 6, Graphics.TOP | Graphics.LEFT);
                } else if (this.granaries[base * 4 + 0] == 1) {
                    TextRenderer.drawString(g, 1, "OUR GRANARY", 16, panelY + 10, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawString(g, 0, new StringBuffer().append("PROVISIONS: ").append(this.granaries[base * 4 + 3]).toString(), 16, panelY + 10 + 9 + 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    TextRenderer.drawString(g, 2, "BURNED GRANARY", 16, panelY + 15, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
    
            this.infoPanelDelay--;
            return;
        }
    
        // With no unit or granary under the cursor, the delay is re-armed.
        this.infoPanelDelay = 6;
    }

        /**
         * Three-page info screen for the unit under the cursor, each page with two halves chosen
         * by optionCount. Page 0 shows rank, command, attack and intellect, or life, physical
         * force and skill; page 1 troops and effectiveness, or morale and experience; page 2 the
         * lines in messageLines.
         */
        private void drawGeneralInfo(Graphics g) {
        int index = getOccupant(this.cursor.getX() / 24, this.cursor.getY() / 24) - 1;
        MainCanvas.drawBox(g, 0, 16, 128, 128, 0);
        AnimatedSprite.drawType(g, 8, 27, this.units[index].getType(), this.units[index].isEnemy());
        g.setClip(0, 16, 128, 128);
    
        // generals above this id are shown without a personal name
        boolean generic = this.units[index].getType() > 24;
        int color;
        String title = this.units[index].isEnemy() ? (generic ? "ENEMY" : this.units[index].getName()) : (generic ? "OUR GENERAL" : this.units[index].getName());
    
        color = this.units[index].isEnemy() ? 2 : 1;
        if (title.equals("SHANG GUANHENG")) {
            TextRenderer.drawText(g, color, "SHANG$GUANHENG", 32 + 1 + 1, 37, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            TextRenderer.drawString(g, color, title, 32 + 1 + 1, 48, Graphics.BOTTOM | Graphics.LEFT);
        }
    
        if (this.selectedRow == 1) {
            if (this.optionCount == 0) {
                TextRenderer.drawString(g, 2, new StringBuffer().append(Unit.getCommanderName(this.units[index].getTroopType())).append(":").toString(), 32 - 24, 80 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 96 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[index].getTroops()).append(" / ").append(this.units[index].getMaxTroops()).toString(), 32 + 120 - 24 - 8, 95 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 1, "BATTLE", 32 - 24, 112 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "EFFECTIVENESS", 32 - 24, 112 - 5, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getBattleEffectiveness()).toString(), (32 + 120 - 24) - 8, 111 - 16, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                TextRenderer.drawString(g, 1, "MORALE", 32 - 24, 80 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getMorale()).toString(), (32 + 120 - 24) - 8, 79 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 1, "EXPERIENCE", 32 - 24, 96 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getExperience()).toString(), (32 + 120 - 24) - 8, 95 - 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (this.selectedRow == 2) {
            if (generic) {
                TextRenderer.drawString(g, 2, new StringBuffer().append(Unit.getCommanderName(this.units[index].getTroopType())).append(":").toString(), 32 - 24, 80 - 16, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.optionCount == 0) {
                for (int i4 = 0; i4 < Math.min(5, this.messageLines.length); i4++) {
                    TextRenderer.drawGlyphs(g, 0, this.messageLines[i4], 5, 53 + (i4 + 2) * 11, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                for (int i5 = 5; i5 < this.messageLines.length; i5++) {
                    TextRenderer.drawGlyphs(g, 0, this.messageLines[i5], 5, 53 + ((i5 - 5) + 2) * 11, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        } else {
            if (this.optionCount == 0) {
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getLevel()).toString(), 32 + 120 - 24 - 8, 81 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getCommand()).toString(), 32 + 120 - 24 - 8, 93 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getAttack()).toString(), 32 + 120 - 24 - 8, 110 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getIntelligence()).toString(), 32 + 120 - 24 - 8, 128 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 1, "RANK", 32 - 24, 82 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "COMMAND", 32 - 24, 94 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "MILITARY", 32 - 24, 106 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 117 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "INTELLECT", 32 - 24, 129 - 16, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getLife()).append(" / ").append(this.units[index].getMaxLife()).toString(), 32 + 120 - 24 - 8, 82 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getPhysicalForce()).append(" / ").append(this.units[index].getDefense()).toString(), 32 + 120 - 24 - 8, 103 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getSkillPoints()).append(" / ").append(this.units[index].getMaxSkillPoints()).toString(), 32 + 120 - 24 - 8, 125 - 16, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(g, 1, "LIFE", 32 - 24, 83 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "PHYSICAL", 32 - 24, 99 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 110 - 16, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(g, 1, "SKILL", 32 - 24, 126 - 16, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        g.setColor(16769147);
        g.setClip(0, 0, 128, 160);
        g.fillRect(32 - 24, 51, 128 - 16, 1);
        g.setColor(65280);
        if (this.optionCount == 0) {
            if (this.messageLines.length > 5 || this.selectedRow != 2) {
                g.fillTriangle(64, 144 - 20, 61, 141 - 20, 67, 141 - 20);
            }
        } else {
            g.fillTriangle(64, 141 - 20, 61, 144 - 20, 67, 144 - 20);
        }
        g.fillTriangle(40, 133, 43, 130, 43, 130 + 6);
        g.fillTriangle(88, 133, 88 - 3, 130, 88 - 3, 130 + 6);
        TextRenderer.drawString(g, 0, new StringBuffer().append(this.selectedRow + 1).append(" / 3").toString(), 64, 127 + 2, Graphics.TOP | Graphics.HCENTER);
    }

        /**
         * True when a tile drawn at screen x, y lies wholly outside the 128 by 160 screen.
         */
        private boolean isOffScreen(int x, int y) {
        return x + 1 < -this.tileWidth || x + 1 > 128 || y + 1 < -this.tileHeight || y + 1 > 160;
    }

    /**
     * Animates a normal attack, skill or item as two coloured fronts of troop sprites. battleFrame
     * drives the phases, and the scene ends in state 27. Sprite kinds are switched at random to
     * show blows, with morale bars and the officer-skill prompt drawn on top.
     */
    private void drawClash(Graphics g) {
        boolean flag = false;
        boolean flag1 = false;
        int effectId = 0;
        boolean isSupport = false;
        if (attackMode == 1) {
            effectId = units[activeIndex].getType();
            flag = SpriteSheet.isAllowed(1, effectId);
            flag1 = SpriteSheet.isAllowed(1, units[candidateUnits[0]].getType());
        } else if (attackMode == 2) {
            effectId = (unitSkills[units[activeIndex].getType()][selectedRow] & 0xFF) >>> 3;
            // Support skills and items add 64 to battleFrame while drawing and remove it at the
            // end, which skips the approach phases.
            if (skillCosts[effectId * 5] == 0) {
                isSupport = true;
                battleFrame += 64;
            }
            flag = SpriteSheet.isAllowed(2, effectId);
        } else if (attackMode == 3) {
            if (itemEffects[selectedRow * 2] == 0) {
                effectId = 0;
            } else if (itemEffects[selectedRow * 2] == 1) {
                effectId = 1;
            }
            isSupport = true;
            battleFrame += 64;
            flag = true;
        }
        // 16 * 5 is 80 frames; 16 * 12 is 192 frames when a counter-attack is shown.
        if (battleFrame >= 16 * (isSupport || !counterAttack ? 5 : 12)) {
            setState(27);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);

        // slide the two halves of the screen according to the animation frame
        int xLeft;
        int xRight;
        // Up to frame 16, with flag clear the fronts close in 4 pixels a frame and meet at 64 and
        // 88. With flag set they wait apart, then from frame 16 to 64 slide left 2 pixels a frame
        // until the left edge reaches -32.
        if (battleFrame <= 16) {
            if (!flag) {
                xLeft = battleFrame * 4;
                xRight = 128 - xLeft + 24;
            } else {
                xLeft = 64;
                xRight = 152;
            }
        } else if (battleFrame < 64) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                // Branches with an extra increment run their phase at two frames per paint.
                battleFrame++;
            } else {
                xLeft = 64 - (battleFrame - 16) * 2;
                xRight = xLeft + 64 + 24;
                battleFrame++;
            }
        } else if (battleFrame < 80) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                battleFrame++;
            } else {
                xLeft = -32;
                xRight = 56;
            }
        } else if (!isSupport) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                battleFrame++;
            } else if (battleFrame < 96) {
                xLeft = -32;
                xRight = 56;
            } else if (battleFrame < 144) {
                xLeft = -32 + (battleFrame - 96) * 2;
                xRight = 56 + (battleFrame - 96) * 2;
                battleFrame++;
            } else {
                xLeft = 64;
                xRight = 152;
                battleFrame++;
            }
        } else {
            xLeft = -32;
            xRight = 56;
        }
        // The player's colour is on the left on the player's turn and on the right otherwise.
        if (playerTurn) {
            g.setColor(0xF4745E);
        } else {
            g.setColor(0x4878A8);
        }
        g.fillTriangle(xLeft + 24, 26, xLeft - 25 + 24, 134, xLeft + 24 - 25, 26);
        g.fillRect(0, 26, xLeft - 25 + 24, 109);
        if (playerTurn) {
            g.setColor(0x4878A8);
        } else {
            g.setColor(0xF4745E);
        }
        g.fillTriangle(xRight, 26, xRight, 134, xRight - 25, 134);
        g.fillRect(xRight, 26, 128 - xRight, 109);

        // Groups smaller than five are centred in the five rows, so three sprites get a pad of 1
        // and fill rows 1 to 3. padDiff lines up facing sprites when the two sides have different
        // pads.
        int leftPad = leftSprites.length < 5 ? (5 - leftSprites.length) / 2 : 0;
        int rightPad = rightSprites.length < 5 ? (5 - rightSprites.length) / 2 : 0;
        int padDiff = leftPad - rightPad;
        int max = Math.max(padDiff, 0);
        for (int n = 0; n < leftSprites.length; n++) {
            // Sprites fill columns of five placed 24 pixels apart, with each row 5 pixels further
            // left and 20 pixels lower.
            int x = xLeft - (n + leftPad) / 5 * 24 - (n + leftPad) % 5 * 5;
            int y = (n + leftPad) % 5 * 20;
            if (isOffScreen(x, y)) {
                continue;
            }
            leftSprites[n].draw(g, x, y + 26, true);
            if (battleFrame < 80) {
                if (leftSprites[n].getKind() != 2 && leftSprites[n].getKind() != 4
                        && (flag || officerSkillFlags != 0 || n < 5 && xLeft == xRight - 24)) {
                    // Before frame 80, each eligible sprite randomly either marks the opposite
                    // pair itself kind 4 and its opponent kind 2, which needs flag and flag1
                    // clear, or sets itself to kind 2 and the matching opposite sprite to kind 4.
                    if (randomInt(0, 99) >= 50) {
                        if (!flag1 && !flag && (n < 5 || (officerSkillFlags & 2) != 0)
                                && n - padDiff < rightSprites.length && n - padDiff >= 0) {
                            leftSprites[n - padDiff].setKind(4);
                            if (rightSprites[n - padDiff].getKind() != 2) {
                                rightSprites[n - padDiff].setKind(2);
                            }
                        }
                    } else {
                        if (n < 5) {
                            leftSprites[n].setKind(2);
                        }
                        if (!flag && n + max < rightSprites.length && rightSprites[n + max].getKind() != 4) {
                            rightSprites[n + max].setKind(4);
                        }
                    }
                }
            } else if (flag && randomInt(0, 10) > (isSupport ? 2 : 9) && leftSprites[n].getKind() != 4) {
                leftSprites[n].setKind(4);
            }
            // A kind 4 sprite draws an effect over itself: the opponent's attack frames, half of
            // them replaced by effect 7 while the opponent's officer skill is on, or else the
            // skill or item effect.
            if (leftSprites[n].getKind() == 4) {
                if (attackMode == 1) {
                    if ((officerSkillFlags & 2) == 0) {
                        SpriteSheet.drawFrame(g, 1, units[candidateUnits[0]].getType(), leftSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 3);
                    } else if (randomInt(0, 99) < 50) {
                        SpriteSheet.drawFrame(g, 2, 7, leftSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 3);
                    } else {
                        SpriteSheet.drawFrame(g, 1, units[candidateUnits[0]].getType(), leftSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 3);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    SpriteSheet.drawFrame(g, 2, effectId, leftSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 3);
                }
            }
            leftSprites[n].resetIfFinished();
        }

        int padDiff2 = rightPad - leftPad;
        int max1 = Math.max(padDiff2, 0);
        for (int n = 0; n < rightSprites.length; n++) {
            int x = xRight + (n + rightPad) / 5 * 24 - (n + rightPad) % 5 * 5 - 5;
            int y = (n + rightPad) % 5 * 20;
            if (isOffScreen(x, y)) {
                continue;
            }
            rightSprites[n].draw(g, x, y + 26, true);
            if (battleFrame < 80) {
                if (flag && randomInt(0, 10) == 5 && rightSprites[n].getKind() != 4) {
                    rightSprites[n].setKind(4);
                }
            } else if (!isSupport && rightSprites[n].getKind() != 2 && rightSprites[n].getKind() != 4
                    && (flag || (officerSkillFlags & 2) != 0 || n < 5 && xLeft == xRight - 24)) {
                if (randomInt(0, 99) < 50) {
                    if (n < 5) {
                        rightSprites[n].setKind(2);
                    }
                    if (!flag && n + max1 < leftSprites.length && leftSprites[n + max1].getKind() != 4) {
                        leftSprites[n + max1].setKind(4);
                    }
                } else if (!flag1 && !flag && n < 5 && n - padDiff2 < leftSprites.length && n - padDiff2 >= 0) {
                    rightSprites[n - padDiff2].setKind(4);
                    if (leftSprites[n - padDiff2].getKind() != 2) {
                        leftSprites[n - padDiff2].setKind(2);
                    }
                }
            }
            if (rightSprites[n].getKind() == 4) {
                if (attackMode == 1) {
                    if ((officerSkillFlags & 1) == 0) {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getType(), rightSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 4);
                    } else if (randomInt(0, 99) < 50) {
                        SpriteSheet.drawFrame(g, 2, 7, rightSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 4);
                    } else {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getType(), rightSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 4);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    SpriteSheet.drawFrame(g, 2, effectId, rightSprites[n].getAnimationPosition(), x + 12, y + 12 + 26, 4);
                }
            }
            rightSprites[n].resetIfFinished();
        }

        battleFrame++;

        if (!isSupport) {
            g.setClip(0, 0, 128, 160);

            // Morale bars are morale * 49 / max morale wide, so 50 of 100 gives 24 pixels; they
            // are red below 50.
            int diffMor2 = units[activeIndex].getMorale() * 98 / 2 / units[activeIndex].getMaxMorale();
            if (units[activeIndex].getMorale() < 50) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            g.fillRect(7, 32, diffMor2, 3);

            int diffMor3 = units[candidateUnits[0]].getMorale() * 98 / 2 / units[candidateUnits[0]].getMaxMorale();
            if (units[candidateUnits[0]].getMorale() < 50) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            g.fillRect(122 - diffMor3, 32, diffMor3, 3);

            g.setColor(0xFFFFFF);
            g.drawRect(6, 31, 49, 4);
            g.drawRect(72, 31, 49, 4);

            // Shows the officer-skill prompt while it can still be requested: before frame 64, not
            // yet requested, and for the player's unit with special type 1 and rage above 20.
            if (attackMode == 1 && battleFrame < 64 && (playerTurn ? (officerSkillFlags & 1) == 0 : (officerSkillFlags & 2) == 0)) {
                int promptUnit = playerTurn ? activeIndex : candidateUnits[0];
                if (units[promptUnit].getSpecialType() == 1 && units[promptUnit].getRage() > 20 && (playerTurn || flag == flag1)) {
                    g.setColor(0x000000);
                    g.fillRect(0, 90, 128, 28);
                    TextRenderer.drawText(g, 0, "Press key 5 to use $military officer skill", 64, 94, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        // Removes the 64 added for support scenes.
        battleFrame -= 64;
    }

    /**
     * Animates the duel between the two officers. With combatResult 0 the opponent runs and the
     * scene ends at frame 32. Otherwise 14-frame rounds alternate, the active officer striking in
     * even rounds and the target in odd ones, until one life is gone.
     */
    private void drawDuel(Graphics g) {
        int leftEdge;
        int rightEdge;
        if (combatResult == 0) {
            // the enemy runs away
            leftEdge = battleFrame * 4;
            if (battleFrame < 8) {
                rightEdge = 128 - leftEdge;
            } else if (battleFrame == 8) {
                rightEdge = 128 - leftEdge;
                rightSprites[0].setSequence(4);
            } else {
                rightEdge = 64 + battleFrame * 4;
            }
            if (battleFrame == 32) {
                setState(27);
                return;
            }
        } else {
            // The round number is battleFrame / 14, written as * 4 / 56, and turnFrame is the
            // frame within the round.
            int subfc = battleFrame * 4 / 56;
            int turnFrame = battleFrame % 14;
            int targetAttack = units[candidateUnits[0]].getAttack();
            int targetDefense = units[candidateUnits[0]].getDefense();
            int activeAttack = units[activeIndex].getAttack();
            int activeDefense = units[activeIndex].getDefense();
            int activeSpeed = units[activeIndex].getCommand();
            int targetSpeed = units[candidateUnits[0]].getCommand();
            if (subfc % 2 == 0) {
                leftEdge = turnFrame * 4;
                // The striker advances 4 pixels a frame. The strike is decided at turnFrame 1,
                // where the edges are 48 apart; the edges meet at turnFrame 7; and at 13 a normal
                // hit of attack / 6 lands unless the strike was powerful or missed.
                rightEdge = 56 - leftEdge;
                if (turnFrame == 13) {
                    leftSprites[0].setSequence(3);
                    rightSprites[0].setSequence(4);
                    if (!powerfulHit && !missed) {
                        units[candidateUnits[0]].adjustLife(-activeAttack / 6);
                    }
                } else if (leftEdge + 48 == rightEdge) {
                    leftSprites[0].setKind(2);
                    // The powerful-hit chance is (own defense - target defense + 1) * 20 percent,
                    // so 3 against 2 gives 40, and it deals attack / 4 at once. Otherwise a normal
                    // hit has 75 percent when command is not lower and 65 when it is; the rest
                    // miss.
                    if (randomInt(0, 99) < (activeDefense - targetDefense + 1) * 20 && units[activeIndex].getLife() > 0) {
                        units[candidateUnits[0]].adjustLife(-activeAttack / 4);
                        powerfulHit = true;
                        battleFrame++;
                        if (units[candidateUnits[0]].getLife() <= 0) {
                            rightSprites[0].setKind(7);
                        } else {
                            rightSprites[0].setKind(4);
                        }
                        missed = false;
                    } else if (randomInt(0, 99) < 70 + (activeSpeed - targetSpeed >= 0 ? 5 : -5)) {
                        powerfulHit = false;
                        missed = false;
                    } else {
                        powerfulHit = false;
                        missed = true;
                    }
                } else if (rightEdge == leftEdge && units[activeIndex].getLife() <= 0) {
                    combatResult = 1;
                    setState(27);
                    return;
                }
            } else {
                rightEdge = turnFrame * 4;
                leftEdge = 56 - rightEdge;
                if (turnFrame == 13) {
                    leftSprites[0].setSequence(4);
                    rightSprites[0].setSequence(3);
                    if (!powerfulHit && !missed) {
                        units[activeIndex].adjustLife(-targetAttack / 6);
                    }
                } else if (rightEdge + 48 == leftEdge) {
                    rightSprites[0].setKind(2);
                    if (randomInt(0, 99) < (targetDefense - activeDefense + 1) * 20 && units[candidateUnits[0]].getLife() > 0) {
                        units[activeIndex].adjustLife(-targetAttack / 4);
                        powerfulHit = true;
                        battleFrame++;
                        if (units[activeIndex].getLife() <= 0) {
                            leftSprites[0].setKind(7);
                        } else {
                            leftSprites[0].setKind(4);
                        }
                        missed = false;
                    } else if (randomInt(0, 99) < 70 + (targetSpeed - activeSpeed >= 0 ? 5 : -5)) {
                        powerfulHit = false;
                        missed = false;
                    } else {
                        powerfulHit = false;
                        missed = true;
                    }
                } else if (rightEdge == leftEdge && units[candidateUnits[0]].getLife() <= 0) {
                    combatResult = 2;
                    setState(27);
                    return;
                }
            }
            leftSprites[0].resetIfFinished();
            rightSprites[0].resetIfFinished();
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setClip(0, 0, 128, 160);

        // While a powerful hit plays the screen is blacked out and battleFrame is held; it
        // advances only when the normal background is drawn.
        if (powerfulHit && (rightSprites[0].getKind() == 4 || leftSprites[0].getKind() == 4
                || rightSprites[0].getKind() == 7 || leftSprites[0].getKind() == 7)) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 134);
        } else {
            g.setColor(0xF4745E);
            g.fillTriangle(88, 26, 63, 134, 63, 26);
            g.fillRect(0, 26, 63, 109);
            g.setColor(0x4878A8);
            g.fillTriangle(88, 26, 88, 134, 63, 134);
            g.fillRect(88, 26, 64, 109);
            battleFrame++;
        }

        // The five troop sprites on each side stand behind the officers only in a duel that is
        // fought.
        if (combatResult != 0) {
            for (int l = 0; l < 5; l++) {
                leftSprites[l + 1].draw(g, -l * 5, 26 + l * 20, true);
                rightSprites[l + 1].draw(g, 104 + l * 5, 26 + l * 20, true);
            }
        } else if (battleFrame % 10 > 5) {
            TextRenderer.drawString(g, 1, "ENEMY RUN AWAY", 64, 80, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 128, 160);
        }

        if (!isOffScreen(leftEdge, 0)) {
            int kind = leftSprites[0].getKind();
            // A fallen officer is replaced by WIN or LOST text, chosen by its side.
            if (units[activeIndex].getLife() <= 0 && kind != 7) {
                int color = units[activeIndex].isEnemy() ? 1 : 2;
                String teamMsg = units[activeIndex].isEnemy() ? "WIN" : "LOST";
                TextRenderer.drawString(g, color, teamMsg, 64, 26, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 128, 160);
            } else {
                leftSprites[0].draw(g, leftEdge + 24, 56, true);
                if (powerfulHit) {
                    if (kind == 4 || kind == 7) {
                        // The hit effect uses the first skill id of the striker's type, or 5 when
                        // that type has no skills.
                        int effect = unitSkills[units[candidateUnits[0]].getType()].length > 0 ? unitSkills[units[candidateUnits[0]].getType()][0] >>> 3 : 5;
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getAnimationPosition(), leftEdge + 24 + 12, 68, 4);
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getAnimationPosition(), leftEdge + 12 + 12, 92, 4);
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getAnimationPosition(), leftEdge + 34 + 12, 56, 4);
                        TextRenderer.drawString(g, 2, "POWERFUL HIT", 64, 114, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                } else if (leftEdge < 45 && leftSprites[0].getSequenceNumber() == 3) {
                    if (!missed) {
                        SpriteSheet.drawFrame(g, 1, units[candidateUnits[0]].getType(), rightSprites[0].getAnimationPosition(), leftEdge + 24 + 12, 68, 3);
                    } else {
                        TextRenderer.drawString(g, 1, "MISS", leftEdge + 24 + 12, 42, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                }
            }
        }

        if (!isOffScreen(rightEdge, 0)) {
            int kind = rightSprites[0].getKind();
            if (units[candidateUnits[0]].getLife() <= 0 && kind != 7) {
                int color = units[candidateUnits[0]].isEnemy() ? 1 : 2;
                String teamMsg = units[candidateUnits[0]].isEnemy() ? "WIN" : "LOST";
                TextRenderer.drawString(g, color, teamMsg, 64, 26, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 128, 160);
            } else {
                rightSprites[0].draw(g, rightEdge + 24, 56, true);
                if (powerfulHit) {
                    if (kind == 4 || kind == 7) {
                        int effect = unitSkills[units[activeIndex].getType()].length > 0 ? unitSkills[units[activeIndex].getType()][0] >>> 3 : 5;
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getAnimationPosition(), rightEdge + 24 + 12, 68, 3);
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getAnimationPosition(), rightEdge + 12, 62, 3);
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getAnimationPosition(), rightEdge + 48 + 12, 92, 3);
                        TextRenderer.drawString(g, 2, "POWERFUL HIT", 64, 114, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                } else if (rightEdge < 45 && rightSprites[0].getSequenceNumber() == 3) {
                    if (!missed) {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getType(), leftSprites[0].getAnimationPosition(), rightEdge + 24 + 12, 68, 3);
                    } else {
                        TextRenderer.drawString(g, 1, "MISS", rightEdge + 24 + 12, 42, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                }
            }
        }

        g.setColor(0x000000);
        g.setClip(0, 0, 128, 160);
        g.drawRect(6, 32, 49, 4);
        g.drawRect(73, 32, 49, 4);
        // Life bars are life * 49 / max life wide and red below 50.
        int barWidth = units[activeIndex].getLife() * 98 / 2 / units[activeIndex].getMaxLife();
        if (units[activeIndex].getLife() < 50) {
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x00FF00);
        }
        g.fillRect(7, 33, barWidth, 3);
        barWidth = units[candidateUnits[0]].getLife() * 98 / 2 / units[candidateUnits[0]].getMaxLife();
        if (units[candidateUnits[0]].getLife() < 50) {
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x00FF00);
        }
        g.fillRect(122 - barWidth, 33, barWidth, 3);
    }

    /**
     * Choice list with 45-pixel rows centred vertically: 2 choices start at (160 - 90) / 2 = 35.
     */
    private void drawOptionList(Graphics g) {
        int groupY = (160 - 15 * choiceCount * 3) / 2;
        MainCanvas.drawBox(g, 0, groupY - 2, 128, 15 * choiceCount * 3, 0);
        g.setColor(0xFFEF9C);
        for (int i = 0; i < choiceCount; i++) {
            if (i < choiceCount - 1) {
                g.drawLine(8, groupY + (i + 1) * 15 * 3, 64, groupY + (i + 1) * 15 * 3);
            }
            TextRenderer.drawText(g, 0, labels[codePairs[i * 2]], 8, groupY + 5 + i * 15 * 3, Graphics.TOP | Graphics.LEFT);
        }
        MainCanvas.drawSprite(g, 216, 1, 16, 16, 0, 104, groupY + 5 + selectedRow * 15 * 3 - 4);
    }

    /**
     * Draws the dialogue box, at the top for styles 0 and 1 and at the bottom for 2, and stores
     * the advanced scroll.
     */
    private void drawIntro(Graphics g) {
        boolean typewriter;
        if (introStage == 0) {
            typewriter = true;
        } else if (introStage == 1) {
            typewriter = true;
        } else if (introStage == 2) {
            typewriter = false;
        } else {
            return;
        }
        dialogScroll = drawMessageBox(g, typewriter, true);
    }

    // Draws the message box and returns its updated scroll offset.
    private int drawMessageBox(Graphics g, boolean atTop, boolean animateText) {
        int baseY = 25;
        if (!atTop) {
            baseY = 105;
        }
        int scroll = dialogScroll;
        byte[][] lines = messageLines;
        // While scroll is negative the box opens: scroll rises by up to 8 a frame through -30,
        // -22, -14, -6 and 0, and the box and its clip grow with it.
        if (scroll < 0) {
            if (animateText) {
                MainCanvas.drawBox(g, 0, baseY - scroll / 2 - 6, 128, 30 + scroll + 12, 0);
            } else {
                MainCanvas.drawBox(g, 0, baseY + 15 + scroll / 2 - 6, 128, 0 - scroll + 12, 0);
            }
        } else if (animateText) {
            MainCanvas.drawBox(g, 0, baseY - 6, 128, 30 + 12, 0);
        }
        if (animateText) {
            g.setColor(16777215);
            baseY += 3;
            if (scroll < 0) {
                g.setClip(13, baseY - scroll / 2, 128, Math.max(0, 30 + scroll - 6));
                TextRenderer.drawGlyphsClipped(baseY - scroll / 2, Math.max(0, 30 + scroll - 6), g, 0, lines[selectedRow * 2], 4, baseY + 2, Graphics.TOP | Graphics.LEFT);
                if (selectedRow * 2 + 1 < lines.length) {
                    TextRenderer.drawGlyphsClipped(baseY - scroll / 2, Math.max(0, 30 + scroll - 6), g, 0, lines[selectedRow * 2 + 1], 4, baseY + 9 + 4, Graphics.TOP | Graphics.LEFT);
                }
                scroll = scroll + Math.min(8, -scroll);
            } else if (scroll == 0) {
                g.setClip(4, baseY + 2, 108, 20);
                if (animateText) {
                    TextRenderer.drawGlyphs(g, 0, lines[selectedRow * 2], 4, baseY + 2, Graphics.TOP | Graphics.LEFT);
                    if (selectedRow * 2 + 1 < lines.length) {
                        TextRenderer.drawGlyphs(g, 0, lines[selectedRow * 2 + 1], 4, baseY + 9 + 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.setClip(4, baseY + 2, 108, 20);
                // While scroll is positive the two shown lines slide up and the next pair slides
                // in, 4 pixels a frame up to 22; at 22 the next pair becomes current.
                if (scroll < 9) {
                    TextRenderer.drawGlyphsClipped(baseY + 2, 20, g, 0, lines[selectedRow * 2], 4, baseY + 2 - scroll, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (selectedRow * 2 + 3 < lines.length) {
                        TextRenderer.drawGlyphsClipped(baseY + 2, 20, g, 0, lines[selectedRow * 2 + 3], 4, baseY + 27 + 8 - scroll, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (selectedRow * 2 + 1 < lines.length) {
                    TextRenderer.drawGlyphsClipped(baseY + 2, 20, g, 0, lines[selectedRow * 2 + 1], 4, baseY + 9 + 4 - scroll, Graphics.TOP | Graphics.LEFT);
                }
                if (selectedRow * 2 + 2 < lines.length) {
                    TextRenderer.drawGlyphsClipped(baseY + 2, 20, g, 0, lines[selectedRow * 2 + 2], 4, baseY + 18 + 6 - scroll, Graphics.TOP | Graphics.LEFT);
                }
                // From 1 the steps are 5, 9, 13, 17 and 21, then 22, which resets scroll to 0 and
                // advances selectedRow.
                scroll = scroll + Math.min(4, 22 - scroll);
                if (scroll >= 22) {
                    scroll = 0;
                    selectedRow++;
                }
            }
        }
        return scroll;
    }

    /**
     * Highlights the cells of overlay whose bit tileFlag is set, in a grid centred on the active
     * unit. On the player's turn it stores the targetChoice-th valid target in candidateUnits[0]:
     * the negated cell for flag 16, otherwise a unit of the chosen side. countTargets sizes the
     * choice with similar filters in the same row-by-row order.
     */
    private void drawHighlights(Graphics g, int[] overlay, int tileFlag, boolean ownSide) {
        int size = gridSide(overlay.length);
        int selectedFlag = 1 << tileFlag;
        int cell = 0;
        int unitX = units[activeIndex].getX();
        int unitY = units[activeIndex].getY();
        int baseX = unitX - size / 2 * tileWidth - camera.getViewX();
        int baseY = unitY - size / 2 * tileHeight - camera.getViewY();
        int gridX = unitX / tileWidth - size / 2;
        int gridY = unitY / tileHeight - size / 2;
        g.setClip(0, 0, 128, 160);
        for (int idx = 0; idx < overlay.length; idx++) {
            int terrain = getTerrainType(idx % size + gridX, idx / size + gridY);
            if (tileFlag == 16) {
                int occupant = getOccupant(idx % size + gridX, idx / size + gridY);
                if ((overlay[idx] & selectedFlag) != 0 && occupant == 0 && (terrain == 1 || terrain == 5 || terrain == 6)) {
                    int x = baseX + idx % size * tileWidth;
                    int y = baseY + idx / size * tileHeight;
                    g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
                    if (cell++ == targetChoice) {
                        candidateUnits[0] = -idx;
                        candidateCount = 1;
                    }
                }
            } else {
                if ((overlay[idx] & selectedFlag) == 0) continue;
                // Skills 2 and 3 skip terrain 5 and 6, and skill 11 highlights only those
                // terrains.
                if ((terrain == 5 || terrain == 6) && overlay == skillAreaPatterns && (tileFlag == 2 || tileFlag == 3)) continue;
                if ((terrain == 5 || terrain == 6) || overlay != skillAreaPatterns || tileFlag != 11) {
                    int occupant;
                    int x = baseX + idx % size * tileWidth;
                    int y = baseY + idx / size * tileHeight;
                    g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
                    if ((occupant = getOccupant(idx % size + gridX, idx / size + gridY)) <= 0) continue;
                    // playerTurn XOR ownSide selects the side: enemies for offensive actions on
                    // the player's turn, and own units for support actions.
                    if (units[occupant - 1].isEnemy() != (playerTurn ^ ownSide)) continue;
                    // Skill 15 takes only units of type 25 and above, and never unit 12 in stage
                    // 0.
                    if (tileFlag == 15 && overlay == skillAreaPatterns && (units[occupant - 1].getType() < 25 || occupant == 12 && stage == 0)) continue;
                    if (!playerTurn) continue;
                    if (cell++ == targetChoice) {
                        candidateUnits[0] = occupant - 1;
                        if (tileFlag == 15) {
                            units[candidateUnits[0]].setStatus(0);
                        }
                        candidateCount = 1;
                    }
                }
            }
        }
    }

    /**
     * Side length of a square pattern from its cell count; any other length gives 0.
     */
    private static int gridSide(int len) {
        switch (len) {
            case 9: {
                return 3;
            }
            case 25: {
                return 5;
            }
            case 49: {
                return 7;
            }
            case 81: {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Marks every reachable cell around the active unit and, if the cursor tile is empty and
     * reachable, the path to it with a flag at the end. Cells are visited in reachMap order: the
     * 25 cells with even dx + dy as a 5x5 grid turned 45 degrees, then the 16 odd cells as a 4x4
     * grid.
     */
    private void drawReachAndPath(Graphics g) {
        int idx = 0;
        g.setClip(0, 0, 128, 160);
        int pathX = units[activeIndex].getX();
        int pathY = units[activeIndex].getY();
        int refX = camera.getViewX();
        int refY = camera.getViewY();
        // Starts at offset (-4, 0). A column step moves one tile right and up; a row step moves
        // one tile right and down.
        int tx = pathX - 4 * tileWidth - refX;
        int ty = pathY - refY;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (reachMap[idx++] >= 0 && !isOffScreen(tx, ty)) {
                    g.drawImage(backgroundImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
                tx += tileWidth;
                ty -= tileHeight;
            }
            tx -= tileWidth * 4;
            ty += tileHeight * 6;
        }
        tx = tx - tileWidth * 4;
        ty = ty - tileHeight * 5;
        g.setColor(16773020);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (reachMap[idx++] >= 0 && !isOffScreen(tx, ty)) {
                    g.drawImage(backgroundImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
                tx += tileWidth;
                ty -= tileHeight;
            }
            tx -= tileWidth * 3;
            ty += tileHeight * 5;
        }
        int dstX = cursor.getX() / tileWidth;
        int dstY = cursor.getY() / tileHeight;
        int mode = cursor.getMoveMode();
        int cell = getOccupant(dstX, dstY);
        if (cell == 0 && isReachable(dstX, dstY)) {
            if (mode == 0) {
                // The path is recomputed only while the cursor is still. It is then drawn from the
                // unit along the stored steps as 32 by 8 bars, 24 pixels per tile.
                tracePath(dstX, dstY);
            }
            for (int step = 0; step < pathTiles.length; ++step) {
                int node = pathTiles[pathTiles.length - 1 - step];
                if (node < 0) continue;
                int px = node % mapWidth * tileWidth;
                int py = node / mapWidth * tileHeight;
                if (pathX < px) {
                    g.fillRect(pathX + 8 - refX, pathY + 8 - refY, 32, 8);
                    pathX += 24;
                    continue;
                }
                if (pathX > px) {
                    g.fillRect(pathX - 16 - refX, pathY + 8 - refY, 32, 8);
                    pathX -= 24;
                    continue;
                }
                if (pathY < py) {
                    g.fillRect(pathX + 8 - refX, pathY + 8 - refY, 8, 32);
                    pathY += 24;
                    continue;
                }
                g.fillRect(pathX + 8 - refX, pathY - 16 - refY, 8, 32);
                pathY -= 24;
            }
            g.drawImage(bannerImage, pathX - refX, pathY - refY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the command ring beside the unit, away from the screen edge: attack above, skills
     * left, items right, stand by below and the centre icon. The grey icon is used when an action
     * is unavailable.
     */
    private void drawActionMenu(Graphics g, int baseX, int baseY) {
        int nx = baseX + tileWidth / 2 > 64 ? baseX - Math.min(59, baseX) : baseX + Math.min(tileWidth + 5, 74 - baseX);
        int ny = baseY + tileHeight / 2 > 80 ? baseY - Math.min(41, baseY) : baseY + Math.min(5, 106 - baseY);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, 0, nx + 18 * 2, ny + 18 * 2);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, DirectGraphics.FLIP_VERTICAL, nx + 18 * 2, ny + 8);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, DirectGraphics.FLIP_HORIZONTAL, nx + 8, ny + 18 * 2);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, nx + 8, ny + 8);
        MainCanvas.drawSprite(g, attackTargetCount > 0 ? 0 : 90, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 0);
        MainCanvas.drawSprite(g, skillCount > 0 ? 18 : 108, 0, 18, 18, 0, nx + 18 * 0, ny + 18 * 1);
        MainCanvas.drawSprite(g, activeItems > 0 ? 36 : 126, 0, 18, 18, 0, nx + 18 * 2, ny + 18 * 1);
        MainCanvas.drawSprite(g, 54, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 2);
        MainCanvas.drawSprite(g, 72, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 1);
    }

    /**
     * Draws the two save slots from campaignSlots, with the selected slot blinking. The shown
     * campaign number is stage + 1, or stage - 3 above stage 18, so stage 0 shows 1 and stage 19
     * shows 16; turn 0 shows as Prelude.
     */
    private void drawSaveSlots(Graphics g) {
        MainCanvas.drawBoxFlagged(g, 0, 0, 128, 160, true, 0);
        g.translate(0, -8);
        for (int slot = 0; slot < 2; slot++) {
            int cy = slot * 160 / 2 + 20;
            g.setColor(16777215);
            g.translate(0, -(5 + slot * 5));
            if (campaignSlots[slot * 2] == -1) {
                TextRenderer.drawString(g, 0, "Empty", 64, cy + 9 + 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawString(g, 0, "   " + (campaignSlots[slot * 2] > 18 ? campaignSlots[slot * 2] - 3 : campaignSlots[slot * 2] + 1), 64, cy + 9 + 5, Graphics.TOP | Graphics.LEFT);
                if (campaignSlots[slot * 2 + 1] != 0) {
                    TextRenderer.drawString(g, 0, "   " + campaignSlots[slot * 2 + 1], 64, cy + 26 + 1, Graphics.TOP | Graphics.LEFT);
                }
                TextRenderer.drawString(g, 0, "Campaign", 64, cy + 9 + 4, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawString(g, 0, campaignSlots[slot * 2 + 1] == 0 ? "Prelude" : "Turn", 64, cy + 26, Graphics.TOP | (campaignSlots[slot * 2 + 1] == 0 ? Graphics.HCENTER : Graphics.RIGHT));
            }
            if (slot == selectedRow) {
                g.setColor(animFrame % 10 < 5 ? 16711680 : 16699249);
                animFrame = animFrame == 0 ? 10 : animFrame - 1;
            } else {
                g.setColor(8947848);
            }
            g.setClip(0, 0, 128, 160);
            g.fillRect(124, 24 + slot * 160 / 2, -16, 2);
            g.fillRect(118, 24 + slot * 160 / 2, 2, 35);
            g.fillRect(10, 59 + slot * 160 / 2, 110, 2);
            g.fillRect(10, 24 + slot * 160 / 2, 2, 35);
            g.fillRect(10, 24 + slot * 160 / 2, 10, 2);
            if (slot == selectedRow) {
                TextRenderer.drawString(g, 2, "PROGRESS" + (slot == 0 ? " ONE" : " TWO"), 24, cy, Graphics.TOP | Graphics.LEFT);
            } else {
                TextRenderer.drawString(g, 1, "PROGRESS" + (slot == 0 ? " ONE" : " TWO"), 24, cy, Graphics.TOP | Graphics.LEFT);
            }
            g.translate(0, 5 + slot * 5);
        }
        g.translate(0, 8);
    }

    /**
     * Per-frame logic. When the followed object is still, updateAction runs the state. While it
     * moves, the camera scrolls in its direction once it comes within two tiles of the top or left
     * edge, or three of the bottom or right. The cursor, living or dying units and the camera are
     * updated afterwards.
     */
    public final void update() {
        switch (activeCursor.getMoveMode()) {
            case 0: {
                updateAction();
                break;
            }
            case 1: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? 1 : 0);
                break;
            }
            case 2: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? 2 : 0);
                break;
            }
            case 3: {
                camera.setScrollDirection(activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0);
                break;
            }
            case 4: {
                camera.setScrollDirection(activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0);
                break;
            }
            case 5: {
                // Diagonal modes scroll diagonally only when both edges are near, and otherwise
                // along the one that is.
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 5 : 1) : (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0));
                break;
            }
            case 6: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 6 : 1) : (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0));
                break;
            }
            case 7: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 7 : 2) : (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0));
                break;
            }
            case 8: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 8 : 2) : (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0));
            }
        }
        cursor.update();
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == null || !(units[i].isAlive() || units[i].getState() == 7)) continue;
            units[i].update();
        }
        camera.scroll();
    }

    // Scales every unit without roster stats to the rounded average level and strength of the roster officers spawned.
    private void scaleToRosterAverage() {
        // Averages are rounded half up: a level sum of 18 over 4 units gives 4 remainder 2, and 2
        // * 2 >= 4 rounds up to 5. There must be at least one roster officer with troops, or the
        // division fails.
        int avgLevel = rosterLevelSum / rosterCount + (rosterLevelSum % rosterCount * 2 >= rosterCount ? 1 : 0);
        int avgStrength = rosterStrengthSum / rosterTroopSum + (rosterStrengthSum % rosterTroopSum >= rosterTroopSum / 2 ? 1 : 0);
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == null || units[i].hasRosterStats()) continue;
            units[i].scaleTo(avgLevel, avgStrength);
        }
    }

	/**
	 * Advances the current action of the active unit according to the state.
	 */
	private void updateAction() {
		switch(state) {
			case 1: {
				Unit unit = units[activeIndex];
				int unitState = unit.getState();
				// Unit state 0 means the walk has ended: the unit is placed on its new tile, and
				// either the script resumes or the command menu opens.
				if(unitState == 0) {
					camera.setScrollDirection(0);
					setOccupant(unit.getX() / tileWidth, unit.getY() / tileHeight, unit.getId());
					if(battleState == 4) setState(STATE_START);
					else setState(2);
					return;
				}
				//walk to the next tile of the path, taken from its end
				if(unitState == 1 && unit.getStepOffset() == 0) {
					for(int n = 0; n < pathTiles.length; n++) {
						int tile;
						if((tile = pathTiles[pathTiles.length - 1 - n]) >= 0) {
							int tileX = tile % mapWidth * tileWidth;
							int tileY = tile / mapWidth * tileHeight;
							// Steps one tile toward the next path tile, horizontal moves first,
							// using directions 4 right, 3 left, 2 down and 1 up. The step is then
							// erased so the following one is taken next.
							if(unit.getX() < tileX) unit.move(4, tileWidth);
							else if(unit.getX() > tileX) unit.move(3, tileWidth);
							else if(unit.getY() < tileY) unit.move(2, tileHeight);
							else unit.move(1, tileHeight);
							pathTiles[pathTiles.length - 1 - n] = -1;
							return;
						}
					}
				}
				return;
			}
			case 3: {
				// Waits for the cursor to reach the active unit; a returned direction means the
				// cursor is still moving.
				if(scrollCursorTo(units[activeIndex].getX(), units[activeIndex].getY()) != 0) return;
				camera.setScrollDirection(0);
				int unitState = units[activeIndex].getState();
				// Self-targeted action, either standing by or a skill or item on the unit itself.
				// The code reacts to the unit's state as it changes: it opens the battle scene
				// from 0, applies the effect in 5 and finishes on 3 or 10.
				if(candidateUnits[0] == activeIndex) {
					if(units[activeIndex].isAlive() && unitState != 10) {
						if(unitState == 0) {
							units[activeIndex].setState(6);
							setState(25);
							return;
						}
						if(unitState == 6) {
							units[activeIndex].setState(9);
							return;
						}
						if(unitState == 5) {
							if(attackMode != 0) {
								for(int n = 0; n < candidateCount; n++) {
									resolveAttack(units[activeIndex], units[candidateUnits[n]], attackMode);
									units[activeIndex].setAnimation(2);
									units[candidateUnits[n]].setAnimation(2);
								}
							}
							if(attackMode == 2) {
								int row = units[activeIndex].getType();
								int item;
								//itemEffects above 12 are consumables
								if((item = (unitSkills[row][selectedRow] & 0xff) >>> 3) > 12) {
									counters[item - 13]--;
									return;
								}
								units[activeIndex].spendSkillPoints(skillCosts[item * 5 + 4]);
								return;
							}
							return;
						}
						if(unitState == 3) {
							units[activeIndex].setState(10);
							return;
						}
						return;
					}
					// Finishing: the unit is marked done, and the turn ends after it when no other
					// unit can act.
					units[activeIndex].setState(3);
					activeCount--;
					finishUnit(activeIndex);
					units[activeIndex].setStatus(6);
					if(activeCount == 0) nextState = 5;
					else nextState = 0;
					// A unit that died during its own action leaves its tile and skips tile
					// triggers.
					if(!units[activeIndex].isAlive()) {
						clearOccupant(units[activeIndex].getX() / tileWidth, units[activeIndex].getY() / tileHeight);
						setState(nextState);
						return;
					}
					if(!checkTileEvents()) setState(nextState);
					return;
				}
				if(units[activeIndex].isAlive() && unitState != 3) {
					int targetState;
					// Against another unit, nothing advances until the target is in state 0 or 3.
					if((targetState = units[candidateUnits[0]].getState()) != 0 && targetState != 3) return;
					if(unitState == 0) {
						units[activeIndex].setState(6);
						setState(25);
						return;
					}
					if(unitState == 6) {
						units[activeIndex].setState(5);
						units[candidateUnits[0]].setState(4);
						return;
					}
					if(unitState != 5 && unitState != 8) return;
					if(targetState == 0) {
						if(attackMode != 0) {
							// Attacking the other side drops the attacker's disguise.
							if(units[activeIndex].isDisguised() && units[activeIndex].isEnemy() != units[candidateUnits[0]].isEnemy()) {
								units[activeIndex].setDisguise(0);
							}
							for(int n = 0; n < candidateCount; n++) {
								resolveAttack(units[activeIndex], units[candidateUnits[n]], attackMode);
								units[activeIndex].setAnimation(2);
								units[candidateUnits[n]].setAnimation(2);
							}
						}
						if(attackMode == 2) {
							int row = units[activeIndex].getType();
							int item;
							//itemEffects above 12 are consumables
							if((item = (unitSkills[row][selectedRow] & 0xff) >>> 3) > 12) {
								counters[item - 13]--;
								return;
							}
							units[activeIndex].spendSkillPoints(skillCosts[item * 5 + 4]);
							return;
						}
						return;
					}
					// Once the target is back in state 3 the attacker follows, and the finish
					// branch runs on the next frame.
					if(targetState == 3) units[activeIndex].setState(3);
					return;
				}
				activeCount--;
				// A target on the side in turn gets back the state saved when it was chosen.
				if(units[candidateUnits[0]].isEnemy() != playerTurn) units[candidateUnits[0]].setState(nextState);
				finishUnit(activeIndex);
				units[activeIndex].setStatus(6);
				if(activeCount == 0) nextState = 5;
				else nextState = 0;
				if(!units[activeIndex].isAlive()) {
					clearOccupant(units[activeIndex].getX() / tileWidth, units[activeIndex].getY() / tileHeight);
					setState(nextState);
					return;
				}
				if(!checkTileEvents()) setState(nextState);
				return;
			}
			case 4:
				// AI delay: after animFrame frames the enemy starts walking.
				if(!playerTurn && --animFrame == 0) setState(1);
				return;
			case 8: {
				if(candidateCount == 0) return;
				int destX;
				int destY;
				int dx;
				int dy;
				if(candidateUnits[0] < 0) {
					//a negative target is an offset inside a 9x9 grid around the unit
					destX = units[activeIndex].getX() + (-candidateUnits[0] % 9 - 4) * tileWidth;
					destY = units[activeIndex].getY() + (-candidateUnits[0] / 9 - 4) * tileHeight;
					// dx and dy point from the target to the unit, so a positive dx faces left (3)
					// and a positive dy faces up (1).
					dx = -(-candidateUnits[0] % 9 - 4) * tileWidth;
					dy = -(-candidateUnits[0] / 9 - 4) * tileHeight;
				} else {
					destX = units[candidateUnits[0]].getX();
					destY = units[candidateUnits[0]].getY();
					dx = units[activeIndex].getX() - destX;
					dy = units[activeIndex].getY() - destY;
				}
				//face the target
				if(Math.abs(dx) > Math.abs(dy)) {
					if(dx > 0) units[activeIndex].setDirection(3);
					else units[activeIndex].setDirection(4);
				} else if(dy > 0) units[activeIndex].setDirection(1);
				else units[activeIndex].setDirection(2);
				if(scrollCursorTo(destX, destY) == 0) {
					camera.setScrollDirection(0);
					// The enemy confirms its target after its animFrame countdown.
					if(!playerTurn && --animFrame == 0) {
						nextState = units[candidateUnits[0]].getState();
						collectCandidates();
						setState(3);
					}
				}
				return;
			}
			case 10:
				if(scrollCursorTo(units[activeIndex].getX(), units[activeIndex].getY()) == 0) {
					camera.setScrollDirection(0);
					// Restores normal scroll and cursor speed after the fast scroll set by
					// setState(10).
					camera.setScrollStep(6);
					cursor.setSpeed(6);
					if(playerTurn) setState(0);
					else setState(4);
				}
				return;
			case STATE_START:
				runScript();
				return;
			case 24:
				animFrame--;
				if(animFrame == 0) {
					// When the fire animation ends, the centre and each burning neighbour become
					// blocked tiles.
					for(int n = 0; n < candidateCount; n++) {
						clearTile(candidateUnits[n] % mapWidth, candidateUnits[n] / mapWidth);
					}
					units[activeIndex].setState(3);
					activeCount--;
					finishUnit(activeIndex);
					if(activeCount == 0) nextState = 5;
					else nextState = 0;
					if(!checkTileEvents()) setState(nextState);
				}
				return;
			case 25:
				// States 25 to 28 each last one frame. States 26 and 28 paint LOADING before the
				// image swaps done on entering 16 and 3.
				setState(26);
				return;
			case 26:
				setState(16);
				return;
			case 27:
				setState(28);
				return;
			case 28:
				setState(3);
				return;
			default:
				return;
		}
	}

	/**
	 * Marks the unit as having acted in this turn.
	 */
	private void finishUnit(int index) {
		units[index].setActed(true);
	}

	/**
	 * Checks the script triggers bound to the tile the active unit stands on.
	 * Returns true if a script was started.
	 */
	private boolean checkTileEvents() {
		// Walks the trigger table. Type 1 fires once for any player unit on its tile and type 4
		// once for a given unit id there; both zero their flag when fired. Type 2 changes a
		// granary's owner and lets the side in turn refill from it. On enemy turns, type 1 and
		// type 4 entries are skipped.
		Unit unit = units[activeIndex];
		int pos = scriptOffset;
		for(int n = 0; n < script[scriptOffset]; n++) {
			switch(script[++pos]) {
				case 1:
					if(!playerTurn) {
						pos += 7;
						break;
					}
					if(script[++pos] != 0 && unit.getX() / tileWidth == script[pos + 1] && unit.getY() / tileHeight == script[pos + 2]) {
						script[pos] = 0;
						pc = readScriptIntAt(pos + 3);
						battleState = 4;
						setState(STATE_START);
						return true;
					}
					pos += 6;
					break;
				case 2: {
					byte base = script[++pos];
					// (owner == 0) == playerTurn: on the player's turn the granary must be
					// enemy-owned, and on the enemy's turn it must have any other owner value.
					if(unit.getX() / tileWidth == script[pos + 1] && unit.getY() / tileHeight == script[pos + 2] && granaries[base * 4] == 0 == playerTurn) {
						granaries[base * 4] = playerTurn ? 1 : 0;
						for(int m = 0; m < units.length; m++) {
							if(units[m] != null && units[m].isEnemy() != playerTurn && units[m].isAlive()) {
								// Each living unit of the side in turn takes provisions, and the
								// stock shrinks by the value takeProvisions returns.
								granaries[base * 4 + 3] -= units[m].takeProvisions(granaries[base * 4 + 3]);
							}
						}
						pc = readScriptIntAt(pos + 3);
						battleState = 4;
						setState(STATE_START);
						return true;
					}
					pos += 6;
					break;
				}
				case 3:
					pos += 5;
					break;
				case 4:
					if(!playerTurn) {
						pos += 8;
						break;
					}
					if(script[++pos] != 0 && script[pos + 1] == unit.getId() && unit.getX() / tileWidth == script[pos + 2] && unit.getY() / tileHeight == script[pos + 3]) {
						script[pos] = 0;
						pc = readScriptIntAt(pos + 4);
						battleState = 4;
						setState(STATE_START);
						return true;
					}
					pos += 7;
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Starts the script bound to the current turn number, if any.
	 */
	private void checkTurnEvents() {
		// Runs the first type 3 trigger whose turn equals turnNumber. nextState is set to the
		// current state, so the script returns there. Type 3 entries stay in the table but match
		// only their own turn.
		int pos = scriptOffset;
		for(int n = 0; n < script[scriptOffset]; n++) {
			switch(script[++pos]) {
				case 1:
					pos += 7;
					break;
				case 2:
					pos += 7;
					break;
				case 3:
					if(turnNumber == script[++pos]) {
						nextState = state;
						pc = readScriptIntAt(pos + 1);
						battleState = 4;
						setState(STATE_START);
						return;
					}
					pos += 4;
					break;
				case 4:
					pos += 8;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Moves the cursor one step towards the given position.
	 * Returns the direction moved, or 0 if the cursor is already there.
	 */
	private int scrollCursorTo(int x, int y) {
		// Direction codes: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 7 down-left, 8
		// down-right. Horizontal and diagonal steps use tileWidth.
		int cursorX = this.cursor.getX();
		int cursorY = this.cursor.getY();
		int dir = 0;
		if(cursorX > x) {
			dir = cursorY < y ? 7 : cursorY > y ? 5 : 3;
			this.cursor.startMove(dir, tileWidth);
		} else if(cursorX < x) {
			dir = cursorY < y ? 8 : cursorY > y ? 6 : 4;
			this.cursor.startMove(dir, tileWidth);
		} else {
			if(cursorY < y) {
				dir = 2;
				this.cursor.startMove(2, tileHeight);
			} else {
				if(cursorY <= y) return dir;
				dir = 1;
				this.cursor.startMove(1, tileHeight);
			}
		}
		return dir;
	}

    /**
     * Enters the given battle state and prepares what that state needs.
     */
    public final void setState(int state) {
        // Every state change re-arms the tile info delay.
        infoPanelDelay = 6;
        this.state = state;
        switch (this.state) {
        case 0:
            // On the enemy's turn this picks the next enemy and scrolls to it.
            if (!playerTurn) {
                selectNextUnit();
                setState(10);
            }
            activeCursor = cursor;
            break;
        case 1:
            clickState = 0;
            // The camera follows the walking unit, first centring it if it is off screen.
            activeCursor = units[activeIndex];
            if (isOffScreen(activeCursor.getX() - camera.getViewX(), activeCursor.getY()
                    - camera.getViewY())) {
                camera.setViewCenter(activeCursor.getX(), activeCursor.getY());
            }
            units[activeIndex].walkTo(cursor.getX() / tileWidth, cursor.getY() / tileHeight,
                    tileWidth, tileWidth);
            break;
        // Action step. For the player it counts the reachable targets; for the
        // enemy AI it picks a skill or attack target, or stands by.
        case 2: {
            int cx = units[activeIndex].getX();
            int cy = units[activeIndex].getY();
            int px = cx / tileWidth;
            int py = cy / tileHeight;
            int provisions = units[activeIndex].getProvisions();
            if (playerTurn) {
                cursor.setPosition(cx, cy);
                if (isOffScreen(cx - camera.getViewX(), cy - camera.getViewY())) {
                    camera.setViewCenter(cx, cy);
                }
                // With no provisions the unit can neither attack nor use skills.
                if (provisions == 0) {
                    attackTargetCount = 0;
                    skillCount = -1;
                } else {
                    attackTargetCount = countTargets(px, py, attackRangePatterns,
                            units[activeIndex].getAttackPattern(), false);
                    skillCount = getSkillCount(units[activeIndex].getType());
                }
            } else {
                if (provisions > 0) {
                    int attackPattern = units[activeIndex].getAttackPattern();
                    int myLevel = units[activeIndex].getLevel();
                    int lowestTroops = 9999;
                    int secondLowestTroops = 9999;
                    int boostTargetTroops = -1;
                    int lowestTarget = 0;
                    attackMode = 0;
                    int myType = units[activeIndex].getType();
                    for (int j = 0; j < units.length; j++) {
                        if (units[j] == null || !units[j].isAlive() || units[j].isDisguised())
                            continue;
                        int targetTroops = units[j].getTroops();
                        int targetMaxTroops = units[j].getMaxTroops();
                        // AI: for each visible living unit, half the time each unlocked,
                        // affordable skill aimed at the right side and in reach is tried. Skill 4
                        // goes to a unit with more troops than any seen so far, at 50 percent and
                        // only above level 2. Skill 10 is never chosen. Skill 0 goes to the
                        // weakest unit below a third of its troops. Other skills go to the weakest
                        // target, with ties taken 30 percent of the time.
                        if (randomInt(0, 99) < 50) {
                            for (int i = 0; i < unitSkills[myType].length; i++) {
                                int skillId = (unitSkills[myType][i] & 0xff) >>> 3;
                                if (units[activeIndex].getLevel() <= (unitSkills[myType][i] & 7)
                                        ||
                                     units[activeIndex].getSkillPoints() < skillCosts[skillId
                                        * 5 + 4]
                                        || (skillCosts[skillId * 5] != 0) != (units[j]
                                        .isEnemy() == playerTurn)
                                        || !canReach(px, py, units[j].getX() / tileWidth,
                                                units[j].getY() / tileHeight, skillAreaPatterns, skillId))
                                    continue;
                                if (skillId == 4) {
                                    if (targetTroops <= boostTargetTroops) continue;
                                    boostTargetTroops = targetTroops;
                                    if (randomInt(0, 99) >= 50 || myLevel <= 2) continue;
                                    candidateUnits[0] = j;
                                    attackMode = 2;
                                    targetPattern = skillAreaPatterns;
                                    selectedRow = i;
                                    continue;
                                }
                                if (skillId == 10) continue;
                                if (targetTroops > lowestTroops) continue;
                                if (skillId == 0) {
                                    if (!(targetTroops < targetMaxTroops / 3)) continue;
                                    lowestTroops = targetTroops;
                                    candidateUnits[0] = j;
                                    attackMode = 2;
                                    targetPattern = skillAreaPatterns;
                                    selectedRow = i;
                                    continue;
                                }
                                int chance = (targetTroops < lowestTroops)
                                        ? 100
                                        : 30;
                                if (randomInt(0, 99) < chance) {
                                    candidateUnits[0] = j;
                                    lowestTroops = targetTroops;
                                    attackMode = 2;
                                    targetPattern = skillAreaPatterns;
                                    selectedRow = i;
                                }
                            }
                        }
                        // Once a skill is chosen, no attack target is considered; otherwise
                        // opposing units in attack range compete on lowest troops.
                        if (units[j].isEnemy() != playerTurn || attackMode == 2)
                            continue;
                        if (!canReach(px, py, units[j].getX() / tileWidth,
                                units[j].getY() / tileHeight, attackRangePatterns, attackPattern))
                            continue;
                        if (lowestTroops == 9999) {
                            // First candidate found - take it.
                            candidateUnits[0] = j;
                            lowestTroops = targetTroops;
                            lowestTarget = j;
                        } else if (targetTroops <= lowestTroops) {
                            // New lowest HP: the old lowest becomes the second
                            // lowest, and the pick is 50/50 between the two.
                            secondLowestTroops = lowestTroops;
                            lowestTroops = targetTroops;
                            candidateUnits[0] = randomInt(0, 99) < 50
                                    ? j : lowestTarget;
                            lowestTarget = j;
                        } else if (targetTroops <= secondLowestTroops) {
                            // New second lowest HP: 50/50 against the lowest.
                            secondLowestTroops = targetTroops;
                            candidateUnits[0] = randomInt(0, 99) < 50
                                    ? j : lowestTarget;
                        } else {
                            continue;
                        }
                        attackMode = 1;
                        targetPattern = attackRangePatterns;
                    }
                }
                // No action was found, so the enemy stands by.
                if (attackMode == 0) {
                    setState(3);
                    candidateUnits[0] = activeIndex;
                    units[activeIndex].setState(3);
                } else {
                    candidateCount = 1;
                    setState(8);
                    if (attackMode == 1) {
                        counterAttack = SpriteSheet.isAllowed(1, units[activeIndex].getTroopType())
                                        == SpriteSheet.isAllowed(1, units[candidateUnits[0]].getTroopType())
                                && (units[candidateUnits[0]].getProvisions() > 0);
                    } else {
                        counterAttack = false;
                    }
                    // Six frames pass before the AI's target is confirmed in state 8.
                    animFrame = 6;
                    units[activeIndex].setState(2);
                }
            }
            activeCursor = cursor;
            break;
        }
        case 3:
            // Back to the map: drop the battle sprites and reload the map images.
            rightSprites = null;
            leftSprites = null;
            SpriteSheet.unloadExtraImages();
            camera.loadTileImages();
            AnimatedSprite.ensureImages();
            cursor.setKind(9);
            if (playerTurn) {
                animFrame = 0;
            }
            break;
        case 4: {
            // Movement: frees the unit's start tile and computes its reach; the
            // AI then picks a destination and traces the path to it.
            moveStartX = units[activeIndex].getX();
            moveStartY = units[activeIndex].getY();
            clearOccupant(moveStartX / tileWidth, moveStartY / tileHeight);
            computeReach();
            if (battleState == 4) {
                setState(STATE_START);
            } else if (!playerTurn) {
                selectTarget();
                int targetX = cursor.getX();
                int targetY = cursor.getY();
                tracePath(targetX / tileWidth, targetY / tileHeight);
                // An AI unit that stays put walks at once; otherwise it waits six frames with its
                // destination shown.
                if (targetX == moveStartX && targetY == moveStartY) {
                    setState(1);
                } else {
                    animFrame = 6;
                }
            }
            break;
        }
        // End of turn: resets the units, resupplies them, checks whether a side
        // ran out of provisions, switches sides and ages the fire timers.
        case 5: {
            // provisionsExhausted stays 1 unless a living unit of the side about to move still has
            // provisions.
            int provisionsExhausted = 1;
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].isAlive()) {
                    units[i].setActed(false);
                    // Units that cannot act are marked done, and units of the side about to move
                    // are resupplied and reset.
                    if (!units[i].canAct()) {
                        units[i].setActed(true);
                    } else if (units[i].isEnemy() != playerTurn) {
                        assignSupply(i);
                        units[i].setStatus(6);
                        units[i].setActed(false);
                    }
                    // Going from the enemy's turn to the player's, a unit whose endRound reports
                    // true moves from the player count to the enemy count.
                    if (!playerTurn && units[i].endRound()) {
                        --playerCount;
                        ++enemyCount;
                    }
                    if (units[i].isEnemy() != playerTurn && units[i].getProvisions() > 0) {
                        provisionsExhausted = 0;
                    }
                }
            }
            if (provisionsExhausted != 0) {
                if (playerTurn) {
                    message = "Provisions exhausted. $Failed!";
                    setState(12);
                } else {
                    // Stage advance for this outcome: 21 wraps to 17 and 18 becomes 99.
                    ++stage;
                    if (stage == 21) {
                        stage = 17;
                    } else if (stage == 18) {
                        stage = 99;
                    }
                    message = "Enemy's provisions $exhausted. Victory!";
                    setState(11);
                }
                break;
            }
            playerTurn = !playerTurn;
            if (playerTurn) {
                // Fire slots age at the start of each player turn. When a slot runs out, its
                // centre and its flagged neighbours get their map tiles back.
                for (int i = 0; i < 3; ++i) {
                    if (fireTimers[i << 2] <= 0) continue;
                    fireTimers[i << 2]--;
                    if (fireTimers[i << 2] != 0) continue;
                    int pos = ((fireTimers[(i << 2) + 1] & 0xff)
                         << 8) + (fireTimers[(i << 2) + 2] & 0xff);
                    int row = pos / mapWidth;
                    int col = pos % mapWidth;
                    int bit = 0;
                    for (int i2 = -1; i2 < 2; ++i2) {
                        for (int j2 = -1; j2 < 2; ++j2) {
                            if ((i2 == 0 && j2 == 0)
                                    || (fireTimers[(i << 2) + 3] & (1 << bit++)) != 0) {
                                restoreTile(col + i2, row + j2);
                            }
                        }
                    }
                }
                activeCount = playerCount;
                ++turnNumber;
                setState(7);
                // Turn triggers are checked after the banner is set, so a fired script returns to
                // the banner.
                checkTurnEvents();
            } else {
                activeCount = enemyCount;
                setState(0);
            }
            break;
        }
        case 9:
            optionCount = 0;
            selectedRow = 0;
            scrollOffset = 0;
            break;
        case 10:
            cursor.setSpeed(12);
            camera.setScrollStep(12);
            break;
        case 11:
            // Victory: store the stats of the player's units.
            if (enemyCount == 0)
                message = "All enemy killed. $Victory!";
            for (int k = 0; k < units.length; ++k) {
                if (units[k] == null || units[k].isEnemy() || units[k].getType() >=
                        13) continue;
                // Stores the officer's stats into its roster row; a dead officer keeps its stats
                // but has provisions and troops set to 0.
                int statIndex = units[k].getType() * 10;
                if (units[k].isAlive()) {
                    unitStats[statIndex + 1] = units[k].getProvisions();
                    unitStats[statIndex + 3] = units[k].getMaxTroops()
                            * units[k].getTroops() / units[k].getMaxTroops();
                } else {
                    unitStats[statIndex + 1] = 0;
                    unitStats[statIndex + 3] = 0;
                }
                unitStats[statIndex++] = units[k].getLevel();
                ++statIndex;
                unitStats[statIndex++] = units[k].getTroopType();
                ++statIndex;
                unitStats[statIndex++] = units[k].getAttack();
                unitStats[statIndex++] = units[k].getDefense();
                unitStats[statIndex++] = units[k].getIntelligence();
                unitStats[statIndex++] = units[k].getCommand();
                unitStats[statIndex++] = units[k].getMorale();
                unitStats[statIndex] = units[k].getMaxTroops();
            }
            break;
        case 14:
            // Dialogue: start at the top with a -30 frame delay and prefix the
            // message with its speaker. speakerId >= 0 is a commander index,
            // negative values pick a fixed speaker.
            selectedRow = 0;
            // Starting at -30 makes the box open over four frames.
            dialogScroll = -30;
            message = "$" + (speakerId >= 0 ? ( Unit.getCommanderName(speakerId) + ": ") :
                    (speakerId == -1 ?  "UNDERLING: " :
                    ((speakerId == -3 ? Unit.commanderNames[units[activeIndex].getType()] + ": " :
                    ((speakerId == -4 ? "SPY: " :
                    ((speakerId == -5 ? "ZHAO ARMY: " :
                    ((speakerId == -6 ? "JI XIN: " :
                    ((speakerId == -7 ? "KUAI TONG: " :
                    ((speakerId == -8 ? "YU JI: " : "")))))))))))))) + message + " ";
            messageLines = TextRenderer.splitLines(0, message, 120);
            break;
        case 16: {
            // Battle start: set up the troop sprites of both sides.
            battleFrame = 0;
            camera.unloadTileImages();
            // An eligible AI officer, either the defender on the player's turn or the attacker on
            // the enemy's, uses its officer skill half the time.
            if (playerTurn && units[candidateUnits[0]].getSpecialType() == 1
                    && units[candidateUnits[0]].getRage() > 20 && randomInt(0, 99) < 50) {
                officerSkillFlags |= 2;
            }
            if (!playerTurn && units[activeIndex].getSpecialType() == 1
                    && units[activeIndex].getRage() > 20 && randomInt(0, 99) < 50) {
                officerSkillFlags |= 1;
            }
            int attackerType = units[activeIndex].getType();
            int defenderType = units[candidateUnits[0]].getType();
            int attackerFaction = units[activeIndex].getTroopType();
            int defenderFaction = units[candidateUnits[0]].getTroopType();
            // Frees every animation image except the sprite and troop images of the two units,
            // then loads the battle images.
            for (int s = 0; s < 20; s++) {
                if (s != units[activeIndex].getSpriteIndex() && s != units[activeIndex].getTroopSpriteIndex()
                        && s != units[candidateUnits[0]].getSpriteIndex()
                        && s != units[candidateUnits[0]].getTroopSpriteIndex()) {
                    AnimatedSprite.releaseImage(s);
                }
            }
            SpriteSheet.loadExtraImages();
            if (attackMode == 4) {
                rightSprites = new AnimatedSprite[6];
                leftSprites = new AnimatedSprite[6];
                rightSprites[0] = new AnimatedSprite(1, defenderType, 3, units[candidateUnits[0]].isEnemy());
                leftSprites[0] = new AnimatedSprite(1, attackerType, 4, units[activeIndex].isEnemy());
                for (int n = 0; n < 5; n++) {
                    rightSprites[n + 1] = new AnimatedSprite(1, defenderFaction, 3,
                            units[candidateUnits[0]].isEnemy());
                    leftSprites[n + 1] = new AnimatedSprite(1, attackerFaction, 4, units[activeIndex].isEnemy());
                }
                // The duel is fought when a roll falls below duelChance; otherwise the opponent
                // runs.
                if (duelChance > randomInt(0, 99)) {
                    combatResult = -1;
                } else {
                    combatResult = 0;
                }
                break;
            }
            int attackerHp = units[activeIndex].getTroops();
            int defenderHp = units[candidateUnits[0]].getTroops();
            // The sprite count scales troops against the roster average: with 4 roster officers
            // and 4000 roster troops, a unit of 1000 troops gets 25 * 1000 * 4 / 4000 = 25
            // sprites, and never fewer than 1.
            rightSprites = new AnimatedSprite[Math.max(25 * defenderHp * rosterCount / rosterTroopSum, 1)];
            leftSprites = new AnimatedSprite[Math.max(25 * attackerHp * rosterCount / rosterTroopSum, 1)];
            // The commander stands in the middle of the first five troops.
            for (int n = 0; n < rightSprites.length; n++) {
                // The officer sprite goes in the middle of the first column: index 2 for five or
                // more sprites, 1 for three.
                if (n == Math.min(5, rightSprites.length) / 2) {
                    rightSprites[n] = new AnimatedSprite(1, defenderType, 3, units[candidateUnits[0]].isEnemy());
                } else {
                    rightSprites[n] = new AnimatedSprite(1, defenderFaction, 3, units[candidateUnits[0]].isEnemy());
                }
            }
            for (int n = 0; n < leftSprites.length; n++) {
                if (n == Math.min(5, leftSprites.length) / 2) {
                    leftSprites[n] = new AnimatedSprite(1, attackerType, 4, units[activeIndex].isEnemy());
                } else {
                    leftSprites[n] = new AnimatedSprite(1, attackerFaction, 4, units[activeIndex].isEnemy());
                }
            }
            break;
        }
        case 18: {
            // Skill menu: show the first skill's description, or a warning if
            // the unit's rank is too low for it.
            selectedRow = 0;
            scrollOffset = 0;
            int unitType = units[activeIndex].getType();
            if (units[activeIndex].getLevel() > (unitSkills[unitType][selectedRow] & 7)) {
                messageLines = TextRenderer.splitLines(0, skillTable[((unitSkills[unitType][selectedRow] & 0xff) >>> 3) * 2 + 1],
                        112);
            } else {
                messageLines = TextRenderer.splitLines(0, "$Rank too low ", 112);
            }
            break;
        }
        case 19:
            selectedRow = 0;
            // Coming back from the HELP row resets battleState.
            if (battleState == 5) {
                battleState = 0;
            }
            break;
        case 20:
            scrollOffset = 0;
            break;
        case 21: {
            // Item menu: show the description of the first item in stock.
            scrollOffset = 0;
            selectedRow = 0;
            int visible = -1;
            for (int n = 0; n < actionUses.length; n++) {
                if (actionUses[n] != 0) {
                    visible++;
                    if (visible == selectedRow) {
                        messageLines = TextRenderer.splitLines(0, itemTable[n * 2 + 1], 110);
                        break;
                    }
                }
            }
            break;
        }
        case 22:
            selectedRow = 0;
            animFrame = 10;
            // Reads which slots hold saves for the slot screen.
            loadSaveData();
             break;
        case 23:
            selectedRow = 0;
            menuChoice = 1;
            // turnNumber 0 marks the end-of-stage save, which later makes the message page end the
            // stage.
            turnNumber = 0;
             break;
        case 24: {
            // Fire: candidateUnits[0] holds an offset in a 9x9 grid around the
            // unit. The burning tiles are stored in a free fireTimers slot.
            int tx = (units[activeIndex].getX() / tileWidth) + (-candidateUnits[0] % 9 - 4);
            int ty = (units[activeIndex].getY() / tileHeight) + (-candidateUnits[0] / 9 - 4);
            candidateUnits[0] = ty * mapWidth + tx;
            // counters[3] counts down from 3, and the skill menu allows this skill only while it
            // is above 0, so the slot index is 2, 1 or 0.
            counters[3]--;
            fireTimers[counters[3] << 2] = 3;
            // A random byte decides which neighbours may burn. Neighbour k burns only if its bit
            // is set, the tile is empty and its terrain is 1, 5 or 6, and each burning tile
            // lengthens the animation by two frames.
            byte b = (byte)(randomInt(0, 255) & 0xFF);
            int k = 0;
            animFrame = 7;
            for (int i = -1; i < 2; ++i) {
                for (int j = -1; j < 2; ++j) {
                    if (i != 0 || j != 0) {
                        int n = getTerrainType(tx + i, ty + j);
                        int occupant = getOccupant(tx + i, ty + j);
                        if ((n == 1 || n == 5 || n == 6)
                                && occupant == 0 && (b & (1 << k)) != 0) {
                            fireTimers[(counters[3] << 2) + 3] = (byte)(fireTimers
                                    [(counters[3] << 2) + 3] | (1 << k));
                            animFrame = animFrame + 2;
                            candidateUnits[candidateCount++] = (ty + j) * mapWidth + tx + i;
                        }
                        ++k;
                    }
                }
            }
            int centerTile = (ty * mapWidth) + tx;
            fireTimers[(counters[3] << 2) + 1] = (byte)((centerTile >> 8) & 0xFF);
            fireTimers[(counters[3] << 2) + 2] = (byte)(centerTile & 0xFF);
             break;
        }
        default:
            break;
        }
    }

    /**
     * Number of skills of a unit type. Types 2, 6 and 5 have two fewer
     * until their bit in MainCanvas.getPhase() is set.
     */
    private int getSkillCount(int unitType) {
        int penalty = 0;
        byte phase = MainCanvas.getPhase();
        if (unitType == 2 ? (phase & 1) == 0 : unitType == 6 ? (phase & 2) == 0
                : unitType == 5 && (phase & 4) == 0) {
            penalty = -2;
        }
        return unitSkills[unitType].length + penalty;
    }

    /**
     * Resupplies a unit from the nearest depot of the side in turn that still
     * has stock. The depot loses one plus what the unit took. Without such a
     * depot the unit retreats.
     */
    private void assignSupply(int unitIndex) {
        if (this.granaries == null) {
            this.units[unitIndex].eatProvisions();
            return;
        }
        int granaryCount = this.granaries.length / 4;
        int cx = this.units[unitIndex].getX() / this.tileWidth;
        int cy = this.units[unitIndex].getY() / this.tileHeight;
        int best = -1;
        int bestDist = 999;
        int i = 0;
        while (i < granaryCount) {
            // A granary serves the side in turn when its owner flag of 1 matches playerTurn and it
            // still has stock; the nearest one by Manhattan distance wins.
            int owner = (this.granaries[(i << 2) + 0] == 1)
                    == this.playerTurn ? 1 : 0;
            int x = this.granaries[(i << 2) + 1];
            int y = this.granaries[(i << 2) + 2];
            if (this.granaries[(i << 2) + 3] != 0 && owner != 0) {
                int dst = manhattanDistance(x, y, cx, cy);
                if (dst < bestDist) {
                    bestDist = dst;
                    best = i;
                }
            }
            ++i;
        }
        if (best != -1) {
            // A stock of 50 becomes 49, and if takeProvisions then returns 10 it drops to 39.
            this.granaries[(best << 2) + 3] -= 1;
            i = this.units[unitIndex].takeProvisions(this.granaries[(best << 2) + 3]);
            this.granaries[(best << 2) + 3] -= i;
        } else {
            this.units[unitIndex].eatProvisions();
        }
    }

   // Moves the cursor to the reachable cell from which the weakest non-enemy unit in range can be hit.
   private void selectTarget() {
      int aiType = units[this.activeIndex].getAiType();
      // The search range is the AI type, plus 3 when the unit stands on terrain 4.
      int range = aiType
            + ((getTerrainType(
                  units[this.activeIndex]
                        .getX() / tileWidth,
                  units[this.activeIndex]
                        .getY() / tileHeight) == 4) ? 3
                        : 0);
      // 0: nothing found, 1: reachable cell out of attack range, 2: cell within attack range
      int matchState = 0;
      int bestCost = 9999;
      int bestDistance = 9999;

      int unitIndex;
      for (unitIndex = 0; unitIndex < units.length; unitIndex++) {
         Unit unit;
         // Only living, undisguised player units are considered, and only those within 4 + range
         // steps.
         if ((unit = units[unitIndex]) == null || !unit.isAlive() || unit.isDisguised() || unit.isEnemy()) {
            continue;
         }
         int targetX = unit.getX() / tileWidth;
         int targetY = unit.getY() / tileHeight;
         int distance;
         if (BattleGame.manhattanDistance(targetX, targetY,
               units[this.activeIndex]
                     .getX() / tileWidth,
               units[this.activeIndex]
                     .getY()
                     / tileHeight) <= (4 + range)) {
            int cost = unit.getTroops();
            int cellCounter = 0;
            int cellX = units[this.activeIndex]
                        .getX() / tileWidth - 4;
            int cellY = units[this.activeIndex]
                  .getY() / tileHeight;

            // 5x5
            for (int j = 0; j < 5; j++) {
               for (int k = 0; k < 5; k++) {
                  // A cell qualifies when it is reachable, empty and within range of the target. A
                  // cell from which the attack pattern reaches the target beats any other, and
                  // among those the weakest target wins, with ties at random. Failing that, the
                  // cursor goes to the cell nearest the weakest target.
                  if (this.reachMap[cellCounter++] >= 0
                        && this.getOccupant(cellX, cellY) == 0
                        && BattleGame.manhattanDistance(cellX, cellY, targetX, targetY) <= range) {
                     distance = BattleGame.manhattanDistance(targetX, targetY, cellX, cellY);
                     if (this.canReach(targetX,
                           targetY, cellX, cellY,
                           this.attackRangePatterns,
                           this.units[this.activeIndex].getAttackPattern())) {
                        if (matchState == 1 || matchState == 0) {
                           bestCost = cost;
                           matchState = 2;

                           this.cursor.setPosition(cellX
                                 * tileWidth, cellY * tileHeight);
                        } else if (cost < bestCost) {
                           bestCost = cost;

                           this.cursor.setPosition(cellX
                                 * tileWidth, cellY * tileHeight);
                        } else if (cost == bestCost
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition(
                                 cellX * tileWidth, cellY * tileHeight);
                        }
                     } else if (matchState == 0
                           || matchState == 1 && cost < bestCost) {
                        bestCost = cost;
                        matchState = 1;

                        this.cursor.setPosition(cellX * tileWidth,
                              cellY * tileHeight);
                        bestDistance = distance;
                     } else if (matchState == 1 && cost == bestCost) {
                        if (distance < bestDistance) {
                           this.cursor.setPosition(
                                 cellX * tileWidth, cellY * tileHeight);
                           bestDistance = distance;
                        } else if (distance == bestDistance
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition(cellX * tileWidth,
                                 cellY * tileHeight);
                        }
                     }
                  }

                  cellX++;
                  cellY--;
               }

               cellX -= 4;
               cellY += 6;
            }

            // Moves from the end of the 5x5 walk to the first odd cell at offset (-3, 0).
            cellX -= 4;
            cellY -= 5;

            // 4x4
            for (int k = 0; k < 4; k++) {
               for (int m = 0; m < 4; m++) {
                  if (this.reachMap[cellCounter++] >= 0
                        && this.getOccupant(cellX, cellY) == 0
                        && BattleGame.manhattanDistance(cellX, cellY, targetX, targetY) <= range) {
                     int innerCost = unit.getTroops();
                     distance = BattleGame.manhattanDistance(targetX, targetY, cellX, cellY);
                     if (this.canReach(targetX,
                           targetY, cellX, cellY,
                           this.attackRangePatterns,
                           this.units[this.activeIndex].getAttackPattern())
                           ) {
                        if (matchState == 1 || matchState == 0) {
                           bestCost = innerCost;
                           matchState = 2;

                           this.cursor.setPosition(cellX
                                 * tileWidth,
                           cellY * tileHeight);
                        } else if (innerCost < bestCost) {
                           bestCost = innerCost;

                           this.cursor.setPosition(
                                 cellX * tileWidth, cellY * tileHeight);
                        } else if (innerCost == bestCost
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition(
                                 cellX * tileWidth, cellY * tileHeight);
                        }
                     } else if (matchState == 0
                           || matchState == 1 && innerCost < bestCost) {
                        bestCost = innerCost;
                        matchState = 1;

                        this.cursor.setPosition(cellX * tileWidth, cellY * tileHeight);
                        bestDistance = distance;
                     } else if (matchState == 1 && innerCost <= bestCost) {
                        if (distance < bestDistance) {
                           this.cursor.setPosition(cellX * tileWidth, cellY * tileHeight);
                           bestDistance = distance;
                        } else if (distance == bestDistance
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition(cellX * tileWidth, cellY * tileHeight);
                        }
                     }
                  }

                  cellX++;
                  cellY--;
               }

               cellX -= 3;
               cellY += 5;
            }
         }
      }

      if (matchState != 0) {
         // An AI type 2 unit that found something switches every member of its group to AI type 6.
         if (aiType == 2) {
            for (unitIndex = 0; unitIndex < groupTable.length; unitIndex++) {
               int m = 0;
               while (true) {
                  if (m >= groupTable[unitIndex].length) {
                     break;
                  }
                  if (groupTable[unitIndex][m] == this.units[this.activeIndex].getId()) {
                     for (int n = 0; n < groupTable[unitIndex].length; n++) {
                        this.units[groupTable[unitIndex][n] - 1].setAiType(6);
                     }
                     break;
                  }
                  m++;
               }
            }
         }
      }
   }

   private static int manhattanDistance(int x, int y, int x2, int y2) {
      return Math.abs(x - x2) + Math.abs(y - y2);
   }

   /**
    * Tests whether bit bit of pattern covers the offset from the first tile to the second, with y
    * counted upward. Skills 2 and 3 cannot land on terrain 5 or 6, and skill 11 only on them. In a
    * 5x5 pattern, an offset of one tile right is cell 0 * 5 + 1 + 12 = 13.
    */
   private boolean canReach(int fromX, int fromY, int toX, int toY, int[] pattern, int bit) {
      int terrain;
      if ((((terrain = getTerrainType(toX, toY)) == 5) || (terrain == 6))
            && ((pattern == skillAreaPatterns) && ((bit == 2)
                  || (bit == 3)))) {
         return false;
      }
      if (((terrain != 5) && (terrain != 6))
            && (pattern == skillAreaPatterns) &&
            (bit == 11)) {
         return false;
      }

      int dx = toX - fromX;
      int dy = fromY - toY;
      int size = gridSide(pattern.length);
      if ((Math.abs(dx) > size / 2) 
            || (Math.abs(dy) > size / 2)) {
         return false;
      }
      if ((pattern[dy * size + dx + pattern.length / 2] & (1 << bit)) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Clears reachMap and floods outward from the unit's own cell with its movement points.
    */
   private void computeReach() {
      for (int index = 0; index < reachMap.length; index++) {
         reachMap[index] = -1;
      }

      floodReach(0, 0, units[activeIndex].getMoveRange(),
            units[activeIndex].getTerrainClass());
   }

   // Flood fill of the remaining movement points around the active unit.
   private void floodReach(int x, int y, int movePoints, int moveClass) {
      int tileIdx;
      if ((tileIdx = tileIndex(x, y)) == -1) {
         return;
      }

      int tileByte;
      int terrainGroup;
      // Terrain class 0 stops the flood, and so does a unit of the other side; units of the same
      // side can be passed.
      if ((terrainGroup = ((tileByte = (tileInfo[tileIdx] & 0xFF)) >> 5)) == 0) {
         return;
      }

      int occupant;
      if ((((occupant = (tileByte & 31)) != 0)
            && (units[occupant - 1].isEnemy()
                  != units[activeIndex].isEnemy()))) {
         return;
      }

      int cell = cellIndex(x, y);
      // A cell is revisited only with more points than before, which keeps the best value and ends
      // the recursion.
      if (this.reachMap[cell] < (byte) movePoints) {
         this.reachMap[cell] = (byte) movePoints;
      } else {
         return;
      }

      // Leaving a cell costs its terrain cost for the unit's class, so 7 points on a cost-3 tile
      // leave 4 for each neighbour; with more than 15 points, leaving costs 25.
      if (movePoints >= this.moveCosts[(terrainGroup - 1) * 3 + moveClass]) {
         int cost = (movePoints > 15) ? 25 : this.moveCosts[(terrainGroup - 1) * 3
               + moveClass];

         movePoints -= cost;
         this.floodReach(x - 1, y, movePoints, moveClass);
         this.floodReach(x + 1, y, movePoints, moveClass);
         this.floodReach(x, y - 1, movePoints, moveClass);
         this.floodReach(x, y + 1, movePoints, moveClass);
      }
   }

   // Walks back from the target cell to the active unit along the highest remaining movement points.
   private void tracePath(int targetX, int targetY) {
      int dx = (targetX - (this.units[this.activeIndex]
            .getX() / this.tileWidth));
      int dy = ((this.units[this.activeIndex]
            .getY() / this.tileHeight) - targetY);
      int pathLen = 0;
      for (int s = 0; s < this.pathTiles.length; s++) {
         this.pathTiles[s] = -1;
      }

      // Each step records the current tile and moves to the neighbour with the most points left,
      // checking left, right, up and down in that order. Tiles are stored from the target back
      // toward the unit.
      while ((((dx != 0)
            ? 1
            : 0) | ((dy != 0) ? 1 : 0)) != 0) {
         this.pathTiles[pathLen++] = this.tileIndex(dx, dy);
         byte bestValue = -1;

         int nextX = -1;
         int nextY = -1;
         int leftCell;
         if (((leftCell = cellIndex(dx - 1, dy)) != -1)
               && (this.reachMap[leftCell] > -1)) {
            bestValue = this.reachMap[leftCell];
            nextX = dx - 1;
            nextY = dy;
         }

         int rightCell;
         if (((rightCell = cellIndex(dx + 1, dy)) != -1)
               && (this.reachMap[rightCell] > bestValue)) {
            bestValue = this.reachMap[rightCell];
            nextX = dx + 1;
            nextY = dy;
         }

         int upCell;
         if (((upCell = cellIndex(dx, dy - 1)) != -1)
               && (this.reachMap[upCell] > bestValue)) {
            bestValue = this.reachMap[upCell];
            nextX = dx;
            nextY = dy - 1;
         }

         int downCell;
         if (((downCell = cellIndex(dx, dy + 1)) != -1)
               && (this.reachMap[downCell] > bestValue)) {
            nextX = dx;
            nextY = dy + 1;
         }

         dx = nextX;
         dy = nextY;
      }
   }

   // Index into the 41-cell diamond of radius 4: a 5x5 grid for even cells, then a 4x4 grid for odd ones.
   private static int cellIndex(int dx, int dy) {
      int manh = Math.abs(dx) + Math.abs(dy);
      if (manh > 4) {
         return -1;
      }
      if ((((dx + dy) & 1) == 0)) {
         // Even cells: (0, 0) is 12, (4, 0) is 24 and (0, 4) is 4. Odd cells start at 25, with (1,
         // 0) at 35.
         return (((dx - dy) / 2) + 2) * 5 + (((dx + dy) / 2) + 2);
      }

      return 25 + (((dx - 1) - dy) / 2 + 2) * 4 + (2 + (((dx - 1) + dy) / 2));
   }

   /**
    * Converts an offset with y counted upward into a map tile index, or -1 off the map.
    */
   private int tileIndex(int dx, int dy) {
      int absX = (dx + (this.units[this.activeIndex].getX() / this.tileWidth));
      int absY = ((this.units[this.activeIndex].getY() / this.tileHeight) - dy);
      if (((absX < 0) || (absY < 0)) || ((absX >= this.mapWidth) || (absY >= this.mapHeight))) {
         return -1;
      }

      return absY * this.mapWidth + absX;
   }

   /**
    * Converts tile coordinates into an offset and looks it up in reachMap.
    */
   private boolean isReachable(int x, int y) {
      int index;
      if ((index = cellIndex(x - this.units[this.activeIndex].getX() / this.tileWidth,
            this.units[this.activeIndex].getY() / this.tileHeight - y)) < 0) {
         return false;
      }

      if (this.reachMap[index] >= 0) {
         return true;
      }
      return false;
   }

   /**
    * Counts targets in a square pattern around tile x, y. Flag 16 counts empty cells of terrain 1,
    * 5 or 6; flag 15 counts side-matched units of type above 24, except unit 12 in stage 0; flag
    * 18 counts side-matched undisguised units; any other flag counts side-matched units.
    */
   private int countTargets(int x, int y, int[] flagCode, int flagBit, boolean ownSide) {
      int flagBitMask = 1 << flagBit;
      int side = gridSide(flagCode.length);
      int count = 0;
      int startX = x - side / 2;
      int startY = y - side / 2;

      for (int j = 0; j < side; j++) {
         for (int k = 0; k < side; k++) {
            int cell = j * side + k;
            if ((flagCode[cell] & flagBitMask) != 0) {
               int occupant = getOccupant(startX, startY);
               int terrain = this.getTerrainType(startX, startY);
               if ((terrain != 5) && (terrain != 6)
                     || ((flagCode != this.skillAreaPatterns) || ((flagBit != 2) && (flagBit != 3)))) {
                  if ((terrain == 5) || (terrain == 6)
                        || ((flagCode != this.skillAreaPatterns) || (flagBit != 11))) {
                     if (flagBit == 16) {
                        if ((terrain == 1) || (terrain == 5) || (terrain == 6)) {
                           if (occupant == 0) {
                              count++;
                           }
                        }
                     } else if (flagBit == 15) {
                        if ((occupant > 0)
                              && (units[occupant - 1].isEnemy() == (this.playerTurn ^ ownSide))
                              && (units[occupant - 1].getType() > 24)
                              && ((occupant != 12) || (this.stage != 0))) {
                           count++;
                        }
                     } else if (flagBit == 18) {
                        if ((occupant > 0)
                              && (units[occupant - 1].isEnemy() == (this.playerTurn ^ ownSide))
                              && (units[occupant - 1].isDisguised() == false)) {
                           count++;
                        }
                     } else if ((occupant > 0)
                           && (units[occupant - 1].isEnemy() == (this.playerTurn ^ ownSide))) {
                        count++;
                     }
                  }
               }
            }

            startX++;
         }

         startX -= side;
         startY++;
      }

      return count;
   }

   // type 2: skill, 3: item, 4: special action, any other: normal attack
   private void resolveAttack(Unit attacker, Unit defender, int type) {
      int levelDiff = defender.getLevel() - attacker.getLevel();
      if (type == 3) {
         // Items: selectedRow is the item number, one is taken from stock, and the stocked-item
         // count drops when it runs out. Kind 0 heals max troops * spirit / amount, so 1000
         // troops, spirit 3 and amount 300 give 10.
         actionUses[selectedRow]--;
         if (actionUses[selectedRow] == 0) {
            activeItems--;
         }

         if (itemEffects[selectedRow * 2] == 0) {
            defender.addTroops(defender.getMaxTroops() * defender.getSpirit()
                  / itemEffects[selectedRow * 2 + 1]);
         } else if (itemEffects[selectedRow * 2] == 1) {
            defender.restoreSkillPoints((itemEffects[selectedRow * 2 + 1] * defender
                  .getMaxSkillPoints()) / 100);
         } else if (itemEffects[selectedRow * 2] == 2) {
            defender.adjustLife(itemEffects[selectedRow * 2 + 1]);
            defender.adjustPhysicalForce(itemEffects[selectedRow * 2 + 1]);
            defender.setAnimation(8);
         } else if (itemEffects[selectedRow * 2] == 3) {
            defender.setStatus(itemEffects[selectedRow * 2
                  + 1]);
         } else if (itemEffects[selectedRow * 2] == 4) {
            defender.addTroops(10000);
            defender.resetStatus();
         }
         return;
      }

      if (type == 2) {
         int classId = attacker.getType();
         int op = (this.unitSkills[classId][selectedRow] & 255) >>> 3;
         // Skills branch on the category at offset 0 and the subtype at offset 1, with parameters
         // at offsets 2 and 3.
         switch (this.skillCosts[op * 5]) {
            case 0:
               if (this.skillCosts[op * 5 + 1] == 0) {
                  // Heals max troops * spirit / parameter, divided left to right.
                  defender.addTroops(attacker.getMaxTroops() * attacker.getSpirit() / this.skillCosts[op * 5 + 3]);
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.adjustMorale(this.skillCosts[op * 5 + 2] / this.skillCosts[op * 5 + 3]);
                  defender.adjustPhysicalForce(this.skillCosts[op * 5 + 2] / this.skillCosts[op * 5 + 3]);
                  if (defender != this.units[this.candidateUnits[0]] && defender != attacker) {
                     if (defender.isFlipped()) {
                        defender.setAnimation(11);
                     } else {
                        defender.setAnimation(12);
                     }
                  } else {
                     defender.setAnimation(8);
                  }
               } else if (this.skillCosts[op * 5 + 1] == 2) {
                  // An own unit that had already acted, saved as state 3, gets another action: it
                  // is restored to 0 and counted as able to act.
                  if (this.nextState == 3) {
                     this.nextState = 0;
                     this.activeCount = this.activeCount + 1;
                  }
                  defender.setAnimation(3);
               } else if (this.skillCosts[op * 5 + 1] == 3) {
                  defender.applyEffect(100, this.skillCosts[op * 5 + 3]);
                  if (defender != this.units[this.candidateUnits[0]] && defender != attacker) {
                     if (defender.isFlipped()) {
                        defender.setAnimation(11);
                     } else {
                        defender.setAnimation(12);
                     }
                  } else {
                     defender.setAnimation(8);
                  }
               } else if (this.skillCosts[op * 5 + 1] == 4) {
                  defender.setDisguise(3);
                  defender.setAnimation(13);
               }
               break;
            case 1:
               if (this.skillCosts[op * 5 + 1] == 0) {
                  // Damage is the larger of intelligence / spirit * max troops / p2 and max troops
                  // / p3, divided left to right: 80 / 4 * 1000 / 100 = 200 against 1000 / 10 = 100
                  // gives 200.
                  defender.takeDamage(Math.max(attacker.getIntelligence() / defender.getSpirit() * attacker.getMaxTroops()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxTroops() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.takeDamage(Math.max(attacker.getAttack() / defender.getSpirit() * attacker.getMaxTroops()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxTroops() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 2) {
                  defender.takeDamage(defender.getMaxTroops() / this.skillCosts[op * 5 + 2]);
                  attacker.addTroops(defender.getMaxTroops() / this.skillCosts[op * 5 + 2]);
               }
               break;
            case 2:
               defender.adjustMorale(-this.skillCosts[op * 5 + 3]);
               defender.adjustPhysicalForce(-this.skillCosts[op * 5 + 3]);
               defender.setAnimation(8);
               break;
            case 3:
               defender.addStatus(3, 1);
               if (this.skillCosts[op * 5 + 1] == 0) {
                  defender.takeDamage(Math.max(attacker.getIntelligence() / defender.getSpirit() * attacker.getMaxTroops()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxTroops() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.takeDamage(Math.max(attacker.getAttack() / defender.getSpirit() * attacker.getMaxTroops()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxTroops() / this.skillCosts[op * 5 + 3]));
               }
               break;
            case 4:
               defender.applyEffect(this.skillCosts[op * 5 + 2], this.skillCosts[op * 5 + 3]);
               defender.setAnimation(8);
               break;
            case 5:
               // Conversion moves the unit from the enemy count to the player's and can win the
               // stage.
               defender.convert(this.skillCosts[op * 5 + 1]);
               defender.setAnimation(13);
               this.playerCount = this.playerCount + 1;
               this.enemyCount = this.enemyCount - 1;
               this.activeCount = this.activeCount + 1;
               if (this.enemyCount == 0) {
                  this.stage = this.stage + 1;
                  if (this.stage == 21) {
                     this.stage = 17;
                  }

                  this.message = "All enemy killed. $Victory!";
                  setState(11);
               }
               break;
            default:
               break;
         }

         // Skill users gain 7 experience plus 2 per rank the target is above them, never less than
         // 0.
         attacker.addExperience(Math.max(7 + 2 * levelDiff, 0));
      } else if (type == 4) {
         // Duel: pays a third of the maximum skill points. The loser then takes 10000 damage, or
         // the attacker plays animation 3 when the opponent ran.
         attacker.spendSkillPoints(units[this.activeIndex].getMaxSkillPoints() / 3);
         if (this.combatResult == 0) {
            attacker.setAnimation(3);
         } else if (this.combatResult == 1) {
            attacker.takeDamage(10000);
         } else {
            defender.takeDamage(10000);
         }
      } else {
         int attackerStrength = attacker.getTroops();
         int defenderStrength = defender.getTroops();
         int attackerAgility = attacker.getAgility();
         int defenderAgility = defender.getAgility();
         int attackerCost = attacker.getTroops();
         int defenderCost = defender.getTroops();
         int attackArmor = attacker.getTroopClass();
         int defendArmor = defender.getTroopClass();
         int defenderTerrain = getTerrainType(
               defender.getX() / tileWidth,
               defender.getY() / tileHeight);
         int attackFactor = this.attackFactors[6 * attackArmor + defendArmor] & 0xFF;
         int terrainFactor = this.damageFactors[6 * (defenderTerrain - 1) + attackArmor] & 0xFF;
         // Base damage is (own troops - 2/7 of the defender's troops) * 5 / defender agility, at
         // least a fifth of own troops, then scaled by the class and terrain percentages. 1000
         // against 700 with agility 10 gives (1000 - 200) * 5 / 10 = 400, and factors of 100 and
         // 100 keep it at 400.
         int baseDamage = (attackerStrength - 2 * defenderStrength / 7) * 5 / defenderAgility;
         if (baseDamage < attackerCost / 5) {
            baseDamage = attackerCost / 5;
         }

         int damage = baseDamage * attackFactor * terrainFactor / 10000;
         if ((officerSkillFlags & 1) != 0
               && attacker.getSpecialType() == 1
               && attacker.getRage() > 20) {
            // Officer skill bonus: (attack - 60) * (level + 4) * 2 / agility, so attack 90 at
            // level 3 against agility 10 adds 42; it costs 25 rage.
            damage += (attacker.getAttack() - 60) * (attacker.getLevel()
                  + 4) * 2 / defenderAgility;
            attacker.adjustRage(-25);
         }

         defender.takeDamage(damage);
         int cd = Math.max(7 + 2 * levelDiff, 0);
         attacker.addExperience(cd);

         // The counter-attack mirrors the formula with roles swapped, uses the defender's terrain
         // for both strikes, and earns 3 - 2 per rank difference in experience.
         if (this.counterAttack) {
            int counterFactor = this.attackFactors[6 * defendArmor + attackArmor] & 0xFF;
            terrainFactor = this.damageFactors[6 * (defenderTerrain - 1) + defendArmor] & 0xFF;

            baseDamage = (defenderStrength - 2 * attackerStrength / 7) * 5 / attackerAgility;
            if (baseDamage < defenderCost / 5) {
               baseDamage = defenderCost / 5;
            }

            damage = baseDamage * counterFactor * terrainFactor / 10000;
            if ((officerSkillFlags & 2) != 0
                  && defender.getSpecialType() == 1
                  && defender.getRage() > 20) {
               damage += (defender.getAttack() - 60) * (defender.getLevel()
                     + 4) * 2 / attackerAgility;
               defender.adjustRage(-25);
            }

            attacker.takeDamage(damage);
            cd = Math.max(3 - 2 * levelDiff, 0);
            defender.addExperience(cd);
         }

         // Officer skill requests last for one attack.
         this.officerSkillFlags = 0;
      }

      // A fallen attacker gives the defender 25 - 5 per rank difference in experience and at least
      // 5 morale. Its group or its side loses 5 morale, the counts are updated, and victory or
      // defeat may follow.
      if (!attacker.isAlive()) {
         int cd = Math.max(25 - 5 * levelDiff, 0);
         defender.addExperience(cd);
         cd = 5 + Math.max(0, -levelDiff);
         defender.adjustMorale(cd);
         if (attacker.isEnemy()) {
            this.enemyCount = this.enemyCount - 1;
            for (int j = 0; j < this.groupTable.length; j++) {
               for (int k = 0; k < this.groupTable[j].length; k++) {
                  if (this.groupTable[j][k] == attacker.getId()) {
                     for (int m = 0; m < this.groupTable[j].length; m++) {
                        this.units[this.groupTable[j][m] - 1].adjustMorale(-5);
                     }
                     break;
                  }
               }
            }

            if (this.enemyCount == 0) {
               this.stage = this.stage + 1;
               if (this.stage == 21) {
                  this.stage = 17;
               }

               this.message = "All enemy killed. $Victory!";
               setState(11);
               this.nextState = 11;
            }
         } else {
            this.playerCount -= 1;
            for (int n = 0; n < this.units.length; n++) {
               if ((this.units[n] != null)
                     && (!this.units[n].isEnemy())
                     && (this.units[n].isAlive())) {
                  this.units[n].adjustMorale(-5);
               }
            }

            if (this.playerCount == 0) {
               this.message = "Completely annihilated. $Failed!";
               setState(12);
            }
         }

         // A fallen undisguised leader stores its order in leaderSlot and hands control to the
         // script, returning to state 3 afterwards unless the stage was won.
         if ((attacker.isLeader()) && (!attacker.isDisguised())) {
            if (this.nextState != 11) {
               this.nextState = 3;
            }

            this.leaderSlot = attacker.getOrder();
            this.battleState = 4;
            setState(STATE_START);
         }
      }

      // A fallen defender is handled the same way, with 25 + 5 per rank difference in experience
      // and its tile freed.
      if (!defender.isAlive()) {
         int cd = Math.max(25 + 5 * levelDiff, 0);
         attacker.addExperience(cd);
         cd = 5 + Math.max(0, levelDiff);
         attacker.adjustMorale(cd);
         this.clearOccupant(defender.getX()
               / this.tileWidth, defender.getY()
               / this.tileHeight);
         if (defender.isEnemy()) {
            this.enemyCount -= 1;
            for (int i1 = 0; i1 < this.groupTable.length; i1++) {
               for (int j1 = 0; j1 < this.groupTable[i1].length; j1++) {
                  if (this.groupTable[i1][j1] == defender.getId()) {
                     for (int k1 = 0; k1 < this.groupTable[i1].length; k1++) {
                        this.units[this.groupTable[i1][k1] - 1].adjustMorale(-5);
                     }
                     break;
                  }
               }
            }

            if (this.enemyCount == 0) {
               this.stage = this.stage + 1;
               if (this.stage == 21) {
                  this.stage = 17;
               }

               this.message = "All enemy killed. $Victory!";
               setState(11);
               this.nextState = 11;
            }
         } else {
            this.playerCount -= 1;
            for (int i1 = 0; i1 < this.units.length; i1++) {
               if ((this.units[i1] != null) && (!this.units[i1].isEnemy())
                     && (this.units[i1].isAlive())) {
                  this.units[i1].adjustMorale(-5);
               }
            }

            if (this.playerCount == 0) {
               this.message = "Completely annihilated. $Failed!";
               setState(12);
            }
         }

         if ((defender.isLeader()) && (!defender.isDisguised())) {
            if (this.nextState != 11) {
               this.nextState = 3;
            }

            this.leaderSlot = defender.getOrder();
            this.battleState = 4;
            setState(STATE_START);
         }
      }

   }

   public final int getBattleState() {
      return this.battleState;
   }

   /**
    * Integer from min to max inclusive, with the bounds swapped if given reversed: randomInt(0,
    * 99) is |nextInt| % 100.
    */
   public static int randomInt(int min, int max) {
      if (max == min) {
         return min;
      }
      if (max < min) {
         int swap = min;
         min = max;
         max = swap;
      }

      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }

      return value % (max - min + 1) + min;
   }

   /**
    * Reads slot summaries: six records mean slot 0 exists and twelve mean both do. The stage is
    * the header's first byte and the turn is the last byte of each slot's trigger record.
    */
   private void loadSaveData() {
      try {
         RecordStore recordStore;
         int numRecords;
         if ((numRecords = (recordStore = RecordStore.openRecordStore("ki",
               true)).getNumRecords()) == 6) {
            this.campaignSlots[0] = recordStore.getRecord(1)[0];
            byte[] lastRecord = recordStore.getRecord(6);
            this.campaignSlots[1] = lastRecord[lastRecord.length - 1];
         } else if (numRecords == 12) {
            this.campaignSlots[0] = recordStore.getRecord(1)[0];
            byte[] firstEnd = recordStore.getRecord(6);
            this.campaignSlots[1] = firstEnd[firstEnd.length - 1];
            this.campaignSlots[2] = recordStore.getRecord(7)[0];
            byte[] secondEnd = recordStore.getRecord(12);
            this.campaignSlots[3] = secondEnd[secondEnd.length - 1];
         }

         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * Marks a tile burnt: passes 29 and 1 to camera.setTileByte and zeroes the attribute, making
    * the tile terrain 0 and empty.
    */
   private void clearTile(int x, int y) {
      this.camera.setTileByte(x, y, (byte) 29, 1);
      this.tileInfo[y * this.mapWidth + x] = 0;
   }

   /**
    * Passes 63 and 1 to camera.setTileByte and reloads the attribute from the camera, so the tile
    * gets its terrain back.
    */
   private void restoreTile(int x, int y) {
      this.camera.setTileByte(x, y, (byte) 63, 1);
      this.tileInfo[y * this.mapWidth + x] = this.camera.getAttribute(x, y);
   }
}
