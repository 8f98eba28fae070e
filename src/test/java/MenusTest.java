/*
 * Checks the in-game menu, the sound switch and pausing, each from the first room of a new game
 * driven through a Handset. The left soft key (21) opens the menu as state 60, and the right soft
 * key (22) pauses as state 70; both come back to the room, state 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenusTest {

    @Test
    public void inGameMenuEntriesAndTheLeftSoftKeyBack() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        handset.press(21);
        assertEquals(60, handset.state());
        handset.press(21);
        assertEquals(10, handset.state());
        handset.press(21);
        // Entry 0 of the menu goes back to the room, and entry 4 leaves for the main menu, state
        // 4.
        handset.choose(0);
        assertEquals(10, handset.state());
        handset.press(21);
        handset.choose(4);
        assertEquals(4, handset.state());
    }

    @Test
    public void soundOffStopsTheTrackAndOnPlaysItAgain() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        // players[0] is the player for track 0, which is the room's music once currentMusic reads
        // 0.
        Player[] players = (Player[]) handset.get("players");
        handset.waitFor(() -> handset.getInt("currentMusic") == 0);
        assertEquals(Player.STARTED, players[0].getState());
        handset.press(21);
        // Entry 3 switches sound off, stops the track and sets currentMusic to -1.
        handset.choose(3);
        assertFalse(handset.is("soundOn"));
        assertEquals(-1, handset.getInt("currentMusic"));
        assertTrue(players[0].getState() != Player.STARTED);
        // The menu stays open after the switch, so entry 3 is taken again to turn sound back on;
        // the track only restarts once the menu is closed.
        handset.choose(3);
        handset.press(21);
        handset.waitFor(() -> handset.getInt("currentMusic") == 0 && players[0].getState() == Player.STARTED);
    }

    @Test
    public void pauseFromTheRightSoftKeyAndFromTheHost() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        handset.waitFor(() -> handset.getInt("currentMusic") == 0);
        handset.press(22);
        assertEquals(70, handset.state());
        // Pausing stops the music.
        assertEquals(-1, handset.getInt("currentMusic"));
        handset.press(22);
        assertEquals(10, handset.state());
        // the host hides the game twice; the state to return to stays the room
        handset.display().setCurrent(new Form("other"));
        // Hiding the screen from the host pauses the game just as the right soft key does.
        handset.waitFor(() -> handset.state() == 70);
        handset.display().setCurrent(handset.screen);
        handset.display().setCurrent(new Form("other"));
        handset.display().setCurrent(handset.screen);
        Thread.sleep(300);
        // Showing and hiding again while paused keeps pausedState at 10, so pausing again does not
        // overwrite the state to return to with the pause itself.
        assertEquals(10, handset.getInt("pausedState"));
        handset.press(22);
        assertEquals(10, handset.state());
    }
}
