import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {
    public static final int CHAR_FLAG = 8192;
    public static final int BIT_FLAG_2 = 16384;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_180 = 180;
    public static final int ANGLE_270 = 270;
    private static final int STATE_1 = 1;
    private static final int STATE_6 = 6;
    private static final int STATE_2 = 2;
    private static final int STATE_5 = 5;
    private static final int STATE_22 = 22;
    private static final int STATE_21 = 21;
    private static final int STATE_20 = 20;
    private boolean running = true;
    private byte soundState = 0;
    private VolumeControl volumeControl;
    private byte currentPage = -1;
    private byte menuLevel = 0;
    private byte menuStep = 0;
    private byte selectedOption = 0;
    private int scrollY = 0;
    private byte[] arrowOffsets = {-5, 80};
    private byte[] arrowPositions = {25, 64};
    private byte keyState = 0;
    private byte keyRepeat = 0;
    private long frameTimeMillis;
    private boolean paused = false;
    private byte pauseStep = 0;
    private boolean saved = false;
    private byte saveStep = 0;
    private String statusText;
    private byte statusTick = 0;
    private NetKill netKill;
    private RecordStore recordStore;
    private Random random2 = new Random();
    private byte imageCount = 35;
    /**
     * The array size is read from imageCount, so imageCount must be declared first. The same order
     * rule applies to flags and itemCount, and to slots and slotCount.
     */
    private Image[] images = new Image[this.imageCount];
    private int screenWidth = 176;
    private int screenHeight = 204;
    /**
     * Field initializers run in declaration order, so screenWidth and screenHeight must stay above
     * this line. If they moved below it, both would still be 0 here and createImage would throw.
     */
    private Image backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
    private Image bottomBar = Image.createImage(this.screenWidth, 32);
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. All text metrics
     * below come from this one font.
     */
    private static final Font font = Font.getFont(0, 0, 8);
    private int charWidth = font.charWidth('\u56fd');
    private int fontHeight = font.getHeight();
    private boolean soundOn = true;
    private int elapsedCount = 0;
    private byte dialogState = 0;
    private byte dialogStep = 0;
    private byte dialogMode = 0;
    private boolean dialogYes = true;
    private byte counter = 0;
    private byte counterStep = 0;
    private boolean busy = false;
    private boolean redrawPending = false;
    private short tick;
    private byte stage = 0;
    private byte chapter = 0;
    final static byte MAX_ITEM_ID = 11;
    final static byte MAX_ITEM_ID_2 = 12;
    private byte delay = 11;
    private final static byte ITEM_NONE = 0;
    private final static byte ITEM_ONE = 1;
    private final static byte ITEM_TWO = 2;
    private final static byte ITEM_THREE = 3;
    private final static byte ITEM_FOUR = 4;
    private final static byte FRAME_COUNT = 10;
    private final static byte ITEM_FIFTEEN = 15;
    private final static byte ITEM_TWENTY = 20;
    private final static byte ITEM_TWENTY_ONE = 21;
    private final static byte ITEM_TWENTY_TWO = 22;
    private final static byte ITEM_TWENTY_THREE = 23;
    private final static byte ITEM_TWENTY_FOUR = 24;
    private final static byte ITEM_THIRTY = 30;
    private final static byte ITEM_FORTY = 40;
    private final static byte ITEM_FIFTY = 50;
    private final static byte ITEM_FIFTY_TWO = 52;
    private final static byte ITEM_FIFTY_FIVE = 55;
    private final static byte ITEM_SIXTY = 60;
    private final static byte ITEM_SEVENTY = 70;
    private byte updateMode;
    private byte previousMode;
    Image[] backImages = new Image[8];
    Random random;
    private int backgroundX = 0;
    private int backgroundY = 0;
    private int offsetY;
    private int offsetX;
    private int loadIndex = 0;
    private int clipWidth;
    private int clipHeight;
    private int midY;
    private int thirdY;
    private int imageLeft;
    private int imageRight;
    private int[] particleX = new int[16];
    private int[] particleY = new int[16];
    private int spawnIndex = 0;
    private int maxSpawn = 15;
    private String[] gameMenu = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "", "\u9000\u51fa\u6e38\u620f"};
    private String[] menuItemsOptions = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "", "\u7cfb\u7edf\u83dc\u5355"};
    private int menuIndex = 0;
    private int dialogTick = 0;
    private boolean helpShown = false;
    private String backLabel = "\u8fd4\u56de";
    private byte loadPhase = 0;
    private String title;
    private String helpText;
    private static short[] pageStarts = new short[25];
    private boolean textDone;
    private byte helpPage = 0;
    private String[] aboutLines = new String[]{"\u7248\u672c\uff1a1.0", "\u5ba2\u6237\u670d\u52a1\uff1a", "\u81f4\u7535\uff1a000-00000000", "\u6216service@example.com", "(c)2005 SAMPLE STUDIO"};
    private String[] stringArray;
    private Player[] players = new Player[4];
    private byte currentTrack = -1;
    private byte[][][] mapData = new byte[10][9][4];
    private short[] playerPos = new short[2];
    private byte choiceIndex = 0;
    private byte textOffset = 0;
    private byte textLength = 0;
    private StringBuffer messageBuffer = new StringBuffer();
    private boolean finished = false;
    private boolean choiceOpen = false;
    private boolean dialogOpen2 = false;
    private boolean actionPending = false;
    private boolean inputLocked = false;
    private byte eventId = 0;
    private byte slotIndex = 0;
    private boolean animFlag = false;
    private byte itemCount = 100;
    /**
     * Each inclusive range starts one past the end of the previous range, covering 1..206 with no
     * gaps.
     */
    private int[][] itemRanges = new int[][]{{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204}, {205, 206}};
    private int[][] flags = new int[this.itemCount][7];
    private String[] itemNames = new String[]{"\u62a5\u7eb8", "\u624b\u7535\u7b52", "\u91ce\u5916\u751f\u5b58\u624b\u518c", "\u5c0f\u526a\u5200", "\u4e09\u773c\u63a5\u7ebf\u677f", "\u7535\u6c60", "\u5c0f\u77f3\u5934", "\u7ef3\u7d22", "\u6c34\u58f6", "\u5c0f\u7eb8\u6761", "\u810f\u8863\u670d", "\u6253\u706b\u673a\u6c14\u4f53", "\u5de5\u5177\u7bb1\u94a5\u5319", "\u624b\u63d0\u7535\u8111", "\u878d\u9508\u5242", "\u6273\u624b", "\u87ba\u4e1d", "\u96ea\u4eba\u7684\u5934\u90e8", "\u725b\u76ae\u7eb8\u5305", "\u795e\u79d8\u7eb8\u6761", "\u7535\u8111\u5305\u94a5\u5319", "\u56f4\u5dfe", "\u9999\u70df", "\u75c5\u5386\u5361", "\u6728\u6761", "\u753b", "\u5c0f\u94a9\u5b50", "\u5c0f\u8bf4", "\u7535\u8111", "\u9600\u95e8", "\u957f\u67c4\u94c1\u94a9", "\u65a7\u5934", "\u94c1\u94f2\u5934", "\u94c1\u7bb1\u5b50\u94a5\u5319", "\u80e1\u841d\u535c", "\u5c0f\u94a5\u5319", "\u623f\u95e8\u94a5\u5319", "\u52a9\u71c3\u5242", "\u7a7a\u7684\u6253\u706b\u673a", "\u5b8c\u6574\u7684\u6253\u706b\u673a", "\u67f4\u706b", "\u6613\u71c3\u7684\u67f4\u706b", "\u7a7a\u8c03\u4fdd\u9669\u4e1d", "\u533b\u7597\u4e8b\u6545\u62a5\u544a", "\u5c0f\u51f3\u5b50", "\u6c34\u6ce5\u7c89", "\u7c98\u7a20\u7684\u6c34\u6ce5", "\u70ed\u6c34\u74f6", "\u4fdd\u9669\u4e1d", "\u57fa\u8f85\u7684\u65e5\u8bb0", "\u7279\u6b8a\u53e3\u7f69", "\u9632\u6bd2\u53e3\u7f69", "\u56f4\u5dfe", "\u5c0f\u7eb8\u5305", "\u6c14\u57ab\u8239\u94a5\u5319", "\u526a\u5200", "\u6d3b\u6027\u70ad", "\u57fa\u8f85\u7684\u94a5\u5319", "\u5de5\u5177\u7bb1\u94a5\u5319"};
    private byte slotCount = 20;
    private byte[] slots = new byte[this.slotCount];
    private byte slotCursor = 0;
    private int[] pageOffsets = new int[]{0, 95, 120, 135, 150, 161, 171, 190, 291, 306, 315, 340, 353, 358, 388, 396, 426, 452, 472, 504, 601, 626, 663, 688, 699, 716, 731, 744, 760, 768, 776, 789, 793, 797, 825, 849, 872, 890, 914, 934, 969, 983, 1009, 1035, 1062, 1070, 1084, 1110, 1118, 1125, 1134, 1141, 1168, 1183, 1205, 1215, 1237, 1269, 1285, 1321, 1338, 1356, 1386, 1467, 1479, 1492, 1496, 1500, 1518, 1532, 1540, 1554, 1577, 1648, 1670, 1686, 1693, 1760, 1789, 1872, 1928, 1954, 1963, 1977, 1991, 2022, 2083, 2100, 2135, 2167, 2206, 2243, 2264, 2275, 2286, 2297, 2304};
    private byte cursorRow = 0;
    private byte firstPick = -1;
    private byte secondPick = -1;
    private byte dragState = 0;
    private boolean combineMode = false;
    private boolean combineReady = false;
    private byte actionCode = 0;
    private short frameTicks = 0;
    private byte extraFlags = 0;
    private short[][] npcPositions = new short[11][2];
    private byte[] npcFrames = new byte[11];
    private boolean cutsceneActive = false;
    private byte animFrame = 0;
    private byte counterB = 0;
    private byte counterC = 0;

    public GameScreen(NetKill mainClass) {
        this.aboutLines = new String[5];
        this.netKill = mainClass;
        ((Canvas)this).setFullScreenMode(true);
        // This centres a 128x128 area on the screen: (176-128)/2 = 24 across and (204-128)/2 = 38
        // down.
        this.offsetX = (this.screenWidth - 128) / 2;
        this.offsetY = (this.screenHeight - 128) / 2;
        this.midY = this.screenHeight / 2;
        this.thirdY = this.screenHeight / 3;
        this.random = new Random(System.currentTimeMillis());
        // Particles 0..11 take their x from the full width and their y from the top third; with a
        // height of 204, thirdY is 68.
        for (int i = 0; i < 12; ++i) {
            this.particleX[i] = (short)this.randomIndex(this.screenWidth);
            this.particleY[i] = (short)this.randomIndex(this.thirdY);
        }
        // the last particles must start in the lower half; retry until they do
        for (int i = 12; i < 16; ++i) {
            this.particleX[i] = (short)this.randomIndex(this.screenWidth);
            this.particleY[i] = (short)this.randomIndex(this.thirdY * 2);
            if (this.particleY[i] >= this.midY) continue;
            // Stepping i back redraws the same slot. With thirdY*2 = 136 and midY = 102, only y
            // values from 102 to 135 are kept. If randomIndex never returns one, the constructor
            // never finishes.
            --i;
        }
        try {
            backImages[1] = Image.createImage("/t2.png");
            this.clipWidth = backImages[1].getWidth();
            // Only half of the image height is used as the clip height. imageLeft centres the clip
            // width on the screen.
            this.clipHeight = backImages[1].getHeight() / 2;
            this.imageLeft = (this.screenWidth - this.clipWidth) / 2;
            this.imageRight = this.clipWidth - 4;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.updateMode = 0;
        // Only npcFrames 0..7 are randomized here; entries 8..10 keep their default of 0.
        for (int i = 0; i < 8; ++i) {
            npcFrames[i] = (byte)this.randomIndex(3);
        }
        // The player starts at (88, 88), and 88 is half of the 176-pixel width.
        this.playerPos[0] = 88;
        this.playerPos[1] = 88;
        this.stage = 0;
    }

    public void run() {
        int sleepTime = 100;
        while (true) {
            try {
                long startTime = System.currentTimeMillis();
                // While busy or while a dialog is up, no mode update runs. The screen is only
                // redrawn, a GC is requested, and the thread waits the full 100 ms.
                if (this.busy || this.dialogState != 0) {
                    ((Canvas)this).repaint();
                    ((Canvas)this).serviceRepaints();
                    System.gc();
                    // wait must be called while holding this object's monitor, or it throws
                    // IllegalMonitorStateException. A notify on this object ends the wait early.
                    synchronized (this) {
                        ((Object)this).wait(sleepTime);
                    }
                    continue;
                }
                this.running = true;
                switch (this.updateMode) {
                    case 1: {
                        this.loadImages();
                        break;
                    }
                    case 2: {
                        ++this.tick;
                        // In mode 2, tick cycles through 0..99.
                        if (this.tick < 100) break;
                        this.tick = 0;
                        break;
                    }
                    case 3: {
                        if (this.currentPage >= 0) {
                            this.playTrack(this.currentPage);
                        }
                        // In modes 3 and 4, tick cycles through 0..11.
                        if (++this.tick >= 12) {
                            this.tick = 0;
                        }
                        // frameTicks is not reset here. It keeps rising past 80 and, being a
                        // short, wraps negative after 32767. When extraFlags is 3, 4, 5, 6 or 8,
                        // it gains 2 per frame while still below 80.
                        if (++this.frameTicks >= 80 || this.extraFlags != 3 && this.extraFlags != 4 && this.extraFlags != 5 && this.extraFlags != 6 && this.extraFlags != 8) break;
                        ++this.frameTicks;
                        break;
                    }
                    case 4: {
                        if (++this.tick >= 12) {
                            this.tick = 0;
                        }
                        break;
                    }
                    case 10: {
                        if (this.currentPage >= 0) {
                            this.playTrack(this.currentPage);
                        }
                        // In mode 10, tick cycles through 0..399.
                        if (++this.tick >= 400) {
                            this.tick = 0;
                        }
                        // In stage 8, once flags[2][1], flags[4][1] and flags[8][1] are all 1,
                        // flags[5][1] is set to 1. This happens only while it is still 0.
                        if (this.stage == 8 && this.flags[2][1] == 1 && this.flags[4][1] == 1 && this.flags[8][1] == 1 && this.flags[5][1] == 0) {
                            this.flags[5][1] = 1;
                        }
                        // Cursor movement is held back while a choice, a dialog, an input lock or
                        // a pending action is active.
                        if (this.choiceOpen || this.dialogOpen2 || this.inputLocked || this.actionPending) break;
                        this.moveCursor((int)this.actionCode);
                        break;
                    }
                    case 60: {
                        if (this.currentPage < 0) break;
                        this.playTrack(this.currentPage);
                        break;
                    }
                    default: break;
                }
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
                long endTime = System.currentTimeMillis();
                // The measured time covers both the mode update and the repaint.
                this.frameTimeMillis = endTime - startTime;
                // sleep for the rest of the frame interval
                if (sleepTime > this.frameTimeMillis) {
                    // A frame that took 30 ms waits 70 ms. A frame that took 100 ms or more goes
                    // straight to the next pass with no wait.
                    synchronized (this) {
                        ((Object)this).wait(sleepTime - this.frameTimeMillis);
                    }
                }
            }
            catch (Exception e) {
                // The catch sits inside the loop, so an exception only ends the current frame. The
                // loop itself has no exit.
                e.printStackTrace();
            }
        }
    }

}
