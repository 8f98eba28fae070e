import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {

	public static final int CHAR_FLAG = 0x2000;
	private byte returnState = 0;
	private byte currentPage = -1;
	private int dialogId = 0;
	private byte hintMode = 0;
	private byte nextAction = 0;
	private boolean dialogOpen = false;
	private byte dialogStep = 0;
	private boolean busy2 = false;
	private byte dialogChoice = 0;
	private String dialogText;
	private byte pendingState = 0;
	private int screenWidth = 176;
	private int screenHeight = 204;
	private Image backBuffer = Image.createImage(screenWidth, screenHeight);
	private short tick;
	private byte stage = 0;
	private byte chapter = 0;
	private byte delay = 11;
	private static final byte FRAME_COUNT = 10;
	private static final byte ITEM_TWENTY_ONE = 21;
	private byte gameState;
	private byte fadeLevel = 0;
	private String title;
	private String helpText;
	private byte[][][] mapData = new byte[10][9][4];
	private short playerPos[] = new short[2];
	private byte textOffset = 0;
	private byte textLength = 0;
	private StringBuffer messageBuffer = new StringBuffer();
	private boolean finished = false;
	private boolean actionPending = false;
	private boolean busyEvent = false;
	private byte eventId = 0;
	private byte animType = 0;
	private boolean animFlag = false;
	private int[][] itemRanges = {
			{ 0x01, 0x14 }, { 0x15, 0x31 }, { 0x32, 0x53 }, { 0x54, 0x61 },
			{ 0x62, 0x82 }, { 0x83, 0xa6 }, { 0xa7, 0xb1 }, { 0xb2, 0xcc },
			{ 0xcd, 0xce } };
	/**
	 * Row 0 is always zeroed and rows 1 onward hold the loaded records, so the row count must be
	 * at least the largest range length plus one. The longest range, 0x83 to 0xa6, needs 37 rows.
	 */
	private int[][] flags = new int[objectCount][7];
	private byte slotCount = 20;
	private byte[] slots = new byte[slotCount];
	private byte slotCursor = 0;
	private short curtainPos = 0;
	private byte extraFlags = 0;
	private boolean cutsceneActive = false;
	private byte animFrame = 0;
	private byte counterB = 0;
	private byte counterC = 0;

	/**
	 * dir is 1 up, 2 down, 3 left or 4 right, moving 4 pixels per call. x is clamped to 4..140
	 * (176 - 36) and y to 4..152 (204 - 52) for the default screen size.
	 */
	private void moveCursor(int dir) {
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

	private void drawFrame(Graphics graphics) {
		// Drawing is clipped to the area above the bottom 32 rows, which is 172 pixels tall at the
		// default height.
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
		// The indicator colour alternates every 10 ticks. The tile frames below alternate every 3
		// ticks.
		if (this.tick / 10 % 2 == 0) {
			graphics.setColor(6736947);
		} else {
			graphics.setColor(65280);
		}
		for (int i = 1; i < 4; i++) {
			graphics.fillArc(this.screenWidth - 6 * i - 3, 6, 4, 4, 0, 360);
		}
		graphics.fillArc(123, 147, 4, 4, 0, 360);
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
			// On odd phases the tile moves up and left by one pixel, giving a pressed look.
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
		if (this.messageBuffer != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			int shift = 0;
			if (this.stage == 1) {
				if (this.animType == 0) {
					graphics.setColor(0);
				} else {
					graphics.setColor(3355596);
					// A shift of 65 moves the text from the upper box (y 38) to the lower box (y
					// 103).
					shift = 65;
				}
			} else if (this.stage == 3) {
				if (this.animType == 7) {
					graphics.setColor(0);
				} else if (this.animType == 5) {
					graphics.setColor(3355596);
					shift = 65;
				}
			} else if (this.stage == 5
					|| this.stage == 6) {
				if (this.animType == 7) {
					graphics.setColor(0);
				} else if (this.animType == 6) {
					graphics.setColor(3355596);
					shift = 65;
				}
			}
			// Text is shown as at most two lines of six characters, starting at textOffset. With
			// 20 characters at offset 0, this draws 0-6 and 6-12. Exactly 12 remaining characters
			// fall to the next branch with the same result.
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
	 * Five stacked 8-pixel tiles, the last cut to 4 rows, cover y 28 to 64.
	 */
	private void drawSideBar(Graphics graphics, int x) {
		drawTileFrame(graphics, 7, x, 28, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 36, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 44, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 52, 8, 8, 3);
		drawTileFrame(graphics, 7, x, 60, 8, 4, 3);
	}

	private void loadCounters(int range) {
		try {
			InputStream resourceAsStream = getClass()
					.getResourceAsStream("/obj.bin");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			// each record in obj.bin is seven shorts
			stream.skip((this.itemRanges[range][0] - 1) * 7 * 2);
			// Reads end - start + 1 records into rows 1..n. Range 0 (1..20) fills rows 1 to 20,
			// and range 1 (21..49) fills rows 1 to 29.
			for (int row = 1; row < this.itemRanges[range][1]
					- this.itemRanges[range][0] + 2; row++) {
				for (int col = 0; col < 7; col++) {
					this.flags[row][col] = stream.readShort();
				}
			}
			for (int col = 0; col < 7; col++) {
				this.flags[0][col] = 0;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Only records the request. The state takes effect later, when applyState runs on
	 * pendingState.
	 */
	private void requestState(int state, String text) {
		this.busy2 = true;
		this.dialogChoice = 0;
		this.pendingState = (byte) state;
		this.dialogText = text;
	}

	private void applyState() {
		switch (this.pendingState) {
		case 1:
			this.chapter = 2;
			this.delay = 11;
			break;
		case 2:
			this.chapter = 1;
			this.delay = 11;
			break;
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
		case 6:
			this.gameState = 3;
			this.extraFlags = 5;
			this.curtainPos = -34;
			break;
		case 7:
			this.chapter = 1;
			this.delay = 11;
			loadCounters(4);
			this.currentPage = 3;
			break;
		case 8:
			this.hintMode = 10;
			this.nextAction = 12;
			break;
		case 9:
			this.hintMode = 10;
			this.nextAction = 13;
			break;
		case 10:
			this.flags[3][1] = 1;
			// Tiles are redrawn onto the back buffer so the map change persists across frames, and
			// mapData is updated to match.
			Graphics g1 = this.backBuffer.getGraphics();
			drawTileFrame(g1, 4, 144, 48, 8, 5, 19);
			drawTileFrame(g1, 4, 144, 64, 8, 5, 20);
			drawTileFrame(g1, 4, 144, 80, 8, 5, 3);
			this.mapData[2][8][2] = 3;
			this.mapData[4][8][2] = 0;
			this.busyEvent = true;
			this.eventId = 19;
			for (int i = 0; i < this.slotCount; i++) {
				// A zero entry marks an empty slot. The id goes into the first empty one; if all
				// 20 are full, nothing is added.
				if (this.slots[i] == 0) {
					this.slots[i] = 19;
					break;
				}
			}
			break;
		case 11:
			this.flags[26][1] = 2;
			this.busyEvent = true;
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
		case 12:
			this.flags[2][1] = 1;
			break;
		case 13:
			this.flags[4][1] = 1;
			this.hintMode = 10;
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
		case 16:
			this.flags[3][1] = 1;
			this.mapData[8][2][3] = 17;
			break;
		case 17:
			this.flags[6][1] = 1;
			g1 = this.backBuffer.getGraphics();
			drawTileFrame(g1, 4, 144, 80, 8, 5, 19);
			drawTileFrame(g1, 4, 144, 96, 8, 5, 20);
			drawTileFrame(g1, 4, 144, 112, 8, 5, 3);
			this.mapData[4][8][2] = 6;
			this.mapData[6][8][2] = 0;
			this.busyEvent = true;
			this.eventId = 16;
			for (int i = 0; i < this.slotCount; i++) {
				if (this.slots[i] == 0) {
					this.slots[i] = 16;
					break;
				}
			}
			break;
		case 18:
			this.flags[9][1] = 2;
			this.busyEvent = true;
			this.eventId = 21;
			this.flags[21][1] = 1;
			// Returns early without adding a second copy of id 21.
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
		case 19:
			this.busyEvent = true;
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

	private void applyNextAction() {
		switch (this.nextAction) {
		case 1:
			drawTileFrame(this.backBuffer.getGraphics(), 18, 96, 32, 7, 1, 3);
			break;
		case 2:
			this.animFrame = 72;
			loadDialog(72, false, 2, false);
			this.tick = 271;
			break;
		case 3:
			this.animFrame += 1;
			// Odd animFrame values give type 7 and even ones type 2. Case 2 sets 72 first, so this
			// step starts at 73.
			loadDialog(this.animFrame, false, 2 + 5 * (this.animFrame % 2),
					true);
			break;
		case 4:
			loadDialog(79, false, 8, false);
			break;
		case 5:
			enterScreen(11, true);
			break;
		case 6:
			this.gameState = 55;
			break;
		case 7:
			this.gameState = 3;
			this.extraFlags = 8;
			break;
		case 8:
			this.gameState = 55;
			break;
		case 9:
			this.gameState = 3;
			this.extraFlags = 2;
			this.curtainPos = 0;
			this.chapter = 3;
			try {
				// A map load failure is ignored, so the state changes above still take effect.
				loadMap();
			} catch (IOException e) {
			}
			break;
		case 10:
			this.mapData[3][2][3] = 24;
			this.cutsceneActive = false;
			// The flags are cleared before loadDialog so the new dialog starts from a clean state.
			this.finished = false;
			this.stage = 4;
			loadDialog(34, true, 0, false);
			break;
		case 11:
			this.gameState = 3;
			this.extraFlags = 9;
			this.curtainPos = 0;
			loadDialog(62, false, 0, false);
			break;
		case 12:
			this.dialogOpen = false;
			this.chapter = 4;
			this.delay = 11;
			loadCounters(5);
			for (int i = 0; i < this.slotCount; i++) {
				// These remaps run in place per slot. None of the new ids is itself a source, so
				// one pass cannot chain.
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
		case 13:
			this.chapter = 3;
			this.delay = 11;
			loadCounters(3);
			for (int i = 0; i < this.slotCount; i++) {
				this.slots[i] = 0;
			}
			// Clears the inventory and then gives exactly four starting items.
			this.slots[0] = 6;
			this.slots[1] = 7;
			this.slots[2] = 11;
			this.slots[3] = 5;
		}
	}

	private void enterScreen(int screenId, boolean transition) {
		this.dialogId = -1;
		this.dialogOpen = false;
		this.dialogStep = 0;
		this.stage = (byte) screenId;
		resetInput();
		this.delay = 11;
		this.gameState = 10;
		// Every screen entry starts with empty slots, so the preset slots in cases 10, 11 and 13
		// must be written after this loop.
		for (int i = 0; i < this.slotCount; i++) {
			this.slots[i] = 0;
		}
		this.slotCursor = 0;
		this.counterC = 0;
		this.counterB = 0;
		this.actionPending = false;
		this.cutsceneActive = false;
		switch (screenId) {
		case 0:
			this.chapter = 0;
			loadCounters(0);
			if (transition) {
				loadDialog(0, false, this.animType, this.animFlag);
			}
			this.currentPage = 0;
			break;
		case 1:
		case 2:
			loadCounters(0);
			// These flags are set after loadCounters, because loading rewrites the flag rows.
			this.flags[3][1] = 1;
			this.flags[4][1] = 1;
			this.flags[12][1] = 1;
			this.chapter = 0;
			if (transition) {
				loadDialog(7, true, 8, false);
			}
			this.currentPage = 0;
			break;
		case 3:
		case 4:
			this.chapter = 1;
			loadCounters(1);
			if (transition) {
				loadDialog(21, true, 5, false);
			}
			this.currentPage = 1;
			break;
		case 5:
		case 6:
			this.chapter = 4;
			loadCounters(2);
			this.currentPage = 1;
			break;
		case 7:
			if (transition) {
				// On screen 7 the dialog loads before the chapter and counters change, unlike the
				// other screens.
				loadDialog(58, true, 8, false);
			}
			this.chapter = 3;
			loadCounters(3);
			this.currentPage = 0;
			break;
		case 8:
		case 9:
			this.chapter = 7;
			loadCounters(6);
			this.currentPage = 1;
			break;
		case 10:
			this.slots[0] = 24;
			this.slots[1] = 21;
			this.chapter = 6;
			loadCounters(7);
			this.currentPage = 1;
			break;
		case 11:
			this.chapter = 3;
			loadCounters(8);
			this.slots[0] = 1;
			this.currentPage = 0;
			break;
		}
		// Entering screen 11, or entering without a transition, does not save progress.
		if ((transition) && (this.stage != 11)) {
			saveProgress();
		}
	}

	private void loadHelp() {
		this.fadeLevel = 0;
		// Saves the current state so the help screen can return to it.
		this.returnState = this.gameState;
		this.gameState = 22;
		this.title = "\u60ca\u58f0\u5c16\u53eb2";
		StringBuffer buf = new StringBuffer();
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(
					"/help.txt");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			// The first two bytes of help.txt are skipped before any characters are read.
			stream.skip(2L);
			try {
				// Each readChar consumes two bytes. The loop ends only when EOFException is
				// thrown, which is also when helpText gets set. Any other IOException leaves
				// helpText as it was.
				while (true) {
					buf.append(stream.readChar());
				}
			} catch (EOFException e) {
				this.helpText = buf.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		paginate(100, 100);
	}

	// maps rotation angles and flip flags to drawRegion transform codes
	public void drawFlipped(Graphics graphics, Image image, int x, int y,
			int anchor, int flip) {
		// Angles and the flag values 8192 and 16384 become drawRegion transform codes. Any other
		// value, including 0, is passed through unchanged as the code.
		try {
			switch (flip) {
			case 180:
				flip = 3;
				break;
			case 90:
				flip = 6;
				break;
			case 270:
				flip = 5;
				break;
			case 8192:
				flip = 2;
				break;
			case 16384:
				flip = 1;
			default:
				break;
			}
			graphics.drawRegion(image, 0, 0, image.getWidth(),
					image.getHeight(), flip, x, y, anchor);
		} catch (Exception e) {
			System.out.println("Error drawImage! flip = " + flip);
		}
	}
}
