/*
 * Models one cell of a hex board of 10 columns and 9 rows: its value, state, animation offsets and
 * size, and how it is drawn, filled, dropped into place, shrunk away and saved. Odd and even
 * columns are staggered by half a cell, and even columns have no cell in their last row. Tiles are
 * drawn from vertical sprite sheets of 12-pixel frames: the code clips to the cell and shifts the
 * sheet up by 12 times the frame index. spawn and respawn give a cell its value, fall moves it
 * down to its slot, and shrinkStep and shrink animate it. These methods read shared board state
 * such as the level, the countdown tile and the cell grid.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    int col;
    int row;
    /**
     * Pixel displacement from the resting position; a negative offsetY means the tile is still
     * above its slot.
     */
    int offsetX;
    int offsetY;
    /**
     * 0 means empty; 1 to 7 are ordinary values. 8 and 9 get their own frames and are the values
     * the scoring counts as stars and pearls.
     */
    byte tileValue;
    byte tileType;
    /**
     * 0 means no cell, 1 normal, 2 twin and 3 the countdown tile, as the drawing and scoring code
     * treat them.
     */
    byte tileState;
    /**
     * Used as the current fall speed in pixels per frame.
     */
    int fallDelay;
    /**
     * 3 marks a cell in its clearing animation. fall treats any value but 0 as resting.
     */
    byte moveState;
    boolean locked;
    int width;
    int height;
    public byte visitMark;
    public boolean redraw = true;
    boolean landed;
    static Image tileSheet;
    static Image tileSheetAlt;
    public HexicBoard board;

    /**
     * Loads each sheet only once. An exception stops the loading and leaves the sheet being loaded
     * null.
     */
    static void loadTileImages() {
        try {
            if (tileSheetAlt == null) {
                tileSheetAlt = Image.createImage("/hex2.png");
            }
            if (tileSheet == null) {
                tileSheet = Image.createImage("/hex.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fill colour of the circle drawn for a clearing cell, keyed by its type; unknown types give
     * black.
     */
    private static int colorOf(int id) {
        switch (id) {
            case 1:
                return 1953043;
            case 2:
                return 14554646;
            case 3:
                return 274175;
            case 4:
                return 15245312;
            case 5:
                return 9899754;
            case 6:
                return 1228777;
            case 7:
                return 1601839;
            case 8:
                return 16048683;
            case 9:
                return 2697513;
            default:
                return 0;
        }
    }

    public final int pixelX() {
        // Columns are 10 pixels apart although a tile is 13 wide, so neighbouring columns overlap
        // as hexes do.
        return this.col * 10;
    }

    public final int pixelY() {
        // Even columns sit 6 pixels, half a tile height, lower: column 2 row 1 gives 12 + 6 = 18,
        // while column 3 row 1 gives 12.
        return 6 * 2 * this.row + ((this.col & 1) == 0 ? 6 : 0);
    }

    public Tile(HexicBoard board, int col, int row) {
        this.tileState = 1;
        this.tileValue = 0;
        this.moveState = 0;
        this.board = board;
        this.col = col;
        this.row = row;
        // Even columns have no cell in the last row
        if ((this.col & 1) == 0 && this.row == 8) {
            this.tileState = 0;
        }
        this.tileValue = 0;
        this.moveState = 0;
        this.offsetX = 0;
        // Starts 120 pixels above its slot.
        this.offsetY = -120;
        this.visitMark = 0;
        this.width = 13;
        this.height = 12;
    }

    /**
     * rng.nextInt() % 100 lies in -99..99, so the twin chance is the share of those 199 values
     * above the threshold. That is 14 of 199 at level 2 and 4 at level 7. At any other level, 0
     * included, the threshold is 100, which no remainder exceeds.
     */
    private static int twinThreshold(int level) {
        if (level == 2) {
            return 85;
        }
        if (level == 3) {
            return 90;
        }
        if (level == 4) {
            return 92;
        }
        if (level == 5) {
            return 93;
        }
        if (level == 6) {
            return 94;
        }
        if (level == 7) {
            return 95;
        }
        return 100;
    }

    final void drawTile(Graphics g) {
        if (this.tileState == 0) {
            return;
        }
        int x = pixelX() + 1;
        int y = pixelY() + 8;
        g.setClip(x, y, 13, 12);
        // Shifting the sheet up 276 pixels shows frame 23.
        HudPanel.drawImageAt(g, tileSheet, x, y - 276, 20);
        g.setClip(0, 0, 128, 128);
    }

    public final boolean hitTest(int px, int py, int w, int h) {
        int x = pixelX() + 1;
        int y = pixelY() + 8;
        // Overlap test with strict comparisons, so rectangles that only share an edge do not hit.
        if (x + 13 > px && y + 12 > py && x < px + w && y < py + h) {
            return true;
        }
        return false;
    }

    final void drawTileEffect(Graphics g) {
        int x = pixelX() + 1;
        int y = pixelY() + 8;
        // While the board is in state 2, a clearing cell is drawn as an outlined circle in its
        // type's colour, centred on the cell and width - 1 across.
        if (this.board.gameState == 2 && this.moveState == 3) {
            if (this.width == 0 && this.height == 0) {
                return;
            }
            int cx = (x + 6) - (this.width / 2);
            int cy = (y + 6) - (this.height / 2);
            g.setClip(0, 0, 128, 128);
            g.setColor(colorOf(this.tileType));
            g.fillArc(cx, cy, this.width - 1, this.width - 1, 0, 360);
            g.setColor(0);
            g.drawArc(cx, cy, this.width - 1, this.width - 1, 0, 360);
        } else if (this.tileState != 0 && this.tileValue != 0 && this.moveState == 0) {
            // Skips tiles still wholly above the screen while they fall.
            if (y + this.offsetY + 12 < 0) {
                return;
            }
            if (this.tileState == 3) {
                g.setClip(x + this.offsetX, y + this.offsetY, 13, 12);
                // Countdown frames start at 16, so value 1 uses frame 16.
                HudPanel.drawImageAt(g, tileSheet, x + this.offsetX, (y + this.offsetY) - (12 * (15 + this.tileValue)), 20);
                // For values 1, 4 and 6, the turns left are drawn with font index 0 and line
                // offset 1, and index 1 and offset 0 are restored afterwards. Anchor 17 is
                // TOP|HCENTER, which centres the number on the tile.
                if (this.tileValue != 6 && this.tileValue != 1 && this.tileValue != 4) {
                    ObrHexic.instance.font.lineOffset = 0;
                    ObrHexic.instance.font.drawLine(g, BitmapFont.encode("" + HexicBoard.turnsLeft), x + (this.width >> 1) + this.offsetX, y + this.offsetY + 1, 17);
                    return;
                }
                ObrHexic.instance.font.currentIndex = 0;
                ObrHexic.instance.font.lineOffset = 1;
                ObrHexic.instance.font.drawLine(g, BitmapFont.encode("" + HexicBoard.turnsLeft), x + (this.width >> 1) + this.offsetX, y + this.offsetY + 1, 17);
                ObrHexic.instance.font.lineOffset = 0;
                ObrHexic.instance.font.currentIndex = 1;
            } else if (this.locked) {
                g.setClip(x + this.offsetX, y + this.offsetY, 13, 12);
                // Locked tiles use the second sheet: twins from frame 5 + value, others from frame
                // value - 1.
                if (this.tileState == 2) {
                    HudPanel.drawImageAt(g, tileSheetAlt, x + this.offsetX, (y + this.offsetY) - (12 * (5 + this.tileValue)), 20);
                } else {
                    HudPanel.drawImageAt(g, tileSheetAlt, x + this.offsetX, (y + this.offsetY) - (12 * (this.tileValue - 1)), 20);
                }
            } else if (this.tileState == 2) {
                g.setClip(x + this.offsetX, y + this.offsetY, 13, 12);
                // Twin frames start at 7 for value 1.
                HudPanel.drawImageAt(g, tileSheet, x + this.offsetX, (y + this.offsetY) - (12 * (6 + this.tileValue)), 20);
            } else {
                g.setClip(x + this.offsetX, y + this.offsetY, 13, 12);
                // Values 8 and 9 use the fixed frames 14 and 15.
                if (this.tileValue == 8) {
                    HudPanel.drawImageAt(g, tileSheet, x + this.offsetX, (y + this.offsetY) - 168, 20);
                } else if (this.tileValue == 9) {
                    HudPanel.drawImageAt(g, tileSheet, x + this.offsetX, (y + this.offsetY) - 180, 20);
                } else {
                    HudPanel.drawImageAt(g, tileSheet, x + this.offsetX, (y + this.offsetY) - (12 * (this.tileValue - 1)), 20);
                }
            }
        }
    }

    /**
     * Refills an emptied cell and then passes the call to each neighbour, spreading across
     * connected empty cells. A cell that has a value, or is no cell at all, returns at once. A
     * locked cell at rest is not refilled but still passes the call on.
     */
    final void respawn(Random rng, boolean levelStart) {
        if (this.tileValue != 0 || this.tileState == 0) {
            return;
        }
        Tile[] neighbors = HexicBoard.neighborsOf(this);
        if (this.locked && this.moveState == 0) {
            for (int i = 0; i < neighbors.length; i++) {
                if (neighbors[i] != null) {
                    neighbors[i].respawn(rng, levelStart);
                }
            }
            return;
        }
        this.tileState = 1;
        this.offsetX = 0;
        // Placed 144 pixels above its slot, so fall brings it back down.
        this.offsetY = -144;
        this.width = 13;
        this.height = 12;
        this.visitMark = 0;
        // Taken before the move state is reset below: a cleared cell (move state 3) is rerolled as
        // at level start.
        boolean reroll = levelStart || this.moveState == 3;
        if (reroll) {
            // Masking with 255 keeps the number non-negative, so the value is 1 to 5.
            this.tileValue = (byte) (((rng.nextInt() & 255) % 5) + 1);
        }
        boolean twin = false;
        // The remainder spans -99..99 and only 81..99 pass, about one draw in ten.
        if (this.board.gameMode == 2 && rng.nextInt() % 100 > 80) {
            twin = true;
        }
        boolean foundPattern = false;
        int patternCount = 0;
        int twinCount = 0;
        this.moveState = 0;
        // Re-roll the value until it does not form a match with its neighbours
        while (!foundPattern) {
            patternCount = 0;
            twinCount = 0;
            // Counts runs of neighbours, in index order, that share this value. A run of one is
            // forgotten when it breaks, but a run of two or more is kept. Example: neighbours 0
            // and 2 equal but 1 not ends at 1 and is accepted, while neighbours 0 and 1 equal give
            // 2 and force another pass.
            for (int i = 0; i < neighbors.length; i++) {
                if (neighbors[i] != null && neighbors[i].tileValue == this.tileValue) {
                    patternCount++;
                    // Index 5 is also checked against index 0, closing the ring so neighbours 5
                    // and 0 count as adjacent.
                    if (i == 5 && neighbors[0] != null && neighbors[0].tileValue == this.tileValue) {
                        patternCount++;
                    }
                } else if (patternCount < 2) {
                    patternCount = 0;
                }
                // Twin neighbours are counted by the same run rule, for the twin decision after
                // the loop.
                if (twin && neighbors[i] != null && neighbors[i].tileState == 2) {
                    twinCount++;
                    if (i == 5 && neighbors[0] != null && neighbors[0].tileState == 2) {
                        twinCount++;
                    }
                } else if (twinCount < 2) {
                    twinCount = 0;
                }
            }
            // The board's match search reports through its search state, which is reset here
            // before rerolling.
            this.board.findMatch(this, (byte) 2);
            // A match reported by the board search always draws a new value, even when not
            // rerolling.
            if (this.board.searchState == 1) {
                this.tileValue = (byte) (((rng.nextInt() & 255) % 5) + 1);
                this.board.searchState = 0;
            } else if (patternCount > 1) {
                if (reroll) {
                    this.tileValue = (byte) (((rng.nextInt() & 255) % 5) + 1);
                }
            } else {
                foundPattern = true;
            }
        }
        // A twin is made only when no two adjacent neighbours are twins and the value was newly
        // rolled.
        if (twin && twinCount <= 1 && reroll) {
            this.tileState = 2;
        }
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null) {
                neighbors[i].respawn(rng, levelStart);
            }
        }
    }

    /**
     * Moves the tile one frame down toward its slot and returns true once it rests there.
     */
    final boolean fall() {
        if (this.moveState != 0) {
            return true;
        }
        if (this.offsetY < 0) {
            if (!this.board.levelIntro) {
                // Outside the level intro, a tile with a cell below takes the speed of that tile
                // when the tile below is still moving more slowly, so it does not catch up from
                // behind.
                if ((this.col % 2 == 0 && this.row < 7) || (this.col % 2 != 0 && this.row < 8)) {
                    if (this.fallDelay > HexicBoard.cells[this.col][this.row + 1].fallDelay && HexicBoard.cells[this.col][this.row + 1].fallDelay > 0) {
                        this.fallDelay = HexicBoard.cells[this.col][this.row + 1].fallDelay;
                    } else {
                        // Speed grows by (32 - speed/4) / 16 each frame: 0 to 2, then 4, then by 1
                        // up to 68, where the step becomes 0.
                        this.fallDelay += (32 - (this.fallDelay >> 2)) >> 4;
                    }
                } else {
                    this.fallDelay += (32 - (this.fallDelay >> 2)) >> 4;
                }
            } else {
                this.fallDelay += (32 - (this.fallDelay >> 2)) >> 4;
            }
            if (this.row < 8) {
                int belowY = HexicBoard.cells[this.col][this.row + 1].offsetY;
                // If the tile below is within one pixel, this tile snaps to its offset and its
                // speed drops to 0, so the two never overlap.
                if (belowY <= this.offsetY + 1) {
                    this.offsetY = belowY;
                    this.fallDelay = 0;
                }
            }
            this.offsetY += this.fallDelay;
        }
        // Any overshoot is clamped so the tile ends exactly in its slot.
        if (this.offsetY >= 0) {
            this.offsetY = 0;
            this.fallDelay = 0;
            this.landed = true;
            return true;
        }
        this.landed = false;
        return false;
    }

    /**
     * Turns a new countdown tile starts with: 9 at level 3, falling to 5 at level 7, and 9 at any
     * other level.
     */
    private static int countdownTurns(int level) {
        if (level == 3) {
            return 9;
        }
        if (level == 4) {
            return 8;
        }
        if (level == 5) {
            return 7;
        }
        if (level == 6) {
            return 6;
        }
        if (level == 7) {
            return 5;
        }
        return 9;
    }

    /**
     * Round 0 never qualifies. Level 3 qualifies every 15 rounds, levels 4 and 6 every 10 rounds
     * from round 20, and levels 5 and 7 every 10 rounds; other levels never do.
     */
    private static boolean isCountdownRound(int level, int rounds) {
        if (rounds != 0) {
            if ((level == 4 || level == 6) && rounds >= 20 && rounds % 10 == 0) {
                return true;
            }
            if (level == 3 && rounds % 15 == 0) {
                return true;
            }
            if ((level == 5 || level == 7) && rounds % 10 == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Halves both offsets toward rest. Integer division reaches 0 from any start, and redraw is
     * set only once both are 0.
     */
    final void shrink() {
        this.offsetX /= 2;
        this.offsetY /= 2;
        if (this.offsetX == 0 && this.offsetY == 0) {
            this.redraw = true;
        } else {
            this.redraw = false;
        }
    }

    /**
     * Halves the size on each call and moves the offset by half the lost size, keeping the tile
     * centred. 13x12 becomes 6x6 moved by 3,3, then 3x3 by 1,1, then 1x1 by 1,1, then 0x0, where
     * the type is cleared. The state is set to 1 on every call, even once the size is already 0.
     */
    final void shrinkStep() {
        this.tileState = 1;
        if (this.width == 0 && this.height == 0) {
            return;
        }
        int oldWidth = this.width;
        int oldHeight = this.height;
        this.width >>= 1;
        this.height >>= 1;
        this.offsetX += (oldWidth - this.width) >> 1;
        this.offsetY += (oldHeight - this.height) >> 1;
        if (this.width == 0 && this.height == 0) {
            this.tileType = 0;
        }
    }

    /**
     * Gives a cell a fresh value and places it above the screen, ready to fall. A non-zero
     * forceVal is used as it is and skips the countdown and twin rolls. With viaAnim, the tile
     * starts in move state 3 with value 0 and zero size instead of full size.
     */
    final void spawn(Random rng, boolean viaAnim, byte forceVal) {
        if (this.tileState == 0) {
            return;
        }
        this.tileState = 1;
        int maxVal = 5;
        // Outside mode 2, values range 1 to 5, then 1 to 6 from level 4 and 1 to 7 from level 6.
        if (HexicBoard.level >= 6 && this.board.gameMode != 2) {
            maxVal = 7;
        } else if (HexicBoard.level >= 4 && this.board.gameMode != 2) {
            maxVal = 6;
        }
        if (forceVal != 0) {
            this.tileValue = forceVal;
        } else {
            this.tileValue = (byte) (((rng.nextInt() & 255) % maxVal) + 1);
            // At most one countdown tile at a time: it is placed only when there is none and none
            // was placed since the player's last turn.
            if (!this.board.countdownPlaced && this.board.gameMode != 2 && HexicBoard.level >= 3 && HexicBoard.countdownTile == null && this.tileState != 0 && isCountdownRound(HexicBoard.level, HexicBoard.completedRounds)) {
                this.tileState = 3;
                HexicBoard.countdownTile = this;
                HexicBoard.turnsLeft = countdownTurns(HexicBoard.level);
                this.board.turnPending = false;
                this.board.countdownPlaced = true;
            }
            // A countdown tile never becomes a twin; the twin roll uses the current level's
            // threshold.
            if (this.board.gameMode != 2 && HexicBoard.level >= 2 && this.tileState != 3 && rng.nextInt() % 100 > twinThreshold(HexicBoard.level)) {
                this.tileState = 2;
            }
            if (this.board.gameMode == 2 && this.tileState != 3 && rng.nextInt() % 100 > twinThreshold(0)) {
                this.tileState = 2;
            }
        }
        if (viaAnim) {
            this.moveState = 3;
            this.tileValue = 0;
            this.width = 0;
            this.height = 0;
        } else {
            this.moveState = 0;
            this.width = 13;
            this.height = 12;
        }
        this.locked = false;
        this.offsetX = 0;
        // An odd-column tile in row r starts at screen y -12(r+1), and even columns give the same,
        // so each column enters as a stack above the top edge with its bottom row highest.
        this.offsetY = -1 * (pixelY() + (12 * (1 + this.row)) + 8);
        this.visitMark = 0;
    }

    public final void save(DataOutputStream ds) throws Exception {
        // Writes ten fields in a fixed order that load must read back in the same order. The fall
        // speed, type, visit mark, landed and redraw are not stored.
        ds.writeInt(this.col);
        ds.writeInt(this.row);
        ds.writeBoolean(this.locked);
        ds.writeInt(this.offsetX);
        ds.writeInt(this.offsetY);
        ds.writeByte(this.tileValue);
        ds.writeByte(this.tileState);
        ds.writeByte(this.moveState);
        ds.writeInt(this.width);
        ds.writeInt(this.height);
    }

    public final void load(DataInputStream ds) throws Exception {
        this.col = ds.readInt();
        this.row = ds.readInt();
        // A position outside the 10 by 9 grid aborts the load with an exception before the
        // remaining fields are read.
        if (this.col < 0 || this.col >= 10 || this.row < 0 || this.row >= 9) {
            throw new Exception();
        }
        this.locked = ds.readBoolean();
        this.offsetX = ds.readInt();
        this.offsetY = ds.readInt();
        this.tileValue = ds.readByte();
        this.tileState = ds.readByte();
        this.moveState = ds.readByte();
        this.width = ds.readInt();
        this.height = ds.readInt();
    }

    /**
     * Flags for repainting each neighbour that has a cell and is not being cleared.
     */
    public final void redrawNeighbors() {
        Tile[] neighbors = HexicBoard.neighborsOf(this);
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null && neighbors[i].tileState != 0 && neighbors[i].moveState != 3) {
                neighbors[i].redraw = true;
            }
        }
    }

    /**
     * Paints the base frame under each neighbouring cell that is being cleared, then flags that
     * cell's own neighbours for repainting.
     */
    public final void drawClearedNeighbors(Graphics g) {
        Tile[] neighbors = HexicBoard.neighborsOf(this);
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null && neighbors[i].tileState != 0 && neighbors[i].moveState == 3) {
                neighbors[i].drawTile(g);
                neighbors[i].redrawNeighbors();
            }
        }
    }
}
