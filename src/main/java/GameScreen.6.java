import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable
{
	private byte savedState = 0;
	private byte choiceIndex2 = 0;
	private int dialogId = 0;
	private byte nextStage = 0;
	private byte nextEntry = 0;
	private boolean dialogOpen = false;
	private int screenWidth = 176;
	private int screenHeight = 204;
	private static final Font font = Font.getFont(0, 0, 8);
	private short tick;
	private byte stage = 0;
	private byte chapter = 0;
	private static final byte FRAME_COUNT = 10;
	private static final byte ITEM_TWENTY_ONE = 21;
	private byte[][][] mapData = new byte[FRAME_COUNT][9][4];
	private byte textOffset = 0;
	private byte textLength = 0;
	private StringBuffer messageBuffer = new StringBuffer();
	private boolean choiceOpen = false;
	private boolean dialogOpen2 = false;
	private boolean actionPending = false;
	private boolean busyEvent = false;
	private byte eventId = 0;
	private byte animType = 0;
	private boolean animFlag = false;
	/**
	 * Per-object record. [1] is the interaction state that also selects the text variant. [2] is
	 * the reward icon index. [3] and [6] are character offsets into object.txt. [5] indexes
	 * itemNames.
	 */
	private int[][] flags = new int[itemCount][7];
	private byte slotCount = 20;
	/**
	 * Inventory; a value of 0 marks an empty slot, and new items go into the first one.
	 */
	private byte[] slots = new byte[slotCount];
	private byte cursor = 0;
	/**
	 * -1 means nothing is picked.
	 */
	private byte firstPick = -1;
	private byte secondPick = -1;
	private byte dragState = 0;
	private boolean combineMode = false;
	private boolean combineReady = false;
	private short curtainPos = 0;
	private byte extraFlags = 0;
	private byte[] curtainPhase = new byte[11];
	private boolean cutsceneActive = false;

	private void drawReward(Graphics g, int index)
	{
		// Box width grows 18 px per name character, plus two characters of margin. A 3-character
		// name gives 18 * 5 + 10 = 100, centred on the screen.
		int boxWidth = 18 * (itemNames[flags[index][5]].length() + 2) + 10;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(screenWidth / 2 - (boxWidth / 2), 66, boxWidth, 44, 8, 8);
		g.setColor(16764159);
		g.drawRoundRect(screenWidth / 2 - (boxWidth / 2) + 1, 67, boxWidth - 3, 41, 8, 8);
		g.drawString(new StringBuffer().append("获得").append(itemNames[flags[index][5]]).toString(), screenWidth / 2 - (boxWidth / 2) + 10, 89, 0);
		// Icon index ranges pick the sheet: 0–29 on sheet 5, 30–60 on sheet 7 rebased by 30, 61–65
		// on sheet 20 rebased by 61. Any other value draws no icon.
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

	private void drawCurtain(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(11411763);
		g.fillRect(0, 0, screenWidth, 40);
		g.fillRect(0, screenHeight - 40, screenWidth, 40);
		if (curtainPos < 93)
		{
			g.fillRect(0, 40, 18, curtainPos);
			g.fillRect(32, 40, screenWidth - 32, curtainPos);
		}

		g.fillRect(18, 40, 30, curtainPos);
		// The input box appears only after the curtain passes a threshold that depends on
		// extraFlags: 30 for 3 or 8, 50 for 4, 60 for 5 or 6.
		if ((curtainPos > 30 && extraFlags == 3) || (curtainPos > 50 && extraFlags == 4) || (curtainPos > 60 && (extraFlags == 5 || extraFlags == 6)) || (curtainPos > 30 && extraFlags == 8))
		{
			drawInputBox(g);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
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
			// Panels 1 and 2 are hidden while curtainPos is 64–92, and panel 4 while it is 91–92.
			if (!(curtainPos > 63 && curtainPos < 93 && (i == 2 || i == 1)) && !(curtainPos >= 91 && curtainPos < 93 && i == 4))
			{
				if (curtainPos < 93 || (i != 2 && i != 1))
				{
					// Integer division makes the phase term zero for phases below 3, so only phase
					// 3 can shift a panel down.
					drawTileFrame(g, 17, i * 16, curtainPos + curtainPhase[i] / 3 * randomIndex(2) * 16 + 40, 4, 1, curtainPhase[i]);
				} else
				{
					drawTileFrame(g, 17, i * 16, 103 + (curtainPos - 93) * 2, 4, 1, curtainPhase[i]);
				}
			}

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

		// Position 92 is pulled back to 91, so the curtain holds in the 91–92 window where the
		// panel phases step instead of being re-randomised.
		if (curtainPos == 92)
		{
			curtainPos = 91;
		}

	}

	// y selects the action: 0 = examine, 1 = use an item on an object, 2 = combine two items
	private void handleInteraction(int id, int x, int y)
	{
		if (y == 0)
		{
			try
			{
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

						// State 2 of object 24 is reached either by examining 17 here or by using
						// 9 on 24 after the 16-on-23 action set dialogOpen.
						if ((id == 9 || id == 24) && flags[24][1] == 2)
						{
							flags[9][1] = 0;
							choiceOpen = false;
							actionPending = false;
							loadDialog(38, true, 0, false);
							return;
						}

						if (id == 7 && mapData[3][2][3] != 0)
						{
							choiceOpen = false;
							loadDialog(40, true, 0, false);
							return;
						}

						if (id == 28)
						{
							int i = 0;
							while (true)
							{
								// Scans for item 18. Reaching the last slot without it refuses the
								// action with dialog 40. If it is found, holding item 26 also
								// refuses.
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
						if (stage == 10 && id == 18 && flags[18][1] == 0)
						{
							flags[18][1] = 1;
						}
					} else if (id == 19)
					{
						int count = 0;

						// Needs three slots holding items 2, 5 or 17. Duplicates count, so three
						// copies of one item also pass.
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
				InputStream resourceAsStream = this.getClass().getResourceAsStream("/object.txt");
				DataInputStream textStream = new DataInputStream(resourceAsStream);
				messageBuffer = null;
				messageBuffer = new StringBuffer();
				// readChar consumes two bytes per character, so both character offsets from the
				// object's record are doubled to get byte counts.
				textStream.skip(flags[id][6] * 2);
				textStream.skip(flags[id][3] * 2);
				char t;
				for (t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
				{
					messageBuffer.append(t);
				}

				// Variant choice: state 0 keeps the first '/'-separated text, 1 the second, 2 or
				// more the third. If the entry has fewer variants, the last one read before '\n'
				// stays.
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

				// A variant ended by '/' keeps its full length, while one ended by '\n' counts one
				// character less. The byte cast wraps for texts over 127 characters.
				if (t == '/')
				{
					textLength = (byte) messageBuffer.toString().length();
				} else
				{
					textLength = (byte) (messageBuffer.toString().length() - 1);
				}

				textOffset = 0;
				// An open choice menu becomes the dialog box. A pending action instead marks the
				// combine result ready and clears savedState.
				if (choiceOpen)
				{
					dialogOpen2 = true;
					choiceOpen = false;
				} else if (actionPending)
				{
					combineReady = true;
					savedState = 0;
				}
			} catch (IOException e)
			{
			}

		} else if (y == 1)
		{
			actionPending = false;
			// Any use that no branch recognises falls through to dialog 93.
			int handled = 0;
			if (stage == 0)
			{
				if (id == 12 && x == 18)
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
							if (id == 3 && x == 11 && flags[3][1] == 0)
							{
								flags[3][1] = 1;
								busyEvent = true;
								eventId = 9;
								handled = 1;

								// The item is added only if an empty slot exists. With a full
								// inventory the flag is still set and the item is lost.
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
							if (x == 11 && flags[11][1] == 0)
							{
								flags[11][1] = 1;
								mapData[2][6][1] = 60;
								handled = 1;
							}

							if (id == 1 && x == 17 && flags[1][1] == 0)
							{
								loadDialog(96, true, 0, false);
								flags[1][1] = 1;
								handled = 1;
								if (mapData[0][6][1] == 27)
								{
									flags[5][1] = 1;
								} else
								{
									flags[5][1] = 2;
								}
							}

							if (id == 12 && x == 26 && flags[12][1] == 0)
							{
								flags[12][1] = 1;
								busyEvent = true;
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

							if (id == 13 && x == 27 && flags[13][1] == 0)
							{
								flags[13][1] = 1;
								busyEvent = true;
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

							if (id == 2 && x == 15)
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
						} else if (stage == 11 && id == 2 && x == 1)
						{
							if (choiceIndex2 == 2)
							{
								nextStage = 10;
								nextEntry = 7;
								handled = 1;
							} else if (choiceIndex2 == 3)
							{
								loadDialog(90, true, 8, false);
								handled = 1;
							}
						}
					} else
					{
						if (id == 12 && x == 21 && flags[12][1] == 0)
						{
							flags[12][1] = 1;
							busyEvent = true;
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

						if (id == 13 && x == 21)
						{
							flags[13][1] = 1;
							busyEvent = true;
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

						if (id == 8 && x == 29 && flags[8][1] == 0)
						{
							flags[8][1] = 1;
							loadDialog(44, true, 0, false);
							handled = 1;
						}

						if (id == 7 && x == 20 && flags[7][1] == 0)
						{
							flags[7][1] = 1;
							flags[6][1] = 1;
							loadDialog(45, true, 0, false);
							handled = 1;
						}

						if (id == 25 && x == 22 && flags[25][1] == 0)
						{
							flags[25][1] = 1;
							loadDialog(46, true, 0, false);
							handled = 1;
						}

						if (id == 26 && x == 27 && flags[26][1] == 0)
						{
							flags[26][1] = 1;
							loadDialog(47, true, 0, false);
							handled = 1;
						}

						if (x == 18)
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
					if (id == 13 && x == 19 && flags[13][1] == 0)
					{
						flags[13][1] = 1;
						busyEvent = true;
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

					if (id == 12 && x == 22 && flags[12][1] == 0)
					{
						flags[12][1] = 1;
						busyEvent = true;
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

					if (id == 8 && x == 22)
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

					if (id == 8 && x == 21 && flags[8][1] == 0)
					{
						flags[8][1] = 1;
						loadDialog(24, true, 0, false);
						handled = 1;
					}

					if (id == 8 && x == 2 && flags[8][1] == 2)
					{
						flags[8][1] = 3;
						flags[2][1] = 1;
						loadDialog(29, true, 0, false);
						handled = 1;
					}

					if (id == 6 && x == 2 && flags[2][1] == 1 && flags[6][1] == 0)
					{
						flags[6][1] = 1;
						flags[2][1] = 0;
						loadDialog(26, true, 0, false);
						handled = 1;
					}

					if (id == 1 && x == 29 && flags[1][1] == 0 && flags[0][1] == 1)
					{
						flags[1][1] = 1;
						busyEvent = true;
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

					if (x == 20 && flags[20][1] == 0 && chapter == 1)
					{
						flags[20][1] = 1;
						loadDialog(28, true, 0, false);
						handled = 1;
					}

					if (id == 16 && x == 23 && flags[16][1] == 0)
					{
						dialogOpen = true;
						flags[16][1] = 1;
						flags[17][1] = 1;
						loadDialog(36, true, 0, false);
						handled = 1;

						// Removes item 23 by shifting later slots one place left.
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

					if (id == 9 && x == 24 && flags[9][1] == 0 && flags[24][1] == 0)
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
				if (id == 15 && x == 16)
				{
					flags[16][1] = 1;
					// Reuses the examine path so object 16's description is shown for its new
					// state. The flags after the call then force the dialog open.
					handleInteraction(16, 0, 0);
					combineReady = false;
					dialogOpen2 = true;
					handled = 1;
				}

				if (id == 17 && x == 16)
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

				if (id == 5 && x == 14 && flags[5][1] == 1)
				{
					loadDialog(8, true, 0, false);
					handled = 1;
				}

				if (id == 2 && x == 19)
				{
					loadDialog(95, true, 0, false);
					flags[2][1] = 1;
					handled = 1;
				}

				if (id == 2 && x == 20 && flags[2][1] == 1 && stage == 2)
				{
					nextStage = 10;
					nextEntry = 9;
					handled = 1;
				}
			}

			if (handled == 0)
			{
				loadDialog(93, true, 0, false);
			}
		} else if (y == 2)
		{
			actionPending = false;
			boolean isHandled = false;

			if (stage == 5 || stage == 6)
			{
				// Combinations are accepted in either order. The first item is converted in place,
				// and one copy of the second is removed by shifting.
				if (id == 10 && x == 15 || id == 15 && x == 10)
				{
					busyEvent = true;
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
				if (id == 6 && x == 7 || id == 7 && x == 6)
				{
					busyEvent = true;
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

				if (id == 9 && x == 5 || id == 5 && x == 9)
				{
					busyEvent = true;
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

				if ((id == 10 && x == 8 || id == 8 && x == 10) && flags[10][1] == 0)
				{
					isHandled = true;
					flags[10][1] = 1;
					loadDialog(60, true, 0, false);
					// Rewrites object 5's record so later examines read a different text and name.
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
				if (id == 14 && x == 16 || id == 16 && x == 14)
				{
					isHandled = true;
					busyEvent = true;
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

				if (id == 21 && x == 24 || id == 24 && x == 21)
				{
					isHandled = true;
					busyEvent = true;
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

					// When item 25 is already held, item 21 is removed rather than converted, so
					// 25 is never duplicated.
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

				if (id == 19 && x == 25 || id == 25 && x == 19)
				{
					if (flags[18][1] == 0)
					{
						isHandled = true;
						dialogOpen2 = true;
						messageBuffer = new StringBuffer("似乎没有组合的必要");
						// 9 is the full character count of the literal above, matching the '/'
						// rule rather than the minus-one rule.
						textLength = 9;
						textOffset = 0;
					} else if (flags[18][1] == 1)
					{
						isHandled = true;
						busyEvent = true;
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

			if (!isHandled)
			{
				loadDialog(94, true, 0, false);
			}
		}

	}

	// Loads dialog line "id" from /dialog.txt into the message buffer
	private void loadDialog(int id, boolean openDialog, int animType, boolean animFlag)
	{
		dialogId = id;
		if (openDialog)
		{
			dialogOpen2 = true;
		}

		this.animType = (byte) animType;
		this.animFlag = animFlag;

		try
		{
			InputStream resourceAsStream = this.getClass().getResourceAsStream("/dialog.txt");
			DataInputStream textStream = new DataInputStream(resourceAsStream);
			messageBuffer = null;
			messageBuffer = new StringBuffer();
			// Skips id + 1 characters plus pageOffsets[id] characters, two bytes each. For id 3
			// that is 8 bytes, then pageOffsets[3] * 2 more.
			textStream.skip(id * 2 + 2);
			textStream.skip(pageOffsets[id] * 2);
			for (char t = textStream.readChar(); t != '\n' && t != '/'; t = textStream.readChar())
			{
				messageBuffer.append(t);
			}

			// Unlike object texts, a dialog line always drops one character from its length, even
			// when it ended on '/'.
			textLength = (byte) (messageBuffer.toString().length() - 1);
			textOffset = 0;
		} catch (IOException e)
		{
		}

	}

	private void resetInput()
	{
		// Clears every pick and combine flag, returning the inventory cursor to the first slot.
		this.cursor = 0;
		this.firstPick = -1;
		this.secondPick = -1;
		this.dragState = 0;
		this.combineMode = false;
		this.combineReady = false;
	}
}
