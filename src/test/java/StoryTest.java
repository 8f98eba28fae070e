/*
 * Plays the story with the handset's keys from short text steps. play splits each step into words,
 * runs the matching Handset helper and then calls settle, so the next step starts only when the
 * stripes have closed and any room switch is done. One test runs PLAYTHROUGH from a new game to
 * ending 3. Two others continue from saves written straight into stage 10 and reach endings 1 and
 * 2, and the last checks the yes/no prompt from a stage-3 save. After each ending the right soft
 * key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story from 开始游戏 to its endings, played with the handset's keys. */
public class StoryTest {

    /**
     * walk R C: to that cell; look: 调查 the hotspot; close: fire until no text or reward is up;
     * yes: 是 on the prompt; use I, exam I, combine I J: in the bag; until S: fire until stage S
     * is in a room; end: fire until an ending shows.
     */
    private static final String[] PLAYTHROUGH = {
        // stage 0, room 0
        "walk 6 2", "look", "close", "exam 10", "close", "walk 3 5", "use 18", "until 1", "close",
        // stages 1 and 2
        "walk 2 1", "look", "close", "walk 5 7", "use 16", "close", "walk 1 4", "use 16", "close", "until 2", "close",
        "walk 7 7", "look", "close", "walk 7 3", "look", "close", "walk 0 7", "look", "close",
        "walk 8 0", "use 14", "close", "walk 4 7", "use 19", "close", "use 20", "until 3", "close",
        // stage 3, room 1 and the sauna
        "walk 4 8", "look", "close", "yes", "close", "walk 4 7", "look", "close", "walk 6 2", "use 19", "close",
        "walk 6 4", "use 22", "close", "walk 1 2", "use 21", "close", "use 22", "close", "use 2", "close",
        "walk 7 6", "use 2", "close", "walk 1 6", "look", "close", "use 29", "close", "use 20", "close", "until 4",
        // stage 4
        "close", "walk 3 2", "look", "close", "look", "close", "walk 8 4", "look", "close", "yes",
        "walk 2 2", "look", "close", "exam 15", "close", "walk 8 4", "look", "close", "yes",
        "walk 8 4", "look", "close", "yes", "walk 2 6", "use 23", "close", "walk 6 2", "use 24", "close", "look", "close",
        "exam 26", "yes", "until 5",
        // stages 5 and 6, room 4 and the attic
        "walk 5 8", "look", "close", "use 18", "until 6",
        "walk 3 6", "look", "close", "walk 7 6", "look", "close", "combine 10 15", "close",
        "walk 0 8", "use 21", "close", "exam 13", "close", "walk 7 3", "use 29", "close", "walk 2 6", "use 20", "close",
        "walk 1 4", "look", "close", "yes", "walk 4 4", "look", "close", "walk 8 4", "look", "close", "yes",
        "walk 8 6", "use 22", "close", "walk 1 4", "look", "close", "yes", "walk 6 1", "use 27", "close",
        "walk 8 4", "look", "close", "yes", "use 18", "until 6", "walk 8 2", "use 21", "close", "walk 5 2", "look", "close",
        "walk 3 2", "look", "close", "walk 6 1", "look", "close", "walk 9 4", "look", "close", "yes", "until 7",
        // stage 7: outdoors, room 1, the sauna, room 4, the attic, outdoors
        "close", "walk 2 7", "look", "close", "yes", "walk 8 4", "look", "close", "yes", "walk 4 4", "look", "close",
        "walk 6 2", "look", "close", "exam 32", "close", "exam 33", "close", "walk 8 4", "look", "close", "yes",
        "walk 8 7", "look", "close", "yes", "walk 2 1", "look", "close", "walk 1 4", "look", "close", "yes",
        "walk 6 1", "look", "close", "yes", "close", "walk 2 6", "look", "close", "walk 8 4", "look", "close", "yes",
        "walk 9 4", "look", "close", "yes", "walk 5 4", "use 11", "close", "combine 6 7", "close",
        "combine 9 5", "close", "combine 10 8", "close", "walk 7 2", "look", "close", "look", "close",
        "exam 12", "close", "until 8",
        // stage 8, the hospital, and stage 9
        "walk 2 2", "look", "close", "yes", "walk 2 6", "look", "close", "yes", "walk 6 2", "look", "close", "yes",
        "walk 6 6", "look", "close", "yes", "until 8", "walk 8 4", "look", "close", "walk 8 7", "look", "close",
        "exam 10", "close", "until 10",
        // stage 10, room 6
        "walk 7 1", "look", "close", "look", "close", "yes", "close", "combine 21 24", "close",
        "walk 2 2", "use 27", "close", "walk 2 4", "look", "close", "combine 19 25", "close",
        "walk 8 5", "look", "close", "yes", "walk 8 2", "look", "close", "walk 0 2", "use 17", "close",
        "walk 4 2", "look", "close", "walk 0 5", "look", "close", "exam 22", "close", "yes", "close", "until 11",
        // stage 11, outdoors
        "walk 7 6", "use 1", "close", "end"};

    static void play(Handset handset, String... steps) throws Exception {
        for (int n = 0; n < steps.length; n++) {
            String step = steps[n];
            String[] word = step.split(" ");
            // Each step is printed with the stage and bag before it runs, so a failing run shows
            // how far it got.
            System.out.println("step " + n + " " + step + " stage " + handset.getInt("stage") + " bag "
                    + java.util.Arrays.toString((byte[]) handset.get("slots")));
            switch (word[0]) {
                case "walk":
                    handset.walkTo(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                    break;
                case "look":
                    handset.press(20);
                    // The first fire must open the hotspot choice; the second takes its default
                    // entry.
                    assertTrue(step, handset.is("choiceOpen"));
                    handset.press(20);
                    break;
                case "close":
                    handset.closeDialogs();
                    break;
                case "yes":
                    // Up to 2 s is given for the prompt to appear, and fire takes its default,
                    // yes.
                    handset.waitFor(() -> handset.is("confirmOpen"), 2000);
                    handset.press(20);
                    break;
                case "use":
                    handset.bag(0, Integer.parseInt(word[1]));
                    break;
                case "exam":
                    // Action 1 in the bag is examine, and 2 below is combine of two picks.
                    handset.bag(1, Integer.parseInt(word[1]));
                    // the story answers what was examined on the next key
                    handset.press(1);
                    break;
                case "combine":
                    handset.bag(2, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                    break;
                case "until":
                    int stage = Integer.parseInt(word[1]);
                    // The condition presses fire on every check that fails, so it pages through
                    // dialogs and scenes until stage S is in the room with keys taken: state 10,
                    // no cutscene and delay 12.
                    handset.waitFor(() -> {
                        if (handset.getInt("stage") == stage && handset.state() == 10 && !handset.is("cutsceneActive")
                                && handset.getInt("delay") == 12) {
                            return true;
                        }
                        handset.press(20);
                        return false;
                    }, 120000);
                    break;
                // Any other word, in practice "end", presses fire until the ending screen, state
                // 55.
                default:
                    handset.waitFor(() -> {
                        handset.press(20);
                        return handset.state() == 55;
                    }, 120000);
                    break;
            }
            // Every step ends by waiting for a room switch it may have started, for up to 60 s.
            handset.settle();
        }
    }

    @Test
    public void aNewGamePlaysThroughEveryStageToTheEnd() throws Exception {
        Handset handset = Handset.atMainMenu();
        handset.newGameToFirstRoom();
        play(handset, PLAYTHROUGH);
        // The full playthrough reaches ending 3.
        assertEquals(3, handset.getInt("storyBranch"));
        handset.press(22);
        assertEquals(4, handset.state());
    }

    @Test
    public void withoutTheTwoClewsStageTenEndsTheGame() throws Exception {
        Handset handset = Handset.atMainMenu();
        // The save is at stage 10 in room 6, with only item 22 and no object in state 1.
        Handset.writeSave(10, 6, new int[]{22});
        handset.choose(1);
        handset.waitForRoom();
        play(handset, "exam 22", "close", "yes", "close", "end");
        // Without the objects the playthrough sets by this stage, the same steps reach ending 1.
        assertEquals(1, handset.getInt("storyBranch"));
        handset.press(22);
        assertEquals(4, handset.state());
    }

    @Test
    public void withoutTheScarfStageElevenEndsTheGameAfterItsScene() throws Exception {
        Handset handset = Handset.atMainMenu();
        // a new game whose snow scene is watched to its end, then a save from stage 10 continued
        handset.press(20);
        handset.waitFor(() -> handset.state() == 3);
        // Unlike newGameToFirstRoom, the right soft key is pressed once only, skipping the intro,
        // so the snow scene plays to its end before the room.
        handset.press(22);
        handset.waitForRoom();
        handset.press(21);
        handset.choose(4);
        // The stage-10 save marks object 20 in state 1 but carries only item 22.
        Handset.writeSave(10, 6, new int[]{22}, 20);
        handset.choose(1);
        handset.waitForRoom();
        play(handset, "exam 22", "close", "yes", "close", "until 11", "walk 7 6", "use 1");
        // Using item 1 outdoors leads into a scene with extraFlags 8 and dialog 87, and the ending
        // comes after it.
        handset.waitFor(() -> handset.getInt("extraFlags") == 8 && handset.getInt("dialogId") == 87);
        play(handset, "end");
        assertEquals(2, handset.getInt("storyBranch"));
        handset.press(22);
        assertEquals(4, handset.state());
    }

    @Test
    public void aPromptMovesBetweenYesAndNoAndOnlyYesCarriesTheStepOut() throws Exception {
        Handset handset = Handset.atMainMenu();
        // A stage-3 save in room 1 with an empty bag.
        Handset.writeSave(3, 1, new int[0]);
        handset.choose(1);
        handset.waitForRoom();
        play(handset, "walk 4 8", "look", "close");
        assertTrue(handset.is("confirmOpen"));
        handset.press(5);
        // Right moves the prompt to 1, no.
        assertEquals(1, handset.getInt("dialogChoice"));
        handset.press(20);
        assertFalse(handset.is("confirmOpen"));
        // No closes the prompt without setting object 3 to state 1.
        assertEquals(0, ((int[][]) handset.get("flags"))[3][1]);
        // Looking again brings the prompt back.
        play(handset, "look", "close");
        handset.press(54);
        handset.press(52);
        // Key 54 and then key 52 leave the choice on 0, yes.
        assertEquals(0, handset.getInt("dialogChoice"));
        handset.press(20);
        assertEquals(1, ((int[][]) handset.get("flags"))[3][1]);
        assertTrue(handset.is("rewardOpen"));
        // Yes sets object 3 to state 1 and gives item 19 into slot 0.
        assertEquals(19, ((byte[]) handset.get("slots"))[0]);
    }
}
