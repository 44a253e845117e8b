import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Battle jobs 15-17 on stage 0 with the keys: the skill list, the skills, the PK duel, the items. */
public class SkillTest {
    private Phone p;
    private Object bg;
    /**
     * The game's own units array. put reads its entry back after spawnUnit has filled it.
     */
    private Object[] u; // slots 1-3 ours, 4-6 the enemy's
    private String trace;

    /** A new game at our first turn; phase is MainCanvas.getPhase(), whose bits show the last two skills of kinds 2, 6, 5. */
    private void start(int phase) throws Exception {
        p = Phone.start();
        bg = p.newGame();
        u = (Object[]) Phone.get(bg, "units");
        // A fixed seed makes the game's random rolls repeat from run to run.
        Phone.setStatic(p.cls("BattleGame"), "random", new Random(1));
        assertEquals("nothing in the game unlocks them", 4, call(bg, "getSkillCount", 2));
        Phone.setStatic(p.cls("MainCanvas"), "phase", (byte) phase);
    }

    /** Replaces the unit of a slot by one of the given kind at tile (x, y), through BattleGame.spawnUnit. */
    private Object put(int slot, int kind, int x, int y) throws Exception {
        // Tiles are 24 pixels, so pixel coordinates divided by 24 give tile coordinates.
        int ox = num(u[slot - 1], "getX") / 24, oy = num(u[slot - 1], "getY") / 24;
        // The tile is cleared only while this slot still occupies it, so another unit's tile is
        // left alone.
        if ((Integer) call(bg, "getOccupant", ox, oy) == slot) call(bg, "clearOccupant", ox, oy);
        // Slots above 3 are spawned as enemies.
        call(bg, "spawnUnit", x * 24, y * 24, kind, 0, slot, 1, slot > 3, 0);
        return u[slot - 1];
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        return Phone.call(o, name, args);
    }

    private static int num(Object o, String getter) throws Exception {
        return (Integer) call(o, getter);
    }

    private static boolean is(Object o, String test) throws Exception { // a boolean getter
        return (Boolean) call(o, test);
    }

    private Object get(String field) throws Exception {
        return Phone.get(bg, field);
    }

    private int st() throws Exception {
        return (Integer) get("state");
    }

    private void frame() throws Exception {
        p.step();
        p.paint(); // as on the phone: state 8 picks its target while painting
    }

    /** Presses a key when the map cursor is at rest (a moving cursor takes no keys) and lets it come to rest. */
    private void key(int k) throws Exception {
        // The first pass waits for rest and presses; the second waits up to 50 frames for the
        // cursor to settle again.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 50 && num(get("cursor"), "getMoveMode") != 0; j++) frame();
            if (i == 0) p.press(k);
            p.paint(); // the path to walk is traced while painting
        }
    }

    private void keys(int k, int n) throws Exception {
        for (int i = 0; i < n; i++) key(k);
    }

    /** Selects our unit at (x, y), leaves it there and presses a command: LEFT skills, RIGHT items. */
    private void command(int x, int y, int k) throws Exception {
        Object c = get("cursor");
        // Horizontal first, then vertical, at most 20 keys each; positions are compared in pixels.
        for (int i = 0; i < 20 && num(c, "getX") != x * 24; i++) key(num(c, "getX") < x * 24 ? Phone.RIGHT : Phone.LEFT);
        for (int i = 0; i < 20 && num(c, "getY") != y * 24; i++) key(num(c, "getY") < y * 24 ? Phone.DOWN : Phone.UP);
        // The first FIRE selects the unit and the second keeps it where it stands; command-menu
        // state 2 must follow within 50 frames.
        keys(Phone.FIRE, 2);
        for (int i = 0; st() != 2; i++) {
            assertTrue("no command menu, state " + st(), i < 50);
            frame();
        }
        key(k);
    }

    /** In the open list: down to the row, select, down to the target, select, and play the action to its end. */
    private void use(int row, int target) throws Exception {
        keys(Phone.DOWN, row);
        key(Phone.FIRE);
        assertEquals("no target choice", 8, st());
        keys(Phone.DOWN, target);
        for (int i = 0; i < 9; i++) frame(); // the cursor goes to the target
        key(Phone.FIRE);
        trace = "";
        // Runs while the action is in one of these states. trace logs each new state once per run,
        // as in ",8,24,3".
        for (int i = 0; ",3,8,16,24,25,26,27,28,".contains("," + st() + ","); i++) {
            assertTrue("stuck in state " + st(), i < 3000);
            if (!trace.endsWith("," + st())) trace += "," + st();
            frame();
        }
    }

    /** Plays on to our next turn; from the system menu's NEXT TURN if it is ours. */
    private void nextTurn() throws Exception {
        // SOFT_LEFT then FIRE picks row 0 of the system menu, NEXT TURN.
        if (st() == 0) {
            key(Phone.SOFT_LEFT);
            key(Phone.FIRE);
        }
        for (int i = 0; !(st() == 0 && (Boolean) get("playerTurn")); i++) {
            assertTrue("no next turn, state " + st(), i < 3000);
            // States 7 and 14 wait for a key; all others just take frames.
            if (st() == 7 || st() == 14) key(Phone.FIRE); else frame();
        }
    }

    private void says(String text, int width) throws Exception {
        Object lines = call(p.cls("TextRenderer"), "splitLines", 0, text, width);
        assertArrayEquals(text, (Object[]) lines, (Object[]) get("messageLines"));
    }

    @Test
    public void skillList() throws Exception {
        start(0);
        Object han = u[0]; // HAN XIN: CONFUSION, MORALE BOOST, MANOEUVRE (rank 5), CONSCRIPTION (rank 3), then PK
        command(3, 7, Phone.LEFT);
        assertEquals(18, st());
        assertEquals(4, get("skillCount"));
        says(((String[]) get("skillTable"))[11], 112);
        keys(Phone.DOWN, 2);
        says("$Rank too low ", 112);
        key(Phone.FIRE);
        assertEquals(18, st());
        keys(Phone.UP, 2);
        key(Phone.FIRE); // no foe within two tiles
        says("$No aim ", 112);
        // 33 - 30 leaves 3 points, below the cost of 25.
        call(han, "spendSkillPoints", 30);
        keys(Phone.DOWN, 1);
        key(Phone.FIRE); // MORALE BOOST costs 25
        says("$No enough skill point ", 112);
        assertEquals(3, num(han, "getSkillPoints"));
        // Down three from row 1 is row 4, the PK.
        keys(Phone.DOWN, 3);
        says("$Invite opponent's military officer to a duel ", 112);

        start(2); // LI ZUOCHE's BINGSHAN wants a free tile in its cross
        put(1, 6, 1, 0);
        put(2, 1, 1, 1);
        put(3, 0, 3, 0);
        put(4, 25, 1, 2);
        command(1, 0, Phone.LEFT);
        assertEquals(5, get("skillCount"));
        keys(Phone.DOWN, 4);
        key(Phone.FIRE);
        says("$No empty place ", 112);
    }

    @Test
    public void skillsOnOurUnits() throws Exception {
        start(0);
        Object han = put(3, 0, 4, 6), zhang = put(2, 1, 4, 5);
        call(han, "addExperience", 500); // rank 6
        call(han, "restoreSkillPoints", 99); // 48 skill points
        call(zhang, "addExperience", 200); // rank 3
        call(zhang, "takeDamage", 50);
        command(4, 6, Phone.LEFT);
        use(1, 0); // MORALE BOOST on ZHANG LIANG and the cross around him
        assertEquals(88, num(zhang, "getMorale"));
        assertEquals(88, num(han, "getMorale"));
        assertEquals(48 - 25, num(han, "getSkillPoints"));
        assertFalse(is(han, "canAct"));
        command(4, 5, Phone.LEFT);
        use(3, 0); // MANOEUVRE: HAN XIN stands by again
        // 33 - 15 = 18.
        assertEquals(33 - 15, num(zhang, "getSkillPoints"));
        assertTrue(is(han, "canAct"));
        command(4, 6, Phone.LEFT);
        use(3, 0); // CONSCRIPTION on ZHANG LIANG, whose turn stays done
        // 50 + 9400 / 240 = 50 + 39 = 89 in integer arithmetic.
        assertEquals(50 + 100 * 94 / 240, num(zhang, "getTroops"));
        assertEquals(48 - 25 - 15, num(han, "getSkillPoints"));
        assertFalse(is(zhang, "canAct"));
    }

    private static int troopsAndMorale(Object unit) throws Exception {
        return num(unit, "getTroops") + num(unit, "getMorale");
    }

    @Test
    public void damageSkills() throws Exception {
        // Index 0 is the skill, 1 to 3 are our kind, rank-ups and list row, 4 to 9 the three foes'
        // x and y, and 10 to 12 whether each foe must be hit.
        int[][] cases = { // skill; our kind, rank-ups, row; foes' tiles; foes hit
            {2, 2, 1, 0, 4, 5, 3, 5, 5, 5, 1, 0, 0}, // FLAME: one foe in a line
            {3, 2, 5, 3, 4, 3, 3, 3, 5, 3, 1, 1, 1}, // FIRE: the target and the cross around it
            {11, 7, 1, 0, 4, 4, 3, 4, 5, 4, 1, 0, 0}, // WHIRLPOOL: foes in water
            {8, 7, 3, 1, 4, 3, 3, 3, 5, 3, 1, 1, 0}, // ARROW RAIN: 3x3 around the target
            {9, 5, 1, 1, 4, 2, 3, 3, 5, 3, 1, 0, 0}, // QUICK ARROW: far in a line
            {6, 9, 5, 0, 4, 5, 4, 4, 5, 3, 1, 1, 0}, // FLASH HIT: and the one behind
            {7, 4, 5, 1, 4, 5, 3, 5, 5, 5, 1, 1, 0}, // FORCE RAID: the target and its sides
            {5, 0, 0, 0, 4, 4, 3, 3, 5, 3, 1, 0, 0}, // CONFUSION: morale and physical force
        };
        for (int[] c : cases) {
            start(0);
            Object me = put(3, c[1], 4, 6);
            call(me, "addExperience", c[2] * 100);
            int[] was = new int[3];
            for (int e = 0; e < 3; e++) was[e] = troopsAndMorale(put(4 + e, 25, c[4 + e * 2], c[5 + e * 2]));
            command(4, 6, Phone.LEFT);
            use(c[3], 0);
            for (int e = 0; e < 3; e++) assertEquals("skill " + c[0] + " foe " + e, c[10 + e] == 1, troopsAndMorale(u[3 + e]) < was[e]);
            // The cost sits at offset 4 of a skill's five entries; for FIRE (3) that is index 19,
            // taken from the 33 points a unit starts with.
            assertEquals(33 - ((int[]) get("skillCosts"))[c[0] * 5 + 4], num(me, "getSkillPoints"));
        }
    }

    /** The terrain kind of every map cell (0 where nothing passes). */
    private String terrain() throws Exception {
        String t = "";
        // An 8 x 9 map read row by row, so a cell's index is y * 8 + x, with one character per
        // cell.
        for (int i = 0; i < 72; i++) t += call(bg, "getTerrainType", i % 8, i / 8);
        return t;
    }

    @Test
    public void countedSkillsAndTimedEffects() throws Exception {
        for (int game = 0; game < 2; game++) {
            start(7); // XIAO HE, LI ZUOCHE and GUAN YING with all their skills, three uses each
            Object xiao = put(1, 2, 4, 6), li = put(2, 6, 4, 5), guan = put(3, 5, 3, 6);
            Object foe = put(4, 25, 5, 5), foe2 = put(5, 25, 1, 6);
            put(6, 25, 6, 0);
            command(4, 6, Phone.LEFT);
            assertEquals(6, get("skillCount"));
            if (game == 0) {
                use(4, 0); // SHENXING: LI ZUOCHE and the cross around him move 100 for a round
                assertEquals(100, num(li, "getMoveRange"));
                assertEquals(100, num(xiao, "getMoveRange"));
                assertEquals(12, num(guan, "getMoveRange"));
                command(4, 5, Phone.LEFT);
                use(3, 0); // GUHUO: the foe fights for us for a round
                assertFalse(is(foe, "isEnemy"));
                assertTrue(is(foe, "canAct"));
                command(3, 6, Phone.LEFT);
                use(2, 0); // CEFAN: a third of the foe's troops go over
                // 80 - 80 / 3 = 80 - 26 = 54.
                assertEquals(80 - 80 / 3, num(foe2, "getTroops"));
                assertArrayEquals(new byte[] {2, 3, 2, 3, 2, 3}, (byte[]) get("counters"));
                nextTurn();
                assertTrue(is(foe, "isEnemy"));
                assertEquals(9, num(li, "getMoveRange"));
                continue;
            }
            use(5, 0); // CHIHUAN: the foe moves 5 for three rounds
            assertEquals(5, num(foe, "getMoveRange"));
            command(3, 6, Phone.LEFT);
            use(3, 0); // WEIZHUANG: LI ZUOCHE disguised for three rounds
            assertTrue(is(li, "isDisguised"));
            String map = terrain();
            command(4, 5, Phone.LEFT);
            use(4, 0); // BINGSHAN: rocks fall on free tiles in its cross, for three turns
            assertTrue(trace.contains(",24"));
            // The first candidate is used as a cell index into the terrain string.
            int cell = ((int[]) get("candidateUnits"))[0];
            assertTrue(map.charAt(cell) != '0');
            assertArrayEquals(new byte[] {3, 2, 3, 2, 3, 2}, (byte[]) get("counters"));
            for (int turn = 0; turn < 3; turn++) {
                assertEquals('0', terrain().charAt(cell));
                assertEquals(5, num(foe, "getMoveRange"));
                assertTrue(is(li, "isDisguised"));
                nextTurn();
            }
            assertEquals(map, terrain());
            assertEquals(9, num(foe, "getMoveRange"));
            assertFalse(is(li, "isDisguised"));
        }
    }

    /** HAN XIN at (4, 6) invites XIANG YU at (4, 5) from the PK row, the last of his four. */
    private void duel(int hanLife, int xiangTroops, int hanRankUps) throws Exception {
        start(0);
        Object han = put(3, 0, 4, 6), xiang = put(4, 13, 4, 5);
        // Given as target values: the adjustments take life and troops down from 100 each.
        call(han, "adjustLife", hanLife - 100);
        call(xiang, "takeDamage", 100 - xiangTroops);
        call(han, "addExperience", hanRankUps * 100);
        command(4, 6, Phone.LEFT);
        use(4, 0);
        assertTrue(trace.contains(",16,")); // the duel screen
    }

    @Test
    public void pkDuel() throws Exception {
        duel(100, 1, 0); // few troops: he accepts, and fights with his life
        assertEquals(100, get("duelChance")); // the probability shown
        assertFalse(is(u[3], "isAlive")); // the loser leaves the field
        assertEquals(0, call(bg, "getOccupant", 4, 5));
        assertTrue(is(u[2], "isAlive"));
        // 33 - 33 / 3 = 22.
        assertEquals(33 - 33 / 3, num(u[2], "getSkillPoints"));

        duel(1, 1, 0); // our officer has one life left
        assertFalse(is(u[2], "isAlive"));
        assertEquals(0, call(bg, "getOccupant", 4, 6));
        assertTrue(is(u[3], "isAlive"));

        duel(100, 100, 10); // ten ranks above him: he runs away
        assertEquals(0, get("duelChance"));
        assertEquals(0, get("combatResult"));
        assertTrue(is(u[3], "isAlive"));
        // 33 - 63 / 3 = 33 - 21 = 12.
        assertEquals(33 - 63 / 3, num(u[2], "getSkillPoints"));
        assertFalse(is(u[2], "canAct"));
    }

    /** Sets the items in stock, as the stage scripts give them. */
    private byte[] stock(int... counts) throws Exception {
        byte[] items = new byte[10];
        int kinds = 0;
        // activeItems counts the kinds with stock above 0. Exactly ten counts are needed, one per
        // kind.
        for (int i = 0; i < 10; i++) kinds += (items[i] = (byte) counts[i]) > 0 ? 1 : 0;
        Phone.set(bg, "actionUses", items);
        Phone.set(bg, "activeItems", kinds);
        return items;
    }

    @Test
    public void items() throws Exception {
        start(0);
        byte[] items = stock(2, 0, 1, 0, 0, 1, 0, 0, 0, 0); // FLAG, ANCIENT POTION, DRUMSTICK
        String[] texts = (String[]) get("itemTable");
        Object zhang = put(2, 1, 3, 6), xiao = put(3, 2, 2, 6); // HAN XIN at (3, 7)
        call(zhang, "takeDamage", 50);
        call(zhang, "adjustLife", -50);
        call(xiao, "spendSkillPoints", 30);
        command(3, 7, Phone.RIGHT);
        assertEquals(21, st());
        // The list shows only stocked kinds, in order. itemTable has two entries per kind, with
        // the text at the odd index.
        for (int item : new int[] {0, 2, 5}) {
            says(texts[item * 2 + 1], 110);
            key(Phone.DOWN);
        }
        keys(Phone.UP, 2);
        use(0, 0); // FLAG on ZHANG LIANG: troops
        // 50 + 9000 / 300 = 80; the FLAG stock drops from 2 to 1.
        assertEquals(50 + 100 * 90 / 300, num(zhang, "getTroops"));
        assertEquals(1, items[0]);
        command(3, 6, Phone.RIGHT);
        use(1, 0); // ANCIENT POTION on XIAO HE: a third of his skill points
        // 3 + 1089 / 100 = 13 in integer arithmetic.
        assertEquals(3 + 33 * 33 / 100, num(xiao, "getSkillPoints"));
        assertEquals(0, items[2]);
        assertEquals(2, get("activeItems"));
        command(2, 6, Phone.RIGHT);
        // With the potion gone, the DRUMSTICK is now row 1.
        use(1, 1); // DRUMSTICK on ZHANG LIANG: life
        assertEquals(80, num(zhang, "getLife"));
        assertEquals(1, get("activeItems"));

        start(0);
        items = stock(0, 0, 0, 0, 0, 0, 0, 1, 0, 1); // SHUPI, JINGANGWAN
        zhang = put(2, 1, 3, 6);
        xiao = put(3, 2, 2, 6);
        call(xiao, "takeDamage", 50);
        command(3, 7, Phone.RIGHT);
        use(0, 0); // SHUPI on ZHANG LIANG: a status
        assertEquals(1, num(zhang, "getStatus"));
        command(3, 6, Phone.RIGHT);
        use(0, 0); // JINGANGWAN on XIAO HE: all troops back
        assertEquals(100, num(xiao, "getTroops"));
        assertEquals(6, num(xiao, "getStatus"));
        // Every stock is used up, and no kinds remain active.
        assertArrayEquals(new byte[10], items);
        assertEquals(0, get("activeItems"));
    }
}
