import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving into the RecordStore "ki" (two slots of six records) and CONTINUE. */
public class SaveTest {
    private static int state(Object bg) throws Exception {
        return (Integer) Phone.get(bg, "state");
    }

    /** At the slot choice (state 22): picks the slot and saves; "SAVE COMPLETED" shows. */
    private static void saveTo(Phone p, Object bg, int slot) throws Exception {
        // 22 is the slot choice. Slot 0 is the preselected row, so only slot 1 needs a DOWN.
        assertEquals(22, state(bg));
        if (slot == 1) p.press(Phone.DOWN);
        assertEquals(slot, Phone.get(bg, "selectedRow"));
        p.paint();
        p.press(Phone.FIRE);
        assertEquals(20, state(bg));
        // The expected lines come from the game's own splitLines at width 128, so the test does
        // not depend on line breaking.
        byte[][] done = (byte[][]) Phone.call(p.cls("TextRenderer"), "splitLines", 0, "$#SAVE COMPLETED ", 128);
        assertArrayEquals(done, (byte[][]) Phone.get(bg, "messageLines"));
        p.paint();
    }

    /** The enemy's provisions run out at the end of the next turn: "Victory!" (state 11). */
    private static void win(Phone p, Object bg) throws Exception {
        // Null entries are empty unit slots. systemMenu(0) below is NEXT TURN.
        for (Object u : (Object[]) Phone.get(bg, "units")) {
            if (u != null && (Boolean) Phone.call(u, "isEnemy")) Phone.set(u, "supply", 0);
        }
        p.systemMenu(0);
        // Painted every frame as on the phone; it fails after 3000 frames without reaching
        // Victory.
        for (int i = 0; state(bg) != 11; i++) {
            if (i == 3000) throw new AssertionError("no victory, state " + state(bg));
            p.paint();
            p.step();
        }
        p.press(Phone.FIRE);
        assertEquals(23, state(bg)); // SAVE GAME?
        p.paint();
    }

    /** MAIN MENU from the system menu, then CONTINUE: the slot screen (MainCanvas state 10). */
    private static void toContinue(Phone p) throws Exception {
        // Row 5 of the system menu is MAIN MENU; screen state 2 is the main menu.
        p.systemMenu(5);
        p.stepTo(2, 100);
        // Asserted because the FIRE below assumes the cursor rests on CONTINUE.
        assertEquals(4, Phone.get(p.canvas, "menuCursor")); // CONTINUE
        p.press(Phone.FIRE);
        assertEquals(10, p.state());
        p.paint();
    }

    /**
     * Record ids start at 1. Id 0 returns a zero-filled array whose length is the record count.
     * The store must already exist, because it is opened without create.
     */
    private static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ki", false);
        try {
            return id == 0 ? new byte[rs.getNumRecords()] : rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * The byte is sign-extended into the int.
     */
    private static int last(byte[] b) {
        return b[b.length - 1];
    }

    @Test
    public void saveMidBattleAndAfterVictory() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        p.systemMenu(2); // SAVE GAME
        p.press(Phone.DOWN); // PROGRESS TWO only once ONE holds a save
        saveTo(p, bg, 0);
        p.press(Phone.FIRE);
        assertEquals(0, state(bg)); // back in the battle
        // Slot n holds records 6n+1 to 6n+6, so slot 0 alone makes 6 records and slot 1 brings the
        // count to 12.
        assertEquals(6, record(0).length);
        assertEquals(0, record(1)[0]); // campaign 1
        // The turn is kept in the last byte of a slot's sixth record.
        assertEquals(1, last(record(6))); // turn 1

        win(p, bg);
        p.press(Phone.FIRE); // YES
        saveTo(p, bg, 1);
        assertEquals(12, record(0).length);
        assertEquals(1, record(7)[0]); // the next stage
        assertEquals(0, last(record(12))); // Prelude
        p.press(Phone.FIRE);
        p.toPlayerTurn(bg);
        assertEquals(1, Phone.get(bg, "stage"));
    }

    @Test
    public void continueStartsPreludeSave() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        win(p, bg);
        p.press(Phone.FIRE);
        saveTo(p, bg, 0);
        p.press(Phone.FIRE);
        p.toPlayerTurn(bg);
        toContinue(p);
        // saveSlots holds a (stage, turn) pair per slot, with -1 meaning empty and turn 0 the
        // Prelude.
        assertArrayEquals(new int[] {1, 0, -1, -1}, (int[]) Phone.get(p.canvas, "saveSlots")); // campaign 2 Prelude, Empty
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Empty: nothing
        assertEquals(10, p.state());
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.stepTo(9, 100);
        assertEquals(13, state(bg)); // stage 1's script from its start
        p.toPlayerTurn(bg);
        assertEquals(1, Phone.get(bg, "stage"));
        assertEquals(1, Phone.get(bg, "turnNumber"));
    }

    /** What the save holds, as the battle shows it. */
    private static String snapshot(Object bg) throws Exception {
        // Arrays are printed by content, because their own toString would show only identity.
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"stage", "turnNumber", "meter", "originY", "hardMode", "enemyCount", "playerCount",
                "unitStats", "counters", "granaries", "actionUses", "fireTimers", "tileInfo"}) {
            Object v = Phone.get(bg, f);
            s.append(f).append(v instanceof int[] ? Arrays.toString((int[]) v) : v instanceof byte[] ? Arrays.toString((byte[]) v) : v).append('\n');
        }
        s.append(Arrays.toString((byte[]) Phone.get(Phone.get(bg, "camera"), "tileData"))).append('\n');
        byte[] script = (byte[]) Phone.get(bg, "script");
        // Only the script from scriptOffset onward is compared.
        s.append(Arrays.toString(Arrays.copyOfRange(script, (Integer) Phone.get(bg, "scriptOffset"), script.length))).append('\n');
        for (Object u : (Object[]) Phone.get(bg, "units")) {
            if (u == null) continue;
            for (String g : new String[] {"getId", "getType", "isEnemy", "getX", "getY", "getDirection", "getTroops", "getMaxTroops",
                    "getExperience", "getLevel", "getProvisions", "getAttack", "getDefense", "getCommand", "getMorale", "getIntelligence",
                    "getStatus", "getConverted", "getAiType", "getSkillPoints", "getLife", "getOrder", "getFlags", "canAct"}) {
                s.append(Phone.call(u, g)).append(' ');
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    public void saveReadBackRestoresWhatWasWritten() throws Exception {
        Phone p = Phone.start();
        Object bg = p.newGame();
        // Victory moves on to stage + 1, so stage 4 here leads to stage 5.
        Phone.set(bg, "stage", 4); // on to stage 5: its event table has a turn event before a unit's tile event
        win(p, bg);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // NO
        p.toPlayerTurn(bg);
        assertEquals(5, Phone.get(bg, "stage"));
        p.systemMenu(0); // NEXT TURN: the enemy moves
        p.toPlayerTurn(bg);
        // a fire with two turns left on tile (2,1) and its neighbour (1,0), as the fire skill leaves it
        byte[] fires = (byte[]) Phone.get(bg, "fireTimers");
        // Cells are numbered y * mapWidth + x; with a width of 8, tile (2,1) is cell 10.
        int at = 1 * (Integer) Phone.get(bg, "mapWidth") + 2;
        fires[8] = 2;
        fires[10] = (byte) at;
        fires[11] = 1;
        Phone.call(bg, "clearTile", 2, 1);
        Phone.call(bg, "clearTile", 1, 0);
        int[] granaries = (int[]) Phone.get(bg, "granaries");
        // Flips bit 0 of the first granary.
        granaries[0] ^= 1; // taken
        granaries[3] -= 7;
        ((byte[]) Phone.get(bg, "actionUses"))[3]++;
        String before = snapshot(bg);

        p.systemMenu(2);
        saveTo(p, bg, 0);
        p.press(Phone.FIRE);
        toContinue(p);
        assertArrayEquals(new int[] {5, 2, -1, -1}, (int[]) Phone.get(p.canvas, "saveSlots")); // campaign 6, Turn 2
        p.press(Phone.FIRE);
        p.toPlayerTurn(bg);
        // Every listed field, tile, the rest of the script and every unit getter must match after
        // CONTINUE.
        assertEquals(before, snapshot(bg));
    }
}
