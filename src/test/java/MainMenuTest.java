/*
 * Checks the main menu: the sound prompt, the music setting, the help index and its pages, the
 * credits and exit. menu boots the phone, answers the sound question and steps left to an item.
 * music and soundOn read the canvas's static fields, and pageThrough pages down through an open
 * help text and counts the pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MainMenuTest {
    /** Boots to "ENABLE SOUND?", answers with the given soft key, then presses left to reach a menu item. */
    private static Phone menu(int answer, int lefts) throws Exception {
        Phone p = Phone.start();
        p.stepTo(1, 70);
        p.press(answer);
        assertEquals(2, p.state());
        // Settings is 4 lefts away, help 3, credits 2 and exit 1, as the tests below use them.
        for (int i = 0; i < lefts; i++) p.press(Phone.LEFT);
        return p;
    }

    private static Player music(Phone p) throws Exception {
        return (Player) Phone.getStatic(p.cls("MainCanvas"), "music");
    }

    private static boolean soundOn(Phone p) throws Exception {
        return (Boolean) Phone.getStatic(p.cls("MainCanvas"), "soundOn");
    }

    @Test
    public void soundYesStartsMidi() throws Exception {
        Phone p = menu(Phone.SOFT_LEFT, 0);
        assertTrue(soundOn(p));
        assertEquals(Player.STARTED, music(p).getState());
    }

    @Test
    public void settingTogglesMusic() throws Exception {
        Phone p = menu(Phone.SOFT_RIGHT, 4);
        assertNull(music(p)); // NO left it off
        p.press(Phone.FIRE);
        assertEquals(8, p.state());
        p.press(Phone.FIRE); // ON
        assertTrue(soundOn(p));
        assertEquals(Player.STARTED, music(p).getState());
        p.paint();
        p.press(Phone.FIRE); // OFF: stopped and released
        assertFalse(soundOn(p));
        assertNull(music(p));
        p.paint();
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
        assertEquals(3, Phone.get(p.canvas, "menuCursor"));
    }

    /** Pages down to the last page of the open help text, painting each ("n / m"); returns the page count. */
    private static int pageThrough(Phone p) throws Exception {
        int pages = 1;
        // Each DOWN must move the selection by one page of 8 lines, and the loop ends when the
        // selection no longer moves.
        for (p.paint(); ; pages++) {
            int at = (Integer) Phone.get(p.canvas, "selected");
            p.press(Phone.DOWN);
            if ((Integer) Phone.get(p.canvas, "selected") == at) break;
            assertEquals(at + 8, Phone.get(p.canvas, "selected"));
            p.paint();
        }
        // The pages match the line count rounded up to eights: 20 lines give (20+7)/8 = 3.
        assertEquals((((byte[][]) Phone.get(p.canvas, "pageImages")).length + 7) / 8, pages);
        return pages;
    }

    @Test
    public void helpIndexBasicOperationAndHandbook() throws Exception {
        Phone p = menu(Phone.SOFT_RIGHT, 3);
        p.press(Phone.FIRE);
        assertEquals(3, p.state());
        p.paint();
        p.press(Phone.FIRE); // BASIC OPERATION
        assertEquals(1, Phone.get(p.canvas, "helpPage"));
        assertTrue(pageThrough(p) > 1);
        p.press(Phone.UP);
        assertNotEquals(0, Phone.get(p.canvas, "selected"));
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // BATTLEFIELD HANDBOOK
        assertEquals(3, Phone.get(p.canvas, "helpPage"));
        // The selection each of the five topics should start on, one DOWN after the last.
        int[] scroll = { 4, 4, 6, 8, 10 };
        for (int topic = 0; topic < 5; topic++) {
            assertEquals(scroll[topic], Phone.get(p.canvas, "selected"));
            p.paint();
            p.press(Phone.FIRE);
            // The topics open help pages 4, 6, 8, 10 and 12.
            assertEquals(4 + 2 * topic, Phone.get(p.canvas, "helpPage"));
            pageThrough(p);
            p.press(Phone.SOFT_RIGHT);
            assertEquals(3, Phone.get(p.canvas, "helpPage"));
            p.press(Phone.DOWN);
        }
        for (int i = 0; i < 4; i++) p.press(Phone.UP);
        assertEquals(4, Phone.get(p.canvas, "selected"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get(p.canvas, "helpPage"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
        assertEquals(2, Phone.get(p.canvas, "menuCursor"));
    }

    @Test
    public void creditsShowEveryLineAndReturn() throws Exception {
        Phone p = menu(Phone.SOFT_RIGHT, 2);
        p.press(Phone.FIRE);
        assertEquals(7, p.state());
        int shown = 0;
        // The credits hold as many page images as all the wave steps together.
        for (byte n : (byte[]) Phone.getStatic(p.cls("MainCanvas"), "waveSteps")) shown += n;
        assertEquals(shown, ((byte[][]) Phone.get(p.canvas, "pageImages")).length);
        for (int i = 0; i < 8 * 91; i++) {
            p.paint();
            p.step();
        }
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
    }

    @Test
    public void exitStopsMusicAndDestroysMidlet() throws Exception {
        Phone p = menu(Phone.SOFT_LEFT, 1);
        p.press(Phone.FIRE);
        assertNull(music(p));
        assertFalse((Boolean) Phone.getStatic(p.cls("MainCanvas"), "running"));
        // Polls for up to 100 times 20 ms for the launcher to replace the game's MIDlet.
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet().getClass() == p.cls("Kiel"); i++) Thread.sleep(20);
        assertNotEquals(p.cls("Kiel"), org.microemu.MIDletBridge.getCurrentMIDlet().getClass()); // destroyed: the launcher is back
        assertNull(Phone.getStatic(p.cls("Kiel"), "gameScreen"));
    }
}
