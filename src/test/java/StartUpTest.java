/*
 * Drives a freshly started phone from the title screen through the sound prompt to the main menu.
 * It checks the canvas state numbers and the fields it reads by name through Phone. It then
 * declines sound and walks the menu cursor in both directions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void titleThenSoundPromptThenMainMenu() throws Exception {
        Phone p = Phone.start();
        assertEquals(0, p.state());
        assertTrue((Long) Phone.get(p.canvas, "tick") < 63);
        assertNotNull(Phone.get(p.canvas, "titleImage"));
        p.paint();
        p.stepTo(1, 70); // "ENABLE SOUND?"
        p.paint();
        p.press(Phone.SOFT_RIGHT); // NO
        assertEquals(2, p.state());
        assertFalse((Boolean) Phone.getStatic(p.cls("MainCanvas"), "soundOn"));
        p.paint();
        String[] items = (String[]) Phone.get(p.canvas, "menuItems");
        assertEquals("START", items[(Integer) Phone.get(p.canvas, "menuCursor")]);
        StringBuilder seen = new StringBuilder();
        // Six LEFT presses from START end on START again, so LEFT steps backwards and wraps from
        // START round to EXIT.
        for (int i = 0; i < 6; i++) {
            p.press(Phone.LEFT);
            seen.append(items[(Integer) Phone.get(p.canvas, "menuCursor")]).append(' ');
        }
        assertEquals("EXIT CREDITS HELP SETTING CONTINUE START ", seen.toString());
        // RIGHT from START goes forward to CONTINUE, the item that the last LEFT press left
        // behind.
        p.press(Phone.RIGHT);
        assertEquals("CONTINUE", items[(Integer) Phone.get(p.canvas, "menuCursor")]);
    }
}
