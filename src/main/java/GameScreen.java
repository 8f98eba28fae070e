/*
 * Runs a tile-based adventure game on a fixed 176 by 204 canvas, with one background thread and
 * the system's paint and key callbacks sharing all state through fields. run advances timers,
 * held-key movement and music about every 100 ms for the current gameState, then forces a repaint.
 * paint draws that state's screen, but it also advances animations, fires scripted story steps at
 * set tick or curtainPos values and can change gameState itself; keyPressed routes each key by
 * gameState and by whichever box is open. A screen is chosen by stage and a room by chapter:
 * loadMap reads a 10 by 9 grid of four layers from map.bin and prerenders it, loadObjectRecords
 * fills the flags table from obj.bin, and text is read as two-byte characters from dialog.txt,
 * object.txt and help.txt. Progress is kept in record 1 of a record store.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
*画布
*/
//  游戏窗口
public class GameScreen extends Canvas implements Runnable {
    /**
     * Codes accepted by drawFlipped, which turns them into Sprite transforms. The two flip values
     * are far apart from the three angle values, so a single int parameter can carry either kind
     * without ambiguity.
     */
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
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
    /**
     * Set again at the start of every normal frame in run and cleared by a confirm press (KEY_NUM5
     * or code 20). A second confirm that arrives before the next frame finds it false and returns
     * at once, so one confirm is handled at most once per frame.
     */
    private boolean running = true;
    /**
     * State restored when state 22 is left with key 21.
     */
    //返回前一状态
    private byte returnState = 0;
    // 音量控制
    private VolumeControl volumeControl;
    // 读档后的状态
    private byte trackToPlay = -1;
    // 物品描述滚动偏移
    private byte scrollOffset = 0;
    /**
     * Counts paints in state 0 only and stops being used when it reaches 20, so the byte never
     * overflows.
     */
    private byte splashFrame = 0;
    //对话选择
    private byte storyBranch = 0;
    /**
     * Id of the line last read by loadDialog. Post-dialog checks in keyPressed such as dialogId ==
     * 61 or dialogId == 85 compare against it, and enterScreen sets it to -1 so that such a check
     * cannot fire again on a fresh screen.
     */
    private int dialogId = 0;
    /**
     * Offset of the walking sprite in the stage 8 cutscene, drawn at cPos plus (16, 41). Assuming
     * one paint per tick, paint adds 2 to x for ticks 101 to 119 (+38), then +1 x and -3 y for
     * ticks 120 to 129, then -2 x for ticks 130 to 159 (-60), so x goes -5, 33, 43, -17.
     */
    private byte[] cPos = {-5, 80};
    /**
     * Offset of the sheet 26 sprite in the stage 8 cutscene, drawn at longPos plus (32, 12).
     * Assuming one paint per tick, ticks 141 to 174 move it one pixel right and up each, reaching
     * 59, 30; ticks 175 to 229 keep moving right while y grows only on even ticks.
     */
    private byte[] longPos = {25, 64};
    //等待时间
    private byte closingCountdown = 0;
    //状态变换标志
    private byte nextAction = 0;
    /**
     * Time the last update and repaint took. run waits only for the remainder of its 100 ms frame,
     * so a 30 ms frame is followed by a 70 ms wait and a frame longer than 100 ms by no wait at
     * all.
     */
    private long frameTimeMillis;
    /**
     * Set by loadMap for stage 7 chapter 2 and by using item 23 on object 16; cleared by
     * enterScreen, applyState 3 and applyNextAction 12. While set, paint tiles images[24] over
     * chapter 2 and loadMap leaves out the 23 or 24 marker in stages 3 and 4.
     */
    private boolean dialogOpen = false;
    /**
     * Zero means no chapter 6 overlay. The stage 10 reward for event 23 sets it to 1, paint then
     * advances it on even ticks up to 3 and holds it there, and enterScreen resets it to 0.
     */
    private byte overlayFrame = 0;
    /**
     * Set by requestState. While it is set, keyPressed in state 10 handles only the yes/no choice
     * and paint draws drawConfirmDialog last, above every other box.
     */
    private boolean confirmOpen = false;
    // 确认框光标
    private byte dialogChoice = 0;
    // 确认框问题
    private String dialogText;
    /**
     * Action number stored by requestState and carried out by applyState only when the prompt is
     * answered with choice 0.
     */
    private byte pendingState = 0;
    /**
     * Object handed to the constructor; its quitApp is called from the last entry of the state 4
     * menu after music is stopped.
     */
    private NetKill netKill;
    /**
     * Opened only inside loadSave and saveProgress; both set it back to null in their finally
     * blocks, so it never stays open between calls.
     */
    private RecordStore recordStore;
    private Random random2 = new Random();
    /**
     * Number of image slots. images[i] is read from "/i.png"; loadImages fills slots 0 to 32 one
     * per frame and then 33 and 34 together. It must stay declared above images because field
     * initialisers run in textual order.
     */
    private byte imageCount = 35;
    /**
     * images is indexed by fixed slot numbers throughout paint. For example, slot 34 is the bottom
     * strip and slot 21 the blinking prompt.
     */
    private Image[] images = new Image[this.imageCount];
    /**
     * All layouts assume this 176 by 204 area. backBuffer holds the map background and is drawn
     * 4 px higher.
     */
    //屏幕宽
    private int screenWidth = 176;
    //屏幕高
    private int screenHeight = 204;
    /**
     * Prerendered room. loadMap fills it with the floor layer and chapter borders, and applyState
     * and applyNextAction draw moved furniture straight into it, so the change appears at once
     * without reloading the map.
     */
    private Image backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
    /**
     * 32 px strip rendered by loadMap for the current chapter. paint draws it at y 140 after the
     * map tiles and before the player sprite, so it covers the lower tiles while the player stands
     * above y 128.
     */
    private Image bottomBar = Image.createImage(this.screenWidth, 32);
    /**
     * System face, plain style, small size. paint selects it before anything else on every call,
     * so drawPage measures text with the same font that paginate uses through charWidth and
     * fontHeight.
     */
    private static final Font font = Font.getFont(0, 0, 8);
    // 定义平均长度字宽度
    private int charWidth = font.charWidth('\u56fd');
    // h定义平均常度字高度
    private int fontHeight = font.getHeight();
    //声音选项
    // 音乐开关
    private boolean soundOn = true;
    private int elapsedCount = 0;
    /**
     * When non-zero, run advances nothing and only repaints and waits, and keyPressed sends every
     * key to the dialogState handling instead of the current gameState. setMenuState is what sets
     * it.
     */
    private byte dialogState = 0;
    private byte menuStep = 0;
    /**
     * Mode stored with dialogState by setMenuState. In mode 0 any key clears dialogState unless it
     * is 13; in mode 1 codes 5 and 2 set dialogYes to false and true; mode 2 also clears counter
     * when set.
     */
    private byte dialogMode = 0;
    //是否确认
    private boolean dialogYes = true;
    private byte counter = 0;
    private byte counterStep = 0;
    /**
     * While true, run only repaints and sleeps a full frame and keyPressed drops every key.
     */
    private boolean busy = false;
    private boolean inputLocked = false;
    // 帧计数
    private short tick;
    // 关卡
    private byte stage = 0;
    /**
     * Selects the room: loadMap skips 360 * chapter bytes of map.bin and chooses the tileset,
     * border and bottom strip from it, and paint picks the room title from it. It is stored as the
     * last byte of the save record.
     */
    private byte chapter = 0;
    final static byte MAX_ITEM_ID = 11;
    final static byte MAX_ITEM_ID_2 = 12;
    /**
     * Value 11 marks the map as needing a load: the next state 10 paint calls loadMap, sets 12 and
     * draws nothing else that time. keyPressed handles gameplay keys only while it is 12.
     */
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
    // 游戏状态，70 为暂停
    private byte gameState;
    /**
     * State restored when the pause state 70 is left with key 22.
     */
    // 暂停前的状态
    private byte pausedState;
    /**
     * Splash and loading-screen images: slot 0 holds t0 or t1, slot 1 the two-frame t2. loadImages
     * drops the whole array once loading ends.
     */
    Image[] backImages = new Image[8];
    /**
     * Seeded from the clock in the constructor; every randomIndex call draws from it.
     */
    Random random;
    /**
     * Countdown and step counter used by updateLoading.
     */
    private int loadTimer = 0;
    private int loadFrame = 0;
    /**
     * offsetX and offsetY centre a 128 px square: (176 - 128) / 2 = 24 across and (204 - 128) / 2
     * = 38 down.
     */
    private int offsetY;
    private int offsetX;
    private int loadIndex = 0;
    /**
     * clipWidth and clipHeight are the width and half the height of t2, so each is one of its two
     * stacked frames; imageLeft centres that frame and imageRight bounds the beam column.
     */
    private int clipWidth;
    private int clipHeight;
    /**
     * midY is 102 and thirdY 68 for the 176 by 204 area; paintLoading starts its gradient at midY
     * and draws t2 at thirdY.
     */
    private int midY;
    private int thirdY;
    private int imageLeft;
    private int imageRight;
    /**
     * Star positions on the loading screen: the constructor puts 12 anywhere in the top third and
     * the last 4 between midY and two thirds of the height.
     */
    private int[] particleX = new int[16];
    private int[] particleY = new int[16];
    /**
     * Column of the light beam inside the t2 frame; each loading paint moves it 7 px and wraps it
     * by imageRight.
     */
    private int spawnIndex = 0;
    /**
     * Distance of the progress bar from the bottom edge; with screenHeight 204 the bar's top sits
     * at y 189.
     */
    private int maxSpawn = 15;
    /**
     * 游戏主界面
     */
    private String[] gameMenu = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Labels for the in-game menu, state 60. Entry 3 is empty because paint shows the sound on or
     * off label in that row for both menus.
     */
    private String[] menuItemsOptions = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "", "\u7cfb\u7edf\u83dc\u5355"};
    /** 记录游戏选项 */
    private int menuIndex = 0;
    private int menuOffset = 0;
    /**
     * In state 4, code 21 switches to the in-game menu only while this is true.
     */
    private boolean canResume = false;
    private String backLabel = "\u8fd4\u56de";
    /**
     * Page shown in state 22; keyPressed keeps it between 0 and lastHelpPage.
     */
    private byte helpPage = 0;
    // 分页文字标题
    private String title;
    // 分页文字
    private String helpText;
    // 每页起始位置
    private static short[] pageStarts = new short[25];
    private boolean textDone;
    /**
     * Index of the last help page, written by paginate.
     */
    private byte lastHelpPage = 0;
    private String[] aboutLines = new String[]{"\u7248\u672c\uff1a1.0", "\u5ba2\u6237\u670d\u52a1\uff1a", "\u81f4\u7535\uff1a000-00000000", "\u6216service@example.com", "(c)2005 SAMPLE STUDIO"};
    private String[] stringArray;
    // 音乐
    private Player[] players = new Player[4];
    // 音乐编号
    private byte currentMusic = -1;
    /**
     * Row r is drawn at y 16 + 16r and column c at x 16 + 16c.
     */
    // 10x9 地图, 每个格子4层数据
    private byte[][][] mapData = new byte[10][9][4];
    /**
     * Player x and y in map pixels; the occupied cell is mapData[y / 16][x / 16]. The start 88, 88
     * is row 5 column 5, and movePlayer keeps x in 4..140 and y in 4..152, so the cell stays
     * within rows 0..9 and columns 0..8.
     */
    private short[] playerPos = new short[2];
    // 调查/道具/取消 菜单光标
    private byte choiceIndex = 0;
    // 对话显示起点
    private byte textOffset = 0;
    /**
     * Both offsets are bytes, so the paging arithmetic holds only for texts up to 127 characters.
     */
    // 对话长度
    private byte textLength = 0;
    /**
     * Text on show; loadDialog and handleInteraction replace it. The frame cutscenes set it to
     * null, which tells the next confirm in keyPressed to load their first line.
     */
    private StringBuffer messageBuffer = new StringBuffer();
    /**
     * Set once a frame cutscene reaches drawFrame. While it is true paint skips the map, the
     * player and every box, and only the cutscene drawing runs.
     */
    private boolean finished = false;
    /**
     * choiceOpen, dialogOpen2, inventoryOpen and rewardOpen each open one box in state 10. While
     * any is set, run stops moving the player, and keyPressed tests them in the order choice menu,
     * dialog, reward, inventory, sending the key to the first one that is open.
     */
    private boolean choiceOpen = false;
    private boolean dialogOpen2 = false;
    private boolean inventoryOpen = false;
    private boolean rewardOpen = false;
    /**
     * Item row shown by drawReward, which takes the name and icon from flags[eventId]. After the
     * box closes, the reward handler in keyPressed reads it again to chain a follow-up reward or
     * dialog.
     */
    private byte eventId = 0;
    // 说话者
    private byte speaker = 0;
    /**
     * Style switch for the text boxes: with a positive speaker, true gives a black box with green
     * border and text, false a blue box with cyan border and grey text.
     */
    private boolean highlight = false;
    // 物品数量
    private byte itemCount = 100;
    /**
     * Inclusive record ranges in obj.bin, one per screen group. loadObjectRecords(r) copies
     * records first to last into flags rows 1 onward; for r = 1 that is records 21 to 49 into rows
     * 1 to 29.
     */
    private int[][] itemRanges = new int[][]{{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204}, {205, 206}};
    /**
     * One row of seven shorts per object or item id. Column 1 is the progress value that is saved,
     * column 2 the icon index, columns 3 and 6 character offsets into object.txt, and column 5 an
     * index into itemNames. itemCount must stay declared above, or this initialiser would read 0.
     */
    private int[][] flags = new int[this.itemCount][7];
    /**
     * Names indexed by flags[id][5]; drawInventory and drawReward show them.
     */
    private String[] itemNames = new String[]{"\u62a5\u7eb8", "\u624b\u7535\u7b52", "\u91ce\u5916\u751f\u5b58\u624b\u518c", "\u5c0f\u526a\u5200", "\u4e09\u773c\u63a5\u7ebf\u677f", "\u7535\u6c60", "\u5c0f\u77f3\u5934", "\u7ef3\u7d22", "\u6c34\u58f6", "\u5c0f\u7eb8\u6761", "\u810f\u8863\u670d", "\u6253\u706b\u673a\u6c14\u4f53", "\u5de5\u5177\u7bb1\u94a5\u5319", "\u624b\u63d0\u7535\u8111", "\u878d\u9508\u5242", "\u6273\u624b", "\u87ba\u4e1d", "\u96ea\u4eba\u7684\u5934\u90e8", "\u725b\u76ae\u7eb8\u5305", "\u795e\u79d8\u7eb8\u6761", "\u7535\u8111\u5305\u94a5\u5319", "\u56f4\u5dfe", "\u9999\u70df", "\u75c5\u5386\u5361", "\u6728\u6761", "\u753b", "\u5c0f\u94a9\u5b50", "\u5c0f\u8bf4", "\u7535\u8111", "\u9600\u95e8", "\u957f\u67c4\u94c1\u94a9", "\u65a7\u5934", "\u94c1\u94f2\u5934", "\u94c1\u7bb1\u5b50\u94a5\u5319", "\u80e1\u841d\u535c", "\u5c0f\u94a5\u5319", "\u623f\u95e8\u94a5\u5319", "\u52a9\u71c3\u5242", "\u7a7a\u7684\u6253\u706b\u673a", "\u5b8c\u6574\u7684\u6253\u706b\u673a", "\u67f4\u706b", "\u6613\u71c3\u7684\u67f4\u706b", "\u7a7a\u8c03\u4fdd\u9669\u4e1d", "\u533b\u7597\u4e8b\u6545\u62a5\u544a", "\u5c0f\u51f3\u5b50", "\u6c34\u6ce5\u7c89", "\u7c98\u7a20\u7684\u6c34\u6ce5", "\u70ed\u6c34\u74f6", "\u4fdd\u9669\u4e1d", "\u57fa\u8f85\u7684\u65e5\u8bb0", "\u7279\u6b8a\u53e3\u7f69", "\u9632\u6bd2\u53e3\u7f69", "\u56f4\u5dfe", "\u5c0f\u7eb8\u5305", "\u6c14\u57ab\u8239\u94a5\u5319", "\u526a\u5200", "\u6d3b\u6027\u70ad", "\u57fa\u8f85\u7684\u94a5\u5319", "\u5de5\u5177\u7bb1\u94a5\u5319"};
    // 背包容量
    private byte slotCount = 20;
    /**
     * Same ordering rule as flags: slotCount must be declared first. Each entry is an item index, 0
     * meaning an empty slot.
     */
    private byte[] slots = new byte[this.slotCount];
    /**
     * Bag index of the leftmost of the four visible inventory slots.
     */
    private byte slotCursor = 0;
    /**
     * Start of each dialog line, for ids 0 to 96. loadDialog skips 2 + 2 * id + 2 *
     * pageOffsets[id] bytes, i.e. 1 + id + pageOffsets[id] two-byte characters; for id 1 that is
     * character 97. So the offsets count text only, and id adds one separator character for each
     * earlier line.
     */
    private int[] pageOffsets = new int[]{0, 95, 120, 135, 150, 161, 171, 190, 291, 306, 315, 340, 353, 358, 388, 396, 426, 452, 472, 504, 601, 626, 663, 688, 699, 716, 731, 744, 760, 768, 776, 789, 793, 797, 825, 849, 872, 890, 914, 934, 969, 983, 1009, 1035, 1062, 1070, 1084, 1110, 1118, 1125, 1134, 1141, 1168, 1183, 1205, 1215, 1237, 1269, 1285, 1321, 1338, 1356, 1386, 1467, 1479, 1492, 1496, 1500, 1518, 1532, 1540, 1554, 1577, 1648, 1670, 1686, 1693, 1760, 1789, 1872, 1928, 1954, 1963, 1977, 1991, 2022, 2083, 2100, 2135, 2167, 2206, 2243, 2264, 2275, 2286, 2297, 2304};
    /**
     * Inventory cursor, 0 to 3, counted from slotCursor.
     */
    private byte cursor = 0;
    // 组合的两件物品
    private byte firstPick = -1;
    /**
     * firstPick and secondPick hold absolute bag indices, or -1 when nothing is picked.
     */
    private byte secondPick = -1;
    // 使用/调查/组合/取消 光标
    private byte actionCursor = 0;
    /**
     * While true, left and right move actionCursor and the action row is highlighted; while false
     * they move the slot cursor.
     */
    private boolean actionMode = false;
    /**
     * Set when an examined item's text has been put in messageBuffer. drawInventory then shows
     * that text instead of the item name, and the result checks in keyPressed wait for it before
     * giving rewards.
     */
    private boolean itemTextShown = false;
    /**
     * Direction being held: 1 up, 2 down, 3 left, 4 right, 0 none. keyPressed sets it and moves
     * once, run repeats the move every frame, and keyReleased clears it.
     */
    private byte actionCode = 0;
    /**
     * Scene clock for state 3, advanced by run. applyState starts scenes 4 and 5 at -24 and -34 so
     * they open with a black lead-in.
     */
    private short curtainPos = 0;
    /**
     * Sub-scene of state 3: 0, 7 and 9 are scrolling text, 1 and 2 drawn scenes, and 3, 4, 5, 6
     * and 8 curtain scenes.
     */
    private byte extraFlags = 0;
    /**
     * In scene 1, entries 0 to 9 are two-pixel flakes and entry 10 the position of the sheet 10
     * sprite.
     */
    private short[][] npcPositions = new short[11][2];
    /**
     * Frame of sheet 17 drawn in each of 11 columns; 11 columns of 16 px span the full 176 px
     * width.
     */
    private byte[] curtainPhase = new byte[11];
    /**
     * While true, the player sprite is hidden, the scripted section of paint runs for the current
     * stage, and keyPressed sends confirm presses to the cutscene handlers.
     */
    private boolean cutsceneActive = false;
    /**
     * Dialog id of the current cutscene line; keyPressed and applyNextAction step it on.
     */
    private byte scriptLine = 0;
    /**
     * Item last used from the inventory; post-dialog checks test it, for example usedItem == 29.
     */
    private byte usedItem = 0;
    /**
     * Id last examined, either a map object or an inventory item; the checks that run after the
     * dialog react to it.
     */
    private byte examinedId = 0;

    /**
     * Switches the canvas to full screen, derives the loading-screen geometry, scatters the star
     * field, reads t2 and places the player; gameState 0 makes the first paints show the splash.
     */
    public GameScreen(NetKill mainClass) {
        this.aboutLines = new String[5];
        this.netKill = mainClass;
        this.setFullScreenMode(true);
        this.offsetX = (this.screenWidth - 128) / 2;
        this.offsetY = (this.screenHeight - 128) / 2;
        this.midY = this.screenHeight / 2;
        this.thirdY = this.screenHeight / 3;
        this.random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 12; ++i) {
            this.particleX[i] = this.randomIndex(this.screenWidth);
            this.particleY[i] = this.randomIndex(this.thirdY);
        }
        // the last particles must start in the lower half; retry until they do
        for (int i = 12; i < 16; ++i) {
            this.particleX[i] = this.randomIndex(this.screenWidth);
            this.particleY[i] = this.randomIndex(this.thirdY * 2);
            // With thirdY 68 and midY 102 the draw covers 0 to 135 and only values from 102 up are
            // kept; anything lower takes --i so the same index is drawn again.
            if (this.particleY[i] >= this.midY) continue;
            --i;
        }
        try {
            // t2 holds two frames stacked vertically; the loading screen shows each of them
            // through a clip one frame high.
            backImages[1] = Image.createImage("/t2.png");
            this.clipWidth = backImages[1].getWidth();
            this.clipHeight = backImages[1].getHeight() / 2;
            this.imageLeft = (this.screenWidth - this.clipWidth) / 2;
            this.imageRight = this.clipWidth - 4;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.gameState = 0;
        // Only curtainPhase 0..7 are randomized here; entries 8..10 keep their default of 0.
        for (int i = 0; i < 8; ++i) {
            curtainPhase[i] = (byte)this.randomIndex(3);
        }
        // Start position 88, 88, which is row 5 column 5; loadMap moves the player to 64, 64
        // whenever a map is loaded.
        this.playerPos[0] = 88;
        this.playerPos[1] = 88;
        this.stage = 0;
    }

    /**
     * Frame loop of the game thread; it never returns. Each pass updates the current gameState and
     * then calls repaint and serviceRepaints, which waits until paint has finished, so updates and
     * painting alternate in this thread. Any exception is printed and the loop carries on.
     */
    public void run() {
        int sleepTime = 100;
        while (true) {
            try {
                long startTime = System.currentTimeMillis();
                // While busy or a dialogState box is up nothing advances; the loop only repaints,
                // collects garbage and waits a whole frame.
                if (this.busy || this.dialogState != 0) {
                    this.repaint();
                    this.serviceRepaints();
                    System.gc();
                    synchronized (this) {
                        this.wait(sleepTime);
                    }
                    continue;
                }
                // Re-arms the confirm key for this frame.
                this.running = true;
                switch (this.gameState) {
                    case 1: {
                        // Loads one image per frame; loadImages moves to state 2 when it is done.
                        this.loadImages();
                        break;
                    }
                    case 2: {
                        ++this.tick;
                        if (this.tick < 100) break;
                        this.tick = 0;
                        break;
                    }
                    case 3: {
                        // playTrack returns at once while the same track is already started, so
                        // calling it every frame only (re)starts music when needed.
                        if (this.trackToPlay >= 0) {
                            this.playTrack(this.trackToPlay);
                        }
                        // tick runs 0 to 11 here; the scenes animate with tick % 3 and tick / 5 %
                        // 2.
                        if (++this.tick >= 12) {
                            this.tick = 0;
                        }
                        // curtainPos is not reset here. It keeps rising past 80 and, being a
                        // short, wraps negative after 32767. When extraFlags is 3, 4, 5, 6 or 8,
                        // it gains 2 per frame while still below 80.
                        if (++this.curtainPos >= 80 || this.extraFlags != 3 && this.extraFlags != 4 && this.extraFlags != 5 && this.extraFlags != 6 && this.extraFlags != 8) break;
                        ++this.curtainPos;
                        break;
                    }
                    case 4: {
                        if (++this.tick >= 12) {
                            this.tick = 0;
                        }
                        break;
                    }
                    case 10: {
                        if (this.trackToPlay >= 0) {
                            this.playTrack(this.trackToPlay);
                        }
                        if (++this.tick >= 400) {
                            this.tick = 0;
                        }
                        // Once flags 2, 4 and 8 have all reached 1 in stage 8, flags[5][1] moves
                        // from 0 to 1; paint then draws the blinking overlay for it, and
                        // confirming on object 5 offers requestState 15.
                        if (this.stage == 8 && this.flags[2][1] == 1 && this.flags[4][1] == 1 && this.flags[8][1] == 1 && this.flags[5][1] == 0) {
                            this.flags[5][1] = 1;
                        }
                        // Player movement is held back while a choice, a dialog, a reward box or
                        // the inventory is open.
                        if (this.choiceOpen || this.dialogOpen2 || this.rewardOpen || this.inventoryOpen) break;
                        // Continuous movement: 4 px per frame in the held direction until
                        // keyReleased clears actionCode.
                        this.movePlayer(this.actionCode);
                        break;
                    }
                    case 60: {
                        // The in-game menu only keeps music going.
                        if (this.trackToPlay < 0) break;
                        this.playTrack(this.trackToPlay);
                        break;
                    }
                    default: break;
                }
                this.repaint();
                this.serviceRepaints();
                long endTime = System.currentTimeMillis();
                this.frameTimeMillis = endTime - startTime;
                // sleep for the rest of the frame interval
                if (sleepTime > this.frameTimeMillis) {
                    // wait with a timeout needs the object's monitor, hence the synchronized
                    // block; here it serves as the frame sleep.
                    synchronized (this) {
                        this.wait(sleepTime - this.frameTimeMillis);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Releasing any key stops the continuous movement that run applies from actionCode.
	 */
	protected final void keyReleased(int keyCode) {
		actionCode = 0;
	}

	/**
	 * Draws the screen for gameState but also drives much of the game: it counts splash and
	 * animation frames, starts scripted dialog at set tick or curtainPos values, loads the map
	 * when delay is 11, counts down the closing curtain and changes gameState. Timing therefore
	 * depends on one paint per frame, and the order of the blocks decides what ends up on top.
	 */
	protected void paint(Graphics mGraphics) {
		// Font is set before anything is drawn so help pages are measured with the font paginate
		// assumed.
		mGraphics.setFont(font);
		// gameState values: 0 splash, 1 image loading, 2 title, 3 scenes chosen by extraFlags, 4
		// the gameMenu menu, 10 map play, 22 help pages, 23 the aboutLines list, 55 closing
		// caption, 60 the menuItemsOptions menu, 70 pause.
		switch (gameState) {
		default:
			break;

		case 0:
			// splash screen: first image, then the second after ten frames
			try {
				// Splash: t0 loads at splashFrame 0 and t1 at 10. The counter advances once per paint,
				// and at 20 the image is released and loading begins. A failed load leaves the
				// previous image.
				if (splashFrame == 0)
					backImages[0] = Image.createImage("/t0.png");
				else if (splashFrame == 10)
					backImages[0] = Image.createImage("/t1.png");
			} catch (Exception e) {

			}
			// White background, then the current splash image at the top left.
			mGraphics.setColor(0xffffff);
			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			mGraphics.drawImage(backImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			// After 20 paints the image is released and state 1 begins, where run loads one image
			// per frame.
			if (++splashFrame >= 20) {
				backImages[0] = null;
				gameState = 1;
			}
			break;
		case 1:
			paintLoading(mGraphics);
			break;

		case 2:
			// Title: image 31 as background, image 33 near the top and image 32 lower down, both
			// centred.
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.drawImage(images[31], 0, 0, 0);
			mGraphics.drawImage(images[33], screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER);
			mGraphics.drawImage(images[32], screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
			int i;
			// curtainPhase entries cycle 0..3. An entry advances on a 1-in-4 random draw, and once
			// it reaches 3 it is redrawn from randomIndex(2) on the next frame. At 3, a random
			// frame is drawn plus a jittering frame 10 px lower.
			for (i = 0; i < 11; i++) {
				if (curtainPhase[i] == 3)
					curtainPhase[i] = (byte) randomIndex(2);
				if (randomIndex(4) == 0)
					curtainPhase[i]++;
				if (curtainPhase[i] == 3) {
					drawTileFrame(mGraphics, 17, 16 * i, 150, 4, 1, randomIndex(2));
					drawTileFrame(mGraphics, 17, 16 * i, 160 + randomIndex(10), 4, 1, 3);
				} else {
					drawTileFrame(mGraphics, 17, 16 * i, 150, 4, 1, curtainPhase[i]);
				}
			}
			break;

		case 3:
			// Scenes 0, 7 and 9 skip this block and reach the scrolling text below; 1 and 2 are
			// drawn scenes, and the remaining values are curtain scenes.
			if (extraFlags != 0 && extraFlags != 7 && extraFlags != 9) {
				if (extraFlags == 1) {
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.drawImage(backBuffer, 0, 0, 0);
					mGraphics.drawImage(images[11], 64, 80, 0);
					// Each flake moves -2 to 2 px sideways and falls 0 to 4 px per paint; x wraps
					// across the 176 px width and y moves back by 102 once past half the height,
					// so the flakes cycle through the top half.
					for (i = 0; i < 10; i++) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(npcPositions[i][0], npcPositions[i][1], 2, 2);
						npcPositions[i][0] += randomIndex(5) - 2;
						if (npcPositions[i][0] < 0)
							npcPositions[i][0] += screenWidth;
						if (npcPositions[i][0] > screenWidth)
							npcPositions[i][0] -= screenWidth;
						npcPositions[i][1] += randomIndex(5);
						if (npcPositions[i][1] > screenHeight / 2)
							npcPositions[i][1] -= screenHeight / 2;
					}
					// Entry 10 animates with tick % 3, drifts -4 to 4 px sideways and rises 3 or 4
					// px per paint, wrapping down by 88 once it passes the top.
					drawTileFrame(mGraphics, 10, npcPositions[10][0], npcPositions[10][1], 3, 1, tick % 3);
					npcPositions[10][0] += randomIndex(9) - 4;
					npcPositions[10][1] -= randomIndex(2) + 3;
					if (npcPositions[10][0] < 0)
						npcPositions[10][0] += screenWidth;
					if (npcPositions[10][0] > screenWidth)
						npcPositions[10][0] -= screenWidth;
					if (npcPositions[10][1] < 0)
						npcPositions[10][1] += 88;
					// curtainPos rises by 1 per frame in this scene, so the panel shows for values
					// 21 to 49, its second 16-character page appears at 35, and after 60 play
					// starts in stage 0 through enterScreen.
					if (curtainPos > 20 && curtainPos < 50)
						drawActionPanel(mGraphics);
					if (curtainPos == 35)
						textOffset += 16;
					if (curtainPos > 60)
						enterScreen(0, true);
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					// Bottom strip; the blinking image 21 is added only in stage 0.
					mGraphics.drawImage(images[34], 0, 176, 0);
					if (stage == 0) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.drawImage(images[21], 8, 183 + tick / 5 % 2, 0);
					}
					break;
				} else if (extraFlags == 2) {
					// Uses the chapter 3 background loaded by applyNextAction 9. From 2 to 29 each
					// pair of curtainPos values places the side bar and icon a pixel apart, giving
					// a small shake; from 30 lines and a caption are added, and at 46 the scene
					// becomes curtain scene 3 from 0.
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.drawImage(backBuffer, 0, -4, 0);
					drawTileFrame(mGraphics, 5, 103, 18, 8, 4, 27);
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.drawImage(images[11], 64, 60, 0);
					if (curtainPos == 2 || curtainPos == 3)
						drawTileFrame(mGraphics, 7, 112, 28, 8, 4, 3);
					if (curtainPos == 4 || curtainPos == 5) {
						drawTileFrame(mGraphics, 7, 111, 28, 8, 8, 3);
						drawTileFrame(mGraphics, 7, 111, 36, 8, 8, 3);
						drawTileFrame(mGraphics, 7, 111, 44, 8, 4, 3);
					}
					if (curtainPos == 6 || curtainPos == 7)
						drawSideBar(mGraphics, 112);
					if (curtainPos == 8 || curtainPos == 9) {
						drawSideBar(mGraphics, 111);
						drawIcon(mGraphics, 110, 22);
					}
					if (curtainPos == 10 || curtainPos == 11) {
						drawSideBar(mGraphics, 110);
						drawIcon(mGraphics, 109, 26);
					}
					if (curtainPos == 12 || curtainPos == 13) {
						drawSideBar(mGraphics, 111);
						drawIcon(mGraphics, 110, 25);
					}
					if (curtainPos == 14 || curtainPos == 15) {
						drawSideBar(mGraphics, 112);
						drawIcon(mGraphics, 111, 30);
					}
					if (curtainPos == 16 || curtainPos == 17) {
						drawSideBar(mGraphics, 110);
						drawIcon(mGraphics, 109, 32);
					}
					if (curtainPos == 18 || curtainPos == 19) {
						drawSideBar(mGraphics, 111);
						drawIcon(mGraphics, 110, 30);
					}
					if (curtainPos == 20 || curtainPos == 21) {
						drawSideBar(mGraphics, 112);
						drawIcon(mGraphics, 111, 30);
					}
					if (curtainPos == 22 || curtainPos == 23) {
						drawSideBar(mGraphics, 111);
						drawIcon(mGraphics, 110, 36);
					}
					if (curtainPos == 24 || curtainPos == 25) {
						drawSideBar(mGraphics, 110);
						drawIcon(mGraphics, 109, 40);
					}
					if (curtainPos == 26 || curtainPos == 27) {
						drawSideBar(mGraphics, 111);
						drawIcon(mGraphics, 110, 42);
					}
					if (curtainPos >= 28) {
						drawSideBar(mGraphics, 112);
						drawIcon(mGraphics, 111, 41);
					}
					if (curtainPos >= 30) {
						mGraphics.setColor(0xffff33);
						mGraphics.drawLine(137, 60, 122, 52);
						mGraphics.drawLine(136, 60, 121, 52);
						mGraphics.drawLine(151, 60, 157, 52);
						mGraphics.drawLine(152, 60, 158, 52);
						if (curtainPos <= 37)
							mGraphics.drawString("啊！", 134, 44, 0);
						else
							mGraphics.drawString("不．", 134, 44, 0);
					}
					if (curtainPos >= 46) {
						extraFlags = 3;
						curtainPos = 0;
					}
					break;
				} else {
					// Only scenes 3, 4, 5, 6 and 8 continue here; any other value draws nothing.
					if (extraFlags != 3 && extraFlags != 4 && extraFlags != 5 && extraFlags != 6 && extraFlags != 8)
						break;
					// trackToPlay is reset to 2 on every frame these scenes are painted.
					trackToPlay = 2;
					// Negative curtainPos is a black lead-in. run adds 2 per frame while below 80,
					// so scene 4 from -24 lands on -20 and later -10, and scene 5 from -34 lands
					// on -30; those even values are the ones tested.
					if (curtainPos < 0 && (extraFlags == 4 || extraFlags == 5)) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0);
						mGraphics.fillRect(0, 0, screenWidth, screenHeight);
						if (curtainPos >= -20 && extraFlags == 4) {
							if (curtainPos == -20) {
								messageBuffer = new StringBuffer("啊！");
								dialogOpen2 = true;
								speaker = 5;
								textLength = 2;
								textOffset = 0;
								highlight = true;
							} else if (curtainPos == -10) {
								messageBuffer = new StringBuffer("不．．．");
								textLength = 4;
								textOffset = 0;
							}
							drawActionPanel(mGraphics);
						} else if (curtainPos >= -30 && extraFlags == 5) {
							if (curtainPos == -30)
								loadDialog(57, false, 9, false);
							drawActionPanel(mGraphics);
						}
					}
					if (extraFlags == 3 && curtainPos == 30)
						loadDialog(19, false, 5, false);
					else if (extraFlags == 4 && curtainPos == 50)
						loadDialog(39, false, 5, false);
					else if (extraFlags == 5 && curtainPos == 60) {
						messageBuffer = new StringBuffer("啊．．啊．．");
						textLength = 6;
						textOffset = 0;
						speaker = 6;
						highlight = true;
					} else if (extraFlags == 6 && curtainPos == 60)
						loadDialog(75, false, 7, true);
					else if (extraFlags == 8 && curtainPos == 30)
						loadDialog(87, false, 8, false);
					// Each scene opens its dialog at an even value that the 2-per-frame steps
					// reach: 30, 50 or 60. While curtainPos is 0 to 127 drawCurtain draws; it
					// keeps pulling 92 back to 91, so 128 is reached only after a confirm in
					// keyPressed sets 93 at the end of the dialog.
					if (curtainPos < 128 && curtainPos >= 0)
						drawCurtain(mGraphics);
					// At exactly 128 the dialog closes and each scene takes its next step: a text
					// card for 3 and 4, screen 7 for 5, a return to map play with objects
					// rewritten for 6, or the final line for 8.
					if (curtainPos == 128) {
						dialogOpen2 = false;
						if (extraFlags == 3)
							loadDialog(20, false, speaker, highlight);
						else if (extraFlags == 4)
							loadDialog(56, false, speaker, highlight);
						else if (extraFlags == 5)
							enterScreen(7, true);
						else if (extraFlags == 6) {
							gameState = 10;
							mapData[4][6][1] = 80;
							mapData[4][6][3] = 11;
							flags[2][1] = 2;
							flags[6][1] = 1;
							flags[7][1] = 1;
							playerPos[0] = 88;
							playerPos[1] = 88;
							speaker = 0;
						} else if (extraFlags == 8)
							loadDialog(88, false, 2, false);
					}
					// Scene 8 stays on a red screen with the panel by pinning curtainPos at 128; a
					// confirm from there leads to state 55.
					if (extraFlags == 8 && curtainPos >= 128) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0xae2133);
						mGraphics.fillRect(0, 0, screenWidth, screenHeight);
						drawActionPanel(mGraphics);
						curtainPos = 128;
						return;
					}
					// From 128 on, scenes 3 and 4 show the text loaded at 128 as 8-character lines
					// on a dark card until 155.
					if (curtainPos >= 128) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0x121547);
						mGraphics.fillRect(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0xffffff);
						if (extraFlags == 3) {
							// Each line shows 8 characters. Scene 3 needs messageBuffer to hold at
							// least 24 characters and scene 4 at least 31, or substring throws.
							mGraphics.drawString(messageBuffer.toString().substring(0, 8), 26, 60, 0);
							mGraphics.drawString(messageBuffer.toString().substring(8, 16), 26, 90, 0);
							mGraphics.drawString(messageBuffer.toString().substring(16, 24), 26, 120, 0);
						} else if (extraFlags == 4) {
							mGraphics.drawString(messageBuffer.toString().substring(0, 8), 26, 45, 0);
							mGraphics.drawString(messageBuffer.toString().substring(8, 16), 26, 75, 0);
							mGraphics.drawString(messageBuffer.toString().substring(16, 24), 26, 105, 0);
							mGraphics.drawString(messageBuffer.toString().substring(24, 31), 26, 135, 0);
						}
					}
					// Twenty-seven frames after 128, scene 3 enters screen 3 and scene 4 screen 5,
					// which returns play to the map.
					if (curtainPos == 155) {
						if (extraFlags == 3) {
							enterScreen(3, true);
							break;
						}
						if (extraFlags == 4)
							enterScreen(5, true);
					}
					break;
				}
			}
			// scrolling story text
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0x121547);
			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0xffffff);
			// Lines are 20 px apart and rise 2 px for each step of curtainPos, which gains 1 per
			// frame here. Scene 0 needs at least 94 characters in messageBuffer: 11 lines of 8 and
			// a final line of 6.
			if (extraFlags == 0) {
				for (i = 0; i < 11; i++) {
					mGraphics.drawString(messageBuffer.toString().substring(i * 8, i * 8 + 8), 30, 96 + 20 * i - curtainPos * 2,
							0);
				}
				mGraphics.drawString(messageBuffer.toString().substring(88, 94), 30, 316 - curtainPos * 2, 0);
			} else {
				if (extraFlags == 7) {
					for (i = 0; i < 3; i++) {
						mGraphics.drawString(messageBuffer.toString().substring(i * 8, i * 8 + 8), 30, 96 + 25 * i - curtainPos * 2,
								0);
					}
					mGraphics.drawString(messageBuffer.toString().substring(24, 28), 30, 171 - curtainPos * 2, 0);
				}
			}
			// Scene 9 draws 10 lines of 8 characters, so messageBuffer needs at least 80 characters.
			if (extraFlags == 9) {
				for (i = 0; i < 10; i++) {
					mGraphics.drawString(messageBuffer.toString().substring(i * 8, i * 8 + 8), 30, 96 + 20 * i - curtainPos * 2,
							0);
				}
			}
			// The top and bottom 40 px are repainted in the background colour, so scrolled text is
			// visible only between y 40 and 163.
			mGraphics.setColor(0x121547);
			mGraphics.fillRect(0, 0, screenWidth, 40);
			mGraphics.fillRect(0, screenHeight - 40, screenWidth, 40);
			if (extraFlags == 0)
				mGraphics.drawImage(images[21], 6, 50 + tick / 5 % 2 * 2, 0);
			// Scene 0 ends after curtainPos 125, about 126 frames, and key 22 in keyPressed runs
			// the same steps early; loadMap reads chapter 3 as scene 1's background. Scene 9 ends
			// after 110 by entering screen 8.
			if (extraFlags == 0) {
				if (curtainPos > 125) {
					curtainPos = 0;
					extraFlags = 1;
					chapter = 3;
					try {
						loadMap();
					} catch (IOException ex) {
					}
					for (i = 0; i < 10; i++) {
						npcPositions[i][0] = (short) randomIndex(screenWidth);
						npcPositions[i][1] = (short) randomIndex(screenHeight / 2);
					}
					npcPositions[10][0] = 70;
					npcPositions[10][1] = 48;
					loadDialog(1, false, speaker, highlight);
					break;
				}
			} else if (extraFlags == 7) {
				// Scene 7 hands over after 50 to a stage 9 cutscene in state 10 that opens with
				// dialog 80.
				if (curtainPos > 50) {
					cutsceneActive = true;
					loadDialog(80, false, 8, false);
					stage = 9;
					gameState = 10;
					break;
				}
			} else if (extraFlags == 9 && curtainPos > 110)
				enterScreen(8, true);
			break;

		case 4:
		case 60: {
			// Both menus share this layout; only the label array differs.
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0x000000);
			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0x66cc99);
			mGraphics.fillRect(screenWidth / 2 - 40, 32, 80, 138);
			mGraphics.setColor(0x000000);
			mGraphics.drawRect(screenWidth / 2 - 40 + 1, 34, 77, 134);
			mGraphics.setColor(0xffff66);
			mGraphics.fillRect(screenWidth / 2 - 40, 170, 80, 1);
			// The clip shows only strips of images[1]. The top band shows image rows 0..32. The
			// lower band is drawn at y 145 but clipped to 178..185, showing image rows 33..40.
			mGraphics.setClip(31, 23, 114, 33);
			mGraphics.drawImage(images[1], 31, 23, 0);
			mGraphics.setClip(31, 178, 114, 8);
			mGraphics.drawImage(images[1], 31, 145, 0);
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.drawImage(images[2], screenWidth / 2, 45, Graphics.TOP | Graphics.HCENTER);
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			String s = new String();
			for (i = 0; i < gameMenu.length; ++i) {

				// Row 3 shows the sound state instead of the empty label stored at that index.
				if (i == 3) {
					if (soundOn)
						s = "声音开启";
					else
						s = "声音关闭";
				} else {

					if (gameState == 4)
						s = gameMenu[i];
					else if (gameState == 60)
						s = menuItemsOptions[i];
				}
				// The selected row is drawn blue and the others white.
				if (i == menuIndex)
					mGraphics.setColor(0x33cc);
				else
					mGraphics.setColor(0xffffff);
				mGraphics.drawString(s, screenWidth / 2, 68 + i * 20, Graphics.TOP | Graphics.HCENTER);

			}
			mGraphics.setColor(0x000000);
			// Alternating black and yellow pixels, one of each per 2 px over 12 px, mark both
			// edges of the selected row.
			for (i = 0; i < 6; i++) {
				mGraphics.fillRect(screenWidth / 2 - 40, 72 + menuIndex * 20 + i * 2, 1, 1);
				mGraphics.fillRect(screenWidth / 2 + 39, 72 + menuIndex * 20 + i * 2, 1, 1);
			}
			mGraphics.setColor(0xffff66);
			for (i = 0; i < 6; i++) {
				mGraphics.fillRect(screenWidth / 2 - 40, 72 + menuIndex * 20 + i * 2 + 1, 1, 1);
				mGraphics.fillRect(screenWidth / 2 + 39, 72 + menuIndex * 20 + i * 2 + 1, 1, 1);
			}
			mGraphics.setColor(0x99cccc);
			// Two-tone pointer at the left of the selected row.
			mGraphics.fillRect(25, 77 + 20 * menuIndex, 8, 1);
			mGraphics.setColor(0xffffff);
			mGraphics.fillTriangle(25, 73 + menuIndex * 20, 25, 77 + 20 * menuIndex, 31, 77 + 20 * menuIndex);
			mGraphics.setColor(0xc0c0c0);
			mGraphics.fillTriangle(25, 78 + menuIndex * 20, 25, 82 + 20 * menuIndex, 31, 78 + 20 * menuIndex);
			break;
		}

		case 10:
			// On the first state 10 paint after a screen or chapter change the map is loaded and
			// nothing is drawn; normal drawing starts with the next paint.
			if (delay == 11) {

				try {
					loadMap();
				} catch (IOException ex) {
				}

				delay = 12;
				break;
			}

			if (!finished) {
				mGraphics.setClip(0, 0, screenWidth, screenHeight);
				if (backBuffer != null)
					mGraphics.drawImage(backBuffer, 0, -4, 0);
				// In stages 5 and 6, while the bag holds certain items their objects are hidden on
				// every paint by setting layer 1 to -1 and clearing the id: items 13, 18 and 17 in
				// chapter 4 (item 2 hides only a tile), item 22 in chapter 5.
				if (stage == 5 || stage == 6) {
					for (int o = 0; o < slotCount; o++) {
						if (chapter == 4) {
							if (slots[o] == 13) {
								mapData[0][8][1] = -1;
								mapData[0][8][3] = 0;
							}
							if (slots[o] == 18) {
								mapData[5][8][1] = -1;
								mapData[5][8][3] = 0;
							}
							if (slots[o] == 17) {
								mapData[6][1][1] = -1;
								mapData[6][1][3] = 0;
							}
							if (slots[o] == 2)
								mapData[5][2][1] = -1;
						} else if (chapter == 5)
							if (slots[o] == 22) {
								mapData[4][4][1] = -1;
								mapData[4][4][2] = 0;
							}
					}

				} else if (stage == 7 && chapter == 4)
					for (int o = 0; o < slotCount; o++) {
						if (slots[o] == 22) {
							mapData[2][1][1] = -1;
							mapData[2][1][3] = 0;
						}
					}
				// Each cell of the 10 by 9 grid is drawn at screen x = j*16+16 and y = i*16+12,
				// matching the -4 offset of backBuffer. Layer 1 selects the tile. -1 and 66 draw
				// nothing.
				for (i = 0; i < 10; i++)
					for (int j = 0; j < 9; j++) {
						// Per-stage nudges for particular tile ids: m_iPlayer1Ofs is added to the
						// tile's y and m_iPlayer2Ofs to its x, for that cell only.
						int m_iPlayer1Ofs = 0;
						int m_iPlayer2Ofs = 0;
						if (stage < 3) {
							if (mapData[i][j][1] == 1)
								m_iPlayer1Ofs = 8;
							else if (mapData[i][j][1] == 0)
								m_iPlayer1Ofs = 5;
							else if (mapData[i][j][1] == 15) {
								m_iPlayer1Ofs = 5;
								m_iPlayer2Ofs = 3;
							} else if (mapData[i][j][1] == 30)
								m_iPlayer1Ofs = 5;
						} else if (stage == 3 || stage == 4 || (stage == 7 && (chapter == 1 || chapter == 2))) {
							if (mapData[i][j][1] == 3)
								m_iPlayer1Ofs = 4;
							else if (mapData[i][j][1] == 17) {
								m_iPlayer1Ofs = 3;
								m_iPlayer2Ofs = -2;
							}
						} else {
							if (stage == 5 || stage == 6 || (stage == 7 && (chapter == 4 || chapter == 5))) {
								if (mapData[i][j][1] == 47) {
									m_iPlayer2Ofs = -10;
									m_iPlayer1Ofs = 1;
								}
								if (mapData[i][j][1] == 31)
									m_iPlayer1Ofs = -3;
								if (mapData[i][j][1] == 48)
									m_iPlayer1Ofs = -4;
								if (mapData[i][j][1] == 16)
									m_iPlayer1Ofs = -4;
							} else if (stage == 8) {
								if (mapData[i][j][1] == 55)
									m_iPlayer1Ofs = -3;
								if (mapData[i][j][1] == 71)
									m_iPlayer2Ofs = -6;
								// In stage 8, tile 24 with flags[3][1] set is replaced by image 5
								// rotated through drawFlipped inside a 16 px clip at 64, 92, and
								// continue skips its normal draw.
								if (mapData[i][j][1] == 24 && flags[3][1] == 1) {
									mGraphics.setClip(64, 92, 16, 16);
									drawFlipped(mGraphics, images[5], 16, -20, Graphics.TOP | Graphics.LEFT, ANGLE_90);
									continue;
								}
							} else if (stage == 10) {
								if (mapData[i][j][1] == 11)
									m_iPlayer1Ofs = 4;
								if (mapData[i][j][1] == 47) {
									m_iPlayer1Ofs = -3;
									m_iPlayer2Ofs = -3;
								}
							} else if (stage == 11) {
								// In stage 11, tile 78 is not drawn once flags[2][1] is 1.
								if (mapData[i][j][1] == 78 && flags[2][1] == 1)
									continue;
							}
						}
						// Worked example: id 45 lies in 30..60, so sheet 7 frame 15 is drawn,
						// which drawTileFrame finds at column 7, row 1 of the 8 by 4 grid.
						if (mapData[i][j][1] >= 0 && mapData[i][j][1] < 30)
							drawTileFrame(mGraphics, 5, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 8, 4,
									mapData[i][j][1]);
						else if (mapData[i][j][1] > 29 && mapData[i][j][1] < 61)
							drawTileFrame(mGraphics, 7, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 8, 4,
									mapData[i][j][1] - 30);
						else if (mapData[i][j][1] > 60 && mapData[i][j][1] < 66) {
							if (images[20] != null)
								drawTileFrame(mGraphics, 20, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 5, 1,
										mapData[i][j][1] - 61);
						} else if (mapData[i][j][1] > 66 && mapData[i][j][1] < 72 && i < 9) {
							if (mapData[i][j][1] == mapData[i + 1][j][1])
								drawTileFrame(mGraphics, 19, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 5,
										1, mapData[i][j][1] - 67);
						} else if (mapData[i][j][1] > 71 && mapData[i][j][1] < 75 & i < 9) {
							if (mapData[i][j][1] == mapData[i + 1][j][1])
								drawTileFrame(mGraphics, 16, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 3,
										1, mapData[i][j][1] - 72);
						} else if (mapData[i][j][1] == 75 && i < 9) {
							if (mapData[i][j][1] == mapData[i + 1][j][1]) {
								mGraphics.setClip(0, 0, screenWidth, screenHeight);
								mGraphics.drawImage(images[11], j * 16 + 16, i * 16 + 16 - 4, 0);
							}
						} else if (mapData[i][j][1] == 76 && i < 9 && j < 8) {
							if (mapData[i][j][1] == mapData[i + 1][j + 1][1]) {
								mGraphics.setClip(0, 0, screenWidth, screenHeight);
								mGraphics.drawImage(images[22], j * 16 + 16, i * 16 + 16 - 4, 0);
							}
						} else if (mapData[i][j][1] == 77) {
							drawTileFrame(mGraphics, 14, j * 16 + 16, i * 16 + 16 - 4, 2, 1, mapData[i][j][1] - 77);
						} else if (mapData[i][j][1] == 78) {
							mGraphics.setClip(0, 0, screenWidth, screenHeight);
							mGraphics.drawImage(images[12], j * 16 + 16, i * 16 + 16 - 4, 0);
						} else if (mapData[i][j][1] == 79 || mapData[i][j][1] == 80)
							drawTileFrame(mGraphics, 13, j * 16 + 16, i * 16 + 16 - 4, 2, 1, mapData[i][j][1] - 79);
					}

				// Stage-specific overlays drawn on top of the tiles.
				switch (stage) {
				case 0:
					if (mapData[2][5][3] == 6)
						drawTileFrame(mGraphics, 6, 96, 44, 6, 1, 4);
					break;

				case 1:
				case 2:
					if (flags[2][1] != 1)
						break;
					drawTileFrame(mGraphics, 5, 39, 21, 8, 4, 27);
					break;

				case 3:
				case 4:
					if (chapter == 1)
						drawTileFrame(mGraphics, 5, 39, 21, 8, 4, 27);
					if (mapData[4][7][3] == 2 && chapter == 1)
						drawTileFrame(mGraphics, 7, 129, 68, 8, 4, 8);
					// Cell marker 24 gives a 3 px light that switches between white and grey every
					// 5 frames; marker 23 gives a 1 by 2 px light that is yellow for one step in
					// three.
					if (mapData[3][2][3] == 24) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (tick / 5 % 2 == 0)
							mGraphics.setColor(0xffffff);
						else
							mGraphics.setColor(0xaaaaaa);
						mGraphics.fillRect(54, 66, 3, 3);
					}
					if (mapData[3][2][3] == 23) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (tick / 5 % 3 == 0)
							mGraphics.setColor(0xffff00);
						else
							mGraphics.setColor(0x777777);
						mGraphics.fillRect(55, 66, 1, 2);
					}
					// In chapter 1, while flags[6][1] is 0, a block at 135, 34 flickers between
					// two orange tones every 5 frames.
					if (flags[6][1] == 0 && chapter == 1) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (tick / 5 % 2 == 0)
							mGraphics.setColor(0xf04f32);
						else
							mGraphics.setColor(0xeeaa3b);
						mGraphics.fillRect(136, 34, 16, 1);
						mGraphics.fillRect(135, 35, 18, 6);
						mGraphics.fillRect(135, 41, 5, 1);
						mGraphics.fillRect(148, 41, 5, 1);
					}
					break;

				case 5:
				case 6:
					if (chapter == 4) {
						drawTileFrame(mGraphics, 5, 64, 35, 8, 4, 13);
						if (flags[6][1] == 1)
							drawTileFrame(mGraphics, 5, 48, 24, 8, 4, 16);
					}
					break;

				case 7:
					if (chapter == 3) {
						drawTileFrame(mGraphics, 5, 103, 18, 8, 4, 27);
						drawTileFrame(mGraphics, 5, 135, 50, 8, 4, 27);
						if (mapData[7][2][1] != 23) {
							mGraphics.setClip(0, 0, screenWidth, screenHeight);
							drawTileFrame(mGraphics, 5, 53, 108, 8, 4, 21);
							drawTileFrame(mGraphics, 5, 55, 99, 8, 4, 30 + tick / 2 % 2);
						}
					}
					if (chapter == 1)
						drawTileFrame(mGraphics, 5, 39, 21, 8, 4, 27);
					if (chapter == 4) {
						drawTileFrame(mGraphics, 5, 64, 35, 8, 4, 13);
						if (flags[6][1] == 1)
							drawTileFrame(mGraphics, 5, 48, 24, 8, 4, 16);
					}
					break;

				case 8:
					if (flags[2][1] == 1) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						// Three copies of image 27 shift 4 px right and 1 px up through the three
						// steps of tick / 2 % 3; the third copy is left out on step 2.
						mGraphics.drawImage(images[27], 42 + tick / 2 % 3 * 4 + 16, 66 - tick / 2 % 3 * 1 + 16 - 4, 0);
						mGraphics.drawImage(images[27], 54 + tick / 2 % 3 * 4 + 16, 63 - tick / 2 % 3 * 1 + 16 - 4, 0);
						if (tick / 2 % 3 != 2)
							mGraphics.drawImage(images[27], 66 + tick / 2 % 3 * 4 + 16, 60 - tick / 2 % 3 * 1 + 16 - 4, 0);
					}
					// Shown for half of every 10 frames while flags[5][1] is 1 and no closing
					// curtain is running.
					if (flags[5][1] == 1 && tick % 10 < 5 && closingCountdown == 0) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0xffff33);
						mGraphics.drawLine(139, 54, 135, 46);
						mGraphics.drawLine(138, 54, 134, 46);
						mGraphics.drawLine(154, 54, 158, 46);
						mGraphics.drawLine(155, 54, 159, 46);
						mGraphics.drawString("R...R", 139, 38, 0);
					}
					// Sheet 26 frame 0 marks that flags[4][1] has moved past 0.
					if (flags[4][1] > 0)
						drawTileFrame(mGraphics, 26, 96, 28, 3, 1, 0);
					break;

				case 10:
					drawTileFrame(mGraphics, 6, 26, 113, 6, 1, 2);
					drawTileFrame(mGraphics, 5, 48, 129, 8, 4, 13);
					if (mapData[8][2][3] == 17) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (tick / 4 % 2 == 0)
							mGraphics.setColor(0xffffff);
						else
							mGraphics.setColor(0xaaaaaa);
						mGraphics.fillRect(53, 146, 4, 2);
					}
					break;

				default:
					break;
				}
				// With dialogOpen set in chapter 2, images[24] is tiled as a 2 by 2 grid of 88 px
				// over the whole map.
				if (dialogOpen && chapter == 2) {
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					for (i = 0; i < 2; i++)
						for (int j = 0; j < 2; j++)
							mGraphics.drawImage(images[24], 88 * i, 88 * j - 4, 0);
				}
				// overlayFrame runs frames 0..2 of sheet 26, advancing on even ticks and capped at 3. At
				// 3 the full-screen overlay is tiled in a 2 by 2 grid of 88 px.
				if (overlayFrame > 0 && chapter == 6) {
					drawTileFrame(mGraphics, 26, 80, 28, 3, 1, overlayFrame - 1);
					if (tick % 2 == 0)
						overlayFrame++;
					if (overlayFrame > 3)
						overlayFrame = 3;
					if (overlayFrame == 3) {
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						for (i = 0; i < 2; i++)
							for (int j = 0; j < 2; j++)
								mGraphics.drawImage(images[28], 88 * i, 88 * j - 4, 0);
					}
				}
				// The strip is left out in chapters 3 and 5, and in stage 8 while the cutscene
				// tick is 101 to 159, the span when the walking sprite passes behind it.
				if (playerPos[1] < 128) {
					if (stage != 8 || !cutsceneActive || tick <= 100 || tick >= 160)
						if (chapter != 3 && chapter != 5) {
							mGraphics.setClip(0, 0, screenWidth, screenHeight);
							mGraphics.drawImage(bottomBar, 0, 140, 0);
						}
				}
				// The player is hidden while any box or a cutscene is up. On a cell whose layer 2
				// id is 0 or 1 and layer 3 id is 0 frame 0 is drawn, otherwise frame 1 bobbing 1
				// px. At 88, 88 the sprite lands at 97, 93.
				if (!dialogOpen2 && !cutsceneActive && !choiceOpen && !inventoryOpen && !rewardOpen && !confirmOpen)
					if ((mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 0 || mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 1)
							&& mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 0)
						drawTileFrame(mGraphics, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16 - 4, 4, 1, 0);
					else
						drawTileFrame(mGraphics, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16 - tick / 5 % 2 - 4, 4, 1, 1);
				mGraphics.setClip(0, 0, screenWidth, screenHeight);
				// Bottom strip, then the stage's panel icon from sheet 3; stage 0 shows the
				// blinking image 21 instead.
				mGraphics.drawImage(images[34], 0, 172, 0);
				if (stage == 0) {
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.drawImage(images[21], 8, 183 + tick / 5 % 2 - 4, 0);
				} else if (stage == 1 || stage == 2 || stage == 7 || stage == 10 || stage == 11 || stage == 9)
					drawTileFrame(mGraphics, 3, 1, 172, 8, 1, 6);
				else if (stage == 3 || stage == 4)
					drawTileFrame(mGraphics, 3, 1, 172, 8, 1, 3);
				else if (stage == 5 || stage == 6)
					drawTileFrame(mGraphics, 3, 1, 172, 8, 1, 4);
				else if (stage == 8)
					if (flags[6][1] == 0)
						drawTileFrame(mGraphics, 3, 1, 172, 8, 1, 2);
					else if (flags[6][1] > 0)
						drawTileFrame(mGraphics, 3, 1, 172, 8, 1, 0);
				String s;
				// Room title picked by chapter; chapters outside 0 to 7 give null.
				if (chapter == 0)
					s = "博士的房间";
				else if (chapter == 1)
					s = "海斯基的房间";
				else if (chapter == 2)
					s = "桑 拿 房";
				else if (chapter == 3)
					s = "室外雪地";
				else if (chapter == 4)
					s = "艾黎萨的房间";
				else if (chapter == 5)
					s = "阁  楼";
				else if (chapter == 6)
					s = "基辅的房间";
				else if (chapter == 7)
					s = "医  院";

				else
					s = null;
				mGraphics.setClip(0, 0, screenWidth, screenHeight);
				drawOutlinedText(mGraphics, s, screenWidth / 2, 180, 0x9edad7, 0x0a63e5, Graphics.TOP | Graphics.HCENTER);
				// Boxes are drawn in this order, so the yes/no prompt sits above a reward box, the
				// inventory and the dialog panel.
				if (choiceOpen)
					drawMenu(mGraphics);
				if (dialogOpen2)
					drawActionPanel(mGraphics);
				if (inventoryOpen)
					drawInventory(mGraphics);
				if (rewardOpen)
					drawReward(mGraphics, eventId);
				if (confirmOpen)
					drawConfirmDialog(mGraphics);
			}
			// Cutscene drawing runs even when finished hides the map, so frame cutscenes keep
			// animating.
			if (cutsceneActive) {
				if (stage == 0) {
					// Sheet 23 alternates frames 5 and 6 every 5 frames, and frame 1 appears at a
					// second spot for ticks 16 to 34.
					drawTileFrame(mGraphics, 23, 67, 27, 7, 1, 5 + tick / 5 % 2);
					if (tick > 15 && tick < 35)
						drawTileFrame(mGraphics, 23, 101, 34, 7, 1, 1);
					// At tick 35 the cell markers are cleared and dialog scriptLine 3 opens. After
					// 46 the tick is wound back to 35, looping the panel.
					if (tick == 35) {
						mapData[2][5][3] = 0;
						mapData[3][5][3] = 0;
						scriptLine = 3;
						loadDialog(scriptLine, true, 8, true);
					}
					if (tick > 46) {
						drawActionPanel(mGraphics);
						tick = 35;
					}
				} else if (stage == 1 || stage == 3 || stage == 5 || stage == 6) {
					// A white square with a yellow cross grows in two-frame steps, 5, 10, 20, 40
					// and 80 px, over ticks 0 to 9. From tick 6 messageBuffer is set to null so
					// the first confirm after the panel appears loads the opening line.
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					if (tick == 0 || tick == 1) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(80, 42, 5, 5);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(80, 42, 5, 1);
						mGraphics.fillRect(80, 46, 5, 1);
						mGraphics.fillRect(83, 42, 1, 5);
					}
					if (tick == 2 || tick == 3) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(76, 40, 10, 10);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(76, 40, 10, 2);
						mGraphics.fillRect(76, 48, 10, 2);
						mGraphics.fillRect(82, 40, 2, 10);
					}
					if (tick == 4 || tick == 5) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(70, 37, 20, 20);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(70, 37, 20, 3);
						mGraphics.fillRect(70, 54, 20, 3);
						mGraphics.fillRect(82, 37, 3, 20);
					}
					if (tick == 6 || tick == 7) {
						messageBuffer = null;
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(56, 30, 40, 40);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(56, 30, 40, 5);
						mGraphics.fillRect(56, 65, 40, 5);
						mGraphics.fillRect(80, 30, 5, 40);
					}
					if (tick == 8 || tick == 9) {
						messageBuffer = null;
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(30, 18, 80, 80);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(30, 18, 80, 10);
						mGraphics.fillRect(30, 88, 80, 10);
						mGraphics.fillRect(78, 18, 10, 80);
					}
					// From tick 10 finished is set and drawFrame fills the upper area; winding
					// tick back from 51 to 10 keeps it animating and away from the wrap at 400 in
					// run.
					if (tick >= 10) {
						finished = true;
						drawFrame(mGraphics);
					}
					if (tick > 50) {
						tick = 10;
					}
				} else if (stage == 8) {
					// Stage 8 timeline: four lines at ticks 1, 26, 51 and 76 alternate speakers 4
					// and 6, the panel closes at 100, the sprite walks from 101 to 159, and five
					// more lines come between 141 and 245.
					if (tick == 1)
						loadDialog(63, true, 4, true);
					else if (tick == 26)
						loadDialog(64, true, 6, true);
					else if (tick == 51)
						loadDialog(65, true, 4, true);
					else if (tick == 76)
						loadDialog(66, true, 6, true);
					if (tick == 100)
						dialogOpen2 = false;
					if (tick == 141)
						loadDialog(67, true, 4, true);
					else if (tick == 166)
						loadDialog(68, true, 6, true);
					else if (tick == 191)
						loadDialog(69, true, 6, true);
					else if (tick == 220)
						loadDialog(70, true, 4, true);
					else if (tick == 245) {
						loadDialog(71, true, 6, true);
					}
					if (tick > 100 && tick < 130)
						drawTileFrame(mGraphics, 25, cPos[0] + 16, cPos[1] + 41, 3, 1, tick % 3);
					else if (tick >= 130 && tick < 160)
						drawMirroredFrame(mGraphics, 25, cPos[0] + 16, cPos[1] + 41, 3, 1, tick % 3);
					if (tick < 230)
						drawTileFrame(mGraphics, 6, 140, 57, 6, 1, 1);
					else
						drawTileFrame(mGraphics, 13, 138, 72, 2, 1, 0);
					if (tick > 140 && tick < 175)
						drawTileFrame(mGraphics, 26, longPos[0] + 32, longPos[1] + 12, 3, 1, 1);
					else if (tick >= 175 && tick < 230)
						drawTileFrame(mGraphics, 26, longPos[0] + 32, longPos[1] + 12, 3, 1, 2);
					if (tick > 100 && tick < 120)
						cPos[0] += 2;
					else if (tick >= 120 && tick < 130) {
						cPos[0] += 1;
						cPos[1] -= 3;
					} else if (tick >= 130 && tick < 160)
						cPos[0] -= 2;
					// At tick 112 the object in row 9 column 1 is removed; at 130 flags[3][1]
					// becomes 1, which makes paint draw tile 24 rotated from then on.
					if (tick == 112) {
						mapData[9][1][1] = -1;
						mapData[9][1][3] = 0;
					} else if (tick == 130)
						if (flags[3][1] == 0)
							flags[3][1] = 1;
					if (tick > 140 && tick < 175) {
						longPos[0] += 1;
						longPos[1] -= 1;
					} else if (tick >= 175 && tick < 230) {
						longPos[0] += 1;
						if (tick % 2 == 0)
							longPos[1] += 1;
					}
					// At 270 the closing curtain starts with nextAction 2 and tick is held at 269,
					// so run brings it back to 270 each frame while closingCountdown, above 0,
					// prevents a second start. applyNextAction 2 sets 271, and the branch below
					// then pins tick at 270 behind a black screen.
					if (tick == 270) {
						if (closingCountdown == 0) {
							closingCountdown = 10;
							nextAction = 2;
						}
						tick = 269;
					}
					if (tick > 270) {
						dialogOpen2 = false;
						tick = 270;
						mGraphics.setClip(0, 0, screenWidth, screenHeight);
						mGraphics.setColor(0);
						mGraphics.fillRect(0, 0, screenWidth, screenHeight);
						drawActionPanel(mGraphics);
					}
				} else if (stage == 9) {
					// Stage 9 is a black screen with only the dialog panel.
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.setColor(0);
					mGraphics.fillRect(0, 0, screenWidth, screenHeight);
					drawActionPanel(mGraphics);
				} else if (stage == 11) {
					// Image 12 slides 2 px left per tick with a 1 px bob; at tick 30 the closing
					// curtain starts with nextAction 8, which leads to state 55.
					mGraphics.setClip(0, 0, screenWidth, screenHeight);
					mGraphics.drawImage(images[12], 80 - tick * 2, 80 + tick % 2, 0);
					// Stage 11 starts the closing curtain at tick 30 with nextAction 8.
					if (tick == 30) {
						closingCountdown = 10;
						nextAction = 8;
					}
				}
			}
			// closing curtain stripes before the next action
			if (closingCountdown > 0) {
				// Ten black stripes 18 px apart widen by 2 px per paint. At countdown 10 each is 1
				// px wide at 9 + 18i; at countdown 1 each is 19 px wide from 18i, so together they
				// cover the width just before applyNextAction runs.
				mGraphics.setClip(0, 0, screenWidth, screenHeight);
				mGraphics.setColor(0);
				for (i = 0; i < 10; i++)
					mGraphics.fillRect(9 + 18 * i - (10 - closingCountdown), 0, 1 + 2 * (10 - closingCountdown), screenHeight);
				// In stage 11 with storyBranch 2, lines and a caption are drawn over the stripes.
				if (stage == 11 && storyBranch == 2) {
					mGraphics.setColor(0xffff33);
					mGraphics.drawLine(105, 48, 90, 40);
					mGraphics.drawLine(104, 48, 89, 40);
					mGraphics.drawLine(119, 48, 125, 40);
					mGraphics.drawLine(120, 48, 126, 40);
					mGraphics.drawString("啊！", 102, 32, 0);
				}
				closingCountdown--;
				if (closingCountdown == 0)
					applyNextAction();
			}
			break;

		case 22:
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			// drawPage gets the same 100 by 100 area that loadHelp passed to paginate, so rows
			// split at the stored page starts.
			drawPage(mGraphics, 38, 70, 100, 100, helpPage);
			break;

		case 23:

			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0xffffff);
			for (i = 0; i < aboutLines.length; i++) {
				mGraphics.drawString(aboutLines[i], 5, 10 + i * 15, 0);
			}
			break;

		case 55:
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0);
			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			// storyBranch 3 selects the ending caption. Any other value shows the game-over
			// caption.
			if (storyBranch == 3)
				drawOutlinedText(mGraphics, "剧  终", screenWidth / 2, screenHeight / 2 - 8, 0xf209ff, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			else
				drawOutlinedText(mGraphics, "游戏结束", screenWidth / 2, screenHeight / 2 - 8, 0xf209ff, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			break;

		case 70:
			mGraphics.setClip(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0);
			mGraphics.fillRect(0, 0, screenWidth, screenHeight);
			mGraphics.setColor(0xffffff);
			// Pause screen; code 22 in keyPressed returns to pausedState.
			mGraphics.drawString("游戏暂停...", screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
			mGraphics.drawString("按右软键返回", screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
			break;

		}

		if (dialogState != 0) {
			final StringBuffer sb = new StringBuffer();

			switch (dialogState) {
			case 1:
				sb.append("使用");
				break;
			default:
				break;
			}
			int x = 5;
			int k = 38;
			if (dialogMode != 0 && dialogMode != 2 && dialogMode == 1) {
			}
		}
	}

	/**
	 * Handles one key press. Negative codes are folded to positive so the same case labels match
	 * either sign. Codes compared: 1 up, 6 down, 2 left, 5 right (in play also the matching number
	 * keys), KEY_NUM5 or 20 to confirm, 21 and 22 for the menu and back actions, KEY_STAR to
	 * toggle the inventory.
	 */
	protected final void keyPressed (int key)  {
		if (key < 0) {
			key = -key;
		}

		// Confirm is taken at most once per frame; a repeat before run re-arms running is dropped.
		if (key == KEY_NUM5 || key == 20) {
			if (!running) {
				return;
			}

			running = false;
		}

		// inputLocked and busy drop every key.
		if (inputLocked) {
			return;
		}
		if (busy) {
			return;
		}
		// While a dialogState box is up it takes every key, and nothing else is handled.
		if (dialogState != 0) {
			if (dialogMode == 0 && dialogState != 13) {
				dialogState = 0;
			} else if (dialogMode == 1) {
				if (key == 5) {
					dialogYes = false;
				} else if (key == 2) {
					dialogYes = true;
				}
			}
			return;
		}

		switch(gameState) {
			case 2:
				// Any key leaves the title, loads the four music players and frees the three title
				// images.
				gameState = 4;
				tick = 0;
				loadMusic();
				images[31] = null;
				images[32] = null;
				images[33] = null;
				break;
			case 3:
				// Code 22 skips scene 0 with the same steps paint runs at its natural end. In
				// scene 1 chapter is 3, so the chapter test passes and play starts at once in
				// stage 0.
				if (key == 22) {
					if (extraFlags == 0) {
						curtainPos = 0;
						extraFlags = 1;
						chapter = 3;

						try {
							loadMap();
						} catch (IOException ignored) {
						}

						for(int i = 0; i < 10; ++i) {
							npcPositions[i][0] = (short)randomIndex(screenWidth);
							npcPositions[i][1] = (short)randomIndex(screenHeight / 2);
						}

						npcPositions[10][0] = 70;
						npcPositions[10][1] = 48;
						loadDialog(1, false, speaker, highlight);
					} else if (extraFlags == 1 && chapter != 0) {
						enterScreen(0, true);
					}
				}

				// Confirm is taken only once a scene's dialog has begun, 2 past its trigger value.
				// For a 40-character line the first two presses page to offsets 16 and 32, the
				// third finds 8 left and sets curtainPos to 93, releasing the curtain hold; in
				// scene 8 a press from 93 on ends in state 55.
				if (key == KEY_NUM5 || key == 20) {
					if (extraFlags == 3 && curtainPos > 32 || extraFlags == 4 && curtainPos > 52 || (extraFlags == 5 || extraFlags == 6) && curtainPos > 62 || extraFlags == 8 && curtainPos > 32) {
						if (textLength - textOffset > 16) {
							textOffset = (byte) (textOffset + 16);
						} else if (curtainPos < 93) {
							curtainPos = 93;
						} else if (extraFlags == 8) {
							gameState = 55;
						}
					}
				}
				break;
			case 4:
				// Menu keys: 6 and 1 move the cursor with wrap-around over the five entries, and
				// code 21 leaves for the in-game menu only when canResume allows it.
				if (key != 22 && key != 20) {
					if (key == 6) {
						++menuIndex;
						if (menuIndex > gameMenu.length - 1) {
							menuIndex = 0;
						}
						return;
					}

					if (key == 1) {
						--menuIndex;
						if (menuIndex < 0) {
							menuIndex = gameMenu.length - 1;
						}
						return;
					}

					if (key == 21 && canResume) {
						gameState = 60;
						menuIndex = 0;
						menuOffset = 0;
						return;
					}
				} else {
					// Codes 22 and 20 run the selected entry: new game, load save, help, sound
					// toggle or quit.
					switch(menuIndex) {
						case 0:
							// A new game clears the bag, loads record range 0 and opens scene 0 of
							// state 3 with dialog 0 as its scrolling text and track 0.
							stage = 0;
							extraFlags = 0;

							for(int i = 0; i < slotCount; ++i) {
								slots[i] = 0;
							}

							loadObjectRecords(0);
							gameState = 3;
							tick = 0;
							loadDialog(0, false, speaker, highlight);
							trackToPlay = 0;
							break;
						case 1:
							loadSave();
							break;
						case 2:
							loadHelp();
							break;
						case 3:
							soundOn = !soundOn;
							if (!soundOn) {
								stopMusic();
							}
							break;
						case 4:
							stopMusic();
							netKill.quitApp();
							break;
						default:
							break;
					}

					// The cursor returns to the top after any entry has run.
					menuIndex = 0;
				}
				break;
			case 10:
				// Gameplay keys are taken only while delay is 12. Every place that sets closingCountdown
				// also sets nextAction, so while closingCountdown is above 0 a timed switch is pending and
				// keys are dropped.
				if (delay == 12) {
					if (closingCountdown > 0) {
						return;
					}

					// Code 22 pauses play, storing gameState so state 70 can return to it.
					if (key == 22) {
						pausedState = gameState;
						gameState = 70;
						stopMusic();
						return;
					}

					// While confirmOpen is set, left and right flip dialogChoice between 0 and 1.
					// Confirm closes the prompt and calls applyState only for choice 0.
					if (confirmOpen) {
						if (key == 2 || key == 5 || key == KEY_NUM4 || key == KEY_NUM6) {
							dialogChoice = (byte)(1 - dialogChoice);
						}

						if (key == KEY_NUM5 || key == 20) {
							if (dialogChoice == 0) {
								applyState();
								confirmOpen = false;
							} else {
								confirmOpen = false;
							}
						}
						return;
					}

					// KEY_STAR toggles the inventory only when no other box or cutscene is up;
					// opening it resets picks and cursors.
					if (!choiceOpen && !dialogOpen2 && !rewardOpen && !cutsceneActive && key == KEY_STAR) {
						inventoryOpen = !inventoryOpen;
						if (inventoryOpen) {
							resetInput();
						}
					}

					if (!choiceOpen && !dialogOpen2 && !rewardOpen && !inventoryOpen && !cutsceneActive) {
						// Code 21 opens the in-game menu.
						if (key == 21) {
							gameState = 60;
							return;
						}
						if (key == 2 || key == KEY_NUM4) {
							actionCode = 3;
						}
						if (key == 5 || key == KEY_NUM6) {
							actionCode = 4;
						}
						if (key == 1 || key == KEY_NUM2) {
							actionCode = 1;
						}
						if (key == 6 || key == KEY_NUM8) {
							actionCode = 2;
						}
						// Moves once straight away; run repeats the move each frame until the key
						// is released.
						movePlayer(actionCode);
						// Confirm opens the choice menu only on a cell with a non-zero layer 2 or
						// layer 3 id, read after the move above.
						if (key != KEY_NUM5 && key != 20
								|| mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 0 && mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 0) {
							break;
						}
						choiceOpen = true;
						choiceIndex = 0;
						break;
					}

					// In the choice menu, left and right wrap through 0 to 2; confirm closes on 2,
					// examines the current cell on 0 and opens the inventory on 1.
					if (choiceOpen) {
						if (key == 2 || key == KEY_NUM4) {
							--choiceIndex;
							if (choiceIndex < 0) {
								choiceIndex = 2;
							}
						}

						if (key == 5 || key == KEY_NUM6) {
							++choiceIndex;
							if (choiceIndex > 2) {
								choiceIndex = 0;
							}
						}

						if (key == KEY_NUM5 || key == 20) {
							if (choiceIndex == 2) {
								choiceOpen = false;
								break;
							}

							if (choiceIndex == 0) {
								examinedId = 0;
								// Layer 3 wins over layer 2. examinedId remembers the id so the
								// checks after the dialog can react to what was examined.
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] != 0) {
									handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], 0, 0);
									examinedId = mapData[playerPos[1] / 16][playerPos[0] / 16][3];
								} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] != 0) {
									handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], 0, 0);
									examinedId = mapData[playerPos[1] / 16][playerPos[0] / 16][2];
								}
							} else if (choiceIndex == 1) {
								resetInput();
								inventoryOpen = true;
								choiceOpen = false;
							}
						}
						break;
					}

					// Only confirm acts on the dialog panel.
					if (dialogOpen2) {
						if (key != KEY_NUM5 && key != 20) {
							break;
						}
						// The last page is up once 16 or fewer characters remain; before that each
						// confirm shows the next 16.
						if (textLength - textOffset <= 16) {
							if (cutsceneActive) {
								// Stage 0 intro: each page advances scriptLine, using speaker type
								// 1 on even frames and 8 on odd ones, until frame 6 enters screen
								// 1.
								if (stage == 0) {
									if (scriptLine == 6) {
										enterScreen(1, true);
										return;
									}
									scriptLine = (byte)(scriptLine + 1);
									if (scriptLine % 2 == 0) {
										speaker = 1;
									} else {
										speaker = 8;
									}

									loadDialog(scriptLine, false, speaker, highlight);
								}
								break;
							}

							// Closing the panel runs checks on the cell the player stands on, the
							// flags and the line just shown. A reward puts the item into the first
							// empty slot and returns; if no slot is empty, the later checks still
							// run.
							speaker = 0;
							highlight = false;
							dialogOpen2 = false;

							// Stage 0: examining object 9 for the first time gives item 10.
							if (stage == 0) {
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9 && flags[9][1] == 0) {
									rewardOpen = true;
									eventId = 10;
									flags[9][1] = 1;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 10;
											return;
										}
									}
								}
								break;
							}

							// The nested tests route by stage: 7, 8, 10 and 11 are handled inside,
							// stages 5 and 6 by the block after it, stages 3 and 4 by the next,
							// and stages 1 and 2 by the last one.
							if (stage != 1 && stage != 2) {
								if (stage != 3 && stage != 4) {
									if (stage != 5 && stage != 6) {
										if (stage == 7) {
											// Stage 7 chapter 3: layer 2 id 4 with an empty first
											// slot offers state 7; object 5 sets its flag on the
											// first visit and gives item 12 on the second, which
											// the reward handler chains to 13 and 14.
											if (chapter == 3) {
												if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 4 && slots[0] == 0) {
													requestState(7, "进入");
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5) {
													if (flags[5][1] == 0) {
														flags[5][1] = 1;
													} else if (flags[5][1] == 1) {
														flags[5][1] = 2;
														rewardOpen = true;
														eventId = 12;

														for(int i = 0; i < slotCount; ++i) {
															if (slots[i] == 0) {
																slots[i] = 12;
																return;
															}
														}
													}
												}

												// Dialog 61, loaded from the inventory check, ends
												// with the closing curtain and nextAction 11,
												// scrolling scene 9.
												if (dialogId == 61) {
													closingCountdown = 10;
													nextAction = 11;
												}
												break;
											}

											// Chapters 4 and 5 of stage 7: stair cells offer
											// states 4 and 5, and further objects offer prompts or
											// give items depending on their flags.
											if (chapter != 1 && chapter != 2) {
												if (chapter != 4 && chapter != 5) {
													break;
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 6) {
													requestState(4, "上楼");
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 33) {
													requestState(5, "下楼");
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 19 && flags[19][1] == 2) {
													requestState(9, "离开");
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 22) {
													rewardOpen = true;
													eventId = 22;

													for(int i = 0; i < slotCount; ++i) {
														if (slots[i] == 0) {
															slots[i] = 22;
															return;
														}
													}
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 26 && flags[26][1] == 1) {
													requestState(11, "推动");
												}

												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 34 && flags[34][1] == 1) {
													flags[34][1] = 2;
													rewardOpen = true;
													eventId = 35;
													flags[19][1] = 2;

													for(int i = 0; i < slotCount; ++i) {
														if (slots[i] == 0) {
															slots[i] = 35;
															return;
														}
													}
												}
												break;
											}

											// Chapters 1 and 2 of stage 7: doors offer states 1
											// and 2, and layer 2 id 10 offers state 8 only when
											// flag 10 is 1 and the text just shown had textLength
											// 7.
											if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 7) {
												requestState(1, "进入");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 28) {
												requestState(2, "出来");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 10 && flags[10][1] == 1 && textLength == 7) {
												requestState(8, "过去");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9 && flags[9][1] == 0) {
												flags[9][1] = 1;
												rewardOpen = true;
												eventId = 32;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 32;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 30 && flags[30][1] == 0) {
												flags[30][1] = 1;
												rewardOpen = true;
												eventId = 18;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 18;
														return;
													}
												}
											}
											break;
										}

										// Stage 8: objects 2, 4, 8 and 5 offer prompts while their
										// flags allow, and objects 6 and 7 give items 9 and 10
										// when their flags are 1.
										if (stage == 8) {
											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 2 && flags[2][1] == 0) {
												requestState(12, "打开");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 4 && flags[4][1] == 0) {
												requestState(13, "叫人清除");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 8 && flags[8][1] == 0) {
												requestState(14, "叫人送信");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5 && flags[5][1] == 1) {
												requestState(15, "接听电话");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 6 && flags[6][1] == 1) {
												flags[6][1] = 2;
												rewardOpen = true;
												eventId = 9;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 9;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 7 && flags[7][1] == 1) {
												flags[7][1] = 2;
												rewardOpen = true;
												eventId = 10;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 10;
														return;
													}
												}
											}

											// With examinedId from examining id 10 and flags[10][1]
											// at 1, play moves to the curtain state 3 with
											// extraFlags 7.
											if (examinedId == 10 && flags[10][1] == 1) {
												gameState = 3;
												extraFlags = 7;
												curtainPos = 0;
												loadDialog(77, false, 0, false);
											}
											break;
										}

										// Stage 10: objects 3 and 6 offer prompts, objects 7, 8
										// and 9 give items on the first visit, and object 9 offers
										// state 18 on the second.
										if (stage == 10) {
											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 3 && flags[3][1] == 0) {
												requestState(16, "打开台灯");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 6 && flags[6][1] == 0) {
												requestState(17, "推动");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 7 && flags[7][1] == 0) {
												flags[7][1] = 1;
												rewardOpen = true;
												eventId = 14;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 14;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 8 && flags[8][1] == 0) {
												flags[8][1] = 1;
												rewardOpen = true;
												eventId = 26;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 26;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9) {
												if (flags[9][1] == 0) {
													flags[9][1] = 1;
													rewardOpen = true;
													eventId = 27;

													for(int i = 0; i < slotCount; ++i) {
														if (slots[i] == 0) {
															slots[i] = 27;
															return;
														}
													}
												} else if (flags[9][1] == 1) {
													requestState(18, "拿走围巾");
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 11) {
												mapData[9][8][1] = -1;
												mapData[9][8][3] = 0;
												rewardOpen = true;
												eventId = 11;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 11;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 17) {
												mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 0;
												rewardOpen = true;
												eventId = 17;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 17;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5 && flags[5][1] == 2 && flags[4][1] == 0) {
												flags[4][1] = 1;
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 4 && flags[4][1] == 1) {
												flags[4][1] = 2;
												mapData[0][5][1] = -1;
												mapData[0][5][3] = 0;
												rewardOpen = true;
												eventId = 22;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 22;
														return;
													}
												}
											}

											// Dialog 83 comes from examining item 22 in the
											// inventory; with that item recorded in examinedId,
											// state 19 is offered.
											if (dialogId == 83 && examinedId == 22) {
												requestState(19, "打开");
											}

											// Dialog 85 ends in state 55 and dialogs 86 and 89 in
											// screen 11, each after the closing curtain.
											if (dialogId == 85) {
												closingCountdown = 10;
												nextAction = 6;
											}

											if (dialogId == 86 || dialogId == 89) {
												closingCountdown = 10;
												nextAction = 5;
											}
											break;
										}

										// Stage 11 chains dialogs 90, 91 and 92; after 92 the
										// cutscene starts from tick 0 with flags[2][1] set, which
										// hides tile 78.
										if (stage == 11) {
											if (dialogId == 90) {
												loadDialog(91, true, 1, true);
												break;
											}

											if (dialogId == 91) {
												loadDialog(92, true, 8, true);
												break;
											}

											if (dialogId == 92) {
												tick = 0;
												flags[2][1] = 1;
												cutsceneActive = true;
											}
										}
										break;
									}

									// Stages 5 and 6: object 1 gives dialog 41 first and item 2 on
									// the next visit; other objects give items or offer stairs
									// according to their flags.
									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 1) {
										if (flags[1][1] == 0) {
											flags[1][1] = 1;
											loadDialog(41, true, 6, false);
										} else if (flags[1][1] == 1) {
											flags[1][1] = 2;
											rewardOpen = true;
											eventId = 2;

											for(int i = 0; i < slotCount; ++i) {
												if (slots[i] == 0) {
													slots[i] = 2;
													return;
												}
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 3 && flags[3][1] == 0) {
										flags[3][1] = 1;
										loadDialog(42, true, 6, false);
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 4 && flags[4][1] == 0) {
										flags[4][1] = 1;
										rewardOpen = true;
										eventId = 5;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 5;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 9 && flags[9][1] == 0) {
										flags[9][1] = 1;
										rewardOpen = true;
										eventId = 10;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 10;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 14 && flags[14][1] == 0) {
										flags[14][1] = 1;
										rewardOpen = true;
										eventId = 15;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 15;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 17) {
										flags[17][1] = 1;
										rewardOpen = true;
										eventId = 17;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 17;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 18 && flags[18][1] == 0) {
										flags[18][1] = 1;
										rewardOpen = true;
										eventId = 18;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 18;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 8 && usedItem == 29 && flags[8][1] == 1) {
										flags[8][1] = 2;
										rewardOpen = true;
										eventId = 20;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 20;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 6 && flags[6][1] == 1) {
										requestState(4, "上楼");
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 33) {
										requestState(5, "下楼");
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 32 && flags[32][1] == 0) {
										flags[32][1] = 1;
										rewardOpen = true;
										eventId = 22;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 22;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 25 && flags[25][1] == 1) {
										flags[25][1] = 2;
										rewardOpen = true;
										eventId = 27;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 27;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 26 && usedItem == 27 && flags[26][1] == 1) {
										flags[26][1] = 2;
										rewardOpen = true;
										eventId = 28;
										flags[28][1] = 1;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 28;
												return;
											}
										}
									}

									// Counts slots holding items 2, 5 or 17; when the count is 3,
									// state 6 is offered.
									if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 19 && flags[19][1] == 2) {
										byte count = 0;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 2) {
												++count;
											}

											if (slots[i] == 5) {
												++count;
											}

											if (slots[i] == 17) {
												++count;
											}
										}

										if (count == 3) {
											requestState(6, "离开");
										}
									}
									break;
								}

								// Stages 3 and 4: layer 2 id 7 offers state 1 only once the marker
								// at row 3 column 2 is cleared.
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 7 && mapData[3][2][3] == 0) {
									requestState(1, "进入");
								}

								// Holding item 18 adds 1 and holding item 26 adds 2, so the count
								// is 1 only with 18 and without 26, the one case that offers state
								// 2.
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 28) {
									byte count = 0;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 18) {
											++count;
											break;
										}
									}

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 26) {
											count += 2;
											break;
										}
									}

									if (count == 1) {
										requestState(2, "出去");
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 1 && flags[0][1] == 0) {
									flags[0][1] = 1;
									loadDialog(22, true, 5, false);
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 2) {
									rewardOpen = true;
									eventId = 2;
									mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 0;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 2;
											return;
										}
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 14 && flags[14][1] == 0) {
									rewardOpen = true;
									eventId = 15;
									flags[14][1] = 1;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 15;
											return;
										}
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 3 && flags[3][1] == 0) {
									requestState(10, "推动");
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 10 && flags[10][1] == 0) {
									flags[10][1] = 1;
									rewardOpen = true;
									eventId = 11;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 11;
											return;
										}
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 14 && flags[14][1] == 0) {
									flags[14][1] = 1;
									rewardOpen = true;
									eventId = 15;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 15;
											return;
										}
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 6 && flags[6][1] == 1 && usedItem == 2) {
									rewardOpen = true;
									eventId = 29;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 29;
											return;
										}
									}
								}

								// Using item 20 in stage 3 chapter 1 starts the frame cutscene;
								// examinedId is cleared so the checks below do not react to an
								// earlier examine.
								if (usedItem == 20 && stage == 3 && chapter == 1) {
									examinedId = 0;
									cutsceneActive = true;
									tick = 0;
								}

								if (examinedId == 24 && flags[24][1] == 0) {
									rewardOpen = true;
									eventId = 24;
									// Receiving item 24 also rewrites the tile's layer-3 id to 23,
									// so examining it again takes the examinedId == 23 branch. That
									// branch loads dialog 35 first, then on the next visit gives
									// item 23 and clears the tile.
									mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 23;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 24;
											return;
										}
									}
								} else if (examinedId == 23) {
									if (flags[23][1] == 0) {
										loadDialog(35, true, 0, false);
										flags[23][1] = 1;
									} else if (flags[23][1] == 1) {
										rewardOpen = true;
										eventId = 23;
										mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 0;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 23;
												return;
											}
										}
									}
								}

								// With flag 24 at 2 after dialog 38, the slot holding item 24
								// becomes item 26 and flag 24 moves to 3.
								if ((mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9 || examinedId == 24) && flags[24][1] == 2 && dialogId == 38) {
									flags[24][1] = 3;
									rewardOpen = true;
									eventId = 26;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 24) {
											slots[i] = 26;
											return;
										}
									}
								}
								break;
							}

							// Stages 1 and 2: first visits to objects 7, 8, 4 and 16 give items,
							// and object 16 also clears the tile at row 2 column 1.
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 7 && flags[7][1] == 0) {
								rewardOpen = true;
								eventId = 19;
								flags[7][1] = 1;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 19;
										return;
									}
								}
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 8 && flags[8][1] == 0) {
								rewardOpen = true;
								eventId = 14;
								flags[8][1] = 1;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 14;
										return;
									}
								}
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 4 && flags[4][1] == 1) {
								rewardOpen = true;
								eventId = 13;
								flags[4][1] = 2;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 13;
										return;
									}
								}
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 16 && flags[16][1] == 0) {
								rewardOpen = true;
								eventId = 16;
								mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 0;
								mapData[2][1][1] = -1;
								mapData[2][1][3] = 0;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 16;
										return;
									}
								}
							}

							// A set flags[17][1] starts the frame cutscene once this dialog
							// closes.
							if (flags[17][1] == 1) {
								cutsceneActive = true;
								tick = 0;
							}

							// Using item 14 on object 5 clears the four cells at rows 8 and 9,
							// columns 0 and 1, and gives item 20.
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5 && flags[5][1] == 1 && usedItem == 14) {
								mapData[8][0][1] = -1;
								mapData[9][0][1] = -1;
								mapData[8][1][1] = -1;
								mapData[9][1][1] = -1;
								mapData[8][0][3] = 0;
								mapData[9][0][3] = 0;
								mapData[8][1][3] = 0;
								mapData[9][1][3] = 0;
								rewardOpen = true;
								eventId = 20;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 20;
										return;
									}
								}
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 11 && flags[11][1] == 1) {
								loadDialog(18, true, 8, highlight);
								flags[11][1] = 2;
							}
							break;
						}

						textOffset = (byte) (textOffset + 16);
						break;
					}

					// Only confirm closes the reward box; the eventId just shown then decides
					// whether another reward or a dialog follows.
					if (rewardOpen) {
						if (key != KEY_NUM5 && key != 20) {
							break;
						}

						rewardOpen = false;
						// Below stage 3, item 10 is followed by dialog 2.
						if (stage < 3) {
							if (eventId == 10) {
								loadDialog(2, true, 1, false);
							}
							break;
						}

						if (stage != 3 && stage != 4) {
							if (stage != 5 && stage != 6) {
								if (stage == 7) {
									if (chapter == 3) {
										// Item 12 chains to item 13 and item 13 to item 14, each
										// as a new reward box.
										if (eventId == 12) {
											rewardOpen = true;
											eventId = 13;

											for(int i = 0; i < slotCount; ++i) {
												if (slots[i] == 0) {
													slots[i] = 13;
													return;
												}
											}
											break;
										}

										if (eventId == 13) {
											rewardOpen = true;
											eventId = 14;

											for(int i = 0; i < slotCount; ++i) {
												if (slots[i] == 0) {
													slots[i] = 14;
													return;
												}
											}
										}
									}
									break;
								}

								// Dialog 84 is loaded and then followed by one of 85, 86 or 89,
								// chosen from flags 20 and 21; storyBranch records the branch as
								// 1, 2 or 3. If flags[20][1] is neither 0 nor 1, only dialog 84 is
								// loaded.
								if (stage == 10 && eventId == 23) {
									loadDialog(84, true, 0, false);
									overlayFrame = 1;
									if (flags[20][1] == 0) {
										storyBranch = 1;
										loadDialog(85, true, 8, false);
									} else if (flags[20][1] == 1 && flags[21][1] == 0) {
										storyBranch = 2;
										loadDialog(86, true, 8, false);
									} else if (flags[20][1] == 1 && flags[21][1] == 1) {
										storyBranch = 3;
										loadDialog(89, true, 2, false);
									}
								}
								break;
							}

							if (eventId == 5) {
								loadDialog(43, true, 6, false);
							}

							if (eventId == 27) {
								rewardOpen = true;
								eventId = 24;
								flags[24][1] = 1;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 24;
										return;
									}
								}
							}
							break;
						}

						// In stages 3 and 4, after item 29 usedItem is cleared and dialog 27
						// shown.
						if (eventId == 29) {
							usedItem = 0;
							loadDialog(27, true, 5, false);
						}
						break;
					}

					if (inventoryOpen) {
						// These result checks run on every key while the inventory is open, before
						// the key itself is handled. They read the examinedId left by the previous
						// confirm.
						if (stage < 3) {
							// In stages below 3, examining item 10 with its text shown and flag 10
							// at 0 gives item 18.
							if (examinedId == 10 && itemTextShown && flags[10][1] == 0) {
								rewardOpen = true;
								eventId = 18;
								flags[10][1] = 1;
								inventoryOpen = false;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 18;
										return;
									}
								}
							}
						} else if (stage != 3 && stage != 4) {
							if (stage != 5 && stage != 6) {
								if (stage == 7) {
									if (chapter != 1 && chapter != 2) {
										if (chapter == 3 && examinedId == 12 && itemTextShown) {
											resetInput();
											inventoryOpen = false;
											loadDialog(61, true, 8, false);
										}
									} else {
										if (examinedId == 32 && itemTextShown && flags[32][1] == 0) {
											flags[32][1] = 1;
											inventoryOpen = false;
											rewardOpen = true;
											eventId = 33;

											for(int i = 0; i < slotCount; ++i) {
												if (slots[i] == 0) {
													slots[i] = 33;
													return;
												}
											}
										}

										if (examinedId == 33 && itemTextShown && flags[33][1] == 0) {
											resetInput();
											flags[33][1] = 1;
											inventoryOpen = false;
											loadDialog(59, true, 8, false);
											flags[10][1] = 1;
										}
									}
								} else if (stage == 8) {
									if (examinedId == 10 && itemTextShown && flags[10][1] == 0) {
										resetInput();
										flags[10][1] = 1;
										inventoryOpen = false;
										loadDialog(76, true, 2, false);
									}
								} else if (stage == 10 && examinedId == 22 && itemTextShown) {
									resetInput();
									inventoryOpen = false;
									loadDialog(83, true, 8, false);
								}
							} else if (examinedId == 13 && itemTextShown && flags[13][1] == 1) {
								flags[13][1] = 2;
								rewardOpen = true;
								eventId = 29;
								inventoryOpen = false;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 29;
										return;
									}
								}
							}
						} else {
							if (examinedId == 15 && itemTextShown) {
								rewardOpen = true;
								eventId = 18;
								inventoryOpen = false;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 15) {
										slots[i] = 18;
										return;
									}
								}
							}

							if (examinedId == 26 && flags[26][1] == 0 && itemTextShown) {
								inventoryOpen = false;
								requestState(3, "打开");
							}
						}

						// Outside action mode the cursor moves within a four-slot window (cursor
						// 0 to 3) starting at slotCursor. Moving right only lands on non-empty
						// slots, and at the window edges slotCursor scrolls instead. In action
						// mode, left and right cycle actionCursor through 0 to 3 with wrap-around.
						if (key == 2 || key == KEY_NUM4) {
							if (actionMode) {
								--actionCursor;
								if (actionCursor < 0) {
									actionCursor = 3;
								}
							} else if (cursor > 0) {
								if (slots[slotCursor + cursor - 1] > 0) {
									--cursor;
								}
							} else if (slotCursor > 0) {
								--slotCursor;
							}
						}

						if (key == 5 || key == KEY_NUM6) {
							if (actionMode) {
								++actionCursor;
								if (actionCursor > 3) {
									actionCursor = 0;
								}
							} else if (cursor < 3) {
								if (slots[slotCursor + cursor + 1] > 0) {
									++cursor;
								}
							} else if (slotCursor + 4 < slotCount && slots[slotCursor + 4] > 0) {
								++slotCursor;
							}
						}

						// Up clears both picks and leaves action mode; down enters action mode.
						if (key == 1 || key == KEY_NUM2) {
							firstPick = -1;
							secondPick = -1;
							actionMode = false;
							itemTextShown = false;
						}

						if (key == 6 || key == KEY_NUM8) {
							actionMode = true;
						}

						if (key != KEY_NUM5 && key != 20) {
							break;
						}

						// pick or unpick the item under the cursor
						if (!actionMode && slots[cursor + slotCursor] > 0) {
							// A pick is compared relative to slotCursor, so a pick outside the
							// window never matches. Confirming on a picked slot unpicks it;
							// otherwise the first free pick is filled, and a third item is ignored
							// while both are set.
							if (cursor == firstPick - slotCursor) {
								firstPick = -1;
								break;
							}
							if (cursor == secondPick - slotCursor) {
								secondPick = -1;
								break;
							}
							if (firstPick == -1) {
								firstPick = (byte)(cursor + slotCursor);
								break;
							}
							if (secondPick == -1) {
								secondPick = (byte)(cursor + slotCursor);
							}
							break;
						}

						// Both ids are cleared first, so the result checks on the next key see
						// only what this confirm did.
						usedItem = 0;
						examinedId = 0;
						// actionCursor selects the action. 3 closes the inventory; 1 examines a
						// picked item, with the first pick preferred; 0 uses it on the current
						// tile, trying layer 3, then layer 2, else 0; 2 combines both picks and
						// needs both set. usedItem records the item used and examinedId the item
						// examined.
						if (actionCursor == 3) {
							inventoryOpen = false;
						} else if (actionCursor == 1 && firstPick >= 0) {
							handleInteraction(slots[firstPick], 0, 0);
							examinedId = slots[firstPick];
						} else if (actionCursor == 1 && secondPick >= 0) {
							handleInteraction(slots[secondPick], 0, 0);
							examinedId = slots[secondPick];
						} else if (actionCursor == 0 && firstPick >= 0) {
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], slots[firstPick], 1);
							} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], slots[firstPick], 1);
							} else {
								handleInteraction(0, slots[firstPick], 1);
							}

							usedItem = slots[firstPick];
						} else if (actionCursor == 0 && secondPick >= 0) {
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], slots[secondPick], 1);
							} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], slots[secondPick], 1);
							} else {
								handleInteraction(0, slots[secondPick], 1);
							}

							usedItem = slots[secondPick];
						} else if (actionCursor == 2 && firstPick >= 0 && secondPick >= 0) {
							handleInteraction(slots[firstPick], slots[secondPick], 2);
						}
						break;
					}

					// Cutscene keys.
					if (cutsceneActive) {
						// Stages other than 1, 3, 5 and 6 page their lines here; those four use
						// the frame panel handled further down.
						if (stage != 1 && stage != 3 && stage != 5 && stage != 6) {
							if (stage == 8) {
								if (textLength - textOffset <= 16) {
									if (scriptLine == 72) {
										closingCountdown = 10;
										nextAction = 3;
										break;
									}

									if (scriptLine == 74) {
										gameState = 3;
										extraFlags = 6;
										curtainPos = 30;
										cutsceneActive = false;
										break;
									}

									++scriptLine;
									// The speaker type alternates with the frame: 2 + 5 *
									// (scriptLine % 2) gives 2 on even frames and 7 on odd ones.
									// Frame 72 schedules state 3, and frame 74 hands over to
									// curtain state 3 with extraFlags 6.
									loadDialog(scriptLine, false, 2 + 5 * (scriptLine % 2), true);
									break;
								}

								textOffset = (byte)(textOffset + 16);
								break;
							}

							// Stage 9 chains dialog 80 to 78, starts the closing curtain with
							// nextAction 4 for dialog 79, and after 79 enters screen 10.
							if (stage == 9) {
								if (textLength - textOffset <= 16) {
									if (dialogId == 80) {
										loadDialog(78, false, 6, false);
										break;
									}

									if (dialogId == 78) {
										closingCountdown = 10;
										nextAction = 4;
										break;
									}

									if (dialogId == 79) {
										enterScreen(10, true);
									}
									break;
								}

								textOffset = (byte)(textOffset + 16);
							}
							break;
						}

						// The frame panel takes confirm only once finished is set. With
						// messageBuffer null the stage's first line loads: 11 in stage 1, 30 in
						// stage 3, 48 in stage 5, 52 in stage 6.
						if (finished && (key == KEY_NUM5 || key == 20)) {
							if (messageBuffer == null) {
								if (stage == 1) {
									scriptLine = 11;
								} else if (stage == 3) {
									scriptLine = 30;
									speaker = 5;
								} else if (stage == 5) {
									scriptLine = 48;
									speaker = 6;
								} else if (stage == 6) {
									scriptLine = 52;
									speaker = 6;
								}

								loadDialog(scriptLine, false, speaker, highlight);
								break;
							}

							// drawFrame shows two rows of 6, so pages here step by 12 characters.
							if (textLength - textOffset <= 12) {
								++scriptLine;
								if (scriptLine == 16 && stage == 1) {
									flags[17][1] = 0;
									mapData[1][4][3] = 0;
									cutsceneActive = false;
									finished = false;
									stage = 2;
									flags[11][1] = 1;
									loadDialog(17, true, 8, false);
									trackToPlay = 3;
									return;
								}

								if (scriptLine == 34 && stage == 3) {
									closingCountdown = 10;
									nextAction = 10;
									return;
								}

								if (scriptLine == 52 && stage == 5 || scriptLine == 56 && stage == 6) {
									cutsceneActive = false;
									finished = false;
									speaker = 0;
									if (stage == 6) {
										if (flags[19][1] == 0) {
											flags[30][1] = 1;
										} else if (flags[19][1] == 1) {
											flags[19][1] = 2;
										}
									}

									if (stage == 5) {
										++stage;
									}
									return;
								}

								if (stage == 1) {
									if (scriptLine % 2 == 1) {
										speaker = 0;
									} else {
										speaker = 1;
									}
								} else if (stage == 3) {
									if (scriptLine % 2 == 1) {
										speaker = 7;
									} else {
										speaker = 5;
									}
								} else if (stage == 5 || stage == 6) {
									if (scriptLine % 2 == 0) {
										speaker = 6;
									} else {
										speaker = 7;
									}
								}

								loadDialog(scriptLine, false, speaker, highlight);
								break;
							}

							textOffset = (byte)(textOffset + 12);
						}
					}
				}
				break;
			case 22:
				// Key 21 returns to returnState. Keys 6 and 1 move helpPage up and down, clamped
				// to 0..lastHelpPage, and other keys do nothing.
				if (key == 21) {
					gameState = returnState;
				} else {
					if (key != 1) {
						if (key == 6) {
							if (helpPage < lastHelpPage) {
								helpPage = (byte)(helpPage + 1);
							}
						}
						return;
					}

					if (helpPage > 0) {
						helpPage = (byte)(helpPage - 1);
					}
				}
				break;
			case 23:
				if (key == 22) {
					gameState = 4;
				}
				break;
			case 55:
				// Code 22 leaves the closing caption for the main menu and stops music.
				if (key == 22) {
					gameState = 4;
					stopMusic();
				}
				break;
			case 60:
				// In-game menu: code 21 returns to play, 6 and 1 wrap the cursor over 0 to 4, and
				// 22 or 20 runs the entry, where entry 4 goes back to the main menu.
				if (key == 21) {
					menuIndex = 0;
					gameState = 10;
				} else if (key != 22 && key != 20) {
					if (key == 6) {
						++menuIndex;
						if (menuIndex > 4) {
							menuIndex = 0;
						}
						return;
					}

					if (key == 1) {
						--menuIndex;
						if (menuIndex < 0) {
							menuIndex = 4;
						}
					}
				} else {
					switch(menuIndex) {
						case 0:
							gameState = 10;
							break;
						case 1:
							saveProgress();
							break;
						case 2:
							loadHelp();
							break;
						case 3:
							soundOn = !soundOn;
							if (!soundOn) {
								stopMusic();
							}
							break;
						case 4:
							gameState = 4;
							stopMusic();
							break;
						default:
							break;
					}

					menuIndex = 0;
				}
				break;
			case 70:
				// Code 22 returns to the state saved when pausing.
				if (key == 22) {
					gameState = pausedState;
				}
				break;
			default:
				break;
		}
	}

    /**
     * Edges count as touching: (0, 0, 10, 10) and (10, 0, 5, 5) overlap because 0 <= 15 and 10 >=
     * 10.
     */
    private boolean rectsOverlap (int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x1 + w1 >= x2 && y1 <= y2 + h2 && y1 + h1 >= y2;
    }

    /**
     * Steps loadFrame through a timed sequence. From loadTimer 0, frame 0 first resets the timer
     * to 5 and lasts six calls; frames 1 to 5 last five calls each, frame 6 arms a ten-call frame
     * 7, and when frame 8 expires backImages 0 to 6 are released, gameState becomes 1 and a fresh
     * images array is made.
     */
    private void updateLoading() {
        switch(this.loadFrame) {
            case 0:
                this.loadTimer--;
                if (this.loadTimer < 0) {
                    this.loadTimer = 5;
                } else if (this.loadTimer == 0) {
                    this.loadTimer = 5;
                    this.loadFrame += 1;
                }
                break;
            case 6:
                this.loadTimer--;
                if (this.loadTimer == 0) {
                    this.loadTimer = 10;
                    ++this.loadFrame;
                }
                break;
            default:
                this.loadTimer--;
                if (this.loadTimer == 0) {
                    if (this.loadFrame == 8) {
                        for (int i = 0; i < 7; ++i) {
                            this.backImages[i] = null;
                        }

                        System.gc();
                        this.gameState = 1;
                        this.images = new Image[this.imageCount];
                    } else {
                        this.loadTimer = 5;
                        ++this.loadFrame;
                    }
                }
        }

    }

    /**
     * Loads one image per call for indices 0 to 32; on the 34th call loadIndex is above 32, so it
     * resets, drops backImages, enters the title state and loads images 33 and 34 together.
     */
    private void loadImages() {
        if (this.loadIndex > 32) {
            this.loadIndex = 0;
            this.backImages = null;
            System.gc();
            this.gameState = 2;
            this.images[33] = this.loadImage(33);
            this.images[34] = this.loadImage(34);
        } else {
            if (this.loadIndex < this.imageCount) {
                this.images[this.loadIndex] = this.loadImage(this.loadIndex);
            }

            ++this.loadIndex;
        }

    }

    /**
     * Draws the loading screen: while fewer than 10 images are loaded, a gradient, the two t2
     * frames with a moving light beam and a twinkling star field; after that a caption. The
     * progress bar is drawn under both.
     */
    private void paintLoading(Graphics g) {
        // 画面全部涂黑
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(this.loadIndex < 10) {  // 加载前10张图片时，显示开场动画
            int tmp;
            int i;
            // Each band is two rows starting at y = midY, so the gradient covers rows
            // midY to 3 * midY - 1.
            for(i = 0; i < this.midY; ++i) {
                // Red and green equal i, so a midY above 256 would pass 256 to setColor,
                // which rejects components outside 0 to 255. Blue stops rising at 255 from i = 51.
                g.setColor(i, i, Math.min(255, i * 5));
                g.drawLine(0, i * 2 + this.midY, this.screenWidth, i * 2 + this.midY);
                g.drawLine(0, i * 2 + this.midY + 1, this.screenWidth, i * 2 + this.midY + 1);
            }

            // The clip is one t2 frame high, so this draw shows only the upper frame.
            g.setClip(this.imageLeft, this.thirdY, this.clipWidth, this.clipHeight);
            g.drawImage(this.backImages[1], this.imageLeft, this.thirdY, 0);
            // At i 0 both lines hit the same column, so the beam is three columns wide around
            // spawnIndex. The second image copy is drawn over it.
            for(i = 0; i < 2; ++i) {
                // Two passes of bright lines, the second slightly darker, form the beam.
                g.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
                g.drawLine(this.spawnIndex + i + this.imageLeft, this.thirdY, this.spawnIndex + i + this.imageLeft, this.thirdY + this.clipHeight - 5);
                g.drawLine(this.spawnIndex - i + this.imageLeft, this.thirdY, this.spawnIndex - i + this.imageLeft, this.thirdY + this.clipHeight - 5);
            }

            // Drawn one frame height higher, so the clip shows t2's lower frame over the beam.
            g.drawImage(this.backImages[1], this.imageLeft, this.thirdY - this.clipHeight, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Moves the beam 7 px and wraps it inside imageRight.
            this.spawnIndex = (this.spawnIndex + 7) % this.imageRight;
            g.setColor(255, 255, 255);
            for(i = 0; i < 16; ++i) {  // 闪光动画
                this.drawMarker(g, this.particleX[i], this.particleY[i], 1);
            }

            // 随机选中一个星点画成大的
            tmp = this.randomIndex(16);
            this.drawMarker(g, this.particleX[tmp], this.particleY[tmp], 2);

        } else {
            // After 10 images only the caption is shown, in the same colours as the closing
            // caption.
            this.drawOutlinedText(g, "载入中", this.screenWidth / 2, this.screenHeight - 50, 15862271, 16777215, Graphics.TOP | Graphics.HCENTER);
        }

        // Rounded frame 101 px wide at x 37, y 189.
        g.setColor(14998532);
        g.drawRoundRect((this.screenWidth - 101) / 2, this.screenHeight - this.maxSpawn, 101, 6, 2, 2);
        // One 2 by 3 px bar per loaded image, 3 px apart, fading from orange towards green; with
        // all 33 loaded the last bar starts at x 37 + 96 + 2 = 135, inside the frame.
        for(int i = 0; i < this.loadIndex; ++i) {
            g.setColor(250 - i * 7, 150 + i * 3, i * 3);
            g.fillRect((this.screenWidth - 101) / 2 + i * 3 + 2, this.screenHeight - this.maxSpawn + 2, 2, 3);
        }


    }

    /** -------- 工具函数 --------*/
    private int randomIndex(int bound) {
        // 清除符号位得到非负数后再取模
        return (this.random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Type 1 draws a single pixel; type 2 a 5 px cross with a 3 by 3 outline, since drawRect with
     * width 2 covers three pixels.
     */
    private void drawMarker(Graphics g, int x, int y, int type) {
        if(type == 1) {
            g.drawLine(x, y, x, y);
        } else if(type == 2) {  // 画十字加小方框
            g.drawLine(x - type, y, x + type, y);
            g.drawLine(x, y - type, x, y + type);
            g.drawRect(x - 1, y - 1, type, type);
        }
    }

    // load image
    private final Image loadImage(int index) {
        // Reads "/index.png"; on failure prints the index and returns null.
        try {
            return Image.createImage("/" + index + ".png");
        } catch (Exception e) {
            System.out.println("image load error : " + index);
        }
        return null;

    }

    /**
     * Eight one-pixel offsets in the outline colour, then the fill on top, give a 1-pixel border.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill, int anchor) {
        g.setColor(outline);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    // 从 sprite sheet 中绘制一帧
    private void drawTileFrame(Graphics g, int tileIndex, int drawX, int drawY, int cols, int rows, int frameIndex) {
        // Frames at or past cols * rows are skipped. A negative frame gives a negative column,
        // which places the image to the right of the clip, so nothing shows: loadMap relies on
        // this for floor byte 0, which becomes frame -1. The clip is left set, so callers reset it
        // before full drawing.
        if(frameIndex >= cols * rows) {
            return;
        } else {
            int col = frameIndex % cols;  // 所在列
            int row = frameIndex / cols;  // 所在行
            int cellWidth = this.images[tileIndex].getWidth() / cols;
            int cellHeight = this.images[tileIndex].getHeight() / rows;

            g.setClip(drawX, drawY, cellWidth, cellHeight);  // drawX, drawY : 绘制在屏幕上的哪里， cellWidth, cellHeight : 用滑动窗口去裁剪
            g.drawImage(this.images[tileIndex], drawX - cellWidth * col, drawY - cellHeight * row, 0);  // drawX - cellWidth * col, drawY - cellHeight * row : 从原图打开的哪个位置（左上角）

            return;
        }
    }

    /**
     * Draws one frame mirrored left to right: the image is flipped and shifted so frame column c
     * lands at x. For cols 7 and frame 12 (column 5, row 1) the image is placed at x - w, y - h,
     * where mirrored column 1 is the frame.
     */
    private void drawMirroredFrame(Graphics g, int tileIndex, int x, int y, int cols, int rows, int frameIndex) {
        int row = frameIndex / rows;
        int col = frameIndex % rows;
        int cellWidth = this.images[tileIndex].getWidth() / cols;
        int cellHeight = this.images[tileIndex].getHeight() / rows;
        if(frameIndex > cols * rows) {
            return;
        } else {
            g.setClip(x, y, cellWidth, cellHeight);
            this.drawFlipped(g, this.images[tileIndex], x + cellWidth * (frameIndex % cols + 1 - cols), y - cellHeight * (frameIndex / cols), 0, FLIP_HORIZONTAL);
            return;
        }
    }

    /** -------  地图相关  -----------*/
    private void loadMap() throws IOException {
        // Reads chapter's map block, patches it from flags and the bag, and renders backBuffer and
        // bottomBar from it; the player is then put at 64, 64.
        int x;
        int y;
        int tileRows;
        // Each chapter block is 360 bytes: 4 layers of 10 rows by 9 columns, read layer by layer.
        // Layer 0 is the floor frame plus one, layer 1 the object tile drawn by paint, and layers
        // 2 and 3 interaction ids, layer 3 taking priority when examining.
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
        dataInputStream.skip(360 * chapter);  // 跳过当前地图之前的地图数据

        int groundType;
        int tmpFlag;
        int x2Tile;
        // read Map
        for(groundType = 0; groundType < 4; ++groundType) {
            for(tmpFlag = 0; tmpFlag < 10; ++tmpFlag) {
                for(x2Tile = 0; x2Tile < 9; ++x2Tile) {
                    this.mapData[tmpFlag][x2Tile][groundType] = dataInputStream.readByte();
                }
            }
        }
        dataInputStream.close();

        // Stages 1 and 2 are handled by the final else; the branches here rebuild stage 3, 4, 7,
        // 8, 9 and 10 rooms from flags and bag.
        if(this.stage != 1 && this.stage != 2) {
            if((this.stage == 3 || this.stage == 4) && this.chapter == 1) {
                // groundType is reused here to count held items 24 and 23, so the marker at row 3
                // column 2 becomes 24 with neither held and 23 with one.
                groundType = 0;

                for(tmpFlag = 0; tmpFlag < this.slotCount; ++tmpFlag) {
                    if(this.slots[tmpFlag] == 2) {
                        this.mapData[4][7][3] = 0;
                    }

                    if(this.slots[tmpFlag] == 24) {
                        groundType = (byte)(groundType + 1);
                    }

                    if(this.slots[tmpFlag] == 23) {
                        groundType = (byte)(groundType + 1);
                    }
                }

                if(this.flags[20][1] == 1 && !this.dialogOpen) {
                    if(groundType == 0) {
                        this.mapData[3][2][3] = 24;
                    }

                    if(groundType == 1) {
                        this.mapData[3][2][3] = 23;
                    }
                }

                // With flags[3][1] at 1 the furniture is drawn moved: floor values 20, 21 and 4
                // match the frames applyState 10 drew into backBuffer.
                if(this.flags[3][1] == 1) {
                    this.mapData[2][8][0] = 20;
                    this.mapData[3][8][0] = 21;
                    this.mapData[4][8][0] = 4;
                    this.mapData[2][8][2] = 3;
                    this.mapData[4][8][2] = 0;
                }
            } else if(this.stage != 7) {
                if(this.stage == 8 || this.stage == 9) {
                    if(this.flags[6][1] > 0) {
                        this.mapData[9][1][1] = -1;
                        this.mapData[9][1][3] = 0;
                        this.mapData[1][5][0] = 4;
                        this.mapData[4][6][1] = 80;
                        this.mapData[4][6][3] = 11;
                    }
                } else if(this.stage == 10) {
                    if(this.flags[21][1] > 0) {
                        this.mapData[7][1][1] = -1;
                    }

                    if(this.flags[6][1] > 0) {
                        this.mapData[4][8][0] = 20;
                        this.mapData[5][8][0] = 21;
                        this.mapData[6][8][0] = 4;
                        this.mapData[4][8][3] = 6;
                        this.mapData[6][8][3] = 0;
                    }

                    // The body reaches the last index only when no earlier slot holds 17, and the
                    // loop condition stops before a 17 at index 19, so marker 17 is placed only
                    // when item 17 is nowhere in the bag and flags[3][1] is set.
                    for(groundType = 0; groundType < this.slotCount && this.slots[groundType] != 17; ++groundType) {
                        if(groundType == this.slotCount - 1 && this.flags[3][1] > 0) {
                            this.mapData[8][2][3] = 17;
                        }
                    }

                    // Holding item 11 removes its object; if flags[11][1] is also 1, the tile at
                    // row 2 column 6 shows 60.
                    for(groundType = 0; groundType < this.slotCount; ++groundType) {
                        if(this.slots[groundType] == 11) {
                            this.mapData[9][8][1] = -1;
                            this.mapData[9][8][3] = 0;
                            if(this.flags[11][1] == 1) {
                                this.mapData[2][6][1] = 60;
                            }
                        }
                    }

                    if(this.flags[2][1] == 1) {
                        this.mapData[0][6][1] = -1;
                        this.mapData[0][6][3] = 0;
                    }

                    if(this.flags[4][1] == 2) {
                        this.mapData[0][5][1] = -1;
                        this.mapData[0][5][3] = 0;
                    }
                }
            } else {
                // Stage 7 rebuilds the room for each chapter from the same patches its events
                // apply while playing.
                if(this.chapter == 1) {
                    this.mapData[4][7][3] = 0;
                    this.mapData[2][8][0] = 20;
                    this.mapData[3][8][0] = 21;
                    this.mapData[4][8][0] = 4;
                    this.mapData[2][8][2] = 3;
                    this.mapData[4][8][2] = 0;
                } else if(this.chapter == 2) {
                    this.mapData[4][4][1] = 79;
                    this.mapData[5][4][1] = 77;
                    this.mapData[4][4][3] = 30;
                    this.mapData[5][4][3] = 31;
                    // Stages 3 and 4 place 23 or 24 only while dialogOpen is false.
                    this.dialogOpen = true;
                } else {
                    if(this.chapter == 4) {
                        this.mapData[5][1][1] = -1;
                        this.mapData[5][2][1] = -1;
                        this.mapData[6][1][1] = -1;
                        this.mapData[5][1][3] = 0;
                        this.mapData[6][1][3] = 0;
                        this.mapData[5][8][1] = -1;
                        this.mapData[5][8][3] = 0;
                        this.mapData[0][8][1] = -1;
                        this.mapData[0][8][3] = 0;
                        this.mapData[2][1][1] = 48;
                        this.mapData[2][1][3] = 22;
                    } else if(this.chapter == 5) {
                        this.mapData[4][4][1] = -1;
                        this.mapData[4][4][2] = 0;
                        if(this.flags[26][1] == 2) {
                            this.mapData[6][1][0] = 4;
                            this.mapData[7][1][0] = 40;
                            this.mapData[6][1][3] = 0;
                        }
                    } else if(this.chapter == 3 && this.flags[10][1] == 1) {
                        // Same record rewrite that combining items 8 and 10 performs, applied
                        // again after a reload.
                        this.flags[5][0] = 0;
                        this.flags[5][2] = 0;
                        this.flags[5][3] = 1680;
                        this.flags[5][4] = 49;
                        this.flags[5][5] = 0;
                        this.flags[5][6] = 88;
                        this.mapData[7][2][1] = 80;
                        this.mapData[7][2][3] = 5;
                    }
                }
            }
        } else {
            // Stages 1 and 2: holding item 16 or item 20 removes the objects those items came
            // from.
            for(groundType = 0; groundType < this.slotCount; ++groundType) {
                if(this.slots[groundType] == 16) {
                    this.mapData[2][1][1] = -1;
                    this.mapData[2][1][3] = 0;
                    break;
                }
            }

            for(groundType = 0; groundType < this.slotCount; ++groundType) {
                if(this.slots[groundType] == 20) {
                    this.mapData[8][0][1] = -1;
                    this.mapData[9][0][1] = -1;
                    this.mapData[8][1][1] = -1;
                    this.mapData[9][1][1] = -1;
                    this.mapData[8][0][3] = 0;
                    this.mapData[9][0][3] = 0;
                    this.mapData[8][1][3] = 0;
                    this.mapData[9][1][3] = 0;
                    break;
                }
            }
        }

        // Clears the buffer to black, then draws the floor: cell row x, column y goes to 16 + 16 *
        // y, 16 + 16 * x, and paint shows the buffer 4 px higher.
        Graphics mapGraphics = this.backBuffer.getGraphics();
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // From here tmpFlag holds the tileset image index, x2Tile its column count and tileRows
        // its row count. Only chapter 0 to 7 set them. Left at 0, a cell whose layer-0 byte is 0
        // or less reaches a modulo by zero in drawTileFrame.
        tmpFlag = 0;
        // Tilesets per chapter: sheet 4 as 8 by 5 for chapters 0, 1, 4, 5 and 6, sheet 15 as 7 by
        // 2 for 2, sheet 9 as 8 by 2 for 3, sheet 18 as 7 by 1 for 7.
        x2Tile = 0;
        tileRows = 0;
        if(this.chapter == 0 || this.chapter == 1 || this.chapter == 4 || this.chapter == 5 || this.chapter == 6) {
            tmpFlag = 4;
            x2Tile = 8;
            tileRows = 5;
        } else if(this.chapter == 2) {
            tmpFlag = 15;
            x2Tile = 7;
            tileRows = 2;
        } else if(this.chapter == 3) {
            tmpFlag = 9;
            x2Tile = 8;
            tileRows = 2;
        } else if(this.chapter == 7) {
            tmpFlag = 18;
            x2Tile = 7;
            tileRows = 1;
        }

        for(x = 0; x < 10; ++x) {
            for(y = 0; y < 9; ++y) {
                // Floor byte minus 1 is the frame, so byte 1 draws frame 0 and byte 0 draws
                // nothing.
                this.drawTileFrame(mapGraphics, tmpFlag, y * 16 + 16, x * 16 + 16, x2Tile, tileRows, this.mapData[x][y][0] - 1);
            }
        }

        // Border strips around the grid, one design per chapter group.
        if(this.chapter != 0 && this.chapter != 1 && this.chapter != 4 && this.chapter != 6) {
            if(this.chapter == 5) {
                for(x = 0; x < 9; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16 + 16, 32, 4, 4, 2);
                }

                this.drawTileFrame(mapGraphics, 4, 16, 48, 8, 5, 0);
                this.drawTileFrame(mapGraphics, 4, this.screenWidth - 32, 48, 8, 5, 0);

                for(x = 1; x < 6; ++x) {
                    this.drawTileFrame(mapGraphics, 29, 16, x * 16 + 16 + 32, 4, 4, 0);
                    this.drawTileFrame(mapGraphics, 29, this.screenWidth - 16 - 16, x * 16 + 16 + 32, 4, 4, 1);
                }

                this.drawTileFrame(mapGraphics, 30, 16, 48, 2, 1, 0);
                this.drawTileFrame(mapGraphics, 30, this.screenWidth - 19 - 16, 48, 2, 1, 1);
            } else if(this.chapter == 2) {
                for(x = 0; x < 11; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16, 0, 4, 4, 3);
                }

                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 16, x2Tile, tileRows, 12);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 32, x2Tile, tileRows, 11);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 48, x2Tile, tileRows, 9);
                this.drawMirroredFrame(mapGraphics, tmpFlag, 0, 16, x2Tile, tileRows, 12);
                this.drawMirroredFrame(mapGraphics, tmpFlag, 0, 32, x2Tile, tileRows, 11);
                this.drawMirroredFrame(mapGraphics, tmpFlag, 0, 48, x2Tile, tileRows, 9);

                for(x = 0; x < 7; ++x) {
                    this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, x * 16 + 64, x2Tile, tileRows, 10);
                    this.drawMirroredFrame(mapGraphics, tmpFlag, 0, x * 16 + 64, x2Tile, tileRows, 10);
                }
            } else if(this.chapter == 3) {
                this.drawTileFrame(mapGraphics, 29, 0, 0, 4, 4, 12);

                for(x = 0; x < 10; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16 + 16, 0, 4, 4, 13);
                }

                for(x = 0; x < 10; ++x) {
                    this.drawTileFrame(mapGraphics, tmpFlag, 0, 16 + x * 16, x2Tile, tileRows, 13);
                }

                for(x = 0; x < 6; ++x) {
                    // 128 / x2Tile is 16 with chapter 3's 8 columns, so these draw at x 160, the
                    // right edge column.
                    this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 128 / x2Tile, 80 + x * 16, x2Tile, tileRows, 13);
                }

                this.drawTileFrame(mapGraphics, 29, 0, 16, 4, 4, 10);
                this.drawTileFrame(mapGraphics, 29, 0, 32, 4, 4, 14);
                this.drawTileFrame(mapGraphics, 29, 0, 48, 4, 4, 11);
                this.drawTileFrame(mapGraphics, 29, 0, 64, 4, 4, 11);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 128 / x2Tile, 16, x2Tile, tileRows, 1);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 128 / x2Tile, 32, x2Tile, tileRows, 3);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 128 / x2Tile, 48, x2Tile, tileRows, 0);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 128 / x2Tile, 64, x2Tile, tileRows, 0);

                for(x = 0; x < 6; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 32, 160, 4, 4, 15);
                    this.drawTileFrame(mapGraphics, 29, x * 32 + 128 / x2Tile, 160, 4, 4, 8);
                }

                mapGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                mapGraphics.drawImage(this.images[11], 0, 64, 0);
                mapGraphics.drawImage(this.images[11], 0, 96, 0);
                mapGraphics.drawImage(this.images[11], 0, 128, 0);
            } else if(this.chapter == 7) {
                for(x = 0; x < 11; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16, 0, 4, 4, 9);
                }

                for(x = 0; x < 10; ++x) {
                    this.drawTileFrame(mapGraphics, 29, 0, x * 16 + 16, 4, 4, 6);
                    this.drawTileFrame(mapGraphics, 29, this.screenWidth - 16, x * 16 + 16, 4, 4, 7);
                }

                this.drawTileFrame(mapGraphics, 30, 0, 16, 2, 1, 0);
                this.drawTileFrame(mapGraphics, 30, this.screenWidth - 19, 16, 2, 1, 1);
            }
        } else {
            for(x = 0; x < 11; ++x) {
                this.drawTileFrame(mapGraphics, 29, x * 16, 0, 4, 4, 2);
            }

            this.drawTileFrame(mapGraphics, 4, 0, 16, 8, 5, 0);
            this.drawTileFrame(mapGraphics, 4, this.screenWidth - 16, 16, 8, 5, 0);

            for(x = 1; x < 10; ++x) {
                this.drawTileFrame(mapGraphics, 29, 0, x * 16 + 16, 4, 4, 0);
                this.drawTileFrame(mapGraphics, 29, this.screenWidth - 16, x * 16 + 16, 4, 4, 1);
            }

            this.drawTileFrame(mapGraphics, 30, 0, 16, 2, 1, 0);
            this.drawTileFrame(mapGraphics, 30, this.screenWidth - 19, 16, 2, 1, 1);
        }

        // Every map load puts the player at 64, 64, row 4 column 4.
        this.playerPos[0] = 64;
        this.playerPos[1] = 64;
        // Stages 1, 2, 3, 4 and 7 keep speaker across map loads; every other stage
        // resets it to 0.
        if(this.stage != 7 && this.stage != 1 && this.stage != 3 && this.stage != 2 && this.stage != 4) {
            this.speaker = 0;
        }

        // Stages 1 and 2 clear the ids at rows 2 and 3, column 5, which are used only by the stage
        // 0 script.
        if(this.stage == 1 || this.stage == 2) {
            this.mapData[2][5][3] = 0;
            this.mapData[3][5][3] = 0;
        }

        // Stage 7 chapter 3 with item 6 or 8 first in the bag sets flags[4][1] to 1.
        if(this.stage == 7 && (this.slots[0] == 6 || this.slots[0] == 8) && this.chapter == 3) {
            this.flags[4][1] = 1;
        }

        // Stage 11 clears several objects and interaction ids so only the ones used there remain.
        if(this.stage == 11) {
            this.mapData[7][2][1] = -1;
            this.mapData[7][2][3] = 0;
            this.mapData[2][7][2] = 0;
            this.mapData[3][7][2] = 0;
            this.mapData[2][8][2] = 0;
            this.mapData[3][8][2] = 0;
            this.mapData[4][4][3] = 0;
            this.mapData[5][4][3] = 0;
        }

        // The strip is drawn into bottomBar at its own coordinates; paint puts it at y 140.
        Graphics barGraphics = this.bottomBar.getGraphics();
        if(this.chapter != 0 && this.chapter != 1 && this.chapter != 4 && this.chapter != 6) {
            if(this.chapter == 2) {
                for(x2Tile = 0; x2Tile < 11; ++x2Tile) {
                    if(x2Tile == 6) {
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 0, 7, 2, 0);
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 16, 7, 2, 2);
                    } else if(x2Tile == 7) {
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 0, 7, 2, 4);
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 16, 7, 2, 5);
                    } else {
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 0, 7, 2, 7);
                        this.drawTileFrame(barGraphics, 15, x2Tile * 16, 16, 7, 2, 8);
                    }
                }
            } else if(this.chapter == 7) {
                for(x2Tile = 0; x2Tile < 11; ++x2Tile) {
                    if(x2Tile == 6) {
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 0, 7, 1, 0);
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 16, 7, 1, 1);
                    } else if(x2Tile == 7) {
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 0, 7, 1, 0);
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 16, 7, 1, 1);
                    } else {
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 0, 7, 1, 2);
                        this.drawTileFrame(barGraphics, 18, x2Tile * 16, 16, 7, 1, 3);
                    }
                }

                this.drawTileFrame(barGraphics, 30, 0, 0, 2, 1, 0);
                this.drawTileFrame(barGraphics, 30, this.screenWidth - 19, 16, 2, 1, 1);
            }
        } else {
            for(x2Tile = 0; x2Tile < 11; ++x2Tile) {
                if(x2Tile == 4) {
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 0, 8, 5, 24);
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 16, 8, 5, 27);
                } else if(x2Tile == 5) {
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 0, 8, 5, 25);
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 16, 8, 5, 28);
                } else if(x2Tile == 6) {
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 0, 8, 5, 26);
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 16, 8, 5, 29);
                } else {
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 0, 8, 5, 0);
                    this.drawTileFrame(barGraphics, 4, x2Tile * 16, 16, 8, 5, 1);
                }
            }

            this.drawTileFrame(barGraphics, 30, 0, 0, 2, 1, 0);
            this.drawTileFrame(barGraphics, 30, this.screenWidth - 19, 0, 2, 1, 1);
        }
    }

    /**
     * Returns to map play with delay 11, so the next paint reloads the map.
     */
    private void resetGame() {
        this.setGameState((byte)10);
        this.delay = 11;
    }

    /**
     * Opens a dialogState box with dialogYes preset to true and menuStep back at 0.
     */
    private void setMenuState(int state, int value) {
        this.dialogYes = true;
        this.dialogState = (byte)state;
        this.dialogMode = (byte)value;
        this.menuStep = 0;
        if(value == 2) {
            this.counter = 0;
        }

    }

    /**
     * Red arrow: dir 0 points up, 1 down, 2 right; other values draw nothing.
     */
    private void drawRedArrow(Graphics g, int x, int y, int dir) {
        int color = -65536;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(color);
        switch(dir) {
            case 0:
                g.fillTriangle(x, y, x + 2, y - 5, x + 4, y);
                break;
            case 1:
                g.fillTriangle(x, y, x + 2, y + 5, x + 4, y);
                break;
            case 2:
                g.fillTriangle(x, y, x + 4, y + 4, x, y + 8);
        }
    }

    /**
     * Stores the new state; the switch has no cases.
     */
    private void setGameState(byte state) {
        this.gameState = state;
        switch(this.gameState) {

        }
    }

    /**
     * dir 0 points up and 1 down; other values draw nothing.
     */
    private void drawArrow(Graphics g, int x, int y, int dir, int color) {
        g.setColor(color);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        switch(dir) {
            case 0:
                g.fillTriangle(x, y, x + 2, y - 5, x + 4, y);
                break;
            case 1:
                g.fillTriangle(x, y, x + 2, y + 5, x + 4, y);
        }
    }

	/**
	 * Reads record 1 of the store. Layout: byte 0 is stage, the next itemCount bytes are item slot
	 * 1, the next slotCount bytes are the bag, then chapter. With 100 items and 20 slots that
	 * is 122 bytes. Any failure, including no store yet, starts a new game instead.
	 */
	private void loadSave() {

		// Sized for the layout, 122 bytes, but replaced by the array getRecord returns.
		byte[] data = new byte[2 + itemCount + slotCount];
		boolean saveFound = true;
		try {
			// 打开记录
			recordStore = RecordStore.openRecordStore("shenfa_netkill", false);
			// 第一个记录
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// Any failure, including a missing store or record, counts as no save.
			saveFound = false;
		} finally {
			recordStore = null;
			if (!saveFound) {
				// 没有存档，重新开始
				stage = 0;
				extraFlags = 0;
				for (int i = 0; i < slotCount; i++)
					slots[i] = 0;
				loadObjectRecords(0);
				gameState = 3;
				tick = 0;
				loadDialog(0, false, speaker, highlight);
				trackToPlay = 0;
			} else {
				// Byte 0 is the stage.
				stage = data[0];
				// enterScreen with transition false loads the screen's records, clears the bag and
				// skips both dialog and autosave; the saved flags, slots and chapter are copied
				// afterwards so they override what it set. Its delay of 11 makes the next paint
				// load the restored chapter.
				enterScreen(stage, false);
				for (int i = 0; i < itemCount; ++i)
					flags[i][1] = data[i + 1];
				for (int i = 0; i < slotCount; ++i)
					slots[i] = data[i + 1 + itemCount];
				// The chapter byte follows the bag.
				chapter = data[itemCount + slotCount + 1];
				// A save made in stage 1 with item 17 set, or in stage 7 under these
				// chapter and slots[0] conditions, resumes with trackToPlay 3.
				if (stage == 1 && flags[17][1] > 0)
					trackToPlay = 3;
				if (stage == 7 && (chapter != 3
						|| chapter == 3 && (slots[0] == 6 || slots[0] == 8)))
					trackToPlay = 3;
			}
		}
	}

	/**
	 * Writes stage, column 1 of each flags row, the bag and chapter; flags values are narrowed to
	 * bytes.
	 */
	private final void saveProgress() {

		try {
			// Same 122-byte layout loadSave reads.
			byte[] data = new byte[2 + itemCount + slotCount];
			data[0] = stage;
			for (int i = 0; i < itemCount; ++i)
				data[i + 1] = (byte) flags[i][1];

			for (int i = 0; i < slotCount; ++i)
				data[1 + itemCount + i] = slots[i];
			data[1 + itemCount + slotCount] = chapter;

			// Creates the store when it does not exist yet.
			recordStore = RecordStore.openRecordStore("shenfa_netkill", true);
			// The first addRecord gets record ID 1, which later saves overwrite and loadSave
			// reads.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 2 + itemCount + slotCount);
			} else {
				recordStore.setRecord(1, data, 0, 2 + itemCount + slotCount);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			return;
		} finally {
			recordStore = null;
		}
	}

	/**
	 * Closes any existing players and creates all four again from "/music/i.mid"; a failed track
	 * is reported and its slot may stay empty.
	 */
	private void loadMusic() {
		InputStream is;
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
			try {
				is = this.getClass().getResourceAsStream(
						"/music/" + i + ".mid");
				players[i] = Manager.createPlayer(is, "audio/midi");

				players[i].realize();
				is = null;
			} catch (Exception e) {
				System.out.println("load mid error " + i);
			}
		}
	}

	/**
	 * Starts track index unless sound is off or it is already started. A different current track
	 * is stopped first, a missing player triggers loadMusic, and after start the volume is set to
	 * 60. It then polls every 50 ms until the player reports STARTED, blocking the frame loop that
	 * calls it, except in pause.
	 */
	private void playTrack(int index) {
		if (!soundOn)
			return;
		// The track already playing needs nothing.
		if ((currentMusic == index) && players[index].getState() == Player.STARTED) {
			return;
		}
		try {
			if (currentMusic != -1 && currentMusic != index) {
				// 不同的歌曲
				stopMusic();
			}
			if (players[index] == null) {
				loadMusic();
			}
			players[index].realize();
			players[index].prefetch();
			// In the pause state the player is prepared but not started.
			if (gameState != 70)
				players[index].start();
			try {
				volumeControl = (VolumeControl) (players[index]

						.getControl("VolumeControl"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			volumeControl.setLevel(60);
			// 等待播放开始
			while (players[index].getState() != Player.STARTED
					&& gameState != 70) {

				if (currentMusic == -1 && gameState != 70)

					players[index].start();

				try {

					synchronized (this) {
						this.wait(50);
					}

				} catch (Exception e) {
				}
			}
			// currentMusic is recorded only when not paused, so the next call after pause starts
			// the track again.
			if (gameState != 70)
				currentMusic = (byte) index;
		} catch (Exception e) {
			System.out.println("music " + index + " error!");
		}
	}

	// 停止音乐播放
	private void stopMusic() {
		// Stops and releases the current player, if any.
		try {
			if (currentMusic != -1) {
				if (players[currentMusic].getState() == Player.STARTED)
					players[currentMusic].stop();
				players[currentMusic].deallocate();
			}
			// Cleared even when nothing was playing, so playTrack treats the next track as new.
			currentMusic = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the canvas is hidden; play waits in state 70 until code 22 restores pausedState.
	 */
	protected final void hideNotify() {
		// The guard keeps a second hide from overwriting pausedState with 70.
		if (gameState != 70) {
			pausedState = gameState;
			gameState = 70;
			stopMusic();
		}
	}

	/**
	 * Nothing resumes here; play continues only after code 22 in state 70.
	 */
	protected final void showNotify() {
	}

	// 按行宽把文字分页，记录每页的起始位置
	public int paginate(int rowMax, int height) {
		// Splits text into rows of rowMax/charWidth characters and records in pageStarts where each
		// page of height/(fontHeight+2) rows begins. Example: with a 12 px glyph, 120 by 120 gives 10
		// characters per row and 8 rows per page. This must split exactly like drawPage so the
		// page starts line up.
		int beginIndex = 0;
		int row = 0;
		int rowCharMax = rowMax / charWidth;
		int rowHeightMax = height / (fontHeight + 2);
		int byteLength = 0;
		int charLength = 0;
		int space = 32;
		boolean isEnglish = false;
		int index = 0;
		while (beginIndex < helpText.length()) {

			char nextChar;
			byteLength = rowCharMax;
			isEnglish = false;

			// If the character just past a full row is one of the listed punctuation marks, the
			// row takes it too. With 8 characters per row and a comma at position 8, the row
			// consumes 9 characters.
			if (beginIndex + byteLength + 1 < helpText.length()) {
				nextChar = helpText.charAt(beginIndex + byteLength);
				if (nextChar == '，' || nextChar == ',' || nextChar == '。'
						|| nextChar == '！' || nextChar == '!' || nextChar == '…'
						|| nextChar == '-' || nextChar == '－')
					isEnglish = true;
			} else
				byteLength = helpText.length() - beginIndex;
			charLength = 0;
			// An '&' ends the row early and is counted in it, so it is consumed and not shown.
			for (int i = 1;; i++) {
				if (charLength + i > byteLength + (isEnglish ? 1 : 0))
					break;
				// '&' 表示换行
				if (helpText.charAt(beginIndex + i + charLength - 1) == '&') {
					byteLength = charLength + i;
					break;
				}
			}

			// A page starts whenever row reaches a multiple of rowHeightMax; with 7 rows per page,
			// rows 0, 7 and 14 start pages.
			if (row >= rowHeightMax * index) {
				pageStarts[index] = (short) beginIndex;
				index++;
			}
			beginIndex += (byteLength + (isEnglish ? 1 : 0));
			row++;
		}

		lastHelpPage = (byte) (index - 1);
		// Returns the consumed length divided by rows per page, not a page count. lastHelpPage holds
		// the last page index.
		return beginIndex / rowHeightMax;
	}

	public void drawPage(Graphics g, int x, int y, int width, int height,
			int index) {
		// Widths are measured with the font g has on entry, while paginate uses font. The two
		// must match or rows split differently from pageStarts.
		int beginIndex = pageStarts[index];
		// Draws at most one page of rows from pageStarts[index], under the title and inside a
		// fixed frame.
		int row = 0;
		int charWidth = g.getFont().charWidth('是');
		int fontHeight = g.getFont().getHeight();
		int rowCharMax = width / charWidth;
		int rowHeightMax = height / (fontHeight + 2);

		int byteLength = 0;
		int charLength = 0;

		int color = 32;

		boolean isEnglish = false;
		char c;

		g.setColor(0x000000);

		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);

		g.setColor(0xffffff);
		g.drawRect(28, 60, 120, 120);
		// Text is drawn in the small font selected here.
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		g.drawString(title, screenWidth / 2, 30, Graphics.TOP
				| Graphics.HCENTER);

		try {
			// Stops at the end of the text or after rowHeightMax rows, whichever comes first.
			while (beginIndex < helpText.length() && row < rowHeightMax) {

				byteLength = rowCharMax;
				isEnglish = false;
				char nextChar;
				if (beginIndex + byteLength + 1 < helpText.length()) {
					nextChar = helpText.charAt(beginIndex + byteLength);
					if (nextChar == '，' || nextChar == ',' || nextChar == '。'
							|| nextChar == '！' || nextChar == '!'
							|| nextChar == '…' || nextChar == '-'
							|| nextChar == '－')
						isEnglish = true;
				} else
					byteLength = helpText.length() - beginIndex;
				charLength = 0;

				int j = 1;
				// Walks the row; j counts characters not yet drawn.
				while (j + charLength <= byteLength + (isEnglish ? 1 : 0)) {

					c = helpText.charAt(beginIndex + j + charLength - 1);

					// An '&' ends the row like in paginate.
					if (c == '&') {
						byteLength = charLength + j;
						break;
					}

					// 半角字符单独绘制
					if (c < 176) {
						// Characters below 176 flush the pending run including themselves; anchor
						// 20 is TOP | LEFT, and each character takes one charWidth cell.
						g.drawSubstring(helpText, beginIndex + charLength, j, x + charLength
								* charWidth, y + row * (fontHeight + 2), 20);
						charLength += j;
						j = 1;
						continue;
					}
					j++;
				}
				// What remains after the last flush is drawn in one call.
				if ((charLength != 0 || j != 1)
						&& charLength != byteLength + (isEnglish ? 1 : 0)) {

					g.drawSubstring(helpText, beginIndex + charLength,
							j == 1 ? 2 : j - 1, x + charLength
									* charWidth, y + row
									* (fontHeight + 1), 20);
				}

				// Advances the same way paginate did, so the next row starts where it expects.
				beginIndex += (byteLength + (isEnglish ? 1 : 0));
				row++;
			}

		} catch (Exception ex) {

		}
		// The down arrow shows while another page follows. The up arrow shows on every page
		// after the first.
		if (index < lastHelpPage)
			drawArrow(g, screenWidth - 9, screenHeight - 7, 1, 0xffff0000);
		if (index != 0)
			drawArrow(g, screenWidth - 9, 16, 0, 0xffff0000);

	}

	/**
	 * Yes/no prompt; the question is dialogText after a fixed prefix.
	 */
	private void drawConfirmDialog(Graphics g) {
		// 确认框
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(34, 66, 108, 51, 8, 8);
		g.setColor(0xffccff);

		g.drawRoundRect(35, 67, 105, 48, 8, 8);
		g.drawString("是    否",44,94,0);

		g.setColor(0xffffff);
		// Question text uses the label passed to requestState.
		g.drawString("是否"+dialogText,44,74,0);
		g.setColor(0xffff0000);
		// dialogChoice 0 or 1 moves the marker 28 px between 是 and 否.
		g.fillTriangle(42+dialogChoice*28, 101, 38+dialogChoice*28, 97, 38+dialogChoice*28, 105);

	}

	/**
	 * Choice menu with three words.
	 */
	private void drawMenu(Graphics g) {
		// 调查/道具/取消 菜单
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(26, 71, 123, 36, 8, 8);
		g.setColor(0xffccff);
		g.drawRoundRect(27, 72, 120, 33, 8, 8);
		g.drawString("调查  道具  取消", 36, 81, 0);
		g.setColor(0xffff0000);
		// choiceIndex 0..2 steps 38 px, one word per step.
		g.fillTriangle(34 + choiceIndex * 38, 88, 30 + choiceIndex * 38, 84, 30 + choiceIndex * 38, 92);
	}

	/**
	 * Dialog box used by drawCurtain. The fill is blue for a non-highlighted speaker and black
	 * otherwise; the border is green, cyan or white by the same rule.
	 */
	private void drawDialogBox(Graphics g) {
		// 对话框
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!highlight && speaker != 0)
			g.setColor(0x2c3192);
		else
			g.setColor(0x000000);
		g.fillRoundRect(12, 132, 145, 38, 8, 8);

		// 描边
		if (highlight && speaker > 0)
			g.setColor(0x88f44e);
		else if (!highlight && speaker > 0)
			g.setColor(0x00ffff);
		else
			g.setColor(0xffffff);
		g.drawRoundRect(13, 133, 142, 35, 8, 8);
		// Speaker 0 still passes; only a negative speaker hides the text.
		if (speaker >= 0) {
			// 小箭头
			if (highlight && speaker > 0) {
				g.setColor(0xff88f44e);
				g.fillTriangle(56, 121, 65, 129, 74, 129);
			} else if (!highlight && speaker > 0) {
				g.setColor(0xff00ffff);
				g.fillTriangle(56, 121, 65, 129, 74, 129);
			}
			if (highlight && speaker > 0)
				g.setColor(0x88f44e);
			else if (!highlight && speaker > 0)
				g.setColor(0xcccccc);
			else
				g.setColor(0xffffff);
			// At most 16 characters from textOffset are shown, as two rows of 8.
			if (textLength - textOffset > 16) {
				g.drawString(messageBuffer.toString().substring(textOffset, textOffset + 8), 22, 133, 0);
				g.drawString(messageBuffer.toString().substring(textOffset + 8, textOffset + 16), 22, 150, 0);
			} else if (textLength - textOffset > 8) {
				g.drawString(messageBuffer.toString().substring(textOffset, textOffset + 8), 22, 133, 0);
				g.drawString(messageBuffer.toString().substring(textOffset + 8, textLength), 22, 150, 0);
			} else {
				g.drawString(messageBuffer.toString().substring(textOffset, textLength), 22, 133, 0);
			}

			// Portrait speaker - 2 from the 8-frame sheet 3; speakers 0 and 1 give negative frames
			// and speaker 10 or more passes the last frame, so those draw nothing.
			drawTileFrame(g, 3, 18, 101, 8, 1, speaker - 2);
		}
	}

	/**
	 * Dialog panel for map play and scenes; colours follow the same speaker and highlight rule as
	 * drawDialogBox.
	 */
	private void drawActionPanel(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// 窗口
		if (!highlight && speaker != 0)
			g.setColor(0x2c3192);
		else
			g.setColor(0x000000);
		g.fillRoundRect(18, 128, 139, 44, 8, 8);

		// 描边
		if (highlight && speaker > 0)
			g.setColor(0x88f44e);
		else if (!highlight && speaker > 0)
			g.setColor(0x00ffff);
		else
			g.setColor(0xffffff);
		g.drawRoundRect(19, 129, 136, 41, 8, 8);
		// Speaker 0 draws text without arrow or portrait.
		if (speaker >= 0) {
			// 说话者在左侧时箭头画在左边，否则画在右边
			if (stage == 0 && speaker == 1 || stage == 1 && speaker == 8
					|| (stage == 1 || stage == 2 || stage == 7 || stage == 10
							|| stage == 11 || stage == 9) && speaker == 8
					|| (stage == 3 || stage == 4) && speaker == 5
					|| (stage == 5 || stage == 6) && speaker == 6
					|| stage == 8 && (speaker == 2 && flags[6][1] > 0
							|| flags[6][1] == 0 && speaker == 4)) {
				// The pointer goes to the left for the speaker pairs listed above and to the right
				// for all others.
				if (highlight && speaker > 0) {
					g.setColor(0xff88f44e);
					g.fillTriangle(33, 186, 40, 172, 60, 172);
				} else if (!highlight && speaker > 0) {
					g.setColor(0xff00ffff);
					g.fillTriangle(33, 186, 40, 172, 60, 172);
				}
			} else if (highlight && speaker > 0) {
				g.setColor(0xff88f44e);
				g.fillTriangle(screenWidth - 33, 186, screenWidth - 40, 172, screenWidth - 60, 172);
			} else if (!highlight && speaker > 0) {
				g.setColor(0xff00ffff);
				g.fillTriangle(screenWidth - 33, 186, screenWidth - 40, 172, screenWidth - 60, 172);
			}
			if (highlight && speaker > 0)
				g.setColor(0x88f44e);
			else if (!highlight && speaker > 0)
				g.setColor(0xcccccc);
			else
				g.setColor(0xffffff);

			// At most 16 characters from textOffset, in two rows of 8.
			if (textLength - textOffset > 16) {
				g.drawString(messageBuffer.toString().substring(textOffset, textOffset + 8), 24, 131, 0);
				g.drawString(messageBuffer.toString().substring(textOffset + 8, textOffset + 16), 24, 150, 0);
			} else if (textLength - textOffset > 8) {
				g.drawString(messageBuffer.toString().substring(textOffset, textOffset + 8), 24, 131, 0);
				g.drawString(messageBuffer.toString().substring(textOffset + 8, textLength), 24, 150, 0);
			} else {
				g.drawString(messageBuffer.toString().substring(textOffset, textLength), 24, 131, 0);
			}

			// Speaker 1 shows image 21 at the right outside stage 0; other speakers not in the
			// left list show portrait speaker - 2 at the right.
			if (speaker == 1) {
				if (stage != 0)
					g.drawImage(images[21], screenWidth - 24, 178, 0);
			} else if (speaker > 1 && (stage != 0 || speaker != 1)
					&& (stage != 1 || speaker != 8)
					&& (stage != 1 && stage != 2 && stage != 7 && stage != 10
							&& stage != 11 || speaker != 8)
					&& (stage != 3 && stage != 4 || speaker != 5)
					&& (stage != 5 && stage != 6 || speaker != 6)
					&& (stage != 8 || (speaker != 2 || flags[6][1] <= 0)
							&& (speaker != 4 || flags[6][1] != 0))) {
				// Stage 9 speaker 8 passes the portrait test and is drawn at the left, at 1, 172.
				if (stage == 9 && speaker == 8)
					drawTileFrame(g, 3, 1, 172, 8, 1, 6);
				else
					drawTileFrame(g, 3, screenWidth - 33, 172, 8, 1, speaker - 2);
			}
		}
	}

	/**
	 * Draws the inventory: four visible slots, the picks, the action row, scroll arrows, item
	 * icons and the name or text of the selected item.
	 */
	private void drawInventory(Graphics g) {
		// 物品
		g.setClip(0, 0, screenWidth, screenHeight);
		// 背景
		g.setColor(0x191b4e);
		// Covers all but the bottom 32 px, so the bottom strip stays visible.
		g.fillRect(0, 0, screenWidth, screenHeight - 32);

		g.setColor(0x5480c7);
		g.fillRoundRect(10, 30, 156, 136, 10, 10);

		// Four slot boxes, 35 px apart from x 20.
		for (int m = 0; m < 4; m++) {
			g.fillRoundRect(20 + 35 * m, 10, 30, 30, 8, 8);
		}
		// Outside action mode the cursor slot is green.
		if (!actionMode) {
			g.setColor(0x50dd55);
			g.fillRoundRect(20 + 35 * cursor, 10, 30, 30,
					8, 8);
		}
		// firstPick and secondPick are absolute bag indices, highlighted only while inside the
		// four visible slots.
		if (firstPick >= 0 && firstPick - slotCursor >= 0 && firstPick - slotCursor < 4) {
			g.setColor(0xddb833);
			g.fillRoundRect(20 + 35 * (firstPick - slotCursor),
					10, 30, 30, 8, 8);
		}

		if (secondPick >= 0 && secondPick - slotCursor >= 0
				&& secondPick - slotCursor < 4) {
			g.setColor(0xddb833);
			g.fillRoundRect(20 + 35 * (secondPick - slotCursor),
					10, 30, 30, 8, 8);
		}
		// Four action boxes, 38 px apart.
		g.setColor(0x335a98);
		for (int m = 0; m < 4; m++) {
			g.fillRoundRect(12 + 38 * m, 138, 36, 25,
					6, 6);
		}
		if (actionMode) {
			g.setColor(0x34b753);
			g.fillRoundRect(12 + 38 * actionCursor, 138, 36,
					25, 6, 6);
		}

		// 物品描述框
		g.setColor(0x000000);
		g.fillRect(20, 40, 136, 90);
		g.setColor(0xffffff);
		g.drawString("使用", 14, 141, 0);
		g.drawString("调查", 52, 141, 0);
		g.drawString("组合", 90, 141, 0);
		g.drawString("取消", 128, 141, 0);

		// A left arrow shows while slots exist to the left of the window.
		if (slotCursor > 0)
			drawTileFrame(g, 0, 3 + tick / 5 % 2, 14, 4, 1, 2);
		// The right arrow shows when a slot past the visible four exists and holds an item.
		if (slotCursor + 4 < slotCount && slots[slotCursor + 4] > 0)
			drawTileFrame(g, 0, screenWidth - 18 - tick / 5 % 2, 14, 4, 1, 3);
		// The index is taken modulo slotCount, so the four window slots never read past the bag.
		for (int m = 0; m < 4; m++) {
			if (slots[(slotCursor + m) % slotCount] != 0) {
				// flags[][2] picks the icon sheet: 0-29 as is, 30-60 minus 30, 61-65 minus 61.
				// Other values draw no icon.
				if (flags[slots[(slotCursor + m) % slotCount]][2] >= 0 && flags[slots[(slotCursor + m) % slotCount]][2] < 30)
					drawTileFrame(g,
							5, 26 + 35 * m, 14, 8, 4, flags[slots[(slotCursor + m) % slotCount]][2]);
				else if (flags[slots[(slotCursor + m) % slotCount]][2] > 29 && flags[slots[(slotCursor + m) % slotCount]][2] < 61)
					drawTileFrame(g, 7, 26 + 35 * m,
							14, 8, 4, flags[slots[(slotCursor + m) % slotCount]][2] - 30);
				else if (flags[slots[(slotCursor + m) % slotCount]][2] > 60 && flags[slots[(slotCursor + m) % slotCount]][2] < 66)
					drawTileFrame(g, 20, 26 + 35 * m,
							14, 5, 1, flags[slots[(slotCursor + m) % slotCount]][2] - 61);
			}
		}
		// 物品描述
		g.setClip(20, 40, 136, 90);
		// cursor is relative to slotCursor, 0..3.
		if (slots[cursor + slotCursor] > 0) {
			// Without examined text the selected item's name shows; in action mode the picked
			// item's name, preferring firstPick.
			if (!itemTextShown && !actionMode)
				g.drawString(itemNames[flags[slots[cursor + slotCursor]][5]], 26, 50, 0);
			else if (!itemTextShown && actionMode) {
				if (firstPick >= 0)
					g.drawString(itemNames[flags[slots[firstPick]][5]], 26, 50,
							0);
				else if (secondPick >= 0)
					g.drawString(itemNames[flags[slots[secondPick]][5]], 26, 50,
							0);
			} else if (itemTextShown) {
				// 超过三行时滚动显示
				if (textLength > 8 * 3) {
					// Texts over 24 characters scroll up 1 px per paint; for 40 characters, five
					// full rows are drawn and scrollOffset restarts at -46 after passing 100.
					int m;
					for (m = 0; m < textLength / 8; m++)
						g.drawString(messageBuffer.toString().substring(m * 8,
								m * 8 + 8), 26, 50 + 20
								* m - scrollOffset, 0);

					g.drawString(messageBuffer.toString().substring(m * 8,
							m * 8 + textLength % 8), 26, 50
							+ 20 * m - scrollOffset, 0);
					// The offset is kept between paints, and handleInteraction sets it to 0 when
					// new text arrives.
					scrollOffset++;
					if (scrollOffset > 20 * m)
						scrollOffset = -46;
				} else if (textLength > 16) {
					g.drawString(messageBuffer.toString().substring(0, 8), 26, 50, 0);
					g.drawString(messageBuffer.toString().substring(8, 16), 26, 70, 0);
					g.drawString(messageBuffer.toString().substring(16, textLength),
							26, 90, 0);

				} else if (textLength > 8) {
					g.drawString(messageBuffer.toString().substring(0, 8), 26, 50, 0);
					g
							.drawString(messageBuffer.toString().substring(8, textLength),
									26, 70, 0);
				} else
					g.drawString(messageBuffer.toString().substring(0, textLength), 26, 50, 0);
			}
		}
	}

	/**
	 * Reward box: "get" caption with the name and the item's icon.
	 */
	private void drawReward(Graphics g, int index)
	{
		// Width grows with the name: a 4-character name gives 18 * 6 + 10 = 118 px, so the box
		// runs from x 29.
		int boxWidth = 18 * (itemNames[flags[index][5]].length() + 2) + 10;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(screenWidth / 2 - (boxWidth / 2), 66, boxWidth, 44, 8, 8);
		g.setColor(16764159);
		g.drawRoundRect(screenWidth / 2 - (boxWidth / 2) + 1, 67, boxWidth - 3, 41, 8, 8);
		g.drawString("获得" + itemNames[flags[index][5]], screenWidth / 2 - (boxWidth / 2) + 10, 89, 0);
		if (flags[index][2] >= 0 && flags[index][2] < 30)
		{
			drawTileFrame(g, 5, screenWidth / 2 - 8, 71, 8, 4, flags[index][2]);
		} else if (flags[index][2] > 29 && flags[index][2] < 61)
		{
			drawTileFrame(g, 7, screenWidth / 2 - 8, 71, 8, 4, flags[index][2] - 30);
		} else if (flags[index][2] > 60 && flags[index][2] < 66)
		{
			drawTileFrame(g, 20, screenWidth / 2 - 8, 71, 5, 1, flags[index][2] - 61);
		}
	}

	/**
	 * Curtain animation: red bands top and bottom, the curtain falling by curtainPos, the scene's
	 * dialog box, and a row of sheet 17 frames along its lower edge.
	 */
	private void drawCurtain(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(11411763);
		g.fillRect(0, 0, screenWidth, 40);
		g.fillRect(0, screenHeight - 40, screenWidth, 40);
		// Before 93 the curtain covers the width down to curtainPos.
		if (curtainPos < 93)
		{
			g.fillRect(0, 40, 18, curtainPos);
			g.fillRect(32, 40, screenWidth - 32, curtainPos);
		}

		g.fillRect(18, 40, 30, curtainPos);
		// The dialog box shows from the same values at which the scene's dialog began.
		if ((curtainPos > 30 && extraFlags == 3) || (curtainPos > 50 && extraFlags == 4) || (curtainPos > 60 && (extraFlags == 5 || extraFlags == 6)) || (curtainPos > 30 && extraFlags == 8))
		{
			drawDialogBox(g);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		// From 93 the span x 18 to 47 falls twice as fast as the rest: 63 + 2 * (curtainPos - 93)
		// px.
		if (curtainPos >= 93)
		{
			g.setColor(11411763);
			g.fillRect(0, 40, 18, curtainPos);
			g.fillRect(48, 40, screenWidth - 48, curtainPos);
			g.fillRect(18, 40, 30, 63 + (curtainPos - 93) * 2);
		}

		int i = 0;
		while (i < 11)
		{
			// Columns 1 and 2 are hidden from 64 to 92 and column 4 at 91 and 92; from 93 columns
			// 1 and 2 follow the faster span.
			if (!(curtainPos > 63 && curtainPos < 93 && (i == 2 || i == 1)) && !(curtainPos >= 91 && curtainPos < 93 && i == 4))
			{
				if (curtainPos < 93 || (i != 2 && i != 1))
				{
					drawTileFrame(g, 17, i * 16, curtainPos + curtainPhase[i] / 3 * randomIndex(2) * 16 + 40, 4, 1, curtainPhase[i]);
				} else
				{
					drawTileFrame(g, 17, i * 16, 103 + (curtainPos - 93) * 2, 4, 1, curtainPhase[i]);
				}
			}

			// At 91 and 92 each column's frame steps on randomly; at other values it is redrawn
			// from 0 to 2.
			if (randomIndex(5) == 0 && curtainPos >= 91 && curtainPos < 93)
			{
				curtainPhase[i]++;
				if (curtainPhase[i] > 3)
				{
					curtainPhase[i] = 0;
				}

			} else if (randomIndex(5) == 0 && (curtainPos < 91 || curtainPos >= 93))
			{
				curtainPhase[i] = (byte) randomIndex(3);
			}

			++i;
		}

		// Pulling 92 back to 91 holds the curtain here until keyPressed sets 93.
		if (curtainPos == 92)
		{
			curtainPos = 91;
		}

	}

	// action selects what is done: 0 = examine, 1 = use an item on an object, 2 = combine two items
	private void handleInteraction(int id, int itemId, int action)
	{
		// Examine: some stage checks show a dialog instead and return; otherwise the object's text
		// is read from object.txt.
		if (action == 0)
		{
			try
			{
				// In stages 1 and 2 examining object 13 sets flags[5][1] to 1.
				if (stage == 1 || stage == 2)
				{
					if (id == 13)
					{
						flags[5][1] = 1;
					}
				} else
				{
					if (stage == 3 || stage == 4)
					{
						if (id == 17 && flags[17][1] == 1 && flags[24][1] == 1)
						{
							flags[24][1] = 2;
						}

						if ((id == 9 || id == 24) && flags[24][1] == 2)
						{
							flags[9][1] = 0;
							choiceOpen = false;
							inventoryOpen = false;
							loadDialog(38, true, 0, false);
							return;
						}

						if (id == 7 && mapData[3][2][3] != 0)
						{
							choiceOpen = false;
							loadDialog(40, true, 0, false);
							return;
						}

						// Object 28 gets dialog 40 instead of its text unless the bag holds item
						// 18 and not item 26.
						if (id == 28)
						{
							int i = 0;
							while (true)
							{
								if (i < slotCount && slots[i] != 18)
								{
									if (i == slotCount - 1)
									{
										choiceOpen = false;
										loadDialog(40, true, 0, false);
										return;
									}

									++i;
									continue;
								}

								i = 0;
								while (true)
								{
									if (i >= slotCount)
									{
										break;
									}

									if (slots[i] == 26)
									{
										choiceOpen = false;
										loadDialog(40, true, 0, false);
										return;
									}

									++i;
								}

								break;
							}
						}
					} else if (stage != 5 && stage != 6)
					{
						// Stage 10: examining object 18 moves its flag from 0 to 1.
						if (stage == 10 && id == 18 && flags[18][1] == 0)
						{
							flags[18][1] = 1;
						}
					} else if (id == 19)
					{
						// Object 19 in stages 5 and 6 gets dialog 40 until the bag holds three of
						// items 2, 5 and 17.
						int count = 0;

						for (int i = 0; i < slotCount; i++)
						{
							if (slots[i] == 2 || slots[i] == 5 || slots[i] == 17)
							{
								++count;
							}
						}

						if (count < 3)
						{
							choiceOpen = false;
							loadDialog(40, true, 0, false);
							return;
						}
					}
				}

				// Object descriptions are stored as UTF-16 text; each state variant is separated by '/'
				DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream("/object.txt"));
				// Text starts at character flags[id][6] + flags[id][3], after skipping twice that
				// many bytes; reading stops at '\n' or '/'.
				messageBuffer = null;
				messageBuffer = new StringBuffer();
				textStream.skip(flags[id][6] * 2);
				textStream.skip(flags[id][3] * 2);
				char t;
				for (t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
				{
					messageBuffer.append(t);
				}

				// Variants are separated by '/': flags[id][1] of 1 selects the second variant and
				// 2 or more the third, each read only if a '/' ended the previous one.
				if (flags[id][1] >= 1 && t == '/')
				{
					messageBuffer = null;
					messageBuffer = new StringBuffer();

					for (t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
					{
						messageBuffer.append(t);
					}
				}

				if (flags[id][1] >= 2 && t == '/')
				{
					messageBuffer = null;
					messageBuffer = new StringBuffer();

					for (t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
					{
						messageBuffer.append(t);
					}
				}
				textStream.close();

				// Text ended by '/' keeps its full length; text ended by '\n' drops its last
				// character.
				if (t == '/')
				{
					textLength = (byte) messageBuffer.toString().length();
				} else
				{
					textLength = (byte) (messageBuffer.toString().length() - 1);
				}

				textOffset = 0;
				// An open choice menu becomes the dialog box. An open inventory instead shows the
				// item text and clears scrollOffset.
				if (choiceOpen)
				{
					dialogOpen2 = true;
					choiceOpen = false;
				} else if (inventoryOpen)
				{
					itemTextShown = true;
					scrollOffset = 0;
				}
			} catch (IOException e)
			{
			}

		} else if (action == 1)
		{
			// Use: an item from the inventory on the object id; the inventory closes first.
			inventoryOpen = false;
			// Stays 0 when no rule applies, which shows dialog 93.
			int handled = 0;
			// Stage 0: item 18 on object 12 starts the cutscene.
			if (stage == 0)
			{
				if (id == 12 && itemId == 18)
				{
					tick = 0;
					cutsceneActive = true;
					handled = 1;
				}
			} else if (stage != 1 && stage != 2)
			{
				if (stage != 3 && stage != 4)
				{
					if (stage != 5 && stage != 6)
					{
						if (stage == 7)
						{
							if (id == 3 && itemId == 11 && flags[3][1] == 0)
							{
								flags[3][1] = 1;
								rewardOpen = true;
								eventId = 9;
								handled = 1;

								for (int i = 0; i < slotCount; i++)
								{
									if (slots[i] == 0)
									{
										slots[i] = 9;
										break;
									}
								}
							}
						} else if (stage == 10)
						{
							if (itemId == 11 && flags[11][1] == 0)
							{
								flags[11][1] = 1;
								mapData[2][6][1] = 60;
								handled = 1;
							}

							if (id == 1 && itemId == 17 && flags[1][1] == 0)
							{
								loadDialog(96, true, 0, false);
								flags[1][1] = 1;
								handled = 1;
								// flags[5][1] becomes 1 while the tile at row 0 column 6 is still
								// 27, otherwise 2.
								if (mapData[0][6][1] == 27)
								{
									flags[5][1] = 1;
								} else
								{
									flags[5][1] = 2;
								}
							}

							if (id == 12 && itemId == 26 && flags[12][1] == 0)
							{
								flags[12][1] = 1;
								rewardOpen = true;
								eventId = 18;
								handled = 1;

								for (int i = 0; i < slotCount; i++)
								{
									if (slots[i] == 0)
									{
										slots[i] = 18;
										break;
									}
								}
							}

							if (id == 13 && itemId == 27 && flags[13][1] == 0)
							{
								flags[13][1] = 1;
								rewardOpen = true;
								eventId = 19;
								handled = 1;

								for (int i = 0; i < slotCount; i++)
								{
									if (slots[i] == 0)
									{
										slots[i] = 19;
										break;
									}
								}
							}

							// Item 15 on object 2 succeeds only after tile 60 was placed at row 2
							// column 6 by item 11; either way a dialog is shown.
							if (id == 2 && itemId == 15)
							{
								if (mapData[2][6][1] == 60)
								{
									flags[2][1] = 1;
									mapData[0][6][1] = -1;
									mapData[0][6][3] = 0;
									if (flags[5][1] == 1)
									{
										flags[5][1] = 2;
									}

									loadDialog(81, true, 0, false);
									handled = 1;
								} else
								{
									loadDialog(82, true, 0, false);
									handled = 1;
								}
							}
						} else if (stage == 11 && id == 2 && itemId == 1)
						{
							// Stage 11: item 1 on object 2 closes to state 55 in branch 2 and
							// shows dialog 90 in branch 3.
							if (storyBranch == 2)
							{
								closingCountdown = 10;
								nextAction = 7;
								handled = 1;
							} else if (storyBranch == 3)
							{
								loadDialog(90, true, 8, false);
								handled = 1;
							}
						}
					} else
					{
						// Stages 5 and 6: rules for objects 12, 13, 8, 7, 25 and 26, plus item 18,
						// which starts the cutscene again once flags 24 and 28 are 1.
						if (id == 12 && itemId == 21 && flags[12][1] == 0)
						{
							flags[12][1] = 1;
							rewardOpen = true;
							eventId = 30;
							handled = 1;
							if (flags[30][1] == 0)
							{
								flags[19][1] = 1;
							} else if (flags[30][1] == 1)
							{
								flags[19][1] = 2;
							}

							for (int i = 0; i < slotCount; i++)
							{
								if (slots[i] == 0)
								{
									slots[i] = 30;
									break;
								}
							}
						}

						if (id == 13 && itemId == 21)
						{
							flags[13][1] = 1;
							rewardOpen = true;
							eventId = 13;
							handled = 1;

							for (int i = 0; i < slotCount; i++)
							{
								if (slots[i] == 0)
								{
									slots[i] = 13;
									break;
								}
							}
						}

						if (id == 8 && itemId == 29 && flags[8][1] == 0)
						{
							flags[8][1] = 1;
							loadDialog(44, true, 0, false);
							handled = 1;
						}

						if (id == 7 && itemId == 20 && flags[7][1] == 0)
						{
							flags[7][1] = 1;
							flags[6][1] = 1;
							loadDialog(45, true, 0, false);
							handled = 1;
						}

						if (id == 25 && itemId == 22 && flags[25][1] == 0)
						{
							flags[25][1] = 1;
							loadDialog(46, true, 0, false);
							handled = 1;
						}

						if (id == 26 && itemId == 27 && flags[26][1] == 0)
						{
							flags[26][1] = 1;
							loadDialog(47, true, 0, false);
							handled = 1;
						}

						if (itemId == 18)
						{
							if (flags[18][1] == 1)
							{
								flags[18][1] = 2;
								cutsceneActive = true;
								tick = 0;
								handled = 1;
							} else if (flags[18][1] == 2 && flags[24][1] == 1 && flags[28][1] == 1)
							{
								flags[18][1] = 3;
								cutsceneActive = true;
								tick = 0;
								handled = 1;
							}
						}
					}
				} else
				{
					// Stages 3 and 4: item 19 on object 13 turns into item 22 in the slot where it
					// was.
					if (id == 13 && itemId == 19 && flags[13][1] == 0)
					{
						flags[13][1] = 1;
						rewardOpen = true;
						eventId = 22;
						handled = 1;

						for (int i = 0; i < slotCount; i++)
						{
							if (slots[i] == 19)
							{
								slots[i] = 22;
								break;
							}
						}
					}

					if (id == 12 && itemId == 22 && flags[12][1] == 0)
					{
						flags[12][1] = 1;
						rewardOpen = true;
						eventId = 21;
						handled = 1;

						for (int i = 0; i < slotCount; i++)
						{
							if (slots[i] == 0)
							{
								slots[i] = 21;
								break;
							}
						}
					}

					if (id == 8 && itemId == 22)
					{
						if (flags[8][1] == 0)
						{
							loadDialog(23, true, 0, false);
							handled = 1;
						} else if (flags[8][1] == 1)
						{
							flags[8][1] = 2;
							loadDialog(25, true, 0, false);
							handled = 1;
						}
					}

					if (id == 8 && itemId == 21 && flags[8][1] == 0)
					{
						flags[8][1] = 1;
						loadDialog(24, true, 0, false);
						handled = 1;
					}

					if (id == 8 && itemId == 2 && flags[8][1] == 2)
					{
						flags[8][1] = 3;
						flags[2][1] = 1;
						loadDialog(29, true, 0, false);
						handled = 1;
					}

					if (id == 6 && itemId == 2 && flags[2][1] == 1 && flags[6][1] == 0)
					{
						flags[6][1] = 1;
						flags[2][1] = 0;
						loadDialog(26, true, 0, false);
						handled = 1;
					}

					if (id == 1 && itemId == 29 && flags[1][1] == 0 && flags[0][1] == 1)
					{
						flags[1][1] = 1;
						rewardOpen = true;
						eventId = 20;
						handled = 1;

						for (int i = 0; i < slotCount; i++)
						{
							if (slots[i] == 0)
							{
								slots[i] = 20;
								break;
							}
						}
					}

					if (itemId == 20 && flags[20][1] == 0 && chapter == 1)
					{
						flags[20][1] = 1;
						loadDialog(28, true, 0, false);
						handled = 1;
					}

					// Item 23 on object 16 also sets dialogOpen, and item 23 is removed by
					// shifting later slots left.
					if (id == 16 && itemId == 23 && flags[16][1] == 0)
					{
						dialogOpen = true;
						flags[16][1] = 1;
						flags[17][1] = 1;
						loadDialog(36, true, 0, false);
						handled = 1;

						for (int i = 0; i < slotCount; i++)
						{
							if (slots[i] == 23)
							{
								for (int j = i; j < slotCount - 1; j++)
								{
									slots[j] = slots[j + 1];
								}
							}
						}
					}

					// Flag 24 becomes 2 instead of 1 when dialogOpen is set, skipping a step of
					// the chain.
					if (id == 9 && itemId == 24 && flags[9][1] == 0 && flags[24][1] == 0)
					{
						flags[9][1] = 1;
						flags[24][1] = 1;
						if (dialogOpen)
						{
							flags[24][1] = 2;
						}

						loadDialog(37, true, 0, false);
						handled = 1;
					}
				}
			} else
			{
				// Stages 1 and 2: item 16 on object 15 examines object 16 recursively to fill
				// messageBuffer; neither box is open at that point, so dialogOpen2 is set here to
				// show it.
				if (id == 15 && itemId == 16)
				{
					flags[16][1] = 1;
					handleInteraction(16, 0, 0);
					itemTextShown = false;
					dialogOpen2 = true;
					handled = 1;
				}

				if (id == 17 && itemId == 16)
				{
					if (flags[16][1] == 0)
					{
						loadDialog(9, true, 0, false);
						handled = 1;
					} else
					{
						flags[17][1] = 1;
						loadDialog(10, true, 8, false);
						handled = 1;
					}
				}

				if (id == 5 && itemId == 14 && flags[5][1] == 1)
				{
					loadDialog(8, true, 0, false);
					handled = 1;
				}

				if (id == 2 && itemId == 19)
				{
					loadDialog(95, true, 0, false);
					flags[2][1] = 1;
					handled = 1;
				}

				// Item 20 on object 2 in stage 2, after item 19, closes to nextAction 9 and scene
				// 2.
				if (id == 2 && itemId == 20 && flags[2][1] == 1 && stage == 2)
				{
					closingCountdown = 10;
					nextAction = 9;
					handled = 1;
				}
			}

			// No rule matched.
			if (handled == 0)
			{
				loadDialog(93, true, 0, false);
			}
		} else if (action == 2)
		{
			// Combine: both orders are accepted; the first item changes in place and the second is
			// removed by shifting later slots left.
			inventoryOpen = false;
			boolean isHandled = false;

			if (stage == 5 || stage == 6)
			{
				// Items 10 and 15 give item 21: each 10 becomes 21 and the first 15 is removed.
				if (id == 10 && itemId == 15 || id == 15 && itemId == 10)
				{
					rewardOpen = true;
					eventId = 21;
					isHandled = true;

					int i;
					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 10)
						{
							slots[i] = 21;
						}
					}

					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 15)
						{
							for (int j = i; j < slotCount - 1; j++)
							{
								slots[j] = slots[j + 1];
							}
							break;
						}
					}
				}
			} else if (stage == 7)
			{
				// Stage 7 combinations: 6 and 7 give 8, 9 and 5 give 10, and 10 with 8 rewrites
				// row 5 of flags and places object 5 at row 7 column 2.
				if (id == 6 && itemId == 7 || id == 7 && itemId == 6)
				{
					rewardOpen = true;
					eventId = 8;
					isHandled = true;

					int i;
					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 6)
						{
							slots[i] = 8;
						}
					}

					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 7)
						{
							for (int j = i; j < slotCount - 1; j++)
							{
								slots[j] = slots[j + 1];
							}
							break;
						}
					}
				}

				if (id == 9 && itemId == 5 || id == 5 && itemId == 9)
				{
					rewardOpen = true;
					eventId = 10;
					isHandled = true;

					int i;
					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 9)
						{
							slots[i] = 10;
						}
					}

					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 5)
						{
							for (int j = i; j < slotCount - 1; j++)
							{
								slots[j] = slots[j + 1];
							}
							break;
						}
					}
				}

				if ((id == 10 && itemId == 8 || id == 8 && itemId == 10) && flags[10][1] == 0)
				{
					isHandled = true;
					flags[10][1] = 1;
					loadDialog(60, true, 0, false);
					flags[5][0] = 0;
					flags[5][1] = 0;
					flags[5][2] = 0;
					flags[5][3] = 1680;
					flags[5][4] = 49;
					flags[5][5] = 0;
					flags[5][6] = 88;
					mapData[7][2][1] = 80;
					mapData[7][2][3] = 5;
				}
			} else if (stage == 10)
			{
				if (id == 14 && itemId == 16 || id == 16 && itemId == 14)
				{
					isHandled = true;
					rewardOpen = true;
					eventId = 15;

					int i;
					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 14)
						{
							slots[i] = 15;
						}
					}

					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 16)
						{
							for (int j = i; j < slotCount - 1; j++)
							{
								slots[j] = slots[j + 1];
							}
							break;
						}
					}
				}

				// Items 21 and 24 give 25, but when 25 is already held only the 21 is removed.
				if (id == 21 && itemId == 24 || id == 24 && itemId == 21)
				{
					isHandled = true;
					rewardOpen = true;
					eventId = 25;
					boolean alreadyHas25 = false;

					int i;
					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 25)
						{
							alreadyHas25 = true;
							break;
						}
					}

					for (i = 0; i < slotCount; i++)
					{
						if (slots[i] == 21)
						{
							if (alreadyHas25)
							{
								for (int j = i; j < slotCount - 1; j++)
								{
									slots[j] = slots[j + 1];
								}
							} else
							{
								slots[i] = 25;
							}
							break;
						}
					}
				}

				// Before flag 18 is set, the combination is answered with an inline message whose
				// textLength equals its 9 characters; afterwards it gives item 20.
				if (id == 19 && itemId == 25 || id == 25 && itemId == 19)
				{
					if (flags[18][1] == 0)
					{
						isHandled = true;
						dialogOpen2 = true;
						messageBuffer = new StringBuffer("似乎没有组合的必要");
						textLength = 9;
						textOffset = 0;
					} else if (flags[18][1] == 1)
					{
						isHandled = true;
						rewardOpen = true;
						eventId = 20;
						flags[20][1] = 1;

						int i;
						for (i = 0; i < slotCount; i++)
						{
							if (slots[i] == 19)
							{
								slots[i] = 20;
							}
						}

						for (i = 0; i < slotCount; i++)
						{
							if (slots[i] == 25)
							{
								for (int j = i; j < slotCount - 1; j++)
								{
									slots[j] = slots[j + 1];
								}
								break;
							}
						}
					}
				}
			}

			// No combination matched, which shows dialog 94.
			if (!isHandled)
			{
				loadDialog(94, true, 0, false);
			}
		}

	}

	// Loads dialog line "id" from /dialog.txt into the message buffer
	private void loadDialog(int id, boolean openDialog, int speaker, boolean highlight)
	{
		// Records the id, style and speaker before reading, so they change even if reading fails.
		dialogId = id;
		if (openDialog)
		{
			dialogOpen2 = true;
		}

		this.speaker = (byte) speaker;
		this.highlight = highlight;

		try
		{
			// Skips the two leading bytes plus one character per earlier id, then pageOffsets[id]
			// characters.
			DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream("/dialog.txt"));
			messageBuffer = null;
			messageBuffer = new StringBuffer();
			textStream.skip(id * 2 + 2);
			textStream.skip(pageOffsets[id] * 2);
			for (char t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
			{
				messageBuffer.append(t);
			}
			textStream.close();

			// One less than the characters read, so the last character before the terminator is
			// never shown; textOffset restarts at the first page.
			textLength = (byte) (messageBuffer.toString().length() - 1);
			textOffset = 0;
		} catch (IOException e)
		{
		}

	}

	private void resetInput()
	{
		// Clears every pick and the action mode and item text flags, returning the inventory
		// cursor to the first slot.
		this.cursor = 0;
		this.firstPick = -1;
		this.secondPick = -1;
		this.actionCursor = 0;
		this.actionMode = false;
		this.itemTextShown = false;
	}

	/**
	 * Moves 4 px per call and clamps: x to 4..140 and y to 4..152, which keeps the player's cell
	 * inside the 10 by 9 grid.
	 */
	private void movePlayer(int dir) {
		if (dir == 3) {
			playerPos[0] -= 4;
			if (playerPos[0] < 4) {
				playerPos[0] = 4;
			}
		}
		if (dir == 4) {
			playerPos[0] += 4;
			if (playerPos[0] > screenWidth - 36) {
				playerPos[0] = (short) (screenWidth - 36);
			}
		}
		if (dir == 1) {
			playerPos[1] -= 4;
			if (playerPos[1] < 4) {
				playerPos[1] = 4;
			}
		}
		if (dir == 2) {
			playerPos[1] += 4;
			if (playerPos[1] > screenHeight - 52) {
				playerPos[1] = (short) (screenHeight - 52);
			}
		}
	}

	/**
	 * Full frame cutscene panel: drawn over all but the bottom 32 px, with decorations, blinking
	 * lights, the stage's portraits and the current line.
	 */
	private void drawFrame(Graphics graphics) {
		// Clipped above the bottom strip.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 32);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight - 32);
		graphics.setColor(16763904);
		graphics.fillRect(10, 0, this.screenWidth - 48, 15);
		graphics.fillRect(this.screenWidth - 28, 0, 28, 15);
		graphics.fillRect(0, this.screenHeight - 32 - 15, this.screenWidth, 15);
		graphics.fillRect(this.screenWidth - 38, 15, 13, this.screenHeight - 32
				- 15);
		graphics.fillRect(15, 30, 108, 1);
		graphics.fillRect(15, 30, 1, 25);
		graphics.fillRect(123, 30, 1, 25);
		graphics.fillRect(15, 95, 108, 1);
		graphics.fillRect(15, 95, 1, 25);
		graphics.fillRect(123, 95, 1, 25);
		graphics.setColor(16750899);
		graphics.fillRect(15, 55, 1, 20);
		graphics.fillRect(123, 55, 1, 20);
		graphics.drawLine(15, 75, 20, 80);
		graphics.drawLine(123, 75, 118, 80);
		graphics.fillRect(20, 80, 98, 1);
		graphics.fillRect(15, 120, 1, 20);
		graphics.fillRect(123, 120, 1, 20);
		graphics.drawLine(15, 140, 20, 145);
		graphics.drawLine(123, 140, 118, 145);
		graphics.fillRect(20, 145, 98, 1);
		graphics.setColor(16765013);
		graphics.fillRect(8, 0, 2, 15);
		graphics.fillRect(this.screenWidth - 30, 0, 2, 15);
		graphics.setColor(16769177);
		graphics.fillRect(6, 0, 2, 15);
		graphics.fillRect(this.screenWidth - 32, 0, 2, 15);
		graphics.setColor(16773324);
		graphics.fillRect(4, 0, 2, 15);
		graphics.fillRect(this.screenWidth - 34, 0, 2, 15);
		graphics.setColor(0);
		graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
		graphics.fillRect(0, 15, this.screenWidth, 1);
		graphics.fillRect(this.screenWidth - 38, 0, 1, this.screenHeight);
		for (int i = 1; i < 4; i++) {
			graphics.drawArc(this.screenWidth - 6 * i - 4, 5, 5, 5, 0, 360);
		}
		graphics.drawArc(121, 145, 7, 7, 0, 360);
		// The lights switch colour every 10 frames.
		if (this.tick / 10 % 2 == 0) {
			graphics.setColor(6736947);
		} else {
			graphics.setColor(65280);
		}
		for (int i = 1; i < 4; i++) {
			graphics.fillArc(this.screenWidth - 6 * i - 3, 6, 4, 4, 0, 360);
		}
		graphics.fillArc(123, 147, 4, 4, 0, 360);
		// Stage 1 animates sheet 23 at the right with four sheet 8 frames below it; stages 3, 5
		// and 6 use sheet 8 only.
		if (this.stage == 1) {
			drawTileFrame(graphics, 23, this.screenWidth - 17, 21, 7, 1,
					this.tick / 3 % 2);
			if (this.tick / 3 % 2 == 1) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(2236962);
				graphics.fillRect(this.screenWidth - 20, 33, 15, 1);
				graphics.fillRect(this.screenWidth - 5, 18, 1, 15);
			}
			for (int i = 0; i < 4; i++) {
				drawTileFrame(graphics, 8, this.screenWidth - 20,
						36 + 18 * i, 4, 1, i);
			}
		} else if (this.stage == 3 || this.stage == 5
				|| this.stage == 6) {
			drawTileFrame(graphics, 8, this.screenWidth - 20 - this.tick / 3
					% 2, 21 - this.tick / 3 % 2, 4, 1, 0);
			if (this.tick / 3 % 2 == 1) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(2236962);
				graphics.fillRect(this.screenWidth - 20, 37, 15, 1);
				graphics.fillRect(this.screenWidth - 5, 21, 1, 16);
			}
			for (int i = 1; i < 4; i++) {
				drawTileFrame(graphics, 8, this.screenWidth - 20,
						21 + 18 * i, 4, 1, i);
			}
		}
		// With no text yet nothing is written; keyPressed loads the first line.
		if (this.messageBuffer != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// One speaker writes in black at the top and the other in blue 65 px lower.
			int shift = 0;
			if (this.stage == 1) {
				if (this.speaker == 0) {
					graphics.setColor(0);
				} else {
					graphics.setColor(3355596);
					shift = 65;
				}
			} else if (this.stage == 3) {
				if (this.speaker == 7) {
					graphics.setColor(0);
				} else if (this.speaker == 5) {
					graphics.setColor(3355596);
					shift = 65;
				}
			} else if (this.stage == 5
					|| this.stage == 6) {
				if (this.speaker == 7) {
					graphics.setColor(0);
				} else if (this.speaker == 6) {
					graphics.setColor(3355596);
					shift = 65;
				}
			}
			// Two rows of 6 characters per page, matching the 12-character paging in keyPressed.
			if (this.textLength - this.textOffset > 12) {
				graphics.drawString(this.messageBuffer.toString().substring(
						this.textOffset, this.textOffset + 6), 25,
						38 + shift, 0);
				graphics.drawString(this.messageBuffer.toString().substring(
						this.textOffset + 6, this.textOffset + 12), 25,
						58 + shift, 0);
			} else if (this.textLength - this.textOffset > 6) {
				graphics.drawString(this.messageBuffer.toString().substring(
						this.textOffset, this.textOffset + 6), 25,
						38 + shift, 0);
				graphics.drawString(this.messageBuffer.toString().substring(
						this.textOffset + 6, this.textLength), 25,
						58 + shift, 0);
			} else {
				graphics.drawString(this.messageBuffer.toString().substring(
						this.textOffset, this.textLength), 25,
						38 + shift, 0);
			}
			// Left-hand portraits for the stage's two speakers.
			if (this.stage == 1) {
				drawTileFrame(graphics, 23, 10, 25, 7, 1,
						this.tick / 3 % 2);
				drawTileFrame(graphics, 6, 9, 90, 6, 2, 5);
			}
			if (this.stage == 3) {
				drawTileFrame(graphics, 8, 9, 25, 4, 1, 0);
				drawTileFrame(graphics, 8, 9, 90, 4, 1, 2);
			}
			if (this.stage == 5
					|| this.stage == 6) {
				drawTileFrame(graphics, 8, 9, 25, 4, 1, 0);
				drawTileFrame(graphics, 8, 9, 90, 4, 1, 3);
			}
		}
	}

	/**
	 * Frame 4 of sheet 6 with pixel details drawn below it at fixed offsets.
	 */
	private void drawIcon(Graphics graphics, int x, int y) {
		drawTileFrame(graphics, 6, x, y, 6, 1, 4);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(8104976);
		graphics.fillRect(x + 5, y + 20, 2, 2);
		graphics.fillRect(x + 9, y + 20, 2, 2);
		graphics.setColor(8071440);
		graphics.fillRect(x + 5, y + 22, 2, 2);
		graphics.fillRect(x + 9, y + 22, 2, 2);
		graphics.setColor(0);
		graphics.fillRect(x + 4, y + 19, 1, 5);
		graphics.fillRect(x + 4, y + 24, 3, 1);
		graphics.fillRect(x + 7, y + 20, 2, 4);
		graphics.fillRect(x + 11, y + 19, 1, 5);
		graphics.fillRect(x + 9, y + 24, 3, 1);
	}

	/**
	 * Stack of sheet 7 frame 3 at x from y 28 to 64; the last part is drawn with 4 rows, giving a
	 * different cell height.
	 */
	private void drawSideBar(Graphics graphics, int x) {
		drawTileFrame(graphics, 7, x, 28, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 36, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 44, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 52, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 60, 8, 4, 3);
	}

	/**
	 * Copies records from obj.bin into flags rows 1 onward for the given range.
	 */
	private void loadObjectRecords(int range) {
		try {
			DataInputStream stream = new DataInputStream(getClass()
					.getResourceAsStream("/obj.bin"));
			// each record in obj.bin is seven shorts
			stream.skip((this.itemRanges[range][0] - 1) * 7 * 2);
			// For range 8, {205, 206}, it skips 204 * 14 = 2856 bytes and fills rows 1 and 2; rows
			// past the range keep their old values.
			for (int row = 1; row < this.itemRanges[range][1]
					- this.itemRanges[range][0] + 2; row++) {
				for (int col = 0; col < 7; col++) {
					this.flags[row][col] = stream.readShort();
				}
			}
			stream.close();
			// Row 0 is zeroed so id 0 always has an empty record.
			for (int col = 0; col < 7; col++) {
				this.flags[0][col] = 0;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Opens the yes/no prompt with the cursor on the first choice.
	 */
	private void requestState(int state, String text) {
		this.confirmOpen = true;
		this.dialogChoice = 0;
		this.pendingState = (byte) state;
		this.dialogText = text;
	}

	/**
	 * Runs the confirmed action: changing chapter with delay 11 for a reload, starting a curtain
	 * scene, scheduling the closing curtain, or changing flags and objects with a reward.
	 */
	private void applyState() {
		switch (this.pendingState) {
		// Chapter changes only reset delay; the new map is loaded on the next state 10 paint.
		case 1:
			this.chapter = 2;
			this.delay = 11;
			break;
		case 2:
			this.chapter = 1;
			this.delay = 11;
			break;
		// Curtain scene 4 from -24 for its black lead-in.
		case 3:
			this.flags[26][1] = 1;
			this.dialogOpen = false;
			this.gameState = 3;
			this.extraFlags = 4;
			this.curtainPos = -24;
			break;
		case 4:
			this.chapter = 5;
			this.delay = 11;
			break;
		case 5:
			this.chapter = 4;
			this.delay = 11;
			break;
		// Curtain scene 5 from -34.
		case 6:
			this.gameState = 3;
			this.extraFlags = 5;
			this.curtainPos = -34;
			break;
		// Chapter 1 with record range 4 and track 3.
		case 7:
			this.chapter = 1;
			this.delay = 11;
			loadObjectRecords(4);
			this.trackToPlay = 3;
			break;
		// States 8 and 9 act after the closing curtain, through nextAction 12 and 13.
		case 8:
			this.closingCountdown = 10;
			this.nextAction = 12;
			break;
		case 9:
			this.closingCountdown = 10;
			this.nextAction = 13;
			break;
		// Draws the moved furniture into backBuffer at column 8, rows 2 to 4 (x 144, y 48 to 80),
		// with frames 19, 20 and 3; loadMap later rebuilds the same frames from floor values 20,
		// 21 and 4.
		case 10:
			this.flags[3][1] = 1;
			Graphics g1 = this.backBuffer.getGraphics();
			drawTileFrame(g1, 4, 144, 48, 8, 5, 19);
			drawTileFrame(g1, 4, 144, 64, 8, 5, 20);
			drawTileFrame(g1, 4, 144, 80, 8, 5, 3);
			this.mapData[2][8][2] = 3;
			this.mapData[4][8][2] = 0;
			this.rewardOpen = true;
			this.eventId = 19;
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 19;
					break;
				}
			}
			break;
		// Draws frames 3 and 39 at column 1, rows 6 and 7, matching what loadMap writes for
		// chapter 5 when flags[26][1] is 2.
		case 11:
			this.flags[26][1] = 2;
			this.rewardOpen = true;
			this.eventId = 31;
			this.flags[34][1] = 1;
			g1 = this.backBuffer.getGraphics();
			drawTileFrame(g1, 4, 32, 112, 8, 5, 3);
			drawTileFrame(g1, 4, 32, 128, 8, 5, 39);
			this.mapData[6][1][3] = 0;
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 31;
					break;
				}
			}
			break;
		// States 12 and 14 only set flags, which the post-dialog and run checks read.
		case 12:
			this.flags[2][1] = 1;
			break;
		case 13:
			this.flags[4][1] = 1;
			this.closingCountdown = 10;
			this.nextAction = 1;
			break;
		case 14:
			this.flags[8][1] = 1;
			break;
		case 15:
			this.flags[5][1] = 2;
			this.cutsceneActive = true;
			this.tick = 0;
			break;
		// Places marker 17 at row 8 column 2.
		case 16:
			this.flags[3][1] = 1;
			this.mapData[8][2][3] = 17;
			break;
		// Same kind of redraw as 10 for column 8, rows 4 to 6, matching loadMap's stage 10 patch
		// for flags[6][1].
		case 17:
			this.flags[6][1] = 1;
			g1 = this.backBuffer.getGraphics();
			drawTileFrame(g1, 4, 144, 80, 8, 5, 19);
			drawTileFrame(g1, 4, 144, 96, 8, 5, 20);
			drawTileFrame(g1, 4, 144, 112, 8, 5, 3);
			this.mapData[4][8][2] = 6;
			this.mapData[6][8][2] = 0;
			this.rewardOpen = true;
			this.eventId = 16;
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 16;
					break;
				}
			}
			break;
		// Item 21 is added only when the bag does not already hold it.
		case 18:
			this.flags[9][1] = 2;
			this.rewardOpen = true;
			this.eventId = 21;
			this.flags[21][1] = 1;
			this.mapData[7][1][1] = -1;
			// already held: nothing more to add
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 21) {
					return;
				}
			}
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 21;
					break;
				}
			}
			break;
		// Gives item 23 in the first empty slot.
		case 19:
			this.rewardOpen = true;
			this.eventId = 23;
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 23;
					break;
				}
			}
			break;
		}
	}

	/**
	 * Carries out the step scheduled with the closing curtain, when closingCountdown reaches 0.
	 */
	private void applyNextAction() {
		switch (this.nextAction) {
		// Draws sheet 18 frame 3 into backBuffer at 96, 32, row 1 column 5.
		case 1:
			drawTileFrame(this.backBuffer.getGraphics(), 18, 96, 32, 7, 1, 3);
			break;
		case 2:
			this.scriptLine = 72;
			loadDialog(72, false, 2, false);
			this.tick = 271;
			break;
		case 3:
			this.scriptLine += 1;
			// Odd scriptLine values give type 7 and even ones type 2. Case 2 sets 72 first, so this
			// step starts at 73.
			loadDialog(this.scriptLine, false, 2 + 5 * (this.scriptLine % 2),
					true);
			break;
		case 4:
			loadDialog(79, false, 8, false);
			break;
		// Screen 11.
		case 5:
			enterScreen(11, true);
			break;
		// States 55 follow both nextAction 6 and 8.
		case 6:
			this.gameState = 55;
			break;
		// Curtain scene 8 from 0.
		case 7:
			this.gameState = 3;
			this.extraFlags = 8;
			this.curtainPos = 0;
			break;
		case 8:
			this.gameState = 55;
			break;
		// Scene 2 with the chapter 3 map loaded now, since that scene draws backBuffer directly.
		case 9:
			this.gameState = 3;
			this.extraFlags = 2;
			this.curtainPos = 0;
			this.chapter = 3;
			try {
				loadMap();
			} catch (IOException e) {
			}
			break;
		// Stage 4 starts with marker 24 placed and dialog 34.
		case 10:
			this.mapData[3][2][3] = 24;
			this.cutsceneActive = false;
			this.finished = false;
			this.stage = 4;
			loadDialog(34, true, 0, false);
			break;
		// Scrolling scene 9 with dialog 62 as its text.
		case 11:
			this.gameState = 3;
			this.extraFlags = 9;
			this.curtainPos = 0;
			loadDialog(62, false, 0, false);
			break;
		// Chapter 4 with record range 5; held ids 18, 32 and 33 are rewritten to 36, 28 and 30
		// before the next map load.
		case 12:
			this.dialogOpen = false;
			this.chapter = 4;
			this.delay = 11;
			loadObjectRecords(5);
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 18) {
					this.slots[i] = 36;
				}
				if (this.slots[i] == 32) {
					this.slots[i] = 28;
				}
				if (this.slots[i] == 33) {
					this.slots[i] = 30;
				}
			}
			break;
		// Chapter 3 with range 3 and a fixed bag of items 6, 7, 11 and 5; stage is not changed.
		case 13:
			this.chapter = 3;
			this.delay = 11;
			loadObjectRecords(3);
			for (int i = 0; i < this.slotCount; i++) {
				this.slots[i] = 0;
			}
			this.slots[0] = 6;
			this.slots[1] = 7;
			this.slots[2] = 11;
			this.slots[3] = 5;
		}
	}

	/**
	 * Starts screen screenId in map play: it resets the per-screen state, empties the bag, sets
	 * delay 11 so the next paint loads the map, picks chapter, object records and music, and with
	 * transition set opens the screen's first dialog and saves.
	 */
	private void enterScreen(int screenId, boolean transition) {
		// Clearing dialogId keeps post-dialog checks from matching a line of the previous screen.
		this.dialogId = -1;
		this.dialogOpen = false;
		this.overlayFrame = 0;
		this.stage = (byte) screenId;
		resetInput();
		this.delay = 11;
		this.gameState = 10;
		// The bag is emptied on every screen change; screens 10 and 11 refill it below.
		for (int i = 0; i < this.slotCount; i++) {
			this.slots[i] = 0;
		}
		this.slotCursor = 0;
		this.examinedId = 0;
		this.usedItem = 0;
		this.inventoryOpen = false;
		this.cutsceneActive = false;
		// Screens share chapters and ranges in pairs: 1 and 2, 3 and 4, 5 and 6, 8 and 9.
		switch (screenId) {
		case 0:
			this.chapter = 0;
			loadObjectRecords(0);
			if (transition) {
				loadDialog(0, false, this.speaker, this.highlight);
			}
			this.trackToPlay = 0;
			break;
		case 1:
		case 2:
			loadObjectRecords(0);
			// These flags are set after loadObjectRecords, because loading rewrites the flag rows.
			this.flags[3][1] = 1;
			this.flags[4][1] = 1;
			this.flags[12][1] = 1;
			this.chapter = 0;
			if (transition) {
				loadDialog(7, true, 8, false);
			}
			this.trackToPlay = 0;
			break;
		case 3:
		case 4:
			this.chapter = 1;
			loadObjectRecords(1);
			if (transition) {
				loadDialog(21, true, 5, false);
			}
			this.trackToPlay = 1;
			break;
		case 5:
		case 6:
			this.chapter = 4;
			loadObjectRecords(2);
			this.trackToPlay = 1;
			break;
		case 7:
			if (transition) {
				loadDialog(58, true, 8, false);
			}
			this.chapter = 3;
			loadObjectRecords(3);
			this.trackToPlay = 0;
			break;
		case 8:
		case 9:
			this.chapter = 7;
			loadObjectRecords(6);
			this.trackToPlay = 1;
			break;
		case 10:
			this.slots[0] = 24;
			this.slots[1] = 21;
			this.chapter = 6;
			loadObjectRecords(7);
			this.trackToPlay = 1;
			break;
		case 11:
			this.chapter = 3;
			loadObjectRecords(8);
			this.slots[0] = 1;
			this.trackToPlay = 0;
			break;
		}
		// Every transition except screen 11 saves at once.
		if ((transition) && (this.stage != 11)) {
			saveProgress();
		}
	}

	/**
	 * Opens the help pages: remembers gameState to return to, reads help.txt into helpText and
	 * splits it into pages.
	 */
	private void loadHelp() {
		this.helpPage = 0;
		this.returnState = this.gameState;
		this.gameState = 22;
		this.title = "\u60ca\u58f0\u5c16\u53eb2";
		StringBuffer buf = new StringBuffer();
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
					"/help.txt"));
			// Skips the two leading bytes, as loadDialog does.
			stream.skip(2L);
			try {
				// Reads characters until EOFException, which ends the loop and stores the text.
				while (true) {
					buf.append(stream.readChar());
				}
			} catch (EOFException e) {
				this.helpText = buf.toString();
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same 100 by 100 area that paint passes to drawPage.
		paginate(100, 100);
	}

	// maps rotation angles and flip flags to drawRegion transform codes
	public void drawFlipped(Graphics graphics, Image image, int x, int y,
			int anchor, int flip) {
		// Angles and the flip flags become drawRegion transform codes. Any other value, including
		// 0, is passed through unchanged as the code.
		try {
			// ANGLE_90 maps to TRANS_ROT270 and ANGLE_270 to TRANS_ROT90.
			switch (flip) {
			case ANGLE_180:
				flip = Sprite.TRANS_ROT180;
				break;
			case ANGLE_90:
				flip = Sprite.TRANS_ROT270;
				break;
			case ANGLE_270:
				flip = Sprite.TRANS_ROT90;
				break;
			case FLIP_HORIZONTAL:
				flip = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				flip = Sprite.TRANS_MIRROR_ROT180;
			default:
				break;
			}
			// Draws the whole image with the transform; failures are printed with the code.
			graphics.drawRegion(image, 0, 0, image.getWidth(),
					image.getHeight(), flip, x, y, anchor);
		} catch (Exception e) {
			System.out.println("Error drawImage! flip = " + flip);
		}
	}
}
