import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
	private boolean mIsRunning = true;
	private byte mStateLast = (byte) -1;
	private byte cap_seq = 0;
	private byte cursorMode = 0;
	private byte[] cPos = { -5, 80 };
	private byte[] longPos = { 25, 64 };
	private byte hintMode = 0;
	private byte flagBf = 0;
	private boolean dialogOpen = false;
	private byte flagAj = 0;
	private boolean busy2 = false;
	private String dialogText;
	/**
	 * imgs is indexed by fixed slot numbers throughout paint. For example, slot 34 is the bottom
	 * strip and slot 21 the blinking prompt.
	 */
	private Image imgs[] = new Image[imageCount];
	/**
	 * All layouts assume this 176 by 204 area. mBufferImage holds the map background and is drawn
	 * 4 px higher.
	 */
	private int w = 176, h = 204;
	private Image mBufferImage = Image.createImage(w, h);
	private Image imgBottomBar = Image.createImage(w, 32);

	private static final Font sFnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private boolean mIsEffectON = true;
	private byte dialogState = 0;
	private byte dialogMode = 0;

	private short mTick;
	private byte stage = 0;
	private byte chapter = 0;
	private byte l_tvDelay = 11;
	private static final byte BTN_21 = 21;
	private byte mStateCurr;

	Image[] backImgs = new Image[8];

	/**
	 * 游戏主界面
	 */
	private String m_zszMainMenu[] = { "开始游戏", "继续游戏", "帮助信息", "", "退出游戏" };
	private String m_zszMainMenuScream[] = { "返回游戏", "保存游戏", "帮助信息", "", "系统菜单" };
	/** 记录游戏选项 */
	private int m_iMenuIndex = 0;
	private byte g_cLighting = 0;
	private String[] arrszCopyrightMsg = { "版本：1.0", "客户服务：", "致电：000-00000000", "或support@mail.example",
			"(c)2005 STUDIO" };

	private byte[][][] map = new byte[10][9][4];
	private short[] playerPos = new short[2];

	private byte textOffset = 0;
	private byte textLength = 0;
	private StringBuffer storyText = new StringBuffer();
	private boolean finished = false;
	private boolean choiceOpen = false;
	private boolean dialogOpen2 = false;
	private boolean actionPending = false;
	private boolean busyEvent = false;
	private byte eventId = 0;
	private byte animType = 0;
	private boolean animFlag = false;

	private int[][] flags = new int[keysTotal][7];
	private byte slotCount = 20;
	private byte[] slots = new byte[slotCount];

	private byte actionCode = 0;

	/**
	 * Any key release clears the pending action, whichever key it was.
	 */
	protected final void keyReleased(int keyCode) {
		actionCode = 0;
	}

	private short curtainPos = 0;
	private byte extraFlags = 0;
	private short[][] npcPositions = new short[11][2];
	private byte[] titleFrames = new byte[11];
	private boolean cutsceneActive = false;
	private byte animFrame = 0;

	protected void paint(Graphics mGraphics) {
		mGraphics.setFont(sFnt);
		switch (mStateCurr) {
		default:
			break;

		case 0:
			// splash screen: first image, then the second after ten frames
			try {
				// Splash: t0 loads at cap_seq 0 and t1 at 10. The counter advances once per paint,
				// and at 20 the image is released and loading begins. A failed load leaves the
				// previous image.
				if (cap_seq == 0)
					backImgs[0] = Image.createImage("/t0.png");
				else if (cap_seq == 10)
					backImgs[0] = Image.createImage("/t1.png");
			} catch (Exception e) {

			}
			mGraphics.setColor(0xffffff);
			mGraphics.fillRect(0, 0, w, h);
			mGraphics.drawImage(backImgs[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			if (++cap_seq >= 20) {
				// The splash image is released before moving to the loading state.
				backImgs[0] = null;
				mStateCurr = 1;
			}
			break;
		case 1:
			paintLoading(mGraphics);
			break;

		case 2:
			mGraphics.setClip(0, 0, w, h);
			mGraphics.drawImage(imgs[31], 0, 0, 0);
			mGraphics.drawImage(imgs[33], w / 2, 8, Graphics.TOP | Graphics.HCENTER);
			mGraphics.drawImage(imgs[32], w / 2, 120, Graphics.TOP | Graphics.HCENTER);
			int i;
			// titleFrames entries cycle 0..3. An entry advances on a 1-in-4 random draw, and once
			// it reaches 3 it is redrawn from randomIndex(2) on the next frame. At 3, a random
			// frame is drawn plus a jittering frame 10 px lower.
			for (i = 0; i < 11; i++) {
				if (titleFrames[i] == 3)
					titleFrames[i] = (byte) randomIndex(2);
				if (randomIndex(4) == 0)
					titleFrames[i]++;
				if (titleFrames[i] == 3) {
					drawTileFrame(mGraphics, 17, 16 * i, 150, 4, 1, randomIndex(2));
					drawTileFrame(mGraphics, 17, 16 * i, 160 + randomIndex(10), 4, 1, 3);
				} else {
					drawTileFrame(mGraphics, 17, 16 * i, 150, 4, 1, titleFrames[i]);
				}
			}
			break;

		case 3:
			if (extraFlags != 0 && extraFlags != 7 && extraFlags != 9) {
				if (extraFlags == 1) {
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(mBufferImage, 0, 0, 0);
					mGraphics.drawImage(imgs[11], 64, 80, 0);
					// Each flake drifts sideways by randomIndex(5) - 2 and wraps back into 0..w.
					// It falls by randomIndex(5) and wraps at h/2, which is 102.
					for (i = 0; i < 10; i++) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(npcPositions[i][0], npcPositions[i][1], 2, 2);
						npcPositions[i][0] += randomIndex(5) - 2;
						if (npcPositions[i][0] < 0)
							npcPositions[i][0] += w;
						if (npcPositions[i][0] > w)
							npcPositions[i][0] -= w;
						npcPositions[i][1] += randomIndex(5);
						if (npcPositions[i][1] > h / 2)
							npcPositions[i][1] -= h / 2;
					}
					// Sprite 10 rises 3 or more px per frame and wraps to the bottom of an 88 px
					// band when it passes y 0.
					drawTileFrame(mGraphics, 10, npcPositions[10][0], npcPositions[10][1], 3, 1, mTick % 3);
					npcPositions[10][0] += randomIndex(9) - 4;
					npcPositions[10][1] -= randomIndex(2) + 3;
					if (npcPositions[10][0] < 0)
						npcPositions[10][0] += w;
					if (npcPositions[10][0] > w)
						npcPositions[10][0] -= w;
					if (npcPositions[10][1] < 0)
						npcPositions[10][1] += 88;
					// The action panel shows only while curtainPos is 21..49. At exactly 35,
					// textOffset advances 16 characters, and above 60 the scene leaves through
					// enterScreen(0).
					if (curtainPos > 20 && curtainPos < 50)
						drawActionPanel(mGraphics);
					if (curtainPos == 35)
						textOffset += 16;
					if (curtainPos > 60)
						enterScreen(0, true);
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(imgs[34], 0, 176, 0);
					if (stage == 0) {
						mGraphics.setClip(0, 0, w, h);
						mGraphics.drawImage(imgs[21], 8, 183 + mTick / 5 % 2, 0);
					}
					break;
				} else if (extraFlags == 2) {
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(mBufferImage, 0, -4, 0);
					drawTileFrame(mGraphics, 5, 103, 18, 8, 4, 27);
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(imgs[11], 64, 60, 0);
					// Each pose is held for two consecutive curtainPos values. From 28 onward the
					// last pose stays.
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
					// From 30 the exclamation marks appear. The first text shows through 37 and
					// the second after that.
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
					// At 46 this scene hands over to scene 3 with a fresh curtainPos.
					if (curtainPos >= 46) {
						extraFlags = 3;
						curtainPos = 0;
					}
					break;
				} else {
					// Only scenes 3, 4, 5, 6 and 8 continue past here. Any other nonzero value
					// draws nothing for this state.
					if (extraFlags != 3 && extraFlags != 4 && extraFlags != 5 && extraFlags != 6 && extraFlags != 8)
						break;
					// mStateLast is reset to 2 on every frame these scenes are painted.
					mStateLast = 2;
					// A negative curtainPos is a pre-roll on a black screen, used only by scenes 4
					// and 5. Scene 4 sets its text at -20 and -10, and scene 5 loads its dialog at
					// -30.
					if (curtainPos < 0 && (extraFlags == 4 || extraFlags == 5)) {
						mGraphics.setClip(0, 0, w, h);
						mGraphics.setColor(0);
						mGraphics.fillRect(0, 0, w, h);
						if (curtainPos >= -20 && extraFlags == 4) {
							if (curtainPos == -20) {
								storyText = new StringBuffer("啊！");
								dialogOpen2 = true;
								animType = 5;
								textLength = 2;
								textOffset = 0;
								animFlag = true;
							} else if (curtainPos == -10) {
								storyText = new StringBuffer("不．．．");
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
					// These tests use exact equality, so each dialog loads only on the frame where
					// curtainPos equals that value.
					if (extraFlags == 3 && curtainPos == 30)
						loadDialog(19, false, 5, false);
					else if (extraFlags == 4 && curtainPos == 50)
						loadDialog(39, false, 5, false);
					else if (extraFlags == 5 && curtainPos == 60) {
						storyText = new StringBuffer("啊．．啊．．");
						textLength = 6;
						textOffset = 0;
						animType = 6;
						animFlag = true;
					} else if (extraFlags == 6 && curtainPos == 60)
						loadDialog(75, false, 7, true);
					else if (extraFlags == 8 && curtainPos == 30)
						loadDialog(87, false, 8, false);
					// The curtain is drawn only for curtainPos 0..127. The value 128 triggers the
					// scene's follow-up exactly once, and later values show the text card.
					if (curtainPos < 128 && curtainPos >= 0)
						drawCurtain(mGraphics);
					if (curtainPos == 128) {
						dialogOpen2 = false;
						if (extraFlags == 3)
							loadDialog(20, false, animType, animFlag);
						else if (extraFlags == 4)
							loadDialog(56, false, animType, animFlag);
						else if (extraFlags == 5)
							enterScreen(7, true);
						else if (extraFlags == 6) {
							// Scene 6 goes straight to the map state. It patches one map cell and
							// three flags and places the player at (88,88), which is cell row 5,
							// column 5.
							mStateCurr = 10;
							map[4][6][1] = 80;
							map[4][6][3] = 11;
							flags[2][1] = 2;
							flags[6][1] = 1;
							flags[7][1] = 1;
							playerPos[0] = 88;
							playerPos[1] = 88;
							animType = 0;
						} else if (extraFlags == 8)
							loadDialog(88, false, 2, false);
					}
					// Scene 8 pins curtainPos at 128 and returns early. The red screen therefore
					// holds, and the curtainPos == 155 exit and the trailing dialogState block are
					// never reached.
					if (extraFlags == 8 && curtainPos >= 128) {
						mGraphics.setClip(0, 0, w, h);
						mGraphics.setColor(0xae2133);
						mGraphics.fillRect(0, 0, w, h);
						drawActionPanel(mGraphics);
						curtainPos = 128;
						return;
					}
					if (curtainPos >= 128) {
						mGraphics.setClip(0, 0, w, h);
						mGraphics.setColor(0x121547);
						mGraphics.fillRect(0, 0, w, h);
						mGraphics.setColor(0xffffff);
						if (extraFlags == 3) {
							// Each line shows 8 characters. Scene 3 needs storyText to hold at
							// least 24 characters and scene 4 at least 31, or substring throws.
							mGraphics.drawString(storyText.toString().substring(0, 8), 26, 60, 0);
							mGraphics.drawString(storyText.toString().substring(8, 16), 26, 90, 0);
							mGraphics.drawString(storyText.toString().substring(16, 24), 26, 120, 0);
						} else if (extraFlags == 4) {
							mGraphics.drawString(storyText.toString().substring(0, 8), 26, 45, 0);
							mGraphics.drawString(storyText.toString().substring(8, 16), 26, 75, 0);
							mGraphics.drawString(storyText.toString().substring(16, 24), 26, 105, 0);
							mGraphics.drawString(storyText.toString().substring(24, 31), 26, 135, 0);
						}
					}
					// At 155 scenes 3 and 4 move on. Scene 3 breaks here so the scene 4 test is
					// skipped.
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
			mGraphics.setClip(0, 0, w, h);
			mGraphics.setColor(0x121547);
			mGraphics.fillRect(0, 0, w, h);
			mGraphics.setColor(0xffffff);
			if (extraFlags == 0) {
				for (i = 0; i < 11; i++) {
					mGraphics.drawString(storyText.toString().substring(i * 8, i * 8 + 8), 30, 96 + 20 * i - curtainPos * 2,
							0);
				}
				mGraphics.drawString(storyText.toString().substring(88, 94), 30, 316 - curtainPos * 2, 0);
			} else {
				if (extraFlags == 7) {
					for (i = 0; i < 3; i++) {
						mGraphics.drawString(storyText.toString().substring(i * 8, i * 8 + 8), 30, 96 + 25 * i - curtainPos * 2,
								0);
					}
					mGraphics.drawString(storyText.toString().substring(24, 28), 30, 171 - curtainPos * 2, 0);
				}
			}
			// Scene 9 draws 10 lines of 8 characters, so storyText needs at least 80 characters.
			if (extraFlags == 9) {
				for (i = 0; i < 10; i++) {
					mGraphics.drawString(storyText.toString().substring(i * 8, i * 8 + 8), 30, 96 + 20 * i - curtainPos * 2,
							0);
				}
			}
			// These bands repaint the top and bottom 40 px after the text, masking lines as they
			// scroll in and out.
			mGraphics.setColor(0x121547);
			mGraphics.fillRect(0, 0, w, 40);
			mGraphics.fillRect(0, h - 40, w, 40);
			if (extraFlags == 0)
				mGraphics.drawImage(imgs[21], 6, 50 + mTick / 5 % 2 * 2, 0);
			if (extraFlags == 0) {
				// After the intro scroll, this switches to the snow scene. The 10 flakes are
				// seeded in the upper half of the screen and the rising sprite starts at (70,48).
				// A failed loadMap is ignored.
				if (curtainPos > 125) {
					curtainPos = 0;
					extraFlags = 1;
					chapter = 3;
					try {
						loadMap();
					} catch (IOException ex) {
					}
					for (i = 0; i < 10; i++) {
						npcPositions[i][0] = (short) randomIndex(w);
						npcPositions[i][1] = (short) randomIndex(h / 2);
					}
					npcPositions[10][0] = 70;
					npcPositions[10][1] = 48;
					loadDialog(1, false, animType, animFlag);
					break;
				}
			} else if (extraFlags == 7) {
				// After the short scroll, scene 7 opens the stage 9 cutscene in the map state.
				if (curtainPos > 50) {
					cutsceneActive = true;
					loadDialog(80, false, 8, false);
					stage = 9;
					mStateCurr = 10;
					break;
				}
			} else if (extraFlags == 9 && curtainPos > 110)
				enterScreen(8, true);
			break;

		case 4:
		case 60: {
			mGraphics.setClip(0, 0, w, h);
			mGraphics.setColor(0x000000);
			mGraphics.fillRect(0, 0, w, h);
			mGraphics.setColor(0x66cc99);
			mGraphics.fillRect(w / 2 - 40, 32, 80, 138);
			mGraphics.setColor(0x000000);
			mGraphics.drawRect(w / 2 - 40 + 1, 34, 77, 134);
			mGraphics.setColor(0xffff66);
			mGraphics.fillRect(w / 2 - 40, 170, 80, 1);
			// The clip shows only strips of imgs[1]. The top band shows image rows 0..32. The
			// lower band is drawn at y 145 but clipped to 178..185, showing image rows 33..40.
			mGraphics.setClip(31, 23, 114, 33);
			mGraphics.drawImage(imgs[1], 31, 23, 0);
			mGraphics.setClip(31, 178, 114, 8);
			mGraphics.drawImage(imgs[1], 31, 145, 0);
			mGraphics.setClip(0, 0, w, h);
			mGraphics.drawImage(imgs[2], w / 2, 45, Graphics.TOP | Graphics.HCENTER);
			mGraphics.setClip(0, 0, w, h);
			String s = new String();
			for (i = 0; i < m_zszMainMenu.length; ++i) {

				// Entry 3 holds an empty string in both menus and is always replaced by the sound
				// on/off label.
				if (i == 3) {
					if (mIsEffectON)
						s = "声音开启";
					else
						s = "声音关闭";
				} else {

					// State 4 uses the title menu and state 60 the in-game menu. Both share this
					// layout, with row y = 68 + 20*index.
					if (mStateCurr == 4)
						s = m_zszMainMenu[i];
					else if (mStateCurr == 60)
						s = m_zszMainMenuScream[i];
				}
				if (i == m_iMenuIndex)
					mGraphics.setColor(0x33cc);
				else
					mGraphics.setColor(0xffffff);
				mGraphics.drawString(s, w / 2, 68 + i * 20, Graphics.TOP | Graphics.HCENTER);

			}
			mGraphics.setColor(0x000000);
			// Black and yellow pixels alternate every 1 px down both edges of the selected row, 12
			// px in all starting at 72 + 20*index.
			for (i = 0; i < 6; i++) {
				mGraphics.fillRect(w / 2 - 40, 72 + m_iMenuIndex * 20 + i * 2, 1, 1);
				mGraphics.fillRect(w / 2 + 39, 72 + m_iMenuIndex * 20 + i * 2, 1, 1);
			}
			mGraphics.setColor(0xffff66);
			for (i = 0; i < 6; i++) {
				mGraphics.fillRect(w / 2 - 40, 72 + m_iMenuIndex * 20 + i * 2 + 1, 1, 1);
				mGraphics.fillRect(w / 2 + 39, 72 + m_iMenuIndex * 20 + i * 2 + 1, 1, 1);
			}
			mGraphics.setColor(0x99cccc);
			mGraphics.fillRect(25, 77 + 20 * m_iMenuIndex, 8, 1);
			mGraphics.setColor(0xffffff);
			mGraphics.fillTriangle(25, 73 + m_iMenuIndex * 20, 25, 77 + 20 * m_iMenuIndex, 31, 77 + 20 * m_iMenuIndex);
			mGraphics.setColor(0xc0c0c0);
			mGraphics.fillTriangle(25, 78 + m_iMenuIndex * 20, 25, 82 + 20 * m_iMenuIndex, 31, 78 + 20 * m_iMenuIndex);
			break;
		}

		case 10:
			// The first frame after entering the map state only loads the map and draws nothing.
			// Drawing starts on the next frame.
			if (l_tvDelay == 11) {

				try {
					loadMap();
				} catch (IOException ex) {
				}

				l_tvDelay = 12;
				break;
			}

			if (!finished) {
				mGraphics.setClip(0, 0, w, h);
				if (mBufferImage != null)
					mGraphics.drawImage(mBufferImage, 0, -4, 0);
				// Item ids found in slots remove their object from the map every frame. Layer 1 is
				// set to -1 so nothing is drawn, and layer 3 is set to 0.
				if (stage == 5 || stage == 6) {
					for (int o = 0; o < slotCount; o++) {
						if (chapter == 4) {
							if (slots[o] == 13) {
								map[0][8][1] = -1;
								map[0][8][3] = 0;
							}
							if (slots[o] == 18) {
								map[5][8][1] = -1;
								map[5][8][3] = 0;
							}
							if (slots[o] == 17) {
								map[6][1][1] = -1;
								map[6][1][3] = 0;
							}
							if (slots[o] == 2)
								map[5][2][1] = -1;
						} else if (chapter == 5)
							if (slots[o] == 22) {
								map[4][4][1] = -1;
								map[4][4][2] = 0;
							}
					}

				} else if (stage == 7 && chapter == 4)
					for (int o = 0; o < slotCount; o++) {
						if (slots[o] == 22) {
							map[2][1][1] = -1;
							map[2][1][3] = 0;
						}
					}
				// Each cell of the 10 by 9 grid is drawn at screen x = j*16+16 and y = i*16+12,
				// matching the -4 offset of mBufferImage. Layer 1 selects the tile. -1 and 66 draw
				// nothing.
				for (i = 0; i < 10; i++)
					for (int j = 0; j < 9; j++) {
						int m_iPlayer1Ofs = 0;
						int m_iPlayer2Ofs = 0;
						if (stage < 3) {
							if (map[i][j][1] == 1)
								m_iPlayer1Ofs = 8;
							else if (map[i][j][1] == 0)
								m_iPlayer1Ofs = 5;
							else if (map[i][j][1] == 15) {
								m_iPlayer1Ofs = 5;
								m_iPlayer2Ofs = 3;
							} else if (map[i][j][1] == 30)
								m_iPlayer1Ofs = 5;
						} else if (stage == 3 || stage == 4 || (stage == 7 && (chapter == 1 || chapter == 2))) {
							if (map[i][j][1] == 3)
								m_iPlayer1Ofs = 4;
							else if (map[i][j][1] == 17) {
								m_iPlayer1Ofs = 3;
								m_iPlayer2Ofs = -2;
							}
						} else {
							if (stage == 5 || stage == 6 || (stage == 7 && (chapter == 4 || chapter == 5))) {
								if (map[i][j][1] == 47) {
									m_iPlayer2Ofs = -10;
									m_iPlayer1Ofs = 1;
								}
								if (map[i][j][1] == 31)
									m_iPlayer1Ofs = -3;
								if (map[i][j][1] == 48)
									m_iPlayer1Ofs = -4;
								if (map[i][j][1] == 16)
									m_iPlayer1Ofs = -4;
							} else if (stage == 8) {
								if (map[i][j][1] == 55)
									m_iPlayer1Ofs = -3;
								if (map[i][j][1] == 71)
									m_iPlayer2Ofs = -6;
								if (map[i][j][1] == 24 && flags[3][1] == 1) {
									mGraphics.setClip(64, 92, 16, 16);
									drawFlipped(mGraphics, imgs[5], 16, -20, Graphics.TOP | Graphics.LEFT, 90);
									// The tile is drawn flipped in a 16 px clip instead of the
									// normal path, so continue skips the generic draw.
									continue;
								}
							} else if (stage == 10) {
								if (map[i][j][1] == 11)
									m_iPlayer1Ofs = 4;
								if (map[i][j][1] == 47) {
									m_iPlayer1Ofs = -3;
									m_iPlayer2Ofs = -3;
								}
							} else if (stage == 11) {
								// Once flags[2][1] is 1, tile 78 is no longer drawn in stage 11.
								if (map[i][j][1] == 78 && flags[2][1] == 1)
									continue;
							}
						}
						// Values 0..29 use sheet 5 and 30..60 use sheet 7 with 30 subtracted. For
						// example, 47 draws frame 17 of sheet 7.
						if (map[i][j][1] >= 0 && map[i][j][1] < 30)
							drawTileFrame(mGraphics, 5, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 8, 4,
									map[i][j][1]);
						else if (map[i][j][1] > 29 && map[i][j][1] < 61)
							drawTileFrame(mGraphics, 7, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 8, 4,
									map[i][j][1] - 30);
						else if (map[i][j][1] > 60 && map[i][j][1] < 66) {
							if (imgs[20] != null)
								drawTileFrame(mGraphics, 20, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 5, 1,
										map[i][j][1] - 61);
						} else if (map[i][j][1] > 66 && map[i][j][1] < 72 && i < 9) {
							if (map[i][j][1] == map[i + 1][j][1])
								drawTileFrame(mGraphics, 19, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 5,
										1, map[i][j][1] - 67);
						} else if (map[i][j][1] > 71 && map[i][j][1] < 75 & i < 9) {
							if (map[i][j][1] == map[i + 1][j][1])
								drawTileFrame(mGraphics, 16, j * 16 + m_iPlayer2Ofs + 16, i * 16 + m_iPlayer1Ofs + 16 - 4, 3,
										1, map[i][j][1] - 72);
						} else if (map[i][j][1] == 75 && i < 9) {
							if (map[i][j][1] == map[i + 1][j][1]) {
								mGraphics.setClip(0, 0, w, h);
								mGraphics.drawImage(imgs[11], j * 16 + 16, i * 16 + 16 - 4, 0);
							}
						} else if (map[i][j][1] == 76 && i < 9 && j < 8) {
							if (map[i][j][1] == map[i + 1][j + 1][1]) {
								mGraphics.setClip(0, 0, w, h);
								mGraphics.drawImage(imgs[22], j * 16 + 16, i * 16 + 16 - 4, 0);
							}
						} else if (map[i][j][1] == 77) {
							drawTileFrame(mGraphics, 14, j * 16 + 16, i * 16 + 16 - 4, 2, 1, map[i][j][1] - 77);
						} else if (map[i][j][1] == 78) {
							mGraphics.setClip(0, 0, w, h);
							mGraphics.drawImage(imgs[12], j * 16 + 16, i * 16 + 16 - 4, 0);
						} else if (map[i][j][1] == 79 || map[i][j][1] == 80)
							drawTileFrame(mGraphics, 13, j * 16 + 16, i * 16 + 16 - 4, 2, 1, map[i][j][1] - 79);
					}

				switch (stage) {
				case 0:
					if (map[2][5][3] == 6)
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
					if (map[4][7][3] == 2 && chapter == 1)
						drawTileFrame(mGraphics, 7, 129, 68, 8, 4, 8);
					if (map[3][2][3] == 24) {
						mGraphics.setClip(0, 0, w, h);
						if (mTick / 5 % 2 == 0)
							mGraphics.setColor(0xffffff);
						else
							mGraphics.setColor(0xaaaaaa);
						mGraphics.fillRect(54, 66, 3, 3);
					}
					if (map[3][2][3] == 23) {
						mGraphics.setClip(0, 0, w, h);
						if (mTick / 5 % 3 == 0)
							mGraphics.setColor(0xffff00);
						else
							mGraphics.setColor(0x777777);
						mGraphics.fillRect(55, 66, 1, 2);
					}
					if (flags[6][1] == 0 && chapter == 1) {
						mGraphics.setClip(0, 0, w, h);
						if (mTick / 5 % 2 == 0)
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
						if (map[7][2][1] != 23) {
							mGraphics.setClip(0, 0, w, h);
							drawTileFrame(mGraphics, 5, 53, 108, 8, 4, 21);
							drawTileFrame(mGraphics, 5, 55, 99, 8, 4, 30 + mTick / 2 % 2);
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
						mGraphics.setClip(0, 0, w, h);
						mGraphics.drawImage(imgs[27], 42 + mTick / 2 % 3 * 4 + 16, 66 - mTick / 2 % 3 * 1 + 16 - 4, 0);
						mGraphics.drawImage(imgs[27], 54 + mTick / 2 % 3 * 4 + 16, 63 - mTick / 2 % 3 * 1 + 16 - 4, 0);
						if (mTick / 2 % 3 != 2)
							mGraphics.drawImage(imgs[27], 66 + mTick / 2 % 3 * 4 + 16, 60 - mTick / 2 % 3 * 1 + 16 - 4, 0);
					}
					if (flags[5][1] == 1 && mTick % 10 < 5 && hintMode == 0) {
						mGraphics.setClip(0, 0, w, h);
						mGraphics.setColor(0xffff33);
						mGraphics.drawLine(139, 54, 135, 46);
						mGraphics.drawLine(138, 54, 134, 46);
						mGraphics.drawLine(154, 54, 158, 46);
						mGraphics.drawLine(155, 54, 159, 46);
						mGraphics.drawString("R...R", 139, 38, 0);
					}
					if (flags[4][1] > 0)
						drawTileFrame(mGraphics, 26, 96, 28, 3, 1, 0);
					break;

				case 10:
					drawTileFrame(mGraphics, 6, 26, 113, 6, 1, 2);
					drawTileFrame(mGraphics, 5, 48, 129, 8, 4, 13);
					if (map[8][2][3] == 17) {
						mGraphics.setClip(0, 0, w, h);
						if (mTick / 4 % 2 == 0)
							mGraphics.setColor(0xffffff);
						else
							mGraphics.setColor(0xaaaaaa);
						mGraphics.fillRect(53, 146, 4, 2);
					}
					break;

				default:
					break;
				}
				if (dialogOpen && chapter == 2) {
					mGraphics.setClip(0, 0, w, h);
					for (i = 0; i < 2; i++)
						for (int j = 0; j < 2; j++)
							mGraphics.drawImage(imgs[24], 88 * i, 88 * j - 4, 0);
				}
				// flagAj runs frames 0..2 of sheet 26, advancing on even ticks and capped at 3. At
				// 3 the full-screen overlay is tiled in a 2 by 2 grid of 88 px.
				if (flagAj > 0 && chapter == 6) {
					drawTileFrame(mGraphics, 26, 80, 28, 3, 1, flagAj - 1);
					if (mTick % 2 == 0)
						flagAj++;
					if (flagAj > 3)
						flagAj = 3;
					if (flagAj == 3) {
						mGraphics.setClip(0, 0, w, h);
						for (i = 0; i < 2; i++)
							for (int j = 0; j < 2; j++)
								mGraphics.drawImage(imgs[28], 88 * i, 88 * j - 4, 0);
					}
				}
				// The bottom bar is hidden once the player is at y 128 or lower, during ticks
				// 101..159 of the stage 8 cutscene, and in chapters 3 and 5.
				if (playerPos[1] < 128) {
					if (stage != 8 || !cutsceneActive || mTick <= 100 || mTick >= 160)
						if (chapter != 3 && chapter != 5) {
							mGraphics.setClip(0, 0, w, h);
							mGraphics.drawImage(imgBottomBar, 0, 140, 0);
						}
				}
				// The player sprite is drawn only while no overlay or cutscene is active. It bobs
				// by one pixel unless the cell under it has layer 2 equal to 0 or 1 and layer 3
				// equal to 0.
				if (!dialogOpen2 && !cutsceneActive && !choiceOpen && !actionPending && !busyEvent && !busy2)
					if ((map[playerPos[1] / 16][playerPos[0] / 16][2] == 0 || map[playerPos[1] / 16][playerPos[0] / 16][2] == 1)
							&& map[playerPos[1] / 16][playerPos[0] / 16][3] == 0)
						drawTileFrame(mGraphics, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16 - 4, 4, 1, 0);
					else
						drawTileFrame(mGraphics, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16 - mTick / 5 % 2 - 4, 4, 1, 1);
				mGraphics.setClip(0, 0, w, h);
				mGraphics.drawImage(imgs[34], 0, 172, 0);
				if (stage == 0) {
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(imgs[21], 8, 183 + mTick / 5 % 2 - 4, 0);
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
				mGraphics.setClip(0, 0, w, h);
				drawOutlinedText(mGraphics, s, w / 2, 180, 0x9edad7, 0x0a63e5, Graphics.TOP | Graphics.HCENTER);
				// The overlays are drawn in this fixed order, so each later one covers the earlier
				// ones.
				if (choiceOpen)
					drawMenu(mGraphics);
				if (dialogOpen2)
					drawActionPanel(mGraphics);
				if (actionPending)
					drawInventory(mGraphics);
				if (busyEvent)
					drawReward(mGraphics, eventId);
				if (busy2)
					drawConfirmDialog(mGraphics);
			}
			if (cutsceneActive) {
				if (stage == 0) {
					drawTileFrame(mGraphics, 23, 67, 27, 7, 1, 5 + mTick / 5 % 2);
					if (mTick > 15 && mTick < 35)
						drawTileFrame(mGraphics, 23, 101, 34, 7, 1, 1);
					// At tick 35 the cell markers are cleared and dialog animFrame 3 opens. After
					// 46 the tick is wound back to 35, looping the panel.
					if (mTick == 35) {
						map[2][5][3] = 0;
						map[3][5][3] = 0;
						animFrame = 3;
						loadDialog(animFrame, true, 8, true);
					}
					if (mTick > 46) {
						drawActionPanel(mGraphics);
						mTick = 35;
					}
				} else if (stage == 1 || stage == 3 || stage == 5 || stage == 6) {
					mGraphics.setClip(0, 0, w, h);
					// A white box grows over ticks 0..9. From tick 10, finished stops the map
					// redraw and drawFrame takes over, and ticks past 50 loop back to 10.
					if (mTick == 0 || mTick == 1) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(80, 42, 5, 5);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(80, 42, 5, 1);
						mGraphics.fillRect(80, 46, 5, 1);
						mGraphics.fillRect(83, 42, 1, 5);
					}
					if (mTick == 2 || mTick == 3) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(76, 40, 10, 10);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(76, 40, 10, 2);
						mGraphics.fillRect(76, 48, 10, 2);
						mGraphics.fillRect(82, 40, 2, 10);
					}
					if (mTick == 4 || mTick == 5) {
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(70, 37, 20, 20);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(70, 37, 20, 3);
						mGraphics.fillRect(70, 54, 20, 3);
						mGraphics.fillRect(82, 37, 3, 20);
					}
					if (mTick == 6 || mTick == 7) {
						storyText = null;
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(56, 30, 40, 40);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(56, 30, 40, 5);
						mGraphics.fillRect(56, 65, 40, 5);
						mGraphics.fillRect(80, 30, 5, 40);
					}
					if (mTick == 8 || mTick == 9) {
						storyText = null;
						mGraphics.setColor(0xffffff);
						mGraphics.fillRect(30, 18, 80, 80);
						mGraphics.setColor(0xffcc00);
						mGraphics.fillRect(30, 18, 80, 10);
						mGraphics.fillRect(30, 88, 80, 10);
						mGraphics.fillRect(78, 18, 10, 80);
					}
					if (mTick >= 10) {
						finished = true;
						drawFrame(mGraphics);
					}
					if (mTick > 50) {
						mTick = 10;
					}
				} else if (stage == 8) {
					// Dialogs are spaced 25 ticks apart, with a gap from tick 100 to 140 while the
					// panel is closed.
					if (mTick == 1)
						loadDialog(63, true, 4, true);
					else if (mTick == 26)
						loadDialog(64, true, 6, true);
					else if (mTick == 51)
						loadDialog(65, true, 4, true);
					else if (mTick == 76)
						loadDialog(66, true, 6, true);
					if (mTick == 100)
						dialogOpen2 = false;
					if (mTick == 141)
						loadDialog(67, true, 4, true);
					else if (mTick == 166)
						loadDialog(68, true, 6, true);
					else if (mTick == 191)
						loadDialog(69, true, 6, true);
					else if (mTick == 220)
						loadDialog(70, true, 4, true);
					else if (mTick == 245) {
						loadDialog(71, true, 6, true);
					}
					if (mTick > 100 && mTick < 130)
						drawTileFrame(mGraphics, 25, cPos[0] + 16, cPos[1] + 41, 3, 1, mTick % 3);
					else if (mTick >= 130 && mTick < 160)
						drawSpriteFrame(mGraphics, 25, cPos[0] + 16, cPos[1] + 41, 3, 1, mTick % 3);
					if (mTick < 230)
						drawTileFrame(mGraphics, 6, 140, 57, 6, 1, 1);
					else
						drawTileFrame(mGraphics, 13, 138, 72, 2, 1, 0);
					if (mTick > 140 && mTick < 175)
						drawTileFrame(mGraphics, 26, longPos[0] + 32, longPos[1] + 12, 3, 1, 1);
					else if (mTick >= 175 && mTick < 230)
						drawTileFrame(mGraphics, 26, longPos[0] + 32, longPos[1] + 12, 3, 1, 2);
					// If each tick value is seen once, cPos goes from (-5,80) to (33,80) by tick
					// 119, to (43,50) by 129, and to (-17,50) by 159. The values stay within byte
					// range.
					if (mTick > 100 && mTick < 120)
						cPos[0] += 2;
					else if (mTick >= 120 && mTick < 130) {
						cPos[0] += 1;
						cPos[1] -= 3;
					} else if (mTick >= 130 && mTick < 160)
						cPos[0] -= 2;
					if (mTick == 112) {
						map[9][1][1] = -1;
						map[9][1][3] = 0;
					} else if (mTick == 130)
						if (flags[3][1] == 0)
							flags[3][1] = 1;
					// Under the same stepping, longPos goes from (25,64) to (59,30) by tick 174,
					// then to (114,57) by 229, with y rising only on even ticks.
					if (mTick > 140 && mTick < 175) {
						longPos[0] += 1;
						longPos[1] -= 1;
					} else if (mTick >= 175 && mTick < 230) {
						longPos[0] += 1;
						if (mTick % 2 == 0)
							longPos[1] += 1;
					}
					// The closing curtain starts once at tick 270, and the tick is held at 269. A
					// tick past 270 is pinned at 270 behind a black screen with the panel.
					if (mTick == 270) {
						if (hintMode == 0) {
							hintMode = 10;
							flagBf = 2;
						}
						mTick = 269;
					}
					if (mTick > 270) {
						dialogOpen2 = false;
						mTick = 270;
						mGraphics.setClip(0, 0, w, h);
						mGraphics.setColor(0);
						mGraphics.fillRect(0, 0, w, h);
						drawActionPanel(mGraphics);
					}
				} else if (stage == 9) {
					mGraphics.setClip(0, 0, w, h);
					mGraphics.setColor(0);
					mGraphics.fillRect(0, 0, w, h);
					drawActionPanel(mGraphics);
				} else if (stage == 11) {
					mGraphics.setClip(0, 0, w, h);
					mGraphics.drawImage(imgs[12], 80 - mTick * 2, 80 + mTick % 2, 0);
					// Stage 11 starts the closing curtain at tick 30 with flagBf 8.
					if (mTick == 30) {
						hintMode = 10;
						flagBf = 8;
					}
				}
			}
			// closing curtain stripes before the next action
			if (hintMode > 0) {
				mGraphics.setClip(0, 0, w, h);
				mGraphics.setColor(0);
				for (i = 0; i < 10; i++)
					mGraphics.fillRect(9 + 18 * i - (10 - hintMode), 0, 1 + 2 * (10 - hintMode), h);
				if (stage == 11 && cursorMode == 2) {
					mGraphics.setColor(0xffff33);
					mGraphics.drawLine(105, 48, 90, 40);
					mGraphics.drawLine(104, 48, 89, 40);
					mGraphics.drawLine(119, 48, 125, 40);
					mGraphics.drawLine(120, 48, 126, 40);
					mGraphics.drawString("啊！", 102, 32, 0);
				}
				hintMode--;
				if (hintMode == 0)
					applyNextAction();
			}
			break;

		case 22:
			mGraphics.setClip(0, 0, w, h);
			drawPage(mGraphics, 38, 70, 100, 100, g_cLighting);
			break;

		case 23:

			mGraphics.fillRect(0, 0, w, h);
			mGraphics.setColor(0xffffff);
			for (i = 0; i < arrszCopyrightMsg.length; i++) {
				mGraphics.drawString(arrszCopyrightMsg[i], 5, 10 + i * 15, 0);
			}
			break;

		case 55:
			mGraphics.setClip(0, 0, w, h);
			mGraphics.setColor(0);
			mGraphics.fillRect(0, 0, w, h);
			// cursorMode 3 selects the ending caption. Any other value shows the game-over
			// caption.
			if (cursorMode == 3)
				drawOutlinedText(mGraphics, "剧  终", w / 2, h / 2 - 8, 0xf209ff, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			else
				drawOutlinedText(mGraphics, "游戏结束", w / 2, h / 2 - 8, 0xf209ff, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			break;

		case 70:
			mGraphics.setClip(0, 0, w, h);
			mGraphics.setColor(0);
			mGraphics.fillRect(0, 0, w, h);
			mGraphics.setColor(0xffffff);
			mGraphics.drawString("游戏暂停...", w / 2, 40, Graphics.TOP | Graphics.HCENTER);
			mGraphics.drawString("按右软键返回", w / 2, 70, Graphics.TOP | Graphics.HCENTER);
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
}
