import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
    private boolean dialogOpen = false;
    private String dialogText;
    private byte imageCount = 35;
    private Image[] images = new Image[imageCount];
    private int screenWidth = 176;
    private int screenHeight = 204;
    private Image backBuffer = Image.createImage(screenWidth, screenHeight);
    private Image bottomBar = Image.createImage(screenWidth, 32);

    private byte dialogState = 0;
    private byte menuStep = 0;
    private byte dialogMode = 0;
    private boolean dialogYes = true;

    private byte counter = 0;

    private short tickCount;

    private byte chapter = 0;
    private byte mapIndex = 0;
    private byte resetValue = 11;

    private static final byte ITEM_TWENTY_ONE = 21;
    private byte loadStage;
    Image[] backImages = new Image[8];
    Random random;
    private int loadTimer = 0;
    private int loadFrame = 0;
    private int loadIndex = 0;
    private int clipWidth;
    private int clipHeight;
    private int gradientBands;
    private int scrollY;
    private int imageLeft;
    private int imageRight;
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    private int scrollOffset = 0;
    private int maxSpawn = 15;
    private String[] aboutLines = new String[]{"版本：1.0", "客户服务：", "致电：010-00000000", "或service@support.example", "(c)2005 Example Studio"};

    /**
     * Row r is drawn at y 16 + 16r and column c at x 16 + 16c.
     */
    private byte[][][] mapData = new byte[10][9][4];  // 10x9 地图, 每个格子4层数据

    private short[] playerPos = new short[2];

    private byte facingDirection = 0;

    private int[][] flags = new int[itemCount][7];

    private byte slotCount = 20;
    private byte[] slots = new byte[slotCount];
    private boolean combineMode = false;

    private byte[] flagBytes = new byte[11];

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: x1 0 with w1 10
     * meets x2 10.
     */
    private boolean rectsOverlap (int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x1 + w1 >= x2 && y1 <= y2 + h2 && y1 + h1 >= y2;
    }

    private void updateLoading() {
        // Frame 0 starts from loadTimer 0: the first call drops it to -1 and sets 5, and frame 1
        // follows five calls later. Frames 1 to 6 and 8 last 5 calls each. Frame 7 lasts 10, set
        // when frame 6 ends.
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
                        // Only entries 0 to 6 are cleared here. backImages[7] stays referenced
                        // until loadImages drops the whole array.
                        for (int i = 0; i < 7; ++i) {
                            this.backImages[i] = null;
                        }

                        System.gc();
                        this.loadStage = 1;
                        this.images = new Image[this.imageCount];
                    } else {
                        this.loadTimer = 5;
                        ++this.loadFrame;
                    }
                }
        }

    }

    private void loadImages() {
        // One image is loaded per call so the progress bar can repaint in between. Slots 0 to 32
        // go one by one; 33 and 34 come together in the final call, which also resets loadIndex to
        // 0.
        if (this.loadIndex > 32) {
            this.loadIndex = 0;
            this.backImages = null;
            System.gc();
            this.loadStage = 2;
            this.images[33] = this.loadImage(33);
            this.images[34] = this.loadImage(34);
        } else {
            // loadImage returns null on failure, so a slot may stay null.
            if (this.loadIndex < this.imageCount) {
                this.images[this.loadIndex] = this.loadImage(this.loadIndex);
            }

            ++this.loadIndex;
        }

    }

    private void paintLoading(Graphics g) {
        // 画面全部涂黑
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(this.loadIndex < 10) {  // 加载前10张图片时，显示开场动画
            int tmp;
            int i;
            // Each band is two rows starting at y = gradientBands, so the gradient covers rows
            // gradientBands to 3 * gradientBands - 1.
            for(i = 0; i < this.gradientBands; ++i) {
                // Red and green equal i, so a gradientBands above 256 would pass 256 to setColor,
                // which rejects components outside 0 to 255. Blue stops rising at 255 from i = 51.
                g.setColor(i, i, Math.min(255, i * 5));
                g.drawLine(0, i * 2 + this.gradientBands, this.screenWidth, i * 2 + this.gradientBands);
                g.drawLine(0, i * 2 + this.gradientBands + 1, this.screenWidth, i * 2 + this.gradientBands + 1);
            }

            g.setClip(this.imageLeft, this.scrollY, this.clipWidth, this.clipHeight);
            g.drawImage(this.backImages[1], this.imageLeft, this.scrollY, 0);
            // At i 0 both lines hit the same column, so the beam is three columns wide around
            // scrollOffset. The second image copy is drawn over it.
            for(i = 0; i < 2; ++i) {
                g.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
                g.drawLine(this.scrollOffset + i + this.imageLeft, this.scrollY, this.scrollOffset + i + this.imageLeft, this.scrollY + this.clipHeight - 5);
                g.drawLine(this.scrollOffset - i + this.imageLeft, this.scrollY, this.scrollOffset - i + this.imageLeft, this.scrollY + this.clipHeight - 5);
            }

            g.drawImage(this.backImages[1], this.imageLeft, this.scrollY - this.clipHeight, 0);
            // Restores the full-screen clip so the stars and the progress bar are not cut to the
            // image window.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Moves 7 pixels per paint, so the speed follows the repaint rate. imageRight must be
            // non-zero. With imageRight 100, an offset of 98 wraps to 5.
            this.scrollOffset = (this.scrollOffset + 7) % this.imageRight;
            g.setColor(255, 255, 255);
            for(i = 0; i < 16; ++i) {  // 闪光动画
                this.drawMarker(g, this.starX[i], this.starY[i], 1);
            }

            // 随机选中一个星点画成大的
            tmp = this.randomIndex(16);
            this.drawMarker(g, this.starX[tmp], this.starY[tmp], 2);

        } else {
            this.drawOutlinedText(g, "载入中", this.screenWidth / 2, this.screenHeight - 50, 15862271, 16777215, 17);
        }

        g.setColor(14998532);
        g.drawRoundRect((this.screenWidth - 101) / 2, this.screenHeight - this.maxSpawn, 101, 6, 2, 2);
        // loadIndex never exceeds 33, so the marks fit inside the 101-pixel frame: mark 32 starts
        // at x 135 and its red term is 26. From mark 36 on, red would drop below 0 and setColor
        // would throw.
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
     * Type 1 is a single pixel. Type 2 is a cross with 2-pixel arms plus a 3-by-3 outline, since
     * drawRect covers width + 1 pixels. Other types draw nothing.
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
        try {
            // Index 7 reads "/7.png" from the resource root. Any failure is logged and yields
            // null, and drawTileFrame dereferences the image without a check.
            return Image.createImage(new StringBuffer().append("/").append(index).append(".png").toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("image load error : ").append(index).toString());
        }
        return null;

    }

    /**
     * Eight one-pixel offsets in the outline colour, then the fill on top, give a 1-pixel border.
     * The anchor 17 used by callers is HCENTER | TOP.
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
        // A negative frameIndex passes this check and draws nothing. For frame -1 with 8 columns,
        // col is -1 and row 0, so the sheet lands one cell right of the clip window. loadMap
        // relies on this: a layer-0 byte of 0 becomes frame -1 and leaves the cell black.
        if(frameIndex >= cols * rows) {
            return;
        } else {
            // Frames run left to right, then top to bottom. With 8 columns, frame 13 is column 5
            // of row 1.
            int col = frameIndex % cols;  // 所在列
            int row = frameIndex / cols;  // 所在行
            int cellWidth = this.images[tileIndex].getWidth() / cols;
            int cellHeight = this.images[tileIndex].getHeight() / rows;

            // The clip stays narrowed to this cell on return, so anything drawn afterwards must
            // reset it first.
            g.setClip(drawX, drawY, cellWidth, cellHeight);  // drawX, drawY : 绘制在屏幕上的哪里， cellWidth, cellHeight : 用滑动窗口去裁剪
            g.drawImage(this.images[tileIndex], drawX - cellWidth * col, drawY - cellHeight * row, 0);  // drawX - cellWidth * col, drawY - cellHeight * row : 从原图打开的哪个位置（左上角）

            return;
        }
    }

    private void drawSpriteFrame(Graphics g, int tileIndex, int x, int y, int cols, int rows, int frameIndex) {
        int row = frameIndex / rows;
        int col = frameIndex % rows;
        int cellWidth = this.images[tileIndex].getWidth() / cols;
        int cellHeight = this.images[tileIndex].getHeight() / rows;
        if(frameIndex > cols * rows) {
            return;
        } else {
            g.setClip(x, y, cellWidth, cellHeight);
            // Column c is placed at position cols-1-c, as if the sheet's columns were reversed.
            // With 7 columns, frame 12 is column 5 and is drawn from x - cellWidth. Map 2 uses
            // this for its left wall, which repeats the right wall's frames.
            this.drawFlipped(g, this.images[tileIndex], x + cellWidth * (frameIndex % cols + 1 - cols), y - cellHeight * (frameIndex / cols), 0, 8192);
            return;
        }
    }

    /** -------  地图相关  -----------*/
    private void loadMap() throws IOException {
        int x;
        int y;
        int tileRows;
        InputStream initialStream = this.getClass().getResourceAsStream("/map.bin");
        DataInputStream dataInputStream = new DataInputStream(initialStream);
        // Each map is 360 bytes: 4 layers of 10 rows by 9 columns. Map 2 therefore starts at byte
        // 720.
        dataInputStream.skip((long)(360 * mapIndex));  // 跳过当前地图之前的地图数据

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

        if(this.chapter != 1 && this.chapter != 2) {
            if((this.chapter == 3 || this.chapter == 4) && this.mapIndex == 1) {
                // groundType is reused here to count slots holding 23 or 24. When both are present
                // the count is 2, and neither value is placed below.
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

                if(this.flags[3][1] == 1) {
                    this.mapData[2][8][0] = 20;
                    this.mapData[3][8][0] = 21;
                    this.mapData[4][8][0] = 4;
                    this.mapData[2][8][2] = 3;
                    this.mapData[4][8][2] = 0;
                }
            } else if(this.chapter != 7) {
                if(this.chapter == 8 || this.chapter == 9) {
                    if(this.flags[6][1] > 0) {
                        this.mapData[9][1][1] = -1;
                        this.mapData[9][1][3] = 0;
                        this.mapData[1][5][0] = 4;
                        this.mapData[4][6][1] = 80;
                        this.mapData[4][6][3] = 11;
                    }
                } else if(this.chapter == 10) {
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

                    // The loop stops at the first slot holding 17, so the body reaches the last
                    // index only when no slot holds 17. Only then, and with flags[3][1] above 0,
                    // is 17 placed.
                    for(groundType = 0; groundType < this.slotCount && this.slots[groundType] != 17; ++groundType) {
                        if(groundType == this.slotCount - 1 && this.flags[3][1] > 0) {
                            this.mapData[8][2][3] = 17;
                        }
                    }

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
                if(this.mapIndex == 1) {
                    this.mapData[4][7][3] = 0;
                    this.mapData[2][8][0] = 20;
                    this.mapData[3][8][0] = 21;
                    this.mapData[4][8][0] = 4;
                    this.mapData[2][8][2] = 3;
                    this.mapData[4][8][2] = 0;
                } else if(this.mapIndex == 2) {
                    this.mapData[4][4][1] = 79;
                    this.mapData[5][4][1] = 77;
                    this.mapData[4][4][3] = 30;
                    this.mapData[5][4][3] = 31;
                    // Chapters 3 and 4 place 23 or 24 only while dialogOpen is false.
                    this.dialogOpen = true;
                } else {
                    if(this.mapIndex == 4) {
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
                    } else if(this.mapIndex == 5) {
                        this.mapData[4][4][1] = -1;
                        this.mapData[4][4][2] = 0;
                        if(this.flags[26][1] == 2) {
                            this.mapData[6][1][0] = 4;
                            this.mapData[7][1][0] = 40;
                            this.mapData[6][1][3] = 0;
                        }
                    } else if(this.mapIndex == 3 && this.flags[10][1] == 1) {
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
            // break stops at the first matching slot, because the clearing is the same however
            // many slots hold the value.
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

        // Only layer 0 and the border are baked into backBuffer below. Layer-0 edits must
        // therefore come before this point; the layer 1 to 3 edits after it leave the baked
        // picture unchanged.
        Graphics mapGraphics = this.backBuffer.getGraphics();
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // From here tmpFlag holds the tileset image index, x2Tile its column count and tileRows
        // its row count. Only mapIndex 0 to 7 set them. Left at 0, a cell whose layer-0 byte is 0
        // or less reaches a modulo by zero in drawTileFrame.
        tmpFlag = 0;
        x2Tile = 0;
        tileRows = 0;
        if(this.mapIndex == 0 || this.mapIndex == 1 || this.mapIndex == 4 || this.mapIndex == 5 || this.mapIndex == 6) {
            tmpFlag = 4;
            x2Tile = 8;
            tileRows = 5;
        } else if(this.mapIndex == 2) {
            tmpFlag = 15;
            x2Tile = 7;
            tileRows = 2;
        } else if(this.mapIndex == 3) {
            tmpFlag = 9;
            x2Tile = 8;
            tileRows = 2;
        } else if(this.mapIndex == 7) {
            tmpFlag = 18;
            x2Tile = 7;
            tileRows = 1;
        }

        for(x = 0; x < 10; ++x) {
            for(y = 0; y < 9; ++y) {
                // Cells sit 16 pixels apart inside a 16-pixel border: column 8 is drawn at x 144
                // and row 9 at y 160.
                this.drawTileFrame(mapGraphics, tmpFlag, y * 16 + 16, x * 16 + 16, x2Tile, tileRows, this.mapData[x][y][0] - 1);
            }
        }

        if(this.mapIndex != 0 && this.mapIndex != 1 && this.mapIndex != 4 && this.mapIndex != 6) {
            if(this.mapIndex == 5) {
                for(x = 0; x < 9; ++x) {
                    // Map 5's border is inset by one cell: the top row is at y 32, and the side
                    // columns are at x 16 and 144.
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
            } else if(this.mapIndex == 2) {
                for(x = 0; x < 11; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16, 0, 4, 4, 3);
                }

                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 16, x2Tile, tileRows, 12);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 32, x2Tile, tileRows, 11);
                this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, 48, x2Tile, tileRows, 9);
                this.drawSpriteFrame(mapGraphics, tmpFlag, 0, 16, x2Tile, tileRows, 12);
                this.drawSpriteFrame(mapGraphics, tmpFlag, 0, 32, x2Tile, tileRows, 11);
                this.drawSpriteFrame(mapGraphics, tmpFlag, 0, 48, x2Tile, tileRows, 9);

                for(x = 0; x < 7; ++x) {
                    this.drawTileFrame(mapGraphics, tmpFlag, this.screenWidth - 16, x * 16 + 64, x2Tile, tileRows, 10);
                    this.drawSpriteFrame(mapGraphics, tmpFlag, 0, x * 16 + 64, x2Tile, tileRows, 10);
                }
            } else if(this.mapIndex == 3) {
                this.drawTileFrame(mapGraphics, 29, 0, 0, 4, 4, 12);

                for(x = 0; x < 10; ++x) {
                    this.drawTileFrame(mapGraphics, 29, x * 16 + 16, 0, 4, 4, 13);
                }

                for(x = 0; x < 10; ++x) {
                    this.drawTileFrame(mapGraphics, tmpFlag, 0, 16 + x * 16, x2Tile, tileRows, 13);
                }

                for(x = 0; x < 6; ++x) {
                    // With the 8 columns set for map 3, 128 / x2Tile is 16, so these tiles go at x
                    // 160.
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

                // Without this reset, the three images[11] draws would be clipped to the last
                // 16-pixel cell drawn above.
                mapGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                mapGraphics.drawImage(this.images[11], 0, 64, 0);
                mapGraphics.drawImage(this.images[11], 0, 96, 0);
                mapGraphics.drawImage(this.images[11], 0, 128, 0);
            } else if(this.mapIndex == 7) {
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

        // Every map load puts the player back at (64, 64).
        this.playerPos[0] = 64;
        this.playerPos[1] = 64;
        // Chapters 1, 2, 3, 4 and 7 keep facingDirection across map loads; every other chapter
        // resets it to 0.
        if(this.chapter != 7 && this.chapter != 1 && this.chapter != 3 && this.chapter != 2 && this.chapter != 4) {
            this.facingDirection = 0;
        }

        if(this.chapter == 1 || this.chapter == 2) {
            this.mapData[2][5][3] = 0;
            this.mapData[3][5][3] = 0;
        }

        if(this.chapter == 7 && (this.slots[0] == 6 || this.slots[0] == 8) && this.mapIndex == 3) {
            this.flags[4][1] = 1;
        }

        if(this.chapter == 11) {
            this.mapData[7][2][1] = -1;
            this.mapData[7][2][3] = 0;
            this.mapData[2][7][2] = 0;
            this.mapData[3][7][2] = 0;
            this.mapData[2][8][2] = 0;
            this.mapData[3][8][2] = 0;
            this.mapData[4][4][3] = 0;
            this.mapData[5][4][3] = 0;
        }

        // bottomBar is never cleared here. Maps 3 and 5 draw nothing into it and keep the previous
        // contents.
        Graphics barGraphics = this.bottomBar.getGraphics();
        if(this.mapIndex != 0 && this.mapIndex != 1 && this.mapIndex != 4 && this.mapIndex != 6) {
            if(this.mapIndex == 2) {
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
            } else if(this.mapIndex == 7) {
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

    private void resetGame() {
        this.setLoadStage((byte)10);
        this.resetValue = 11;
    }

    private void setMenuState(int state, int value) {
        this.dialogYes = true;
        // The casts keep only the low 8 bits, so a state of 200 becomes -56.
        this.dialogState = (byte)state;
        this.dialogMode = (byte)value;
        this.menuStep = 0;
        // Only mode 2 also restarts counter.
        if(value == 2) {
            this.counter = 0;
        }

    }

    private void drawRedArrow(Graphics g, int x, int y, int dir) {
        // -65536 is 0xFFFF0000. setColor keeps the low 24 bits, which gives pure red.
        int color = -65536;
        // Resets the clip so the arrow is not cut by a clip left behind by an earlier tile draw.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(color);
        // Direction 0 points up, 1 down and 2 right, each triangle 5 pixels across. Other values
        // draw nothing.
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

    private void setLoadStage(byte stage) {
        this.loadStage = stage;
        switch(this.loadStage) {

        }
    }

    private void drawArrow(Graphics g, int x, int y, int dir, int color) {
        g.setColor(color);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Same shapes as drawRedArrow for 0 and 1. There is no direction 2 here.
        switch(dir) {
            case 0:
                g.fillTriangle(x, y, x + 2, y - 5, x + 4, y);
                break;
            case 1:
                g.fillTriangle(x, y, x + 2, y + 5, x + 4, y);
        }
    }
}
