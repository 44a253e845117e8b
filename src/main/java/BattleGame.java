import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleGame {

    private int mapSeed;

    private TileMap camera;
    private int mapWidth;
    private int mapHeight;

    private Image cursorImage;
    private int meter;

    private byte mapHeader[];
    private static Random random = new Random();

    private int[] campaignSlots;

    private int skillCost;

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

    private int skillCostValues[] = new int[]{0, 0, 0, 240, 15, 0, 0, 2, 3, 20,
        1, 0, 4, 6, 12, 1, 0, 5, 5, 25,
        0, 1, 8, 1, 25, 2, 0, 0, 5, 10,
        1, 1, 4, 4, 20, 1, 1, 5, 5, 25,
        1, 1, 5, 5, 25, 3, 1, 4, 5, 20,
        0, 2, 0, 0, 15, 1, 0, 4, 6, 15,
        1, 1, 4, 7, 10, 0, 3, 4, 1, 10,
        4, 0, 5, 3, 18, 5, 1, 4, 7, 10,
        0, 3, 4, 7, 10, 1, 2, 3, 7, 10,
        0, 4, 3, 7, 10,};

    public final String[] itemTable = new String[]{
        "FLAG", "$Recovers a limited amount of military strength ",
        "KING SYMBOL", "$Recovers a large amount of military strength ",
        "ANCIENT $POTION", "$Recovers a limited amount of skill ",
        "PILL", "$Recovers a large amount of skill ",
        "GINSENG", "$Recovers all of your skill ",
        "DRUMSTICK", "$Recovers a limited amount of the life of military officers ",
        "QIANG DRUG", "$Recovers a large amount of the life of military officers ",
        "SHUPI", "$NOTING ", "YECAI", "$NOTHING ", "JINGANGWAN", "$NOTHING "};

    private int itemEffectValues[] = new int[]{0, 300, 0, 200, 1, 33, 1, 66, 1,
        100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};

    private int itemCount;

    private static final int STATE_START = 13;
    private int max_option;
    private int battleState;

    private int charList[];
    private byte[] script;
    private Image bossImage;
    private Image enemyImage;
    private int introStage;
    private int introTick;
    private int battleType;
    private int moveTargetIndex;
    private int skillCount;
    private int activeItems;
    private int lastAction;
    private int lastResult;
    private int rangeRadius;
    private int rangeBtm;
    private int rangeCount;

    public final byte tileCodes[][] = new byte[][]{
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
    private Mover activeCursor;
    private int cursorMoveSpeed;

    private final int attackCosts[] = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55,
        0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0,
        0,
    };

    private Mover cursor;
    private int tileWidth;
    private int tileHeight;
    private Unit[] units;
    private Image backgroundImage;
    private int originY;
    private Unit[] reserveUnits;
    private int[] unitStats;
    private byte[] counters;
    private byte[] fireTimers;
    private byte turnSide;
    private int[] effectsUnused;
    private boolean paused;
    private byte[] actionUses;
    private int[] effects;
    private final int rangePattern[] = {0, 0, 0, 16640, 17152, 16640, 0, 0, 0,
        0, 0, 0, 16640, 83724, 16640, 0, 0, 0,
        0, 0, 0, 17672, 515367, 17672, 0, 0, 0,
        16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640,
        17152, 83724, 515367, 523511, 19, 523511, 515367, 83724, 17152,
        16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640,
        0, 0, 0, 17672, 515367, 17672, 0, 0, 0,
        0, 0, 0, 16640, 83724, 16640, 0, 0, 0,
        0, 0, 0, 16640, 17152, 16640, 0, 0, 0};
    private final int crossPattern[] = {0, 1, 0, 1, 1, 1, 0, 1, 0};
    private final byte officerStats[] = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80,
        100, -126, 100, 80, 80, 110, 70, -126, 120, 100, 110, 80,
        120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};
    private final byte troopStats[] = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80,
        105, 90, 110, 70, 80, 70, 70, 120, 90, 80, 80, 120, 80, 120,
        80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60};
    private boolean loaded;
    private int scriptOffset;
    private String[] dialogLines;
    private Sprite[] sprites;
    private Sprite[] effectSprites;
    private final int frameCounts[] = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
    private int[] pathNodes;
    private int enemyCount;
    private int spawnCount;
    private int anchorX;
    private int totalAttack;
    private int endTurnFlag;
    private int playerCount;
    private int activeCount;
    private int activeIndex;
    private int[] candidateUnits;
    private String message;
    private byte[] fogMask;
    private int checksum;
    private int menuIndex;
    private int menuScroll;
    private int[] extraStats;
    private byte[][] mapLayers;
    private int viewX;
    private int viewY;
    private boolean hardMode;
    private String menuItems[] = {"NEXT TURN", "SUCCESS CONDITION", "SAVE GAME", "", "HELP", "MAIN MENU"};
    private int turnCount;
    private int frameCounter;
    private int animFrame;
    private boolean showGrid;
    private boolean confirmPending;
    private byte[][] dialogData;
    private int dialogIndex;
    private int dialogLine;
    private int shakeX;
    private int shakeY;
    private int[] order;
    private int bonusPoints;
    private int rewardPoints;
    private int goldAmount;
    private int timer;

    public BattleGame() {
        camera = new TileMap();
        order = new int[4];
        unitStats = new int[130];
        counters = new byte[6];
        fireTimers = new byte[12];
        campaignSlots = new int[]{-1, -1, -1, -1};
    }

    public final void initBoard() {
        camera.loadMap(mapSeed);
        camera.setScrollStep(6);
        effects = new int[24];
        for (int i = 0; i < 8; i++) {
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
        fogMask = new byte[41];
        mapHeader = camera.getAttributeBytes();
        checksum = 1;
    }

    public final void resetState() {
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
        battleState = 4;
        setState(STATE_START);
    }

    public final void loadSave(int i, boolean flag) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("ki", true);
            byte[] record = recordstore.getRecord(1 + (6 * i));
            meter = record[1] & 0xff;
            originY = record[2] & 0xff;
            if (flag) {
                spawnCount = record[3] & 0xff;
                anchorX = record[4] & 0xff;
                totalAttack = ((record[5] & 0xff) << 24)
                        + ((record[6] & 0xff) << 16)
                        + ((record[7] & 0xff) << 8)
                        + ((record[8] & 0xff) << 0);
                endTurnFlag = ((record[9] & 0xff) << 24)
                        + ((record[10] & 0xff) << 16)
                        + ((record[11] & 0xff) << 8)
                        + ((record[12] & 0xff) << 0);
            }
            hardMode = record[13] == 0;
            record = recordstore.getRecord(2 + (6 * i));
            for (int i1 = 0; i1 < unitStats.length; i1++) {
                unitStats[i1] = ((record[(i1 * 2) + 0] & 0xff) << 8) + ((record[(i1 * 2) + 1] & 0xff) << 0);
            }
            for (int i1 = 0; i1 < counters.length; i1++) {
                counters[i1] = record[(unitStats.length * 2) + i1];
            }
            if (flag) {
                record = recordstore.getRecord(3 + (6 * i));
                byte count = record[0];
                for (int i1 = 0; i1 < count; i1++) {
                    extraStats[i1] = ((record[(i1 * 2) + 1] & 0xff) << 8) + ((record[(i1 * 2) + 2] & 0xff) << 0);
                }
            }
            record = recordstore.getRecord(4 + (6 * i));
            if (actionUses == null) {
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
                fireTimers[i1] = flag ? record[i1 + actionUses.length] : 0;
            }
            // each entry of four bytes: turns left, packed tile index (two bytes), mask of the eight neighbours
            for (int i1 = 0; i1 < 3; i1++) {
                if (fireTimers[i1 * 4] > 0) {
                    fireTimers[i1 * 4]--;
                    if (fireTimers[i1 * 4] != 0) {
                        int j1 = ((fireTimers[i1 * 4 + 1] & 255) << 8) + (fireTimers[i1 * 4 + 2] & 255);
                        int j1y = j1 / mapWidth;
                        int j1x = j1 % mapWidth;
                        int yxi = 0;
                        for (int xi = -1; xi < 2; xi++) {
                            for (int yi = -1; yi < 2; yi++) {
                                if ((xi != 0 || yi != 0) && (fireTimers[i1 * 4 + 3] & (1 << yxi++)) == 0) {
                                    continue;
                                }
                                clearTile(j1x + xi, j1y + yi);
                            }
                        }
                    }
                }
            }
            if (flag) {
                record = recordstore.getRecord(5 + (6 * i));
                byte unitCount = record[0];
                int i2 = 1;
                units = new Unit[unitCount];
                for (int j2 = 0; j2 < unitCount; j2++) {
                    if (record[i2++] == 1) {
                        int artState = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int ap0 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int hp = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte specialType = record[i2++];
                        byte level = record[i2++];
                        int morale = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int mp = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int attr6 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int attr7 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int attr8 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int attr9 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        short flags = (short) (((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0));
                        byte attr10 = record[i2++];
                        byte grType = record[i2++];
                        boolean active = record[i2++] == 1;
                        byte attr13 = record[i2++];
                        byte status = record[i2++];
                        byte attr15 = record[i2++];
                        byte side = record[i2++];
                        byte attr17 = record[i2++];
                        int attr18 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte dir = record[i2++];
                        int attr20 = ((record[i2++] & 255) << 24)
                                + ((record[i2++] & 255) << 16)
                                + ((record[i2++] & 255) << 8)
                                + ((record[i2++] & 255) << 0);
                        int attr21 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        int attr22 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        byte attr23 = record[i2++];
                        byte attr24 = record[i2++];
                        int attr25 = ((record[i2++] & 255) << 8) + ((record[i2++] & 255) << 0);
                        units[j2] = new Unit(artState, ap0, hp, specialType, level, morale, mp, attr6, attr7,
                                attr8, attr9, attr10, grType, status, attr15, side, attr17, attr18, dir, attr20, attr21, attr22, attr24, attr25);
                        units[j2].setFlags(flags);
                        units[j2].setActive(active);
                        units[j2].setStance(attr13);
                        units[j2].setGroup(attr23);
                        units[j2].setSpeed(6);
                        if (units[j2].isActive()) {
                            setTerrain(attr21 / tileWidth, attr22 / tileHeight, side);
                            if (units[j2].isPlayerSide()) {
                                playerCount++;
                            } else {
                                enemyCount++;
                                if (units[j2].isSelected()) {
                                    activeCount++;
                                    activeIndex = j2;
                                }
                            }
                        }
                    }
                }
                byte condRecord[] = recordstore.getRecord(6 + (6 * i));
                int i3 = 1;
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
                    } else if (condType == 3) {
                        j3 += 5;
                    } else if (condType == 4) {
                        j3++;
                        script[j3] = condRecord[i3++];
                        j3 += 7;
                    }
                }

                checksum = condRecord[condRecord.length - 1];
                loaded = true;
                cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                cursor.setKind(9);
                camera.setViewCenter(cursor.getX(), cursor.getY());
                battleState = 0;
                setState(0);
            } else {
                battleState = 4;
                setState(13);
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


}
