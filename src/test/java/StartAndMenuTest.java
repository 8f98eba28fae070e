/*
 * Checks the start-up sequence from the splash to the main menu, then wrapping in the main menu's
 * five entries and quitting from the last entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndMenuTest {

    @Test
    public void splashThenLoadingThenTitleThenMainMenuOnAKey() throws Exception {
        Handset handset = Handset.start();
        // State 1 is the loading screen.
        handset.waitFor(() -> handset.state() == 1);
        // the loading screen takes one image a frame, so the bar is seen part way
        handset.waitFor(() -> handset.getInt("loadIndex") > 5 && handset.getInt("loadIndex") < 30);
        Object[] images = (Object[]) handset.get("images");
        handset.waitFor(() -> handset.state() == 2 && images[34] != null);
        for (int i = 0; i < images.length; i++) {
            // Every image slot is filled by the time the title shows.
            assertNotNull("image " + i, images[i]);
        }
        // Key 50 leaves the title just as fire does; the main menu, state 4, then frees images 33
        // and 31.
        handset.press(50);
        handset.waitFor(() -> handset.state() == 4 && images[33] == null);
        assertNull(images[31]);
    }

    @Test
    public void upAndDownWrapOverTheFiveEntries() throws Exception {
        Handset handset = Handset.atMainMenu();
        assertEquals(0, handset.getInt("menuIndex"));
        handset.press(1);
        // Up from entry 0 wraps to 4, and down from 4 wraps to 0.
        assertEquals(4, handset.getInt("menuIndex"));
        handset.press(6);
        assertEquals(0, handset.getInt("menuIndex"));
        for (int i = 1; i <= 4; i++) {
            handset.press(6);
            assertEquals(i, handset.getInt("menuIndex"));
        }
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.press(1);
        // Fire on entry 4 ends the MIDlet, so the emulator no longer holds a context for it.
        handset.press(20);
        handset.waitFor(() -> MIDletBridge.getMIDletContext(handset.midlet) == null);
        assertTrue(MIDletBridge.getCurrentMIDlet() != handset.midlet);
    }
}
