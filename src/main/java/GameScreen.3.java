import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
*画布
*/
public class GameScreen extends Canvas implements Runnable {
	public static final int CHAR_FLAG=0x2000;
	
	private boolean running = true;
	/**
	 * State restored when state 22 is left with key 21.
	 */
	private byte returnState = 0;//返回前一状态
	private byte currentPage = -1;
	private  byte choiceIndex2 = 0;//对话选择
	private int dialogId=0;
	private byte waitTimer=(byte)0;//等待时间
	private byte nextState = (byte)0;//状态变换标志
	private byte branchFlag = (byte)0;
	private boolean busy2=false;
	private byte dialogChoice=(byte)0;
	private String dialogText;
	private NetKill netKill;
	private Image[] images=new Image[imageCount];
	private int screenWidth=176;//屏幕宽
	private int screenHeight=204;//屏幕高
	private boolean soundOn=true;//声音选项
	private byte dialogState=(byte)0;
	private byte dialogMode=(byte)0;
	private boolean dialogYes=true;//是否确认
	private boolean busy=false;
	private boolean inputLocked=false;
	private short tick;
	private byte stage=(byte)0;
	private byte chapter= (byte) 0;
	private byte delay=(byte)11;
	private static final byte FRAME_COUNT=(byte)10;
	private static final byte ITEM_TWENTY_ONE=(byte)21;
	private byte gameState;
	/**
	 * State restored when the pause state 70 is left with key 22.
	 */
	private byte pausedState;
	private String[] gameMenu={"开始游戏","继续游戏","帮助信息","","退出游戏"};
	private int menuIndex=0;
	private int menuOffset=0;
	private boolean canResume=false;
	private byte fadeLevel=(byte)0;
	private byte maxFadeLevel = (byte)0;
	private String[] aboutLines={"版本：1.0","客户服务：","致电：000-00000000","或service@support.example","(c)2005 EXAMPLE STUDIO"};
	/**
	 * Indexed [row][column][layer] over a 10-row, 9-column tile grid. Layers 2 and 3 hold
	 * interaction ids, with layer 3 checked first when both are set. Events change a tile by
	 * setting layer 1 to -1 and layer 3 to 0.
	 */
	private byte[][][] mapData=new byte[10][9][4];
	private short[] playerPos = new short[2];
	private byte choiceIndex= 0;
	private  byte textOffset = (byte)0;
	/**
	 * Both offsets are bytes, so the paging arithmetic holds only for texts up to 127 characters.
	 */
	private byte textLength = (byte)0;
	private StringBuffer messageBuffer = new StringBuffer();
	private boolean finished = false;
	private boolean choiceOpen=false;
	private boolean dialogOpen2 = false;
	private boolean actionPending=false;
	private boolean busyEvent = false;
	private byte eventId = 0;
	private byte animType = 0;
	private boolean animFlag = false;
	/**
	 * Rows are indexed by object or item id. Column 1 holds its progress, stepping 0, 1, 2, and
	 * each check is gated on one step so its event fires once.
	 */
	private int[][] flags=new int[itemCount][7];
	private byte slotCount= 20;
	/**
	 * Holds item ids, where 0 marks an empty slot. The size comes from slotCount, and every loop
	 * bounds itself by slotCount.
	 */
	private byte[] slots=new byte[slotCount];
	private byte slotCursor= 0;
	private byte cursor= 0;
	private byte firstPick= -1;
	private byte secondPick = -1;
	private byte dragState= 0;
	private boolean combineMode=false;
	private boolean combineReady=false;
	private byte actionCode = (byte)0;
	private short curtainPos = 0;
	private  byte extraFlags = (byte)0;
	private  short[][] npcPositions=new short[11][2];
	private boolean cutsceneActive= false;
	private byte animFrame = (byte)0;
	private byte counterB =0;
	private byte counterC=(byte)0;

	/**
	 * Routes a key press by gameState. Locks and the modal dialog take the key before any state
	 * sees it. In gameplay the first open layer wins, in this order: yes/no prompt, free walking,
	 * choice menu, dialog, event notice, inventory, cutscene.
	 */
	protected final void keyPressed (int key)  {
		// Key codes can arrive negative; negating maps both signs onto the same numbers. After
		// this, 1 and 6 act as up and down and 2 and 5 as left and right, alongside keypad codes
		// 50, 56, 52 and 54. 20 is accepted wherever 53 is.
		if (key < 0) {
			key = -key;
		}

		// A confirm press clears running, and every later confirm is dropped until running is set
		// true again, so only one confirm is taken per reset. Other keys pass straight through.
		if (key == 53 || key == 20) {
			if (!running) {
				return;
			}

			running = false;
		}

		// Either lock drops every key, but a confirm has already cleared running before it is
		// dropped here.
		if (inputLocked) {
			return;
		}
		if (busy) {
			return;
		}
		// A modal dialog takes every key. Mode 0 closes on any key unless its state is 13; mode 1
		// stays open and only moves the yes/no answer with left and right.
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
				// Any key leaves for the main menu and drops the references held in images 31 to
				// 33.
				gameState = 4;
				tick = 0;
				loadMenu();
				images[31] = null;
				images[32] = null;
				images[33] = null;
				break;
			case 3:
				if (key == 22) {
					// The first key 22 starts the chapter 3 opening with the curtain at 0. A
					// failed loadMap is ignored, leaving mapData as it was. A later key 22 with a
					// non-zero chapter enters screen 0.
					if (extraFlags == 0) {
						curtainPos = 0;
						extraFlags = 1;
						chapter = 3;

						try {
							loadMap();
						} catch (IOException ignored) {
						}

						for(int i = 0; i < 10; ++i) {
							// NPCs 0 to 9 are placed at random across screenWidth and within half
							// of screenHeight; NPC 10 gets a fixed position.
							npcPositions[i][0] = (short)randomIndex(screenWidth);
							npcPositions[i][1] = (short)randomIndex(screenHeight / 2);
						}

						npcPositions[10][0] = (short)70;
						npcPositions[10][1] = (short)48;
						loadDialog(1, false, animType, animFlag);
					} else if (extraFlags == 1 && chapter != 0) {
						enterScreen(0, true);
					}
				}

				if (key == 53 || key == 20) {
					// Confirm acts only once the curtain has passed the threshold for the current
					// extraFlags value. Each press pages the text 16 characters first; textLength
					// 40 shows offsets 0, 16 and 32, then the next press jumps curtainPos to 93.
					// With extraFlags 8, a later press moves to state 55.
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
				// Keys 6 and 1 move down and up, wrapping over gameMenu. Key 21 resumes into the
				// in-game menu only when canResume is set. Keys 22 and 20 select.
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
					switch(menuIndex) {
						case 0:
							stage = (byte)0;
							extraFlags = (byte)0;

							// A new game empties every slot and resets stage and extraFlags before
							// the intro dialog is loaded.
							for(int i = 0; i < slotCount; ++i) {
								slots[i] = (byte)0;
							}

							loadCounters(0);
							gameState = 3;
							tick = 0;
							loadDialog(0, false, animType, animFlag);
							currentPage = 0;
							break;
						case 1:
							loadSave();
							break;
						case 2:
							loadHelp();
							break;
						// Index 3 toggles sound, and turning it off also calls stopMusic.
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

					// The cursor returns to the first entry after any selection.
					menuIndex = 0;
				}
				break;
			case 10:
				// Gameplay keys are taken only while delay is 12. Every place that sets waitTimer
				// also sets nextState, so while waitTimer is above 0 a timed switch is pending and
				// keys are dropped.
				if (delay == 12) {
					if (waitTimer > 0) {
						return;
					}

					if (key == 22) {
						// Key 22 pauses: the current state is kept in pausedState, and state 70
						// restores it.
						pausedState = gameState;
						gameState = 70;
						stopMusic();
						return;
					}

					// While busy2 is set, left and right flip dialogChoice between 0 and 1.
					// Confirm closes the prompt and calls applyState only for choice 0.
					if (busy2) {
						if (key == 2 || key == 5 || key == 52 || key == 54) {
							dialogChoice = (byte)(1 - dialogChoice);
						}

						if (key == 53 || key == 20) {
							if (dialogChoice == 0) {
								applyState();
								busy2 = false;
							} else {
								busy2 = false;
							}
						}
						return;
					}

					// Key 42 toggles the inventory only when no menu, dialog, event or cutscene is
					// showing; opening it calls resetInput.
					if (!choiceOpen && !dialogOpen2 && !busyEvent && !cutsceneActive && key == 42) {
						actionPending = !actionPending;
						if (actionPending) {
							resetInput();
						}
					}

					if (!choiceOpen && !dialogOpen2 && !busyEvent && !actionPending && !cutsceneActive) {
						if (key == 21) {
							gameState = 60;
							return;
						}
						// actionCode keeps its last value, so movePlayer receives the previous
						// direction code on keys that are not directions.
						if (key == 2 || key == 52) {
							actionCode = 3;
						}
						if (key == 5 || key == 54) {
							actionCode = 4;
						}
						if (key == 1 || key == 50) {
							actionCode = 1;
						}
						if (key == 6 || key == 56) {
							actionCode = 2;
						}
						movePlayer(actionCode);
						// Pixel coordinates map to tiles by dividing by 16, with the row taken
						// from y and the column from x; playerPos (40, 70) reads mapData[4][2].
						// Confirm opens the choice menu only when layer 2 or 3 is non-zero, and
						// any other key ends here after moving.
						if (key != 53 && key != 20
								|| mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 0 && mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 0) {
							break;
						}
						choiceOpen = true;
						choiceIndex = 0;
						break;
					}

					// The three entries wrap around: 0 interacts with the tile, 1 opens the
					// inventory and 2 closes the menu. Entry 0 leaves the menu open.
					if (choiceOpen) {
						if (key == 2 || key == 52) {
							--choiceIndex;
							if (choiceIndex < 0) {
								choiceIndex = 2;
							}
						}

						if (key == 5 || key == 54) {
							++choiceIndex;
							if (choiceIndex > 2) {
								choiceIndex = 0;
							}
						}

						if (key == 53 || key == 20) {
							if (choiceIndex == 2) {
								choiceOpen = false;
								break;
							}

							if (choiceIndex == 0) {
								counterC = (byte)0;
								// Layer 3 wins over layer 2. counterC remembers the id so the
								// checks after the dialog can react to what was examined.
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] != 0) {
									handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], 0, 0);
									counterC = mapData[playerPos[1] / 16][playerPos[0] / 16][3];
								} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] != 0) {
									handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], 0, 0);
									counterC = mapData[playerPos[1] / 16][playerPos[0] / 16][2];
								}
							} else if (choiceIndex == 1) {
								resetInput();
								actionPending = true;
								choiceOpen = false;
							}
						}
						break;
					}

					// Confirm pages the text 16 characters at a time; only after the last page do
					// the stage follow-ups below run.
					if (dialogOpen2) {
						if (key != 53 && key != 20) {
							break;
						}
						if (textLength - textOffset <= 16) {
							if (cutsceneActive) {
								// Stage 0 intro: each page advances animFrame, using speaker type
								// 1 on even frames and 8 on odd ones, until frame 6 enters screen
								// 1.
								if (stage == 0) {
									if (animFrame == 6) {
										enterScreen(1, true);
										return;
									}
									animFrame = (byte)(animFrame + 1);
									if (animFrame % 2 == 0) {
										animType = 1;
									} else {
										animType = (byte)8;
									}

									loadDialog(animFrame, false, animType, animFlag);
								}
								break;
							}

							animType = 0;
							animFlag = false;
							dialogOpen2 = false;

							if (stage == 0) {
								if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9 && flags[9][1] == 0) {
									busyEvent = true;
									eventId = 10;
									flags[9][1] = 1;

									// Recurring pattern: the event's item goes into the first slot
									// holding 0, and the handler returns at once so no later check
									// runs on this press. With all twenty slots filled, no item is
									// added and the checks below still run.
									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 10;
											return;
										}
									}
								}
								break;
							}

							// The nesting reads inside-out: stages 7, 8, 10 and 11 come first,
							// then 5 and 6, then 3 and 4, and stages 1 and 2 are handled in the
							// outermost fall-through.
							if (stage != 1 && stage != 2) {
								if (stage != 3 && stage != 4) {
									if (stage != 5 && stage != 6) {
										if (stage == 7) {
											if (chapter == 3) {
												if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 4 && slots[0] == 0) {
													requestState(7, "进入");
												}

												// Tile 5 needs two visits: the first only advances
												// flags[5][1] to 1, and the second advances it to 2
												// and fires event 12.
												if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5) {
													if (flags[5][1] == 0) {
														flags[5][1] = 1;
													} else if (flags[5][1] == 1) {
														flags[5][1] = 2;
														busyEvent = true;
														eventId = 12;

														for(int i = 0; i < slotCount; ++i) {
															if (slots[i] == 0) {
																slots[i] = 12;
																return;
															}
														}
													}
												}

												if (dialogId == 61) {
													waitTimer = (byte)10;
													nextState = (byte)11;
												}
												break;
											}

											// Chapters 4 and 5 are handled here, chapters 1 and 2
											// fall through to the checks after this block, and any
											// other chapter stops.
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
													busyEvent = true;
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
													busyEvent = true;
													eventId = 35;
													// Event 35 also sets flags[19][1] to 2, which
													// satisfies the exit request on tile 19 checked
													// above, but only on a later press.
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
												busyEvent = true;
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
												busyEvent = true;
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
												busyEvent = true;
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
												busyEvent = true;
												eventId = 10;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 10;
														return;
													}
												}
											}

											// With counterC from examining id 10 and flags[10][1]
											// at 1, play moves to the curtain state 3 with
											// extraFlags 7.
											if (counterC == 10 && flags[10][1] == 1) {
												gameState = 3;
												extraFlags = 7;
												curtainPos = 0;
												loadDialog(77, false, 0, false);
											}
											break;
										}

										if (stage == 10) {
											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 3 && flags[3][1] == 0) {
												requestState(16, "打开台灯");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 6 && flags[6][1] == 0) {
												requestState(17, "推动");
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 7 && flags[7][1] == 0) {
												flags[7][1] = 1;
												busyEvent = true;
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
												busyEvent = true;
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
													busyEvent = true;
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
												// Besides firing event 11, this changes the tile at
												// row 9, column 8: layer 1 becomes -1 and its
												// layer-3 id is cleared.
												mapData[9][8][1] = -1;
												mapData[9][8][3] = 0;
												busyEvent = true;
												eventId = 11;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 11;
														return;
													}
												}
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 17) {
												// Clearing the tile's own layer-3 id makes item 17 a
												// one-time pickup here.
												mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 0;
												busyEvent = true;
												eventId = 17;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 17;
														return;
													}
												}
											}

											// flags[4][1] advances to 1 only once flags[5][1] has
											// reached 2, which opens the check on tile 4.
											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5 && flags[5][1] == 2 && flags[4][1] == 0) {
												flags[4][1] = 1;
											}

											if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 4 && flags[4][1] == 1) {
												flags[4][1] = 2;
												mapData[0][5][1] = -1;
												mapData[0][5][3] = 0;
												busyEvent = true;
												eventId = 22;

												for(int i = 0; i < slotCount; ++i) {
													if (slots[i] == 0) {
														slots[i] = 22;
														return;
													}
												}
											}

											if (dialogId == 83 && counterC == 22) {
												requestState(19, "打开");
											}

											if (dialogId == 85) {
												waitTimer = (byte)10;
												nextState = (byte)6;
											}

											if (dialogId == 86 || dialogId == 89) {
												waitTimer = (byte)10;
												nextState = (byte)5;
											}
											break;
										}

										if (stage == 11) {
											// Dialogs 90, 91 and 92 chain on successive confirms;
											// after 92 the cutscene starts with tick reset.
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

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 1) {
										if (flags[1][1] == 0) {
											flags[1][1] = 1;
											loadDialog(41, true, 6, false);
										} else if (flags[1][1] == 1) {
											flags[1][1] = 2;
											busyEvent = true;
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
										busyEvent = true;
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
										busyEvent = true;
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
										busyEvent = true;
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
										busyEvent = true;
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
										busyEvent = true;
										eventId = 18;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 18;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 8 && counterB == 29 && flags[8][1] == 1) {
										flags[8][1] = 2;
										busyEvent = true;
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
										busyEvent = true;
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
										busyEvent = true;
										eventId = 27;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 27;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 26 && counterB == 27 && flags[26][1] == 1) {
										flags[26][1] = 2;
										busyEvent = true;
										eventId = 28;
										flags[28][1] = 1;

										for(int i = 0; i < slotCount; ++i) {
											if (slots[i] == 0) {
												slots[i] = 28;
												return;
											}
										}
									}

									if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 19 && flags[19][1] == 2) {
										// Counts every slot holding item 2, 5 or 17, and the exit
										// needs a total of exactly three.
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

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 7 && mapData[3][2][3] == 0) {
									requestState(1, "进入");
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 28) {
									// Item 18 adds 1 and item 26 adds 2, each counted at most
									// once. The exit needs exactly 1, so 18 must be held without
									// 26; 26 alone gives 2 and both give 3.
									byte count = 0;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 18) {
											++count;
											break;
										}
									}

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 26) {
											count += (byte)2;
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
									busyEvent = true;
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
									busyEvent = true;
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
									busyEvent = true;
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
									busyEvent = true;
									eventId = 15;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 15;
											return;
										}
									}
								}

								if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 6 && flags[6][1] == 1 && counterB == 2) {
									busyEvent = true;
									eventId = 29;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 29;
											return;
										}
									}
								}

								if (counterB == 20 && stage == 3 && chapter == 1) {
									counterC = (byte)0;
									cutsceneActive = true;
									tick = 0;
								}

								if (counterC == 24 && flags[24][1] == 0) {
									busyEvent = true;
									eventId = 24;
									// Receiving item 24 also rewrites the tile's layer-3 id to 23,
									// so examining it again takes the counterC == 23 branch. That
									// branch loads dialog 35 first, then on the next visit gives
									// item 23 and clears the tile.
									mapData[playerPos[1] / 16][playerPos[0] / 16][3] = 23;

									for(int i = 0; i < slotCount; ++i) {
										if (slots[i] == 0) {
											slots[i] = 24;
											return;
										}
									}
								} else if (counterC == 23) {
									if (flags[23][1] == 0) {
										loadDialog(35, true, 0, false);
										flags[23][1] = 1;
									} else if (flags[23][1] == 1) {
										busyEvent = true;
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

								// Item 24 is swapped for 26 in its own slot instead of being
								// added, so the number of filled slots stays the same.
								if ((mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 9 || counterC == 24) && flags[24][1] == 2 && dialogId == 38) {
									flags[24][1] = 3;
									busyEvent = true;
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

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 7 && flags[7][1] == 0) {
								busyEvent = true;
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
								busyEvent = true;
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
								busyEvent = true;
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
								busyEvent = true;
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

							// In stages 1 and 2, flags[17][1] at 1 starts the cutscene whenever a
							// dialog ends and no earlier check returned.
							if (flags[17][1] == 1) {
								cutsceneActive = true;
								tick = 0;
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] == 5 && flags[5][1] == 1 && counterB == 14) {
								// Event 20 also changes the 2 by 2 block at rows 8 to 9, columns 0
								// to 1, setting layer 1 to -1 and layer 3 to 0.
								mapData[8][0][1] = -1;
								mapData[9][0][1] = -1;
								mapData[8][1][1] = -1;
								mapData[9][1][1] = -1;
								mapData[8][0][3] = 0;
								mapData[9][0][3] = 0;
								mapData[8][1][3] = 0;
								mapData[9][1][3] = 0;
								busyEvent = true;
								eventId = 20;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 20;
										return;
									}
								}
							}

							if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] == 11 && flags[11][1] == 1) {
								loadDialog(18, true, 8, animFlag);
								flags[11][1] = 2;
							}
							break;
						}

						textOffset = (byte) (textOffset + 16);
						break;
					}

					// Confirm dismisses the event. Some events chain another at once and add its
					// item too: 12 to 13 to 14 in chapter 3, and 27 to 24 in stages 5 and 6.
					if (busyEvent) {
						if (key != 53 && key != 20) {
							break;
						}

						busyEvent = false;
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
										if (eventId == 12) {
											busyEvent = true;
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
											busyEvent = true;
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
								// chosen from flags 20 and 21; choiceIndex2 records the branch as
								// 1, 2 or 3. If flags[20][1] is neither 0 nor 1, only dialog 84 is
								// loaded.
								if (stage == 10 && eventId == 23) {
									loadDialog(84, true, 0, false);
									branchFlag = 1;
									if (flags[20][1] == 0) {
										choiceIndex2 = 1;
										loadDialog(85, true, 8, false);
									} else if (flags[20][1] == 1 && flags[21][1] == 0) {
										choiceIndex2 = 2;
										loadDialog(86, true, 8, false);
									} else if (flags[20][1] == 1 && flags[21][1] == 1) {
										choiceIndex2 = 3;
										loadDialog(89, true, 2, false);
									}
								}
								break;
							}

							if (eventId == 5) {
								loadDialog(43, true, 6, false);
							}

							if (eventId == 27) {
								busyEvent = true;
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

						if (eventId == 29) {
							counterB = (byte)0;
							loadDialog(27, true, 5, false);
						}
						break;
					}

					if (actionPending) {
						// These result checks run on every key while the inventory is open, before
						// the key itself is handled. They read the counterC left by the previous
						// confirm.
						if (stage < 3) {
							if (counterC == 10 && combineReady && flags[10][1] == 0) {
								busyEvent = true;
								eventId = 18;
								flags[10][1] = 1;
								actionPending = false;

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
										if (chapter == 3 && counterC == 12 && combineReady) {
											resetInput();
											actionPending = false;
											loadDialog(61, true, 8, false);
										}
									} else {
										if (counterC == 32 && combineReady && flags[32][1] == 0) {
											flags[32][1] = 1;
											actionPending = false;
											busyEvent = true;
											eventId = 33;

											for(int i = 0; i < slotCount; ++i) {
												if (slots[i] == 0) {
													slots[i] = 33;
													return;
												}
											}
										}

										if (counterC == 33 && combineReady && flags[33][1] == 0) {
											resetInput();
											flags[33][1] = 1;
											actionPending = false;
											loadDialog(59, true, 8, false);
											flags[10][1] = 1;
										}
									}
								} else if (stage == 8) {
									if (counterC == 10 && combineReady && flags[10][1] == 0) {
										resetInput();
										flags[10][1] = 1;
										actionPending = false;
										loadDialog(76, true, 2, false);
									}
								} else if (stage == 10 && counterC == 22 && combineReady) {
									resetInput();
									actionPending = false;
									loadDialog(83, true, 8, false);
								}
							} else if (counterC == 13 && combineReady && flags[13][1] == 1) {
								flags[13][1] = 2;
								busyEvent = true;
								eventId = 29;
								actionPending = false;

								for(int i = 0; i < slotCount; ++i) {
									if (slots[i] == 0) {
										slots[i] = 29;
										return;
									}
								}
							}
						} else {
							if (counterC == 15 && combineReady) {
								busyEvent = true;
								eventId = 18;
								actionPending = false;

								for(int i = 0; i < slotCount; ++i) {
									// Item 15 is replaced by 18 in its own slot rather than placed
									// in an empty one.
									if (slots[i] == 15) {
										slots[i] = 18;
										return;
									}
								}
							}

							if (counterC == 26 && flags[26][1] == 0 && combineReady) {
								actionPending = false;
								requestState(3, "打开");
							}
						}

						// Outside combine mode the cursor moves within a four-slot window (cursor
						// 0 to 3) starting at slotCursor. Moving right only lands on non-empty
						// slots, and at the window edges slotCursor scrolls instead. In combine
						// mode, left and right cycle dragState through 0 to 3 with wrap-around.
						if (key == 2 || key == 52) {
							if (combineMode) {
								--dragState;
								if (dragState < 0) {
									dragState = 3;
								}
							} else if (cursor > 0) {
								if (slots[slotCursor + cursor - 1] > 0) {
									--cursor;
								}
							} else if (slotCursor > 0) {
								--slotCursor;
							}
						}

						if (key == 5 || key == 54) {
							if (combineMode) {
								++dragState;
								if (dragState > 3) {
									dragState = 0;
								}
							} else if (cursor < 3) {
								if (slots[slotCursor + cursor + 1] > 0) {
									++cursor;
								}
							} else if (slotCursor < slotCount - 1 && slots[slotCursor + 4] > 0) {
								++slotCursor;
							}
						}

						// Up clears both picks and leaves combine mode; down enters combine mode.
						if (key == 1 || key == 50) {
							firstPick = -1;
							secondPick = -1;
							combineMode = false;
							combineReady = false;
						}

						if (key == 6 || key == 56) {
							combineMode = true;
						}

						if (key != 53 && key != 20) {
							break;
						}

						// pick or unpick the item under the cursor
						if (!combineMode && slots[cursor + slotCursor] > 0) {
							// Picks are stored as absolute slot indices, so cursor is compared
							// with pick minus slotCursor; firstPick 5 with slotCursor 3 matches
							// cursor 2. Confirming a picked slot unpicks it, and a third pick is
							// ignored while both picks are taken.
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

						// Both ids are cleared before the action, so checks on the next press see
						// only this action's result.
						counterB = (byte)0;
						counterC = (byte)0;
						// dragState selects the action. 3 closes the inventory; 1 examines a
						// picked item, with the first pick preferred; 0 uses it on the current
						// tile, trying layer 3, then layer 2, else 0; 2 combines both picks and
						// needs both set. counterB records the item used and counterC the item
						// examined.
						if (dragState == 3) {
							actionPending = false;
						} else if (dragState == 1 && firstPick >= 0) {
							handleInteraction(slots[firstPick], 0, 0);
							counterC = slots[firstPick];
						} else if (dragState == 1 && secondPick >= 0) {
							handleInteraction(slots[secondPick], 0, 0);
							counterC = slots[secondPick];
						} else if (dragState == 0 && firstPick >= 0) {
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], slots[firstPick], 1);
							} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], slots[firstPick], 1);
							} else {
								handleInteraction(0, slots[firstPick], 1);
							}

							counterB = slots[firstPick];
						} else if (dragState == 0 && secondPick >= 0) {
							if (mapData[playerPos[1] / 16][playerPos[0] / 16][3] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][3], slots[secondPick], 1);
							} else if (mapData[playerPos[1] / 16][playerPos[0] / 16][2] > 0) {
								handleInteraction(mapData[playerPos[1] / 16][playerPos[0] / 16][2], slots[secondPick], 1);
							} else {
								handleInteraction(0, slots[secondPick], 1);
							}

							counterB = slots[secondPick];
						} else if (dragState == 2 && firstPick >= 0 && secondPick >= 0) {
							handleInteraction(slots[firstPick], slots[secondPick], 2);
						}
						break;
					}

					if (cutsceneActive) {
						// Stages 8 and 9 page 16 characters per confirm, like a normal dialog.
						// Stages 1, 3, 5 and 6 are handled after this block, with 12-character
						// pages and only once finished is set.
						if (stage != 1 && stage != 3 && stage != 5 && stage != 6) {
							if (stage == 8) {
								if (textLength - textOffset <= 16) {
									if (animFrame == 72) {
										waitTimer = (byte)10;
										nextState = (byte)3;
										break;
									}

									if (animFrame == 74) {
										gameState = 3;
										extraFlags = 6;
										curtainPos = 30;
										cutsceneActive = false;
										break;
									}

									++animFrame;
									// The speaker type alternates with the frame: 2 + 5 *
									// (animFrame % 2) gives 2 on even frames and 7 on odd ones.
									// Frame 72 schedules state 3, and frame 74 hands over to
									// curtain state 3 with extraFlags 6.
									loadDialog(animFrame, false, 2 + 5 * (animFrame % 2), true);
									break;
								}

								textOffset = (byte)(textOffset + 16);
								break;
							}

							if (stage == 9) {
								if (textLength - textOffset <= 16) {
									// Dialog 80 leads to 78, and 78 schedules state 4; dialog 79
									// enters screen 10.
									if (dialogId == 80) {
										loadDialog(78, false, 6, false);
										break;
									}

									if (dialogId == 78) {
										waitTimer = (byte)10;
										nextState = (byte)4;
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

						if (finished && (key == 53 || key == 20)) {
							// With no message loaded, the cutscene starts at the first frame of
							// its stage: 11 for stage 1, 30 for stage 3, 48 for stage 5 and 52 for
							// stage 6.
							if (messageBuffer == null) {
								if (stage == 1) {
									animFrame = 11;
								} else if (stage == 3) {
									animFrame = 30;
									animType = 5;
								} else if (stage == 5) {
									animFrame = 48;
									animType = (byte)6;
								} else if (stage == 6) {
									animFrame = 52;
									animType = (byte)6;
								}

								loadDialog(animFrame, false, animType, animFlag);
								break;
							}

							if (textLength - textOffset <= 12) {
								++animFrame;
								// Stage 1 ends at frame 16 and moves to stage 2. Stage 3 schedules
								// state 10 at frame 34. Stage 5 stops at frame 52, which is the
								// frame where stage 6's cutscene begins, and stage 6 stops at 56.
								if (animFrame == 16 && stage == 1) {
									flags[17][1] = 0;
									mapData[1][4][3] = 0;
									cutsceneActive = false;
									finished = false;
									stage = 2;
									flags[11][1] = 1;
									loadDialog(17, true, 8, false);
									currentPage = 3;
									return;
								}

								if (animFrame == 34 && stage == 3) {
									waitTimer = (byte)10;
									nextState = (byte)10;
									return;
								}

								if (animFrame == 52 && stage == 5 || animFrame == 56 && stage == 6) {
									cutsceneActive = false;
									finished = false;
									animType = 0;
									// After stage 6, the flag set depends on flags[19][1]: 0 sets
									// flags[30][1] to 1, and 1 advances flags[19][1] to 2.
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

								// Frame parity picks the speaker: stage 1 uses 0 on odd and 1 on
								// even frames, stage 3 uses 7 and 5, and stages 5 and 6 use 7 and
								// 6.
								if (stage == 1) {
									if (animFrame % 2 == 1) {
										animType = 0;
									} else {
										animType = 1;
									}
								} else if (stage == 3) {
									if (animFrame % 2 == 1) {
										animType = 7;
									} else {
										animType = 5;
									}
								} else if (stage == 5 || stage == 6) {
									if (animFrame % 2 == 0) {
										animType = 6;
									} else {
										animType = 7;
									}
								}

								loadDialog(animFrame, false, animType, animFlag);
								break;
							}

							textOffset = (byte)(textOffset + 12);
						}
					}
				}
				break;
			case 22:
				// Key 21 returns to returnState. Keys 6 and 1 move fadeLevel up and down, clamped
				// to 0..maxFadeLevel, and other keys do nothing.
				if (key == 21) {
					gameState = returnState;
				} else {
					if (key != 1) {
						if (key == 6) {
							if (fadeLevel < maxFadeLevel) {
								fadeLevel = (byte)(fadeLevel + 1);
							}
						}
						return;
					}

					if (fadeLevel > 0) {
						fadeLevel = (byte)(fadeLevel - 1);
					}
				}
				break;
			case 23:
				if (key == 22) {
					gameState = 4;
				}
				break;
			case 55:
				// Key 22 returns to the main menu and calls stopMusic.
				if (key == 22) {
					gameState = 4;
					stopMusic();
				}
				break;
			case 60:
				// In-game menu: key 21 returns to play. Keys 6 and 1 wrap over five fixed entries:
				// 0 resume, 1 save, 2 help, 3 sound, 4 back to the main menu. Keys 22 or 20
				// select.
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
				// Only key 22 leaves the pause, restoring the saved state.
				if (key == 22) {
					gameState = pausedState;
				}
				break;
			default:
				break;
		}
	}
}
