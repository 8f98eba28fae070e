/*
 * Drives stage 0 through a Handset and checks the results by reading GameScreen's private fields
 * by reflection. Each test reaches the first room either with a new game or by continuing a save
 * written with a chosen bag. Fire is key 20, the arrows are 1, 6, 2 and 5, and key 42 opens and
 * closes the bag. Each tap waits 120 ms in Handset.press, so the game thread takes one key per
 * frame. The bag checks read the slot byte array, where 0 marks an empty slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Stage 0: the new game's scenes, walking, examining, items and the bag. */
public class FirstRoomTest {

    /**
     * Reflection hands back the array object the game holds, not a copy, so each call sees the
     * slots as they are at that moment.
     */
    private static byte[] bag(Handset handset) {
        return (byte[]) handset.get("slots");
    }

    @Test
    public void newGamePlaysTheIntroAndTheSnowSceneIntoTheFirstRoom() throws Exception {
        Handset handset = Handset.atMainMenu();
        // The save is removed first, so the record checked at the end can only come from this new
        // game.
        Handset.deleteSave();
        handset.press(20);
        // State 3 is the intro, and extraFlags stays 0 until it has played out.
        handset.waitFor(() -> handset.state() == 3);
        assertEquals(0, handset.getInt("extraFlags"));
        // Without any key the intro moves on by itself to the snow scene, which sets extraFlags to
        // 1 and opens dialog 1; the wait is 20 s to allow for that.
        handset.waitFor(() -> handset.getInt("extraFlags") == 1 && handset.getInt("dialogId") == 1, 20000);
        assertEquals(3, handset.getInt("chapter"));
        // The right soft key skips the snow scene into room 0 of stage 0.
        handset.press(22);
        handset.waitForRoom();
        assertEquals(0, handset.getInt("stage"));
        assertEquals(0, handset.getInt("chapter"));
        handset.waitFor(() -> handset.getInt("currentMusic") == 0);
        // Entering the room has already stored a save record, and its first byte, the stage, is 0.
        RecordStore store = RecordStore.openRecordStore("shenfa_netkill", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void walkingStepsFourPixelsKeepsOnWhileHeldAndStopsAtTheEdges() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        // The waits below read this same array, so they rely on the game moving the player by
        // writing into it.
        short[] pos = (short[]) handset.get("playerPos");
        int x = pos[0];
        handset.press(54);
        // One tap is a 4-pixel step, but a second step can land before the release is seen, so 8
        // also passes.
        assertTrue(pos[0] - x == 4 || pos[0] - x == 8);
        handset.hold(2);
        // Held left stops at x 4, which is the left edge; up stops at y 4, right at x 140 and down
        // at y 152.
        handset.waitFor(() -> pos[0] == 4);
        handset.release(2);
        handset.hold(50);
        handset.waitFor(() -> pos[1] == 4);
        handset.release(50);
        handset.hold(5);
        handset.waitFor(() -> pos[0] == 140);
        handset.release(5);
        handset.hold(6);
        handset.waitFor(() -> pos[1] == 152);
        handset.release(6);
        // After every key is released, the pause shows the player has stayed at the bottom-right
        // corner.
        Thread.sleep(300);
        assertEquals(140, pos[0]);
        assertEquals(152, pos[1]);
    }

    @Test
    public void examineOpensTheChoiceAndPagesTheTextSixteenCharactersAtATime() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        handset.press(20);
        assertFalse("no hotspot here", handset.is("choiceOpen"));
        // The cell at row 6, column 2 has a hotspot, while the cell the room starts on has none.
        handset.walkTo(6, 2);
        handset.press(20);
        assertTrue(handset.is("choiceOpen"));
        // Key 2 leaves the choice cursor on entry 2, and fire on that entry closes the choice with
        // nothing else shown.
        handset.press(2);
        assertEquals(2, handset.getInt("choiceIndex"));
        handset.press(20);
        assertFalse(handset.is("choiceOpen"));
        handset.press(20);
        // With right pressed once, fire on the choice opens the bag instead of examining.
        handset.press(5);
        handset.press(20);
        assertTrue(handset.is("inventoryOpen"));
        handset.press(42);
        // After the bag is closed, two fires open the choice and take its default entry, which
        // shows the hotspot's text.
        handset.press(20);
        handset.press(20);
        assertTrue(handset.is("dialogOpen2"));
        // Pages are 16 characters: this 28-character text starts at 0, one fire moves it to 16,
        // and the next fire closes it because 16 + 16 passes 28.
        assertEquals(28, handset.getInt("textLength"));
        assertEquals(0, handset.getInt("textOffset"));
        handset.press(20);
        assertEquals(16, handset.getInt("textOffset"));
        handset.press(20);
        assertFalse(handset.is("dialogOpen2"));
    }

    @Test
    public void aStepOfTheStoryGivesItsItemIntoTheFirstEmptySlot() throws Exception {
        Handset handset = Handset.atMainMenu();
        // Slot 0 is empty and slot 1 holds item 3, so the reward must fill the gap rather than
        // append after the last item.
        handset.continueWithBag(0, 3);
        handset.walkTo(6, 2);
        handset.press(20);
        handset.press(20);
        handset.press(20);
        handset.press(20);
        // Four fires walk the hotspot's choice and text until the story hands out event 10.
        assertTrue(handset.is("rewardOpen"));
        assertEquals(10, handset.getInt("eventId"));
        assertEquals(10, bag(handset)[0]);
        // Item 10 went into slot 0, the first empty slot, and item 3 stayed in slot 1.
        assertEquals(3, bag(handset)[1]);
        handset.press(20);
        assertFalse(handset.is("rewardOpen"));
        // Closing the reward box moves the story on to dialog 2.
        assertEquals(2, handset.getInt("dialogId"));
    }

    @Test
    public void theBagExaminesAnItemThenUsesTheNextOnTheComputerIntoStageOne() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.continueWithBag(10);
        handset.press(42);
        handset.press(20);
        // Fire in the bag picks the item under the cursor, here slot 0, as the first pick.
        assertEquals(0, handset.getInt("firstPick"));
        // Down moves to the action row, and right moves to action 1, examine.
        handset.press(6);
        handset.press(5);
        handset.press(20);
        assertTrue(handset.is("itemTextShown"));
        // The 27-character note is shown as item text, not as a paged dialog.
        assertEquals(27, handset.getInt("textLength"));
        int scroll = handset.getInt("scrollOffset");
        // The item text scrolls by itself; the wait only checks that scrollOffset has moved more
        // than 5 past where it started.
        handset.waitFor(() -> handset.getInt("scrollOffset") > scroll + 5);
        // the story answers the examined note on the next key
        handset.press(1);
        assertTrue(handset.is("rewardOpen"));
        // The reward put item 18 into slot 1, the next empty slot after item 10.
        assertEquals(18, bag(handset)[1]);
        handset.closeDialogs();
        // Row 3, column 5 is the computer; item 18 from slot 1 is then used on it with action 0.
        handset.walkTo(3, 5);
        handset.press(42);
        handset.press(5);
        handset.press(20);
        assertEquals(1, handset.getInt("firstPick"));
        handset.press(6);
        handset.press(20);
        // Using the item starts a cutscene with dialogs that fire pages through until the stage
        // turns to 1.
        assertTrue(handset.is("cutsceneActive"));
        handset.waitFor(() -> handset.is("dialogOpen2"));
        while (handset.getInt("stage") == 0) {
            handset.press(20);
        }
        assertEquals(1, handset.getInt("stage"));
        assertEquals(7, handset.getInt("dialogId"));
    }

    @Test
    public void aUseOrCombinationTheStoryDoesNotKnowAnswersWithItsDialog() throws Exception {
        Handset handset = Handset.atMainMenu();
        // Item 3 is used with no hotspot under the player, and the story answers with its fallback
        // dialog 93.
        handset.continueWithBag(3, 4);
        handset.press(42);
        handset.press(20);
        handset.press(6);
        handset.press(20);
        assertTrue(handset.is("dialogOpen2"));
        assertEquals(93, handset.getInt("dialogId"));
        handset.closeDialogs();
        handset.press(42);
        handset.press(20);
        handset.press(5);
        handset.press(20);
        // The second item is picked from slot 1.
        assertEquals(1, handset.getInt("secondPick"));
        handset.press(20);
        // Fire on the same slot again drops the second pick back to -1.
        assertEquals(-1, handset.getInt("secondPick"));
        handset.press(20);
        // After the pick is made again, down and two rights reach action 2, combine; the story
        // does not know this pair, so it shows dialog 94 and closes the bag.
        handset.press(6);
        handset.press(5);
        handset.press(5);
        handset.press(20);
        assertEquals(94, handset.getInt("dialogId"));
        assertFalse(handset.is("inventoryOpen"));
    }

    @Test
    public void theBagWindowScrollsOverFourSlotsAndStopsAtItsEdges() throws Exception {
        Handset handset = Handset.atMainMenu();
        // Six items are shown four at a time.
        handset.continueWithBag(1, 2, 3, 4, 5, 6);
        handset.press(42);
        for (int i = 0; i < 6; i++) {
            handset.press(5);
        }
        // The cursor cannot pass slot 5, the last item: six rights leave the cursor at 3 in a
        // window that starts at slot 2, and 3 + 2 = 5.
        assertEquals(3, handset.getInt("cursor"));
        assertEquals(2, handset.getInt("slotCursor"));
        for (int i = 0; i < 6; i++) {
            handset.press(2);
        }
        // Six lefts bring both the cursor and the window start back to 0.
        assertEquals(0, handset.getInt("cursor"));
        assertEquals(0, handset.getInt("slotCursor"));
    }

    @Test
    public void aFullBagScrollsToItsLastSlotAndGivesNoMoreItems() throws Exception {
        Handset handset = Handset.atMainMenu();
        // Items 1 to 20 fill every slot of the bag.
        int[] full = new int[20];
        for (int i = 0; i < 20; i++) {
            full[i] = i + 1;
        }
        handset.continueWithBag(full);
        handset.press(42);
        for (int i = 0; i < 20; i++) {
            handset.press(5);
        }
        // Twenty rights stop with the window starting at slot 16, so slots 16 to 19 are shown.
        assertEquals(16, handset.getInt("slotCursor"));
        Method paint = GameScreen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // Paint runs directly on a 176 by 204 image while the last window is open; the test only
        // needs it to return without an exception.
        paint.invoke(handset.screen, Image.createImage(176, 204).getGraphics());
        handset.press(42);
        handset.walkTo(6, 2);
        handset.press(20);
        handset.press(20);
        handset.press(20);
        handset.press(20);
        // The reward still opens when no slot is empty.
        assertTrue(handset.is("rewardOpen"));
        // Every slot keeps its item, so the reward item was not written anywhere in the bag.
        for (int i = 0; i < 20; i++) {
            assertEquals(i + 1, bag(handset)[i]);
        }
    }
}
