/*
 * Plays stage 0 of a new game through the Phone harness. It presses keys and runs frames as the
 * canvas would, then reads the battle's fields and calls its methods by name to check states,
 * positions and numbers. start must run first in every test, because the helpers use the phone,
 * battle and unit array it sets. frames and key advance time, runTo waits for a given battle
 * state, and damage rebuilds the normal-attack rule from the game's own factor tables so a test
 * can predict exact troop losses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Stage 0 at the player's first turn: ours 1 Han Xin (3,7), 2 Zhang Liang's cavalry (4,6), 3 Xiao He (2,8);
 * the enemy's 4 infantry (3,1), 5 archers (5,1), 6 infantry (4,2), one group; the cursor on unit 2.
 */
public class BattleTest {
    private Phone p;
    private Object bg;
    private Object[] units;

    /**
     * The units array is zero-based, so the class comment's unit 2 is units[1].
     */
    private void start() throws Exception {
        p = Phone.start();
        bg = p.newGame();
        units = (Object[]) Phone.get(bg, "units");
    }

    /** Frames as MainCanvas.run does them: step, then paint. */
    private Image frames(int n) throws Exception {
        Image img = null;
        for (int i = 0; i < n; i++) {
            p.step();
            img = p.paint();
        }
        return img;
    }

    private Image key(int keyCode) throws Exception {
        p.press(keyCode);
        return frames(6); // a cursor step is 4 frames
    }

    private int state() throws Exception {
        return (Integer) Phone.get(bg, "state");
    }

    private static int num(Object obj, String name, Object... args) throws Exception {
        Object v = Phone.call(obj, name, args);
        // Turns a Boolean result into 1 or 0 so every result can be compared as an int.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    private void runTo(int battleState, int maxFrames) throws Exception {
        // Fails once maxFrames frames pass without reaching the state, reporting the state it got
        // stuck in.
        for (int i = 0; state() != battleState; i++) {
            if (i == maxFrames) throw new AssertionError("state " + state() + ", not " + battleState);
            frames(1);
        }
    }

    /** Unit 2 walks to (4,3), next to enemy 6: the command menu is up. */
    private void cavalryToEnemy() throws Exception {
        // FIRE selects unit 2 under the cursor at (4,6), three UPs move the cursor to (4,3), and
        // FIRE confirms the move.
        key(Phone.FIRE);
        for (int i = 0; i < 3; i++) key(Phone.UP);
        key(Phone.FIRE);
        runTo(2, 100);
    }

    private static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so colours compare as plain RGB.
        return px[0] & 0xffffff;
    }

    @Test
    public void mapScrollsWithCursorAndPanelShowsFigures() throws Exception {
        start();
        Object cursor = Phone.get(bg, "cursor"), camera = Phone.get(bg, "camera");
        int viewY = num(camera, "getViewY");
        for (int i = 0; i < 4; i++) key(Phone.UP);
        // Four UPs from row 6 reach row 2, which is 2*24 = 48 pixels.
        assertEquals(48, num(cursor, "getY"));
        assertTrue(num(camera, "getViewY") < viewY);
        Image img = frames(8); // enemy 6: its panel at the bottom, in the frame colour of MainCanvas.drawBox
        assertEquals(-1, Phone.get(bg, "infoPanelDelay"));
        assertEquals(14668714, rgb(img, 1, 109));
        img = key(Phone.LEFT); // an empty tile: no panel
        assertNotEquals(14668714, rgb(img, 1, 109));
        key(Phone.RIGHT);
        key(Phone.UP);
        key(Phone.UP); // the enemy granary at (4,0)
        // From (4,2), left, right and two UPs reach row 0.
        assertEquals(0, num(cursor, "getY"));
        frames(8);
        assertEquals(-1, Phone.get(bg, "infoPanelDelay"));
    }

    @Test
    public void keyZeroShowsThreeInformationPages() throws Exception {
        start();
        p.press('0');
        assertEquals(17, state());
        Class<?> text = p.cls("TextRenderer");
        byte[] name = ((byte[][]) Phone.get(bg, "messageLines"))[0]; // unit 2's name, its width last
        byte[] spaced = ((byte[][]) Phone.call(text, "splitLines", 0, "$" + Phone.call(units[1], "getName") + " ", 118))[0];
        // The line stored for the name and the line built here from "$name " differ in width by
        // exactly 5.
        assertEquals((spaced[spaced.length - 1] & 0xff) - 5, name[name.length - 1] & 0xff);
        assertEquals(1, ((byte[][]) Phone.call(text, "splitLines", 0, "$UNCHARACTERISTICALLY ", 118)).length); // wider than a line
        // Each entry is the key to press, then the expected selectedRow, then the expected
        // optionCount.
        int[][] walk = {{Phone.DOWN, 0, 1}, {Phone.RIGHT, 1, 0}, {Phone.DOWN, 1, 1}, {Phone.UP, 1, 0},
            {Phone.RIGHT, 2, 0}, {Phone.RIGHT, 0, 0}, {Phone.LEFT, 2, 0}};
        for (int[] w : walk) {
            p.paint();
            p.press(w[0]);
            assertEquals(w[1], Phone.get(bg, "selectedRow"));
            assertEquals(w[2], Phone.get(bg, "optionCount"));
        }
        p.paint();
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, state());
    }

    @Test
    public void moveShowsReachWalksTileByTileAndCancels() throws Exception {
        start();
        Object cav = units[1];
        key(Phone.FIRE);
        assertEquals(4, state());
        key(Phone.UP);
        key(Phone.UP); // (4,4): the path up the column is traced
        // Cells are numbered y*8+x, and the path starts at the target, so (4,4) is 36.
        assertEquals(4 * 8 + 4, ((int[]) Phone.get(bg, "pathTiles"))[0]);
        p.press(Phone.FIRE);
        assertEquals(1, state());
        // The cavalry starts at y = 144 (tile 6) and must move straight up column x = 96 without
        // passing y = 96 (tile 4).
        for (int y = 144; state() == 1; frames(1)) {
            int ny = num(cav, "getY");
            assertEquals(96, num(cav, "getX"));
            assertTrue(ny <= y && ny >= 96);
            y = ny;
        }
        assertEquals(2, state());
        assertEquals(96, num(cav, "getY"));
        assertEquals(2, num(bg, "getOccupant", 4, 4));
        // Cancelling the menu puts the unit back on its start tile and frees (4,4).
        key(Phone.SOFT_RIGHT); // back where it was, choosing again
        assertEquals(4, state());
        assertEquals(144, num(cav, "getY"));
        assertEquals(0, num(bg, "getOccupant", 4, 4));
        key(Phone.SOFT_RIGHT);
        runTo(0, 50);
        assertEquals(2, num(bg, "getOccupant", 4, 6));
    }

    @Test
    public void commandMenuGreysWhatCannotBeDone() throws Exception {
        start();
        cavalryToEnemy();
        assertEquals(1, Phone.get(bg, "attackTargetCount"));
        assertTrue((Integer) Phone.get(bg, "skillCount") > 0);
        assertTrue((Integer) Phone.get(bg, "activeItems") > 0);
        key(Phone.SOFT_RIGHT);
        key(Phone.SOFT_RIGHT);
        runTo(0, 50);
        // From (4,6), two DOWNs and two LEFTs reach Xiao He at (2,8).
        for (int i = 0; i < 2; i++) key(Phone.DOWN);
        for (int i = 0; i < 2; i++) key(Phone.LEFT);
        key(Phone.FIRE); // Xiao He stays at (2,8): no enemy in reach, attack is greyed
        key(Phone.FIRE);
        assertEquals(2, state());
        assertEquals(0, Phone.get(bg, "attackTargetCount"));
        // With attack greyed, UP leaves the menu open.
        key(Phone.UP);
        assertEquals(2, state());
    }

    @Test
    public void attackPlaysTheBattleWithSpecialAndStrikeBack() throws Exception {
        start();
        Object cav = units[1], inf = units[5];
        // The rage and the experience are raised in advance so the special can fire and the attack
        // crosses a level.
        Phone.call(cav, "adjustRage", 30);
        Phone.call(cav, "addExperience", 95);
        int level = num(cav, "getLevel");
        cavalryToEnemy();
        key(Phone.UP);
        assertEquals(8, state());
        assertEquals(5, ((int[]) Phone.get(bg, "candidateUnits"))[0]);
        p.press(Phone.FIRE);
        runTo(16, 100);
        assertTrue(((Object[]) Phone.get(bg, "leftSprites")).length > 1);
        p.paint();
        p.press('5'); // the officer special: its gauge is over 20
        assertEquals(1, Phone.get(bg, "officerSkillFlags"));
        runTo(0, 600);
        assertTrue(num(inf, "getTroops") < 80);
        assertTrue(num(cav, "getTroops") < 100); // struck back
        // The expected 15 is the 30 given above, plus 10 from the strike back it took, less 25.
        assertEquals(30 + 10 - 25, num(cav, "getRage"));
        assertEquals(level + 1, num(cav, "getLevel")); // 95 + 7
        assertEquals(2, num(cav, "getExperience"));
        assertEquals(3, num(cav, "getState"));
        assertEquals(2, Phone.get(bg, "activeCount"));
    }

    @Test
    public void restingEveryUnitPassesTheTurn() throws Exception {
        start();
        // Each row is the tile x and y, then the index of the unit on it.
        int[][] at = {{4, 6, 1}, {3, 7, 0}, {2, 8, 2}}; // tile, unit
        for (int u = 0; u < 3; u++) {
            // The cursor takes pixel coordinates, 24 per tile.
            Phone.call(Phone.get(bg, "cursor"), "setPosition", at[u][0] * 24, at[u][1] * 24);
            key(Phone.FIRE);
            key(Phone.FIRE);
            assertEquals(2, state());
            key(Phone.DOWN);
            // For the third unit the checks stop here, because with all three resting the turn has
            // passed, as asserted after the loop.
            if (u == 2) break;
            assertEquals(3, num(units[at[u][2]], "getState")); // stands by
            key(Phone.FIRE); // and cannot be chosen again
            assertEquals(0, state());
            assertEquals(2 - u, Phone.get(bg, "activeCount"));
        }
        assertFalse((Boolean) Phone.get(bg, "playerTurn"));
    }

    @Test
    public void reachFollowsMovePointsAndStopsAtEnemies() throws Exception {
        start();
        key(Phone.FIRE); // cavalry: 12 points, 3 a plain tile, 4 the shallows at (4,4)
        // From (4,6), (4,5) costs 3, the shallows at (4,4) cost 4 and (4,3) costs 3, a total of 10
        // out of 12. Enemy 6 at (4,2) blocks the rest of the column.
        for (int y = 6; y >= 1; y--) assertEquals(y >= 3, Phone.call(bg, "isReachable", 4, y));
        Phone.call(bg, "tracePath", 4, 3);
        assertEquals("[28, 36, 44, -1]", java.util.Arrays.toString((int[]) Phone.get(bg, "pathTiles")));
        assertEquals(2, ((byte[]) Phone.get(bg, "reachMap"))[num(bg, "cellIndex", 0, 3)]);
    }

    /** Damage of a normal attack of a on d, on the tile of the unit at, from the game's tables as its rule says. */
    private int damage(Object a, Object d, Object at) throws Exception {
        byte[] type = (byte[]) Phone.get(bg, "attackFactors"), land = (byte[]) Phone.get(bg, "damageFactors");
        int terrain = num(bg, "getTerrainType", num(at, "getX") / 24, num(at, "getY") / 24);
        // With 100 attackers, 80 defenders and agility 15: 2*80/7 = 22, and (100-22)*5/15 = 26,
        // which beats the floor of 100/5 = 20. The two factors act as percentages over 10000, and
        // & 0xff reads each table byte as 0-255.
        int base = Math.max((num(a, "getTroops") - 2 * num(d, "getTroops") / 7) * 5 / num(d, "getAgility"), num(a, "getTroops") / 5);
        return base * (type[6 * num(a, "getTroopClass") + num(d, "getTroopClass")] & 0xff)
            * (land[6 * (terrain - 1) + num(a, "getTroopClass")] & 0xff) / 10000;
    }

    @Test
    public void damageFollowsTroopTypeAndTerrainAndTheDefenderStrikesBack() throws Exception {
        start();
        Object cav = units[1], inf = units[5];
        byte[] type = (byte[]) Phone.get(bg, "attackFactors");
        assertTrue((type[6 * num(cav, "getTroopClass") + num(inf, "getTroopClass")] & 0xff) > 100); // cavalry over infantry
        // Pixels 24, 72 are tile (1,3).
        Phone.call(inf, "setPosition", 24, 72); // in the forest at (1,3)
        assertEquals(3, num(bg, "getTerrainType", 1, 3));
        // Both blows use the defender's tile for terrain.
        int hit = damage(cav, inf, inf), back = damage(inf, cav, inf);
        Phone.set(bg, "counterAttack", true);
        Phone.call(bg, "resolveAttack", cav, inf, 1);
        assertEquals(80 - hit, num(inf, "getTroops"));
        assertEquals(100 - back, num(cav, "getTroops"));
        Phone.set(bg, "counterAttack", false); // no strike back
        // The second hit is computed from the troops left after the first hit.
        hit = 80 - hit - damage(cav, inf, inf);
        Phone.call(bg, "resolveAttack", cav, inf, 1);
        assertEquals(hit, num(inf, "getTroops"));
        assertEquals(100 - back, num(cav, "getTroops"));
    }

    @Test
    public void deathBlinksOutAndCountsDown() throws Exception {
        start();
        Object cav = units[1], inf = units[5], xiao = units[2];
        // 80 - 75 leaves 5 troops, so the attack below kills.
        Phone.call(inf, "takeDamage", 75);
        Phone.set(bg, "counterAttack", false);
        int morale = num(cav, "getMorale"), groupMorale = num(units[3], "getMorale");
        Phone.call(bg, "resolveAttack", cav, inf, 1);
        assertFalse((Boolean) Phone.call(inf, "isAlive"));
        assertEquals(7, num(inf, "getState"));
        assertEquals(0, num(bg, "getOccupant", 4, 2));
        assertEquals(2, Phone.get(bg, "enemyCount"));
        // The 7 an attack earns plus 25 for the kill.
        assertEquals(7 + 25, num(cav, "getExperience"));
        assertEquals(morale + 5, num(cav, "getMorale"));
        // units[3] is enemy 4, in the same group as the fallen unit.
        assertEquals(groupMorale - 5, num(units[3], "getMorale"));
        frames(60); // the blink ends, and it stays dead
        assertEquals(7, num(inf, "getState"));
        // 1 troop is left, so enemy 4's attack kills.
        Phone.call(xiao, "takeDamage", 99); // one of ours falls: the others lose morale
        morale = num(units[0], "getMorale");
        Phone.call(bg, "resolveAttack", units[3], xiao, 1);
        assertEquals(2, Phone.get(bg, "playerCount"));
        assertEquals(morale - 5, num(units[0], "getMorale"));
        for (int e = 3; e < 5; e++) { // the last enemies fall: victory
            // 80 - 79 leaves one troop on each of the last two enemies.
            Phone.call(units[e], "takeDamage", 79);
            Phone.call(bg, "resolveAttack", cav, units[e], 1);
        }
        assertEquals(11, state());
    }
}
