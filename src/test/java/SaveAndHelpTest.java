/*
 * Checks the save record across two starts of the game and checks the help screens. The save tests
 * start both Handsets with "--rms file": the first one plays into the room and quits through the
 * menus, and the second continues the game and reads the stored record. The help tests paint
 * GameScreen into an off-screen image to look at single pixels, or into TextRecorder, which keeps
 * only the text drawn, to compare each page with the help string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveAndHelpTest {

    @Test
    public void continueRestoresTheSavedGameAfterARestart() throws Exception {
        Handset handset = Handset.atMainMenu("--rms", "file");
        Handset.deleteSave();
        handset.newGameToFirstRoom();
        // Examining the hotspot at row 6, column 2 gives item 10 into slot 0.
        handset.walkTo(6, 2);
        handset.press(20);
        handset.press(20);
        handset.closeDialogs();
        assertEquals(10, ((byte[]) handset.get("slots"))[0]);
        handset.press(21);
        // Entry 1 of the in-game menu is taken, then entry 4 goes to the main menu, and entry 4
        // there quits.
        handset.choose(1);
        handset.choose(4);
        handset.choose(4);

        Handset again = Handset.atMainMenu("--rms", "file");
        again.choose(1);
        again.waitForRoom();
        assertEquals(0, again.getInt("stage"));
        assertEquals(0, again.getInt("chapter"));
        assertEquals(10, ((byte[]) again.get("slots"))[0]);
        // Object 9 is in state 1 after the restart, as the examination left it.
        assertEquals(1, ((int[][]) again.get("flags"))[9][1]);

        // the record: stage, each object's state, the bag, the room
        RecordStore store = RecordStore.openRecordStore("shenfa_netkill", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // The record has 122 bytes: the stage at 0, 100 object states from 1, 20 bag slots from
        // 101, and the room at 121.
        assertEquals(122, data.length);
        assertEquals(0, data[0]);
        // Object 9 is kept at byte 1 + 9 and slot 0 at byte 101; byte 121 holds the room, 0.
        assertEquals(1, data[1 + 9]);
        assertEquals(10, data[1 + 100]);
        assertEquals(0, data[1 + 100 + 20]);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        Handset handset = Handset.atMainMenu("--rms", "file");
        Handset.deleteSave();
        // With no record, entry 1, continue, falls through to a new game's intro, state 3, at
        // stage 0.
        handset.choose(1);
        handset.waitFor(() -> handset.state() == 3);
        assertEquals(0, handset.getInt("extraFlags"));
        assertEquals(0, handset.getInt("stage"));
    }

    /**
     * Paints a whole frame and reports whether one pixel is pure red, ignoring its alpha byte.
     */
    private static boolean red(Handset handset, int x, int y) throws Exception {
        Image image = Image.createImage(176, 204);
        Method paint = GameScreen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(handset.screen, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xffffff) == 0xff0000;
    }

    /** Keeps the text that drawPage draws, in order. */
    private static final class TextRecorder extends Graphics {
        final StringBuilder drawn = new StringBuilder();

        /**
         * Every font query answers with a real platform font.
         */
        public Font getFont() {
            return Font.getFont(0, 0, 8);
        }

        /**
         * Only substrings are kept, in the order they are drawn, so the result is the page text
         * joined with no breaks.
         */
        public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
            this.drawn.append(text, offset, offset + length);
        }

        /**
         * The other drawing calls do nothing, so only text reaches the recorder.
         */
        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawString(String text, int x, int y, int anchor) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }
    }

    @Test
    public void eachHelpPageDrawsTheTextUpToTheNextPageStart() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.choose(2);
        // pageStarts holds each page's first index into helpText, and lastHelpPage is the index of
        // the final page.
        String text = (String) handset.get("helpText");
        short[] starts = (short[]) handset.get("pageStarts");
        int last = handset.getInt("lastHelpPage");
        Method drawPage = GameScreen.class.getDeclaredMethod("drawPage", Graphics.class, int.class, int.class, int.class,
                int.class, int.class);
        drawPage.setAccessible(true);
        for (int page = 0; page <= last; page++) {
            TextRecorder recorder = new TextRecorder();
            // Each page is drawn into a box at 38, 70 of size 100 by 100.
            drawPage.invoke(handset.screen, recorder, 38, 70, 100, 100, page);
            // A page ends where the next one starts, and the last page ends at the end of the
            // text.
            int end = page < last ? starts[page + 1] : text.length();
            // Every '&' in the help text is left out of what is drawn, so it is removed before the
            // comparison.
            assertEquals(text.substring(starts[page], end).replace("&", ""), recorder.drawn.toString());
        }
    }

    @Test
    public void helpPagesFromBothMenusWithArrowsWhereMorePagesAre() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.choose(2);
        // Entry 2 of the main menu opens help as state 22, which has at least three pages here.
        assertEquals(22, handset.state());
        int last = handset.getInt("lastHelpPage");
        assertTrue(last >= 2);
        // Pixel 169, 14 is the up arrow and 169, 198 the down arrow: on page 0 only the down arrow
        // is red.
        assertFalse(red(handset, 169, 14));
        assertTrue(red(handset, 169, 198));
        for (int page = 1; page <= last; page++) {
            handset.press(6);
            assertEquals(page, handset.getInt("helpPage"));
            assertTrue(red(handset, 169, 14));
            // Each later page shows the up arrow, and the down arrow shows only while a page
            // follows.
            assertEquals(page < last, red(handset, 169, 198));
        }
        handset.press(6);
        // Down on the last page stays there, and up goes back one page.
        assertEquals(last, handset.getInt("helpPage"));
        handset.press(1);
        assertEquals(last - 1, handset.getInt("helpPage"));
        handset.press(21);
        // The left soft key takes help opened from the main menu back to state 4.
        assertEquals(4, handset.state());

        handset.newGameToFirstRoom();
        handset.press(21);
        handset.choose(2);
        assertEquals(22, handset.state());
        // Help opened from the in-game menu starts again at page 0, and the left soft key returns
        // to that menu, state 60.
        assertEquals(0, handset.getInt("helpPage"));
        handset.press(21);
        assertEquals(60, handset.state());
    }
}
