/*
 * Collects the tiles of one cleared group and turns them into a score that floats up from the
 * group's first tile. Callers feed tiles through addTile, may set the ring flag, kind and
 * multiplier, and then call computeScore or draw. The first non-zero result is cached, so later
 * changes no longer affect it. The score depends on the tallies by tile state and value, the twin
 * doubling rule and the board's current level.
 */
import javax.microedition.lcdui.Graphics;

public final class ChainScore {
    boolean ring = false;
    boolean allTwins;
    boolean allStars;
    boolean allPearls;
    int count;
    int twinCount;
    int countdownCount;
    int starCount;
    int pearlCount;
    /**
     * Pixels the drawn score has risen so far; it grows by 3 on each draw.
     */
    int drawOffset;
    /**
     * Zero means not yet computed, so a score that works out to zero is computed again on every
     * call.
     */
    int cachedScore;
    /**
     * Read only by the ring table, where 9 and 8 select the higher entries.
     */
    public byte kind;
    private int originX;
    private int originY;
    /**
     * Value of the first tile added; only the ring table reads it.
     */
    public int value;
    /**
     * Any value above 1 adds a flat 10 before the level factor.
     */
    public int multiplier;
    public int centerCol;
    public int centerRow;
    public int centerValue;
    public Tile tile;

    public ChainScore() {
        this.allTwins = false;
        this.allStars = false;
        this.allPearls = false;
        this.count = 0;
        this.twinCount = 0;
        this.countdownCount = 0;
        this.starCount = 0;
        this.pearlCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.kind = 0;
        this.multiplier = 1;
        this.drawOffset = 0;
        this.cachedScore = 0;
        this.tile = null;
    }

    public final void addTile(Tile t) {
        // The three all-of-one-kind flags are worked out again on every added tile. At most one is
        // set, tested twins first, then pearls, then stars.
        this.allPearls = false;
        this.allTwins = false;
        this.allStars = false;
        // The first tile fixes where the score is drawn and the value the ring table reads.
        if (this.count == 0) {
            this.originX = t.pixelX();
            this.originY = t.pixelY();
            this.value = t.tileValue;
        }
        // Tiles in state 0 are not counted at all; each counted tile falls into exactly one of the
        // four tallies, checked in order, so a state-2 tile with value 9 counts as a twin only.
        if (t != null && t.tileState != 0) {
            if (t.tileState == 2) {
                this.twinCount++;
            } else if (t.tileState == 3) {
                this.countdownCount++;
            } else if (t.tileValue == 9) {
                this.pearlCount++;
            } else if (t.tileValue == 8) {
                this.starCount++;
            }
            this.count++;
            if (this.count == this.twinCount) {
                this.allTwins = true;
            } else if (this.count == this.pearlCount) {
                this.allPearls = true;
            } else if (this.count == this.starCount) {
                this.allStars = true;
            }
        }
    }

    final void draw(Graphics g) {
        int s;
        if (this.cachedScore > 0) {
            s = this.cachedScore;
        } else {
            s = computeScore();
        }

        // The score floats upward a little on every frame
        ObrHexic.instance.renderer.drawNumber(g, s, this.originX + 1, (this.originY - this.drawOffset) + 8);
        this.drawOffset += 3;
    }

    /**
     * Non-ring example: five plain tiles at level 2 give (5-2)*5 = 15, then 15*2 = 30. Three stars
     * give 2500 and three pearls 25000 before the level factor. A plain group of two or fewer
     * tiles scores 0.
     */
    final int computeScore() {
        if (this.cachedScore > 0) {
            return this.cachedScore;
        }
        int s2 = 0;
        // A ring scores from a fixed table keyed on the first tile's value (8, 9 or other) and on
        // kind.
        if (this.ring) {
            if (this.value == 8) {
                if (this.kind == 9) {
                    s2 = 15000;
                } else if (this.kind == 8) {
                    s2 = 10000;
                } else {
                    s2 = 10000;
                }
            } else if (this.value == 9) {
                if (this.kind == 9) {
                    s2 = 50000;
                } else if (this.kind == 8) {
                    s2 = 75000;
                } else {
                    s2 = 50000;
                }
            } else if (this.kind == 9) {
                s2 = 2500;
            } else if (this.kind == 8) {
                s2 = 1500;
            } else {
                s2 = 1000;
            }
        } else if (this.twinCount == this.count) {
            s2 = (this.count - 2) * 100;
        } else if (this.starCount == this.count) {
            s2 = (this.starCount - 2) * 2500;
        } else if (this.pearlCount == this.count) {
            s2 = (this.pearlCount - 2) * 25000;
        } else if (this.count > 2) {
            s2 = (this.count - 2) * 5;
        }
        // Each twin in a mixed group doubles the score: 2 twins in a group of 4 scoring 10 give
        // 40.
        if ((this.twinCount > 0 && this.twinCount < this.count) || (this.ring && this.twinCount == this.count)) {
            for (int q = 0; q < this.twinCount; q++) {
                s2 *= 2;
            }
        }
        if (this.multiplier > 1) {
            s2 += 10;
        }
        this.cachedScore = s2 * HexicBoard.level;
        return this.cachedScore;
    }
}
