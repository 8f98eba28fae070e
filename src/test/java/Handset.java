import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NetKill in MicroEmulator without a window, as the emulator starts it, and presses the
 * handset's keys on its display. Key codes are the handset's, before GameScreen negates them.
 */
final class Handset {
    final NetKill midlet;
    final GameScreen screen;

    private Handset(NetKill midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    static Handset start(String... emulatorArgs) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[emulatorArgs.length + 5];
        System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
        System.arraycopy(new String[]{"--device", "device/device.xml", "--appclassloader", "system", "NetKill"}, 0,
                args, emulatorArgs.length, 5);
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof NetKill && midlet != before) {
                Displayable current = MIDletBridge.getMIDletAccess((NetKill) midlet).getDisplayAccess().getCurrent();
                if (current instanceof GameScreen) {
                    return new Handset((NetKill) midlet, (GameScreen) current);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("NetKill did not start");
    }

    /** Starts the game and waits for the main menu, as a player sees it after a key on the title. */
    static Handset atMainMenu(String... emulatorArgs) throws Exception {
        Handset handset = start(emulatorArgs);
        handset.waitFor(() -> handset.state() == 2 && ((Object[]) handset.get("images"))[34] != null);
        handset.press(20);
        // the title images are dropped once the music is loaded
        handset.waitFor(() -> handset.state() == 4 && ((Object[]) handset.get("images"))[33] == null);
        return handset;
    }

    /** From the main menu: 开始游戏, then the right soft key past the intro and the snow scene. */
    void newGameToFirstRoom() throws Exception {
        this.press(20);
        this.waitFor(() -> this.state() == 3);
        this.press(22);
        this.waitFor(() -> this.getInt("extraFlags") == 1);
        this.press(22);
        this.waitForRoom();
    }

    /** Waits until the room is loaded and takes keys. */
    void waitForRoom() throws Exception {
        this.waitFor(() -> this.state() == 10 && this.getInt("delay") == 12);
    }

    /** Walks cell by cell with the arrow keys until the player stands on the cell. */
    void walkTo(int row, int column) throws Exception {
        short[] pos = (short[]) this.get("playerPos");
        while (pos[1] / 16 != row) {
            this.press(pos[1] / 16 < row ? 6 : 1);
        }
        while (pos[0] / 16 != column) {
            this.press(pos[0] / 16 < column ? 5 : 2);
        }
    }

    /** Presses fire until the dialog, reward box or prompt on screen is gone. */
    void closeDialogs() throws Exception {
        while (this.is("dialogOpen2") || this.is("rewardOpen")) {
            this.press(20);
        }
    }

    /** Waits until the stripes have closed and a room the game switched to is loaded. */
    void settle() throws Exception {
        this.waitFor(() -> this.state() != 10 || this.getInt("closingCountdown") == 0 && this.getInt("delay") == 12, 60000);
    }

    /** Opens the bag and moves its cursor onto the slot holding the item. */
    void pointAt(int item) throws Exception {
        if (!this.is("inventoryOpen")) {
            this.press(42);
        }
        int slot = 0;
        while (((byte[]) this.get("slots"))[slot] != item) {
            slot++;
        }
        while (this.getInt("cursor") + this.getInt("slotCursor") > slot) {
            this.press(2);
        }
        while (this.getInt("cursor") + this.getInt("slotCursor") < slot) {
            this.press(5);
        }
    }

    /** In the bag: picks the items, then chooses 使用, 调查 or 组合 (action 0, 1 or 2). */
    void bag(int action, int... items) throws Exception {
        for (int item : items) {
            this.pointAt(item);
            this.press(20);
        }
        this.press(6);
        for (int i = 0; i < action; i++) {
            this.press(5);
        }
        this.press(20);
    }

    /** Picks entry i of the menu on screen, moving down from the top. */
    void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            this.press(6);
        }
        this.press(20);
    }

    /** Writes the save record in the game's layout: stage, each object's state, the bag, the room. */
    static void writeSave(int stage, int room, int[] bag, int... objectsInStateOne) throws Exception {
        byte[] data = new byte[122];
        data[0] = (byte) stage;
        for (int id : objectsInStateOne) {
            data[1 + id] = 1;
        }
        for (int i = 0; i < bag.length; i++) {
            data[101 + i] = (byte) bag[i];
        }
        data[121] = (byte) room;
        RecordStore store = RecordStore.openRecordStore("shenfa_netkill", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("shenfa_netkill");
        } catch (Exception e) {
            // no save yet
        }
    }

    /** From the main menu: writes a save with this bag in room 0 of stage 0 and continues it. */
    void continueWithBag(int... bag) throws Exception {
        writeSave(0, 0, bag);
        this.choose(1);
        this.waitForRoom();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    /** A key press and its release, as one tap on the handset. */
    void press(int key) throws Exception {
        this.display().keyPressed(-key);
        this.display().keyReleased(-key);
        // the game thread takes fire only once per frame
        Thread.sleep(120);
    }

    void hold(int key) {
        this.display().keyPressed(-key);
    }

    void release(int key) {
        this.display().keyReleased(-key);
    }

    byte state() {
        return ((Number) this.get("gameState")).byteValue();
    }

    Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this.screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return ((Number) this.get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) this.get(name);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        this.waitFor(condition, 15000);
    }

    void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + this.state());
            }
            Thread.sleep(10);
        }
    }
}
