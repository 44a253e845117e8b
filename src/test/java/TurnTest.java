/*
 * Exercises a battle's turn cycle on a started phone: the system menu, enemy turns, end-of-turn
 * supply, fires burning out, turn and tile events, granary capture, and defeat. Each test takes
 * the battle object from newGame, sometimes going through load and toPlayerTurn first. It then
 * rearranges units or fields and advances with presses and steps, reading the battle's fields by
 * name through Phone. The helpers playTo and restOn wrap that stepping, and put keeps a unit's
 * pixel position and the map's occupant cells in agreement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TurnTest {
    private static int state(Object bg) throws Exception {
        return (Integer) Phone.get(bg, "state");
    }

    private static boolean playerTurn(Object bg) throws Exception {
        return (Boolean) Phone.get(bg, "playerTurn");
    }

    private static Object unit(Object bg, int index) throws Exception {
        return ((Object[]) Phone.get(bg, "units"))[index];
    }

    private static int get(Object obj, String getter) throws Exception {
        return (Integer) Phone.call(obj, getter);
    }

    private static int[] granaries(Object bg) throws Exception {
        return (int[]) Phone.get(bg, "granaries");
    }

    /** Steps (painting; select pages dialogue and "Turn n") until the battle is in state st on the given side. */
    private static void playTo(Phone p, Object bg, int st, boolean player) throws Exception {
        // The loop gives up after 5000 passes, so a battle that never reaches the wanted state and
        // side fails instead of hanging.
        for (int i = 0; state(bg) != st || playerTurn(bg) != player; i++) {
            if (i == 5000) throw new AssertionError("state " + state(bg) + ", not " + st);
            p.paint();
            // In states 14 and 7, FIRE is pressed only on every third pass, with steps in between;
            // every other state is only stepped.
            if ((state(bg) == 14 || state(bg) == 7) && i % 3 == 0) p.press(Phone.FIRE); else p.step();
        }
    }

    /** Puts a unit on another tile, as the map cells hold it. */
    private static void put(Object bg, int index, int x, int y) throws Exception {
        Object u = unit(bg, index);
        // Positions are 24 pixels per tile, so the old cell comes from dividing getX and getY by
        // 24. It must be cleared before setPosition changes them.
        Phone.call(bg, "clearOccupant", get(u, "getX") / 24, get(u, "getY") / 24);
        Phone.call(u, "setPosition", x * 24, y * 24);
        // Occupant cells hold the unit index plus one, so unit 0 is stored as 1.
        Phone.call(bg, "setOccupant", x, y, index + 1);
    }

    /** Moves unit 0 from (x, fromY) to (x, y) with the cursor and rests it there. */
    private static void restOn(Phone p, Object bg, int x, int y, int fromY) throws Exception {
        put(bg, 0, x, fromY);
        Object cursor = Phone.get(bg, "cursor");
        Phone.call(cursor, "setPosition", x * 24, fromY * 24);
        p.press(Phone.FIRE);
        Phone.call(cursor, "setPosition", x * 24, y * 24);
        p.paint(); // traces the path to the cursor
        p.press(Phone.FIRE);
        // Waits at most 100 steps for the command menu, state 2, and fails instead of looping on.
        for (int i = 0; state(bg) != 2; i++) if (i < 100) p.step(); else throw new AssertionError("no command menu");
        p.press(Phone.DOWN); // rest
        // Stops early once state 14 appears; callers assert afterwards whether it did.
        for (int i = 0; i < 10 && state(bg) != 14; i++) p.step();
    }

    @Test
    public void systemMenu() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        p.systemMenu(1); // SUCCESS CONDITION
        assertEquals(20, state(bg));
        p.paint();
        p.press(Phone.FIRE);
        assertEquals(19, state(bg));
        for (int i = 0; i < 3; i++) p.press(Phone.DOWN);
        p.press(Phone.FIRE); // MUSIC ON/OFF
        assertTrue((Boolean) Phone.getStatic(p.cls("MainCanvas"), "soundOn"));
        p.paint();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // HELP
        assertEquals(3, p.state());
        p.paint();
        p.press(Phone.SOFT_RIGHT);
        // Leaving help puts the canvas in state 5, not the main menu, while the battle stays in
        // its system menu, state 19.
        assertEquals(5, p.state());
        assertEquals(19, state(bg));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // SAVE GAME
        assertEquals(22, state(bg));
        p.paint();
        p.press(Phone.SOFT_RIGHT);
        assertEquals(19, state(bg));
        // The first SOFT_RIGHT backs out of the save screen to state 19, and the second closes the
        // system menu to state 0.
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, state(bg));
        p.systemMenu(0); // NEXT TURN
        assertFalse(playerTurn(bg));
        // The enemy turn must run through until the player is back in state 0 before the system
        // menu can be opened again.
        playTo(p, bg, 0, true);
        p.systemMenu(5); // MAIN MENU
        assertEquals(2, p.state());
    }

    @Test
    public void enemyTurnMovesAttacksAndCameraFollows() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        put(bg, 1, 4, 3); // Zhang Liang beside the enemy
        Object camera = Phone.get(bg, "camera");
        int[] start = new int[6];
        // Each enemy position is packed as x * 100 + y. For example, x 96 and y 72 give 9672, so
        // any change in the value counts as a move.
        for (int i = 3; i < 6; i++) start[i] = get(unit(bg, i), "getX") * 100 + get(unit(bg, i), "getY");
        Set<Integer> acted = new HashSet<>();
        p.systemMenu(0);
        for (int i = 0; !playerTurn(bg); i++) {
            assertTrue(i < 3000);
            int a = (Integer) Phone.get(bg, "activeIndex");
            // States 1 and 3 mark the active unit as acting. In them the unit, measured from the
            // camera's view origin, must not be off screen.
            if (state(bg) == 1 || state(bg) == 3) {
                acted.add(a);
                assertFalse((Boolean) Phone.call(bg, "isOffScreen", get(unit(bg, a), "getX") - get(camera, "getViewX"),
                        get(unit(bg, a), "getY") - get(camera, "getViewY")));
            }
            p.paint();
            p.step();
        }
        // After one enemy turn the counter reads 2, every one of units 3, 4 and 5 has acted, and
        // unit 1 beside them has lost troops.
        assertEquals(2, Phone.get(bg, "turnNumber"));
        assertEquals(new HashSet<>(Arrays.asList(3, 4, 5)), acted);
        assertTrue(get(unit(bg, 1), "getTroops") < 100);
        int moved = 0;
        for (int i = 3; i < 6; i++) {
            if (start[i] != get(unit(bg, i), "getX") * 100 + get(unit(bg, i), "getY")) moved++;
            assertEquals(6, get(unit(bg, i), "getAiType")); // the archers (AI 2) roused their group
        }
        assertTrue(moved > 0);
    }

    @Test
    public void endOfTurnResuppliesBurnsOutAndFiresTurnEvents() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        byte[] fire = (byte[]) Phone.get(bg, "fireTimers");
        fire[0] = 1; // one turn left, at (1, 2) and its neighbour (2, 2)
        fire[2] = (byte) (2 * 8 + 1);
        fire[3] = 1 << 6;
        // Clearing both tiles makes (1, 2) read terrain 0 before the turn ends. Both tiles must
        // read 1 once the fire has burned out.
        Phone.call(bg, "clearTile", 1, 2);
        Phone.call(bg, "clearTile", 2, 2);
        Phone.call(Phone.get(bg, "camera"), "setTileByte", 2, 2, (byte) 63, 0); // and no surface tile under (2, 2)
        assertEquals(0, Phone.call(bg, "getTerrainType", 1, 2));
        p.systemMenu(0);
        playTo(p, bg, 14, true); // turn 2's event: a hint
        assertTrue(((String) Phone.get(bg, "message")).contains("forest"));
        playTo(p, bg, 7, true);
        assertEquals(2, Phone.get(bg, "turnNumber"));
        // Index 7 is the player's granary and index 3 the enemy's. Each fell by three over the
        // turn, to 397 and 297.
        assertEquals(397, granaries(bg)[7]); // three units of ours and three of theirs took one each
        assertEquals(297, granaries(bg)[3]);
        assertEquals(1, Phone.call(bg, "getTerrainType", 1, 2));
        assertEquals(1, Phone.call(bg, "getTerrainType", 2, 2));
        assertEquals(63, ((byte[]) Phone.get(Phone.get(bg, "camera"), "tileData"))[(2 * 8 + 1) * 2 + 1]);
    }

    @Test
    public void supplyFromOwnGranaryOrRetreat() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        // Unit 0 starts the turn's end on supply 20 and is brought to 30 provisions from granary
        // 7. That costs 10 on top of 3 for upkeep, so 400 - 3 - 10 = 387 remains.
        Phone.set(unit(bg, 0), "supply", 20);
        granaries(bg)[3] = 0; // the enemy's granary is empty
        p.systemMenu(0);
        assertEquals(30, get(unit(bg, 0), "getProvisions"));
        assertEquals(400 - 3 - 10, granaries(bg)[7]);
        playTo(p, bg, 7, true);
        // With granary 3 emptied, each enemy unit ends at 29 provisions, and nothing is taken from
        // the empty granary.
        for (int i = 3; i < 6; i++) assertEquals(29, get(unit(bg, i), "getProvisions"));
        assertEquals(0, granaries(bg)[3]);
    }

    @Test
    public void sideOutOfProvisionsLoses() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        granaries(bg)[7] = 0;
        for (int i = 0; i < 3; i++) Phone.set(unit(bg, i), "supply", 1);
        // With the player's granary empty and all three of units 0 to 2 on supply 1, ending the
        // turn goes straight to state 12.
        p.systemMenu(0);
        assertEquals(12, state(bg));
        assertTrue(((String) Phone.get(bg, "message")).startsWith("Provisions exhausted"));
        p = Phone.start();
        bg = p.newGame();
        granaries(bg)[3] = 0;
        for (int i = 3; i < 6; i++) Phone.set(unit(bg, i), "supply", 1);
        p.systemMenu(0);
        // With the enemy's side starved instead, state 11 is reached during the enemy turn, and
        // stage then reads 1.
        playTo(p, bg, 11, false);
        assertTrue(((String) Phone.get(bg, "message")).startsWith("Enemy's provisions"));
        assertEquals(1, Phone.get(bg, "stage"));
    }

    @Test
    public void tileEventFiresWhereAUnitEndsItsAction() throws Exception {
        Phone p = Phone.start();
        Object bg = p.toPlayerTurn(p.load(p.newGame(), 1));
        // Unit 0 walks from (2, 4) to (2, 3) and rests. The event is raised where the action ends
        // and opens a message in state 14.
        restOn(p, bg, 2, 3, 4); // the village
        assertEquals(14, state(bg));
        assertTrue(((String) Phone.get(bg, "message")).contains("villagers"));
    }

    @Test
    public void granaryChangesHandsWithItsProvisions() throws Exception {
        Phone p = Phone.start();
        Object bg = p.toPlayerTurn(p.load(p.newGame(), 2));
        Phone.set(unit(bg, 0), "supply", 10);
        // Resting on the enemy's granary at (4, 2) hands it over in the same action. Afterwards
        // granaries[0] reads 1, granary 3 still holds 280, and unit 0 is refilled from supply 10
        // to 30.
        restOn(p, bg, 4, 2, 1); // the enemy's granary
        assertEquals(14, state(bg));
        assertEquals(1, granaries(bg)[0]);
        assertEquals(280, granaries(bg)[3]);
        assertEquals(30, get(unit(bg, 0), "getProvisions"));
    }

    @Test
    public void commandingGeneralsDeathRunsTheScript() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        put(bg, 1, 6, 8); // the others out of reach
        put(bg, 2, 5, 8);
        put(bg, 5, 3, 6); // an enemy beside Han Xin, who is down to one soldier
        Phone.set(unit(bg, 0), "troops", 1);
        p.systemMenu(0);
        // Unit 0 has a single soldier and an enemy beside it. The enemy turn kills it and stops in
        // state 12 with the script's message.
        playTo(p, bg, 12, false);
        assertFalse((Boolean) Phone.call(unit(bg, 0), "isAlive"));
        assertTrue(((String) Phone.get(bg, "message")).startsWith("Commanding general"));
    }
}
