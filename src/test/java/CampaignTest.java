/*
 * Runs whole stretches of the campaign: the start from the menu, a scripted officer choice with a
 * branch, victory leading to the next stage and to the epilogue, and defeat. play drives frames
 * until a wanted battle state, confirming dialogue as it comes, and returns a trace of the states
 * it met for regular-expression checks. fell kills a unit through the battle's own attack
 * resolution, and stages are loaded by number through the phone harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {
    private static int state(Object bg) throws Exception {
        return (Integer) Phone.get(bg, "state");
    }

    private static Object unit(Object bg, int number) throws Exception {
        return ((Object[]) Phone.get(bg, "units"))[number - 1];
    }

    /** Steps, painting, with select on dialogue, success condition and "Turn n", until the battle is in state st
     * (0: the player's turn); returns the states and dialogue met on the way. */
    private static String play(Phone p, Object bg, int st) throws Exception {
        StringBuilder seen = new StringBuilder();
        // When the target is 0, play also keeps going until it is the player's turn, since state 0
        // alone does not say whose turn it is.
        for (int i = 0, last = -1; state(bg) != st || st == 0 && !(Boolean) Phone.get(bg, "playerTurn"); i++) {
            if (i == 3000) throw new AssertionError("state " + state(bg) + ", not " + st + ": " + seen);
            int s = state(bg);
            // Each state is recorded once when it is entered, with the message text added for
            // dialogue state 14.
            if (s != last) seen.append(' ').append(s).append(s == 14 ? Phone.get(bg, "message") : "");
            last = s;
            p.paint();
            // Dialogue, objective and turn states get FIRE on every third frame and the other
            // frames just step.
            if ((s == 14 || s == 20 || s == 7) && i % 3 == 0) p.press(Phone.FIRE); else p.step();
        }
        return seen.toString();
    }

    /** An attack on a unit left with one soldier: the unit falls as in battle. */
    private static void fell(Object bg, Object attacker, Object unit) throws Exception {
        // Leaves exactly one soldier, so any hit from resolveAttack kills.
        Phone.call(unit, "takeDamage", (Integer) Phone.call(unit, "getTroops") - 1);
        Phone.call(bg, "resolveAttack", attacker, unit, 1);
    }

    @Test
    public void startLoadsStageZero() throws Exception {
        Phone p = Phone.start();
        p.stepTo(1, 70);
        // SOFT_RIGHT answers the sound question with no.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.FIRE); // START
        assertEquals(4, p.state()); // the loading bar
        p.paint();
        p.stepTo(9, 100); // the story text
        assertNotNull(Phone.get(p.canvas, "pageImages"));
        for (int i = 0; i < 100; i++, p.step()) p.paint();
        p.stepTo(5, 2000);
        Object bg = Phone.get(p.canvas, "game");
        assertEquals("Chencang Road", ((String[]) Phone.get(bg, "labels"))[0]);
        String seen = play(p, bg, 7);
        assertTrue(seen, seen.matches(" 13 14.*Summer, 206 BC.* 20"));
        assertEquals(1, Phone.get(bg, "turnNumber")); // "Turn 1"
        play(p, bg, 0);
        assertTrue((Boolean) Phone.call(unit(bg, 3), "isAlive")); // the first officers
        assertEquals(3, Phone.get(bg, "enemyCount")); // the enemy
    }

    @Test
    public void scriptSelectsOfficersAndBranches() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        byte items = ((byte[]) Phone.get(bg, "actionUses"))[3];
        p.load(bg, 4);
        play(p, bg, 9); // SELECT MILITARY OFFICER
        assertEquals(9, Phone.get(bg, "choiceCount")); // officers 10-12 have not joined yet
        // Four picks are tried so the test can show the cap of three holds.
        for (int i = 0; i < 4; i++) {
            p.press(Phone.FIRE);
            p.press(Phone.DOWN); // the next page of stats
            p.paint();
            p.press(Phone.RIGHT);
        }
        assertEquals(3, Phone.get(bg, "pickedCount")); // no more than the stage's 3
        p.press(Phone.SOFT_RIGHT);
        p.paint();
        p.press(Phone.FIRE); // OK
        play(p, bg, 15);
        // Units 2-4 hold the picked officers, kinds 1-3.
        for (int i = 2; i <= 4; i++) assertEquals(i - 1, Phone.call(unit(bg, i), "getType"));
        p.paint();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Punish them
        String seen = play(p, bg, 0);
        assertTrue(seen, seen.matches(" 14\\$HAN XIN: Spies get no mercy.* 20 7 .*"));
        // The chosen branch adds one use to action 3.
        assertEquals(items + 1, ((byte[]) Phone.get(bg, "actionUses"))[3]);
    }

    @Test
    public void victoryLeadsOnAndLastStageToEpilogue() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        p.toPlayerTurn(p.load(bg, 10));
        // Units 5-8 are all the enemies of stage 10.
        for (int i = 5; i <= 8; i++) fell(bg, unit(bg, 1), unit(bg, i));
        assertEquals(11, state(bg));
        assertEquals("All enemy killed. $Victory!", Phone.get(bg, "message"));
        p.paint();
        p.press(Phone.FIRE);
        assertEquals(23, state(bg)); // SAVE GAME?
        p.paint();
        p.press(Phone.DOWN);
        // Declining to save goes straight to the next stage's story.
        p.press(Phone.FIRE); // NO
        p.stepTo(9, 100);
        assertNotNull(Phone.get(p.canvas, "pageImages")); // the story before stage 11
        p.stepTo(5, 2000);
        assertEquals("Jiujiang", ((String[]) Phone.get(bg, "labels"))[0]);

        // The same battle object is reused for stage 18.
        p.toPlayerTurn(p.load(bg, 18));
        fell(bg, unit(bg, 1), unit(bg, 6)); // Xiang Yu
        String seen = play(p, bg, 11);
        assertTrue(seen, seen.contains("Xiang Yu has fallen"));
        p.paint();
        p.press(Phone.FIRE);
        assertEquals(6, p.state()); // the epilogue
        assertNotNull(Phone.get(p.canvas, "pageImages"));
        p.paint();
        p.stepTo(2, 3000);
    }

    @Test
    public void defeatShowsGameOver() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        // Enemy unit 4 kills Han Xin, unit 1, which loses the battle.
        fell(bg, unit(bg, 4), unit(bg, 1)); // Han Xin
        play(p, bg, 12);
        assertEquals("Commanding general $dead, failed!", Phone.get(bg, "message"));
        p.paint();
        p.press(Phone.FIRE);
        assertEquals(12, p.state()); // GAME OVER
        for (int i = 0; i < 60; i++, p.step()) p.paint();
        p.stepTo(2, 10);
    }
}
