import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//  游戏窗口
public class GameScreen extends Canvas implements Runnable {
	private boolean active = true;

	// 音量控制
	private VolumeControl volumeControl;
	// 读档后的状态
	private byte loadState = -1;
	// 物品描述滚动偏移
	private byte scrollOffset = 0;
	// 确认框光标
	private byte confirmCursor = 0;
	// 确认框问题
	private String confirmText;
	private byte subState = 0;
	private RecordStore recordStore;

	private Image[] images = new Image[imageCount];

	private int screenWidth = 176;
	private int screenHeight = 204;
	private static final Font the_font = Font.getFont(0, 0, Font.SIZE_SMALL);
	// 定义平均长度字宽度
	private int Width = the_font.charWidth('国');
	// h定义平均常度字高度
	private int Heiht = the_font.getHeight();
	// 音乐开关
	private boolean musicOn = true;
	// 帧计数
	private short tick;
	// 关卡
	private byte stage = 0;
	private byte credit_histroy = 0;
	private static final byte ITEM_TWENTY_ONE = 21;

	// 游戏状态，70 为暂停
	private byte gameState;
	// 暂停前的状态
	private byte savedState;

	// 分页文字标题
	private String pageTitle;
	// 分页文字
	private String text;

	// 每页起始位置
	private static short[] pageStarts = new short[25];
	private byte lastPage = 0;
	// 音乐
	private Player[] player = new Player[4];
	// 音乐编号
	private byte currentMusic = -1;

	// 调查/道具/取消 菜单光标
	private byte menuCursor = 0;
	// 对话显示起点
	private byte off = 0;
	// 对话长度
	private byte messageLength = 0;

	private StringBuffer message = new StringBuffer();
	private boolean busy = false;
	// 说话者
	private byte speaker = 0;
	private boolean highlight = false;

	// 物品数量
	private byte itemCount = 100;
	/**
	 * Built from itemCount when the field initializers run in textual order, so itemCount must
	 * stay declared above this line. Each row's slot 1 is what gets saved, slot 2 picks the icon
	 * and slot 5 the name.
	 */
	private int[][] items = new int[itemCount][7];

	// 背包容量
	private byte bagSize = 20;
	/**
	 * Same ordering rule as items: bagSize must be declared first. Each entry is an item index, 0
	 * meaning an empty slot.
	 */
	private byte[] bag = new byte[bagSize];
	private byte bagOffset = 0;
	private byte bagCursor = 0;
	// 组合的两件物品
	private byte comboFirst = -1;
	private byte comboSecond = -1;
	// 使用/调查/组合/取消 光标
	private byte commandCursor = 0;
	private boolean commandMode = false;
	private boolean showDetail = false;
	private byte eventStep = 0;

	/**
	 * Reads record 1 of the store. Layout: byte 0 is stage, the next itemCount bytes are item slot
	 * 1, the next bagSize bytes are the bag, then credit_histroy. With 100 items and 20 slots that
	 * is 122 bytes. Any failure, including no store yet, starts a new game instead.
	 */
	private void load_save() {

		byte[] data = new byte[2 + itemCount + bagSize];
		boolean flag = true;
		try {
			// 打开记录
			recordStore = RecordStore.openRecordStore("shenfa_netkill", false);
			// 第一个记录
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			flag = false;
		} finally {
			recordStore = null;
			if (flag == false) {
				// 没有存档，重新开始
				stage = 0;
				eventStep = 0;
				for (int i = 0; i < bagSize; i++)
					bag[i] = 0;
				load_credit(0);
				gameState = 3;
				tick = 0;
				load_dialog((byte) 0, false, speaker, highlight);
				loadState = 0;
			} else {
				stage = data[0];
				load_rmp(stage, false);
				for (int i = 0; i < itemCount; ++i)
					items[i][1] = data[i + 1];
				for (int i = 0; i < bagSize; ++i)
					bag[i] = data[i + 1 + itemCount];
				credit_histroy = data[itemCount + bagSize + 1];
				// A save made in stage 1 with item 17 set, or in stage 7 under these
				// credit_histroy and bag[0] conditions, resumes with loadState 3.
				if (stage == 1 && items[17][1] > 0)
					loadState = 3;
				if (stage == 7 && (credit_histroy != 3
						|| credit_histroy == 3 && (bag[0] == 6 || bag[0] == 8)))
					loadState = 3;
			}
		}
	}

	private final void save_game() {

		try {
			byte[] data = new byte[2 + itemCount + bagSize];
			data[0] = stage;
			// Values are cast to byte, so only item states in -128..127 survive a save and reload.
			for (int i = 0; i < itemCount; ++i)
				data[i + 1] = (byte) items[i][1];

			for (int i = 0; i < bagSize; ++i)
				data[1 + itemCount + i] = bag[i];
			data[1 + itemCount + bagSize] = credit_histroy;

			recordStore = RecordStore.openRecordStore("shenfa_netkill", true);
			// The first addRecord gets record ID 1, which later saves overwrite and load_save
			// reads.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 2 + itemCount + bagSize);
			} else {
				recordStore.setRecord(1, data, 0, 2 + itemCount + bagSize);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			// A failed save is dropped silently, and the game carries on with the previous record.
			return;
		} finally {
			recordStore = null;
		}
	}

	private void load_music() {
		InputStream is;
		// Closes and recreates all four players, so a call for one missing track reloads every
		// track. A track that fails to load leaves its slot null.
		for (int i = 0; i < player.length; ++i) {
			if (player[i] != null) {
				player[i].close();
				player[i] = null;
			}
			try {
				is = this.getClass().getResourceAsStream(
						"/music/" + i + ".mid");
				player[i] = Manager.createPlayer(is, "audio/midi");

				player[i].realize();
				is = null;
			} catch (Exception e) {
				System.out.println("load mid error " + i);
			}
		}
	}

	private void play_music(int index) {
		if (!musicOn)
			return;
		if ((currentMusic == index) && player[index].getState() == player[index].STARTED) {
			return;
		}
		try {
			if (currentMusic != -1 && currentMusic != index) {
				// 不同的歌曲
				stop_music();
			}
			if (player[index] == null) {
				load_music();
			}
			player[index].realize();
			player[index].prefetch();
			// While paused (state 70) the player is only prefetched, not started.
			if (gameState != 70)
				player[index].start();
			try {
				volumeControl = (VolumeControl) (((Controllable) player[index])

						.getControl("VolumeControl"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			// After setting the volume, waits in 50 ms steps until the player reports STARTED or
			// the game is paused. currentMusic is recorded only when not paused, so the next call
			// after a pause starts the track again.
			volumeControl.setLevel(60);
			// 等待播放开始
			while (player[index].getState() != player[index].STARTED
					&& gameState != 70) {

				if (currentMusic == -1 && gameState != 70)

					player[index].start();

				try {

					synchronized (this) {
						this.wait(50);
					}

				} catch (Exception e) {
				}
			}
			if (gameState != 70)
				currentMusic = (byte) index;
		} catch (Exception e) {
			System.out.println("music " + index + " error!");
		}
	}

	// 停止音乐播放
	private void stop_music() {
		try {
			if (currentMusic != -1) {
				if (player[currentMusic].getState() == player[currentMusic].STARTED)
					player[currentMusic].stop();
				player[currentMusic].deallocate();
			}
			// Cleared even when nothing was playing, so play_music treats the next track as new.
			currentMusic = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	protected final void hideNotify() {
		// The guard keeps a second hide from overwriting savedState with 70.
		if (gameState != 70) {
			savedState = gameState;
			gameState = 70;
			stop_music();
		}
	}

	protected final void showNotify() {
	}

	// 按行宽把文字分页，记录每页的起始位置
	public int setText(int rowMax, int height) {
		// Splits text into rows of rowMax/Width characters and records in pageStarts where each
		// page of height/(Heiht+2) rows begins. Example: with a 12 px glyph, 120 by 120 gives 10
		// characters per row and 8 rows per page. This must split exactly like drawString so the
		// page starts line up.
		int beginIndex = 0;
		int row = 0;
		int rowCharMax = rowMax / Width;
		int rowHeightMax = height / (Heiht + 2);
		int byteLength = 0;
		int charLength = 0;
		int space = 32;
		boolean isEnglish = false;
		int index = 0;
		while (beginIndex < text.length()) {

			char nextChar;
			byteLength = rowCharMax;
			isEnglish = false;

			// If the character just past a full row is one of these punctuation marks, the row
			// takes it too, so no row starts with it. Near the end the row takes whatever is left.
			if (beginIndex + byteLength + 1 < text.length()) {
				nextChar = text.charAt(beginIndex + byteLength);
				if (nextChar == '，' || nextChar == ',' || nextChar == '。'
						|| nextChar == '！' || nextChar == '!' || nextChar == '…'
						|| nextChar == '-' || nextChar == '－')
					isEnglish = true;
			} else
				byteLength = text.length() - beginIndex;
			charLength = 0;
			// An '&' ends the row early. It is counted in the row length, so it is never drawn.
			for (int i = 1;; i++) {
				if (charLength + i > byteLength + (isEnglish ? 1 : 0))
					break;
				// '&' 表示换行
				if (text.charAt(beginIndex + i + charLength - 1) == '&') {
					byteLength = charLength + i;
					break;
				}
			}

			// Every rowHeightMax rows a new page starts here. pageStarts holds at most 25 pages.
			if (row >= rowHeightMax * index) {
				pageStarts[index] = (short) beginIndex;
				index++;
			}
			beginIndex += (byteLength + (isEnglish ? 1 : 0));
			row++;
		}

		lastPage = (byte) (index - 1);
		// Returns the consumed length divided by rows per page, not a page count. lastPage holds
		// the last page index.
		return beginIndex / rowHeightMax;
	}

	public void drawString(Graphics g, int x, int y, int width, int height,
			int index) {
		// Widths are measured with the font g has on entry, while setText uses the_font. The two
		// must match or rows split differently from pageStarts.
		int beginIndex = pageStarts[index];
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
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		g.drawString(pageTitle, screenWidth / 2, 30, Graphics.TOP
				| Graphics.HCENTER);

		try {
			while (beginIndex < text.length() && row < rowHeightMax) {

				byteLength = rowCharMax;
				isEnglish = false;
				char nextChar;
				if (beginIndex + byteLength + 1 < text.length()) {
					nextChar = text.charAt(beginIndex + byteLength);
					if (nextChar == '，' || nextChar == ',' || nextChar == '。'
							|| nextChar == '！' || nextChar == '!'
							|| nextChar == '…' || nextChar == '-'
							|| nextChar == '－')
						isEnglish = true;
				} else
					byteLength = text.length() - beginIndex;
				charLength = 0;

				int j = 1;
				while (j + charLength <= byteLength + (isEnglish ? 1 : 0)) {

					c = text.charAt(beginIndex + j + charLength - 1);

					if (c == '&') {
						byteLength = charLength + j;
						break;
					}

					// 半角字符单独绘制
					if (c < 176) {
						// Characters below 176 are drawn one at a time at a full wide-character
						// step. Wider characters are collected and drawn in one run below.
						g.drawSubstring(text, beginIndex + charLength, j, x + charLength
								* charWidth, y + row * (fontHeight + 2), 20);
						charLength += j;
						j = 1;
						continue;
					}
					j++;
				}
				if ((charLength != 0 || j != 1)
						&& charLength != byteLength + (isEnglish ? 1 : 0)) {

					g.drawSubstring(text, beginIndex + charLength,
							j == 1 ? 2 : j - 1, x + charLength
									* charWidth, y + row
									* (fontHeight + 1), 20);
				}

				beginIndex += (byteLength + (isEnglish ? 1 : 0));
				row++;
			}

		} catch (Exception ex) {

		}
		// The down arrow shows only when at least two pages follow. The up arrow shows on every
		// page after the first.
		if (index < lastPage - 1)
			drawArrow(g, screenWidth - 9, screenHeight - 7, 1, 0xffff0000);
		if (index != 0)
			drawArrow(g, screenWidth - 9, 16, 0, 0xffff0000);

	}

	private void DialogWindow(Graphics g) {
		// 确认框
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(34, 66, 108, 51, 8, 8);
		g.setColor(0xffccff);

		g.drawRoundRect(35, 67, 105, 48, 8, 8);
		g.drawString("是    否",44,94,0);

		g.setColor(0xffffff);
		g.drawString("是否"+confirmText,44,74,0);
		g.setColor(0xffff0000);
		// confirmCursor 0 or 1 moves the marker 28 px between 是 and 否.
		g.fillTriangle(42+confirmCursor*28, 101, 38+confirmCursor*28, 97, 38+confirmCursor*28, 105);

	}

	private void ActionMenu(Graphics g) {
		// 调查/道具/取消 菜单
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(26, 71, 123, 36, 8, 8);
		g.setColor(0xffccff);
		g.drawRoundRect(27, 72, 120, 33, 8, 8);
		g.drawString("调查  道具  取消", 36, 81, 0);
		g.setColor(0xffff0000);
		// menuCursor 0..2 steps 38 px, one word per step.
		g.fillTriangle(34 + menuCursor * 38, 88, 30 + menuCursor * 38, 84, 30 + menuCursor * 38, 92);
	}

	private void Menu(Graphics g) {
		// 对话框
		g.setClip(0, 0, screenWidth, screenHeight);
		// speaker 0 is the narrator, with a black box and white border. Other speakers get the
		// blue box unless highlighted. A negative speaker draws only the box, no text.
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
			// At most 16 characters from off are shown, as two rows of 8.
			if (messageLength - off > 16) {
				g.drawString(message.toString().substring(off, off + 8), 22, 133, 0);
				g.drawString(message.toString().substring(off + 8, off + 16), 22, 150, 0);
			} else if (messageLength - off > 8) {
				g.drawString(message.toString().substring(off, off + 8), 22, 133, 0);
				g.drawString(message.toString().substring(off + 8, messageLength), 22, 150, 0);
			} else {
				g.drawString(message.toString().substring(off, messageLength), 22, 133, 0);
			}

			gy_box(g, 3, 18, 101, 8, 1, speaker - 2);
		}
	}

	private void drawPanel(Graphics g) {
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
		if (speaker >= 0) {
			// 说话者在左侧时箭头画在左边，否则画在右边
			if (stage == 0 && speaker == 1 || stage == 1 && speaker == 8
					|| (stage == 1 || stage == 2 || stage == 7 || stage == 10
							|| stage == 11 || stage == 9) && speaker == 8
					|| (stage == 3 || stage == 4) && speaker == 5
					|| (stage == 5 || stage == 6) && speaker == 6
					|| stage == 8 && (speaker == 2 && items[6][1] > 0
							|| items[6][1] == 0 && speaker == 4)) {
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

			if (messageLength - off > 16) {
				g.drawString(message.toString().substring(off, off + 8), 24, 131, 0);
				g.drawString(message.toString().substring(off + 8, off + 16), 24, 150, 0);
			} else if (messageLength - off > 8) {
				g.drawString(message.toString().substring(off, off + 8), 24, 131, 0);
				g.drawString(message.toString().substring(off + 8, messageLength), 24, 150, 0);
			} else {
				g.drawString(message.toString().substring(off, messageLength), 24, 131, 0);
			}

			// Speaker 1 gets images[21] except in stage 0. Other speakers above 1 get a portrait
			// only when they are not this stage's left-side speaker, which is the arrow test
			// negated.
			if (speaker == 1) {
				if (stage != 0)
					g.drawImage(images[21], screenWidth - 24, 178, 0);
			} else if (speaker > 1 && (stage != 0 || speaker != 1)
					&& (stage != 1 || speaker != 8)
					&& (stage != 1 && stage != 2 && stage != 7 && stage != 10
							&& stage != 11 || speaker != 8)
					&& (stage != 3 && stage != 4 || speaker != 5)
					&& (stage != 5 && stage != 6 || speaker != 6)
					&& (stage != 8 || (speaker != 2 || items[6][1] <= 0)
							&& (speaker != 4 || items[6][1] != 0))) {
				// In stage 9, speaker 8 is drawn at the left with frame 6.
				if (stage == 9 && speaker == 8)
					gy_box(g, 3, 1, 172, 8, 1, 6);
				else
					gy_box(g, 3, screenWidth - 33, 172, 8, 1, speaker - 2);
			}
		}
	}

	private void DisplayPagination(Graphics g) {
		// 物品
		g.setClip(0, 0, screenWidth, screenHeight);
		// 背景
		g.setColor(0x191b4e);
		g.fillRect(0, 0, screenWidth, screenHeight - 32);

		g.setColor(0x5480c7);
		g.fillRoundRect(10, 30, 156, 136, 10, 10);

		for (int m = 0; m < 4; m++) {
			g.fillRoundRect(20 + 35 * m, 10, 30, 30, 8, 8);
		}
		if (!commandMode) {
			g.setColor(0x50dd55);
			g.fillRoundRect(20 + 35 * bagCursor, 10, 30, 30,
					8, 8);
		}
		// comboFirst and comboSecond are absolute bag indices, highlighted only while inside the
		// four visible slots.
		if (comboFirst >= 0 && comboFirst - bagOffset >= 0 && comboFirst - bagOffset < 4) {
			g.setColor(0xddb833);
			g.fillRoundRect(20 + 35 * (comboFirst - bagOffset),
					10, 30, 30, 8, 8);
		}

		if (comboSecond >= 0 && comboSecond - bagOffset >= 0
				&& comboSecond - bagOffset < 4) {
			g.setColor(0xddb833);
			g.fillRoundRect(20 + 35 * (comboSecond - bagOffset),
					10, 30, 30, 8, 8);
		}
		g.setColor(0x335a98);
		for (int m = 0; m < 4; m++) {
			g.fillRoundRect(12 + 38 * m, 138, 36, 25,
					6, 6);
		}
		if (commandMode) {
			g.setColor(0x34b753);
			g.fillRoundRect(12 + 38 * commandCursor, 138, 36,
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

		if (bagOffset > 0)
			gy_box(g, 0, 3 + tick / 5 % 2, 14, 4, 1, 2);
		// The right arrow shows when the slot just past the visible four holds an item. This read
		// needs bagOffset + 4 < bagSize.
		if (bag[bagOffset + 4] > 0)
			gy_box(g, 0, screenWidth - 18 - tick / 5 % 2, 14, 4, 1, 3);
		for (int m = 0; m < 4; m++) {
			if (bag[(bagOffset + m) % bagSize] != 0) {
				// items[][2] picks the icon sheet: 0-29 as is, 30-60 minus 30, 61-65 minus 61.
				// Other values draw no icon.
				if (items[bag[(bagOffset + m) % bagSize]][2] >= 0 && items[bag[(bagOffset + m) % bagSize]][2] < 30)
					gy_box(g,
							5, 26 + 35 * m, 14, 8, 4, items[bag[(bagOffset + m) % bagSize]][2]);
				else if (items[bag[(bagOffset + m) % bagSize]][2] > 29 && items[bag[(bagOffset + m) % bagSize]][2] < 61)
					gy_box(g, 7, 26 + 35 * m,
							14, 8, 4, items[bag[(bagOffset + m) % bagSize]][2] - 30);
				else if (items[bag[(bagOffset + m) % bagSize]][2] > 60 && items[bag[(bagOffset + m) % bagSize]][2] < 66)
					gy_box(g, 20, 26 + 35 * m,
							14, 5, 1, items[bag[(bagOffset + m) % bagSize]][2] - 61);
			}
		}
		// 物品描述
		g.setClip(20, 40, 136, 90);
		// bagCursor is relative to bagOffset, 0..3.
		if (bag[bagCursor + bagOffset] > 0) {
			if (!showDetail && !commandMode)
				g.drawString(itemNames[items[bag[bagCursor + bagOffset]][5]], 26, 50, 0);
			else if (!showDetail && commandMode) {
				if (comboFirst >= 0)
					g.drawString(itemNames[items[bag[comboFirst]][5]], 26, 50,
							0);
				else if (comboSecond >= 0)
					g.drawString(itemNames[items[bag[comboSecond]][5]], 26, 50,
							0);
			} else if (showDetail) {
				// 超过三行时滚动显示
				if (messageLength > 8 * 3) {
					// Text over 24 characters scrolls up 1 px per frame at 20 px per row, and
					// restarts 46 px below once past the last full row. Example: 30 characters
					// give 3 full rows, so the reset comes after scrollOffset passes 60.
					int m;
					for (m = 0; m < messageLength / 8; m++)
						g.drawString(message.toString().substring(m * 8,
								m * 8 + 8), 26, 50 + 20
								* m - scrollOffset, 0);

					g.drawString(message.toString().substring(m * 8,
							m * 8 + messageLength % 8), 26, 50
							+ 20 * m - scrollOffset, 0);
					scrollOffset++;
					if (scrollOffset > 20 * m)
						scrollOffset = -46;
				} else if (messageLength > 16) {
					g.drawString(message.toString().substring(0, 8), 26, 50, 0);
					g.drawString(message.toString().substring(8, 16), 26, 70, 0);
					g.drawString(message.toString().substring(16, messageLength),
							26, 90, 0);

				} else if (messageLength > 8) {
					g.drawString(message.toString().substring(0, 8), 26, 50, 0);
					g
							.drawString(message.toString().substring(8, messageLength),
									26, 70, 0);
				} else
					g.drawString(message.toString().substring(0, messageLength), 26, 50, 0);
			}
		}
	}

}
