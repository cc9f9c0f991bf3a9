/*
 * Runs a hex-grid tile puzzle on a static 10-column by 9-row array of Tile objects. A cursor sits
 * either on a vertex between three tiles or, in jump mode, on a special cell, and a state machine
 * in gameState moves play along; tick() and paint() are the per-frame entry points, and onKey,
 * onRelease and onPause take input. A FIRE press rotates tiles through shiftCells. updateState
 * then animates the move, resolveMatches finds and scores triangles, twin groups and six-tile
 * rings, and clearMarked and compactColumns push cleared tiles to the column tops, where new
 * values fall in until the board settles and cascades are checked again. Between moves searchStep
 * tries a few rotations per tick to find a hint or to see that no move is left. saveState and
 * loadState keep the whole game in one RecordStore record, and a scripted tutorial reuses the same
 * board and play loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The board data is static (cells, level, the countdown tile, stats), so only one board can be
 * live at a time. The tutorial plays on that same board, which is why it reloads the saved record
 * before it returns to the menu.
 */
public final class HexicBoard {

    /**
     * Fill colour used to wipe the whole screen, or only the current dirty rectangle, before tiles
     * are repainted.
     */
    int backgroundColor = 10083839;
    /**
     * Per-game counters shown on the game-over panel. Index 0 counts every scored chain, 1 chains
     * with a countdown tile, 2 rings that are neither all stars nor all pearls, 3 all-star rings,
     * 4 chains mixing twins with other tiles, 5 chains with twins and a countdown tile, 6 all-twin
     * chains, and 7 the tiles cleared. Indexes 0 to 6 each get an icon box in drawPanel, and index
     * 7 gets its own text line.
     */
    static int[] stats = new int[8];
    /**
     * Message index printed under the title of the game-over panel; it is set together with
     * gameState 10.
     */
    int messageId = -1;
    /**
     * Indexed [col][row]. Rotations and compaction move Tile objects between slots and also
     * rewrite each tile's own col and row, so a slot and the coordinates of the tile in it must be
     * changed together.
     */
    static Tile[][] cells = new Tile[10][9];
    /**
     * Dirty rectangle in screen pixels. computeBounds fills it during animations, paint wipes and
     * repaints inside it, and paint zeroes it at the end of every frame.
     */
    private int clipY;
    private int clipX;
    private int clipW;
    private int clipH;
    /**
     * Time base for the hint delay and blink. It is restarted after rotations that settle without
     * a hint being due, and after each level change or fall.
     */
    public long startTime;
    /**
     * Time of the previous updatePlay. The value -30000 is a sentinel for "no play tick yet": the
     * first state-0 tick starts timing from now, so the gap is not charged to timeLeft.
     */
    public long lastTickTime;
    /**
     * Whole-second clock for the elapsed play time shown on the game-over panel. lastSecond is the
     * last wall-clock second counted, and 0 makes updatePlay take a new baseline.
     */
    public long lastSecond;
    public long elapsedSeconds;
    public long lastEventTime;
    private long idleTicks;

    /**
     * The tile whose tileState is 3. It loses one turn per rotation, and the game ends when
     * turnsLeft reaches 0. It is null while no such tile is on the board.
     */
    static Tile countdownTile;
    static int turnsLeft;
    /**
     * Set by a rotation while a countdown tile exists, and consumed on the next state-0 tick of
     * updatePlay, which takes one turn off.
     */
    boolean turnPending = false;
    /**
     * When non-zero, clearMarked(true) also clears every live tile with this tileValue. It comes
     * from a ring centre in mode 2, or from a chain holding both a countdown and a twin tile, and
     * clearMarked resets it to 0.
     */
    static int matchType;

    /**
     * Work list for the current step: the rotated group, the tiles being cleared, or the tiles to
     * check after a fall. It is sized for all 90 cells, and most fillers write a null after the
     * last entry.
     */
    Tile[] cellQueue = new Tile[90];
    int cellCount = 0;
    /**
     * Per column, the row of the lowest cleared tile found by compactColumns, or -1 when nothing
     * was cleared there. resolveMatches(1) rescans each column upward from this row to find the
     * tiles that moved.
     */
    int[] columnTops = new int[10];
    /**
     * Tick counter inside the animated states 1, 2 and 4; whatever enters those states resets it
     * to 0 first.
     */
    int stepCounter;
    /**
     * Rotations still owed in the current turn. A triangle turn starts at 3, so a turn with no
     * match brings the tiles back home after three one-step rotations; a jump-mode turn uses 1.
     */
    int pendingMoves;

    /**
     * ChainScore results of the latest resolveMatches pass. paint draws them during the first
     * ticks of state 2, and searchStep reads them to rate trial moves.
     */
    public Vector chains = new Vector();

    /**
     * Cursor position. Outside jump mode it is a vertex in a doubled grid (columns 0 to 17, rows 0
     * to 14) that names a triangle of three tiles; in jump mode it is the cell column and row of a
     * special tile.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Cursor position before the last player move. paint and updatePlay repaint it too, so the old
     * marker is erased.
     */
    private int savedCursorCol;
    private int savedCursorRow;
    private boolean jumpMode = false;
    private boolean savedJumpMode = false;

    /**
     * Chooses between the two diagonal steps when the cursor moves across vertices, and which
     * vertex column moveCursorBy returns to when leaving jump mode. Rows 13 and 14 force its
     * value.
     */
    boolean diagonalToggle;
    /**
     * Held direction for key repeat, -1, 0 or 1 on each axis. Set on key press and cleared by
     * onRelease.
     */
    private int inputDirX;
    private int inputDirY;
    /**
     * Rotation direction. It decides which way shiftCells moves tiles and which ball image the
     * cursor shows; key -7 toggles it.
     */
    private boolean flipped = false;
    /**
     * Play state: 0 waiting for input, 1 rotation animation, 2 clear animation, 3 falling, 4
     * direction-flip animation, 5 level intro, 7 check after a fall, 10 game over. It starts at 10
     * until reset() sets 5.
     */
    byte gameState = 10;
    /**
     * Current level. Outside mode 2 it stops at 7, where stepsLeft no longer counts down and the
     * HUD shows '-'.
     */
    static int level;

    /**
     * Game variant: 1 is timed, 2 locks the surviving tiles at each level change, and 0 is
     * neither. startTutorial sets 6, and each tutorial step then picks 0, 1 or 2. It also indexes
     * bestScores, which has three slots.
     */
    public byte gameMode;

    /**
     * Chains left before the next level. Each chain scored takes one, and the count is floored at
     * 0.
     */
    private int stepsLeft;
    /**
     * Remaining and maximum time in ms for mode 1. Bonuses are capped so timeLeft stays within
     * maxTime, and each ring raises maxTime by 10 s up to 100 s.
     */
    private long timeLeft;
    private long maxTime;
    private int score;
    /**
     * Set when a chain holding three or more pearls is scored in mode 0 or 1; the next pass with
     * no match ends the game with message 32.
     */
    static boolean pearlBonus;
    /**
     * Search cursor kept between searchStep calls, so the hint search can be spread over many
     * ticks.
     */
    int searchCol;
    int searchRow;
    boolean searchJumpMode;
    /**
     * 0 while the hint search is running, 1 when a pass ended with a move found, -1 when a pass
     * found none. resolveMatches(2) also sets it to 1 for a moment to report a trial match to
     * searchStep.
     */
    int searchState = 0;
    /**
     * Best move of the current search pass: its score, the kind of chain that won, and the tile
     * the hint is drawn on. The tile's coordinates are kept separately so they survive save and
     * load.
     */
    private int bestScore;
    private boolean foundPearls;
    private boolean foundRing;
    private boolean foundPearlRing;
    private Tile bestCell;
    private int bestCol;
    private int bestRow;
    /**
     * Seeded from the clock, so tile spawns differ from game to game.
     */
    Random random = new Random(System.currentTimeMillis());
    /**
     * Board images, loaded by loadImages and released by clearImages; static, so every board
     * shares them.
     */
    static Image[] ballImages = new Image[2];
    static Image[] markerImages = new Image[2];
    static Image starMarkerImage;
    static Image pearlMarkerImage;
    static Image boardImage;
    static Image rightBorderImage;
    static Image tickAImage;
    static Image tickBImage;
    static Image leftCornerImage;
    static Image rightCornerImage;
    static Image hintImage;
    static Image timerIcon;
    static Image controlsImage;
    /**
     * Frame of the vertical strip in rightBorderImage; each frame is 15 px tall, and state 4 steps
     * it through frameOrder.
     */
    private int animStep;
    /**
     * Flip animation frames: row 0 is used when flipped and row 1 when not. State 4 reads indexes
     * 1 to 3, so index 0 is never shown.
     */
    private int[][] frameOrder = {{2, 3, 1, 0}, {0, 1, 3, 2}};
    /**
     * Sound queued during a tick and played once at the end of updatePlay; -1 means none.
     */
    private byte pendingSoundId = -1;
    /**
     * Counts turns finished without a match; paint shows the hint once it reaches 5.
     */
    private int idleCounter = 0;
    public static int completedRounds = 0;
    /**
     * Column and special value that the next spawn in that column should carry. They are -1 and 0
     * when nothing is owed, and they are cleared after one use.
     */
    public int specialColumn;
    public byte specialValue;
    /**
     * Set by refillBoard, so the next clear re-rolls every queued tile instead of only giving them
     * ordinary spawns.
     */
    private boolean resetRequested;
    /**
     * Whether the saved game can be resumed from the menu. It is false once the game is over.
     */
    public boolean resumeFlag = false;
    /**
     * True until the first fall after a new game settles. State 7 then goes straight to play
     * instead of checking matches.
     */
    public boolean levelIntro;
    /**
     * Best score for each game mode 0 to 2, saved in the record.
     */
    public int[] bestScores = new int[3];

    public boolean countdownPlaced;
    /**
     * Tutorial progress. tutorialStep picks the scripted board; phase is 0 for set-up, 1 waiting
     * for FIRE, 2 the delay before the automatic rotation, 3 playing it out, and 4 the pause
     * before the next step.
     */
    private int tutorialStep;
    private int phase;
    /**
     * Milliseconds counted in the current tutorial phase.
     */
    private long stateTimer;
    /**
     * Tutorial text index shown while phase 1 waits.
     */
    private int hintMessage = -1;
    /**
     * FIRE presses during the tutorial. It is not reset between steps, and it also picks the hint
     * text.
     */
    private int tapCount = 0;
    /**
     * Ticks left before a held direction starts repeating.
     */
    private int repeatTimer;
    /**
     * Forces the background and every tile to be repainted on the next paint.
     */
    public boolean needsRedraw = false;
    private boolean hintShown;
    /**
     * Vertex the search cursor last moved from; moveCursorBy's DOWN step without save continues
     * from here.
     */
    private int lastCursorCol;
    private int lastCursorRow;
    /**
     * Candidate cell of the last move test in moveCursor. resolveMatches and findMatch also use it
     * as the chain tile in jump mode.
     */
    int nextCol;
    int nextRow;
    public boolean debugMode = false;
    private BitmapFont font = null;
    byte nextColor = 1;

    public HexicBoard(BitmapFont font) {
        resetState();
        this.font = font;
    }

    /**
     * Rebuilds every Tile object and restores cursor, search and best-score state, including
     * clearing bestScores. It leaves tile values and gameState to reset(), and loadRecord calls it
     * when the record cannot be read.
     */
    private void resetState() {
        flipped = false;
        turnPending = false;
        // The -30000 sentinel makes updatePlay restart its timing on the first play tick.
        lastTickTime = -30000L;
        stepCounter = 0;
        animStep = 2;
        idleTicks = 0L;
        idleCounter = 0;
        // Vertex (8,7) maps to the triangle of cells (5,4), (4,3) and (4,4).
        savedCursorCol = 8;
        cursorCol = 8;
        savedCursorRow = 7;
        cursorRow = 7;
        animStep = 2;
        resetRequested = false;
        countdownPlaced = false;
        pearlBonus = false;
        specialColumn = -1;
        specialValue = 0;

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                cells[col][row] = new Tile(this, col, row);
            }
        }

        for (int col = 0; col < 10; col++) {
            columnTops[col] = -1;
        }

        searchCol = 0;
        searchRow = 0;
        searchJumpMode = false;
        searchState = 0;
        bestScore = 0;
        foundPearls = false;
        foundRing = false;
        foundPearlRing = false;
        bestCell = null;
        bestCol = -1;
        bestRow = -1;
        resumeFlag = false;
        bestScores[0] = 0;
        bestScores[1] = 0;
        bestScores[2] = 0;
    }

    /**
     * Starts a new game at level 1 with 50 chains to the next level and 50 s on the clock, in the
     * level-intro state 5. Tile values, fall delays and locks are wiped first.
     */
    public final void reset() {

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                cells[col][row].fallDelay = 0;
                cells[col][row].tileValue = 0;
                cells[col][row].locked = false;
            }
        }

        cells[0][0].respawn(random, true);
        countdownTile = null;
        level = 1;

        stepsLeft = 50;
        maxTime = 50000L;
        timeLeft = 50000L;
        score = 0;
        gameState = 5;
        pearlBonus = false;
        pendingSoundId = -1;
        searchCol = 0;
        searchRow = 0;
        searchJumpMode = false;
        searchState = 0;
        bestScore = 0;
        foundPearls = false;
        foundRing = false;
        foundPearlRing = false;
        bestCell = null;
        bestCol = -1;
        bestRow = -1;
        lastCursorCol = 0;
        lastCursorRow = 0;
        startTime = System.currentTimeMillis();
        lastSecond = 0L;
        elapsedSeconds = 0L;
        cursorRow = 7;
        cursorCol = 8;
        jumpMode = false;
        completedRounds = 0;
        cellCount = 0;
        levelIntro = true;
        countdownPlaced = false;
        hintShown = false;
        diagonalToggle = false;

        // All game-over counters start from zero for the new game.
        for (int i = 0; i < 8; i++) {
            stats[i] = 0;
        }

        // A new game is saved right away only when GameScreen.mode is 5. saveRecord itself
        // returns early when it is 6.
        if (GameScreen.mode == 5) {
            saveRecord();
        }
    }

    /**
     * Ends a level. The next level starts in the intro state 5, with the hint search and the
     * completed-round count restarted.
     */
    private void advanceLevel() {
        gameState = 5;
        searchCol = 0;
        searchRow = 0;
        searchJumpMode = false;
        searchState = 0;
        startTime = System.currentTimeMillis();
        completedRounds = 0;
        pendingSoundId = 2;

        // In mode 2 every surviving tile becomes locked, and only the tiles cleared during the
        // level score and respawn. A level in which nothing was cleared ends the game with message
        // 16 instead.
        if (gameMode == 2) {
            int cleared = 0;

            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < 9; row++) {
                    if (cells[col][row].tileState != 0) {
                        if (cells[col][row].moveState != 3) {
                            cells[col][row].locked = true;
                        } else {
                            cleared++;
                        }
                    }
                }
            }

            if (cleared == 0) {
                gameState = 10;
                resumeFlag = false;
                pearlBonus = false;
                messageId = 16;
                pendingSoundId = 4;
                return;
            }

            // Example: 12 cleared tiles at level 3 score 12 * 10 * 3 = 360.
            score += cleared * 10 * level;

            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < 9; row++) {
                    if (cells[col][row].moveState == 3 && cells[col][row].tileState != 0) {
                        cells[col][row].respawn(random, true);
                    }
                }
            }
        } else if (gameMode == 1) {
            // Mode 1 bonus time shrinks with the level: 40 s at level 1, 30 s, 20 s, 15 s, then 10
            // s from level 5 on, and never more than maxTime.
            if (level == 1) {
                timeLeft += 40000L;
            } else if (level == 2) {
                timeLeft += 30000L;
            } else if (level == 3) {
                timeLeft += 20000L;
            } else if (level == 4) {
                timeLeft += 15000L;
            } else if (level == 5) {
                timeLeft += 10000L;
            } else {
                timeLeft += 10000L;
            }

            if (timeLeft > maxTime) {
                timeLeft = maxTime;
            }
        }

        // Outside mode 2 the level stops at 7, and stepsLeft is set so large that it does not
        // matter; resolveMatches stops counting at level 7. Otherwise the next level needs 50 + 10
        // * (level - 1) chains, e.g. 60 for level 2 and 110 for level 7.
        if (level >= 7 && gameMode != 2) {
            level = 7;
            stepsLeft = 10000;
        } else {
            level++;
            stepsLeft = 50 + 10 * (level - 1);
        }

        // Saved at every level change; saveRecord itself refuses in the tutorial.
        saveRecord();
    }

    /**
     * Redraws the three tiles under a triangle cursor, or a centre tile and its six neighbours in
     * jump mode. Cursor coordinates are in the doubled vertex grid; they are mapped back to a cell
     * the same way as in turnTriangle.
     */
    private void drawCellGroup(Graphics graphics, int col, int row, boolean jumpMode) {
        int type = 0;
        int cellCol;
        int cellRow;

        if (jumpMode) {
            cellCol = col;
            cellRow = row;
        } else {
            // Vertex to triangle: an even vertex column names cell 1 + col/2 and the two cells to
            // its left (neighbours 0 and 1); an odd column names cell col/2 and the two to its
            // right (neighbours 3 and 4). An even row gives cell row row/2, an odd row 1 + row/2.
            // Example: (9,6) gives cell (4,3) with (5,4) and (5,3).
            if ((col & 1) == 0) {
                cellCol = 1 + (col >> 1);
                type = 6;
            } else {
                cellCol = col >> 1;
                type = 7;
            }

            if ((row & 1) == 0) {
                cellRow = row >> 1;
            } else {
                cellRow = 1 + (row >> 1);
            }
        }

        // In jump mode all six neighbours are repainted, so this expects a cursor cell with
        // neighbours on every side.
        Tile[] neighbors = neighborsOf(cells[cellCol][cellRow]);
        cells[cellCol][cellRow].drawClearedNeighbors(graphics);

        if (jumpMode) {
            for (int i = 0; i < neighbors.length; i++) {
                neighbors[i].drawClearedNeighbors(graphics);
            }

            return;
        }

        if (type == 6) {
            cells[neighbors[0].col][neighbors[0].row].drawClearedNeighbors(graphics);
            cells[neighbors[1].col][neighbors[1].row].drawClearedNeighbors(graphics);
        } else {
            cells[neighbors[3].col][neighbors[3].row].drawClearedNeighbors(graphics);
            cells[neighbors[4].col][neighbors[4].row].drawClearedNeighbors(graphics);
        }
    }

    /**
     * Draws one frame. A full wipe happens only when needed; otherwise the dirty rectangle from
     * computeBounds and the tiles' redraw flags limit what is repainted. The rectangle is zeroed
     * at the end, so each animation tick must rebuild it.
     */
    public final void paint(Graphics graphics) {
        // In mode 1 outside state 0, startTime freezes the blink and hint timing, so the countdown
        // tile does not blink during pauses in timed play.
        long now = startTime;

        if (gameState == 0 || gameMode != 1) {
            now = System.currentTimeMillis();
        }

        // Full wipe while clearing, on the game-over panel, while a text overlay is up, or when
        // needsRedraw asks for it.
        if (needsRedraw || gameState == 2 || gameState == 10 || ObrHexic.instance.renderer.lines != null) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setClip(0, 0, 128, 128);
        }

        if (gameState == 1) {
            // During a rotation the dirty rectangle is wiped with 3 px more height than
            // computeBounds gave it.
            graphics.setClip(clipX, clipY, clipW, 3 + clipH);
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setClip(0, 0, 128, 128);
        }

        if (gameState == 3) {
            // While tiles fall, only the rectangle around the tiles still moving is wiped.
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setClip(0, 0, 128, 128);
        }

        // In mode 2 the tiles under the current and previous cursor, and under the hint once one
        // is ready, are repainted through drawClearedNeighbors before the board pass.
        if (gameMode == 2 && gameState != 3) {
            drawCellGroup(graphics, cursorCol, cursorRow, jumpMode);
            drawCellGroup(graphics, savedCursorCol, savedCursorRow, savedJumpMode);

            if (searchState == 1) {
                cells[bestCol][bestRow].drawClearedNeighbors(graphics);
            }
        }

        if (countdownTile != null) {
            countdownTile.drawTile(graphics);
        }

        // The board image goes over the countdown tile and under the tile pass, and the score is
        // printed on top of it.
        HudPanel.drawImageAt(graphics, boardImage, 0, 0, 20);
        font.currentIndex = 0;
        font.drawLine(graphics, BitmapFont.concat(font.getMessage(0), BitmapFont.encode("" + score)), 11, -2, 20);

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                if (cells[col][row] == countdownTile) {
                    // The countdown tile blinks with a 1 s period (visible for the second half),
                    // but stays steady once fewer than 8 turns remain or during animations and the
                    // level intro.
                    if (now % 1000L > 500L || turnsLeft < 8 || gameState == 3 || gameState == 1 || gameState == 5) {
                        cells[col][row].drawTileEffect(graphics);
                    }
                } else if (cells[col][row].hitTest(clipX, clipY, clipW, clipH)) {
                    cells[col][row].drawTileEffect(graphics);
                } else if (cells[col][row].redraw || gameState == 2 || gameState == 10 || ObrHexic.instance.renderer.lines != null || needsRedraw) {
                    cells[col][row].drawTileEffect(graphics);
                    cells[col][row].redraw = false;
                }
            }
        }

        graphics.setClip(0, 0, 128, 128);

        if (gameState == 0) {
            drawSelection(graphics, false, 0L);
        }

        graphics.setColor(16777215);

        // The hint shows once a search pass has found a move, and then only after 5 turns without
        // a match or 10 s since startTime. hintShown keeps it up until the next match clears it.
        // The cursor fields are swapped to the search position for drawSelection and restored
        // afterwards, which also undoes drawSelection dropping jumpMode.
        if (searchState == 1 && gameState == 0 && (idleCounter >= 5 || now - startTime > 10000L || hintShown)) {
            int savedCol = cursorCol;
            int savedRow = cursorRow;
            boolean savedJump = jumpMode;

            cursorCol = searchCol;
            cursorRow = searchRow;
            jumpMode = searchJumpMode;
            hintShown = true;
            drawSelection(graphics, true, now - startTime);
            cursorCol = savedCol;
            cursorRow = savedRow;
            jumpMode = savedJump;
        }

        // HUD: the level, the chains left (not in mode 2, '-' from level 7), and the timer in mode
        // 1.
        if (gameState != 10) {
            graphics.setClip(0, 0, 128, 128);
            font.currentIndex = 0;
            HudPanel.drawImageAt(graphics, controlsImage, 12, 118, 20);
            font.drawLine(graphics, font.getMessage(58), 27, 129, 33);
            font.drawLine(graphics, BitmapFont.encode("" + level), 49, 129, 33);

            if (gameMode != 2) {
                HudPanel.drawImageAt(graphics, controlsImage, 60, 118, 20);
                font.drawLine(graphics, font.getMessage(59), 75, 129, 33);

                if (level < 7) {
                    font.drawLine(graphics, BitmapFont.encode("" + stepsLeft), 97, 129, 33);
                } else {
                    font.drawLine(graphics, BitmapFont.encode("-"), 97, 129, 33);
                }
            }

            if (gameMode == 1) {
                HudPanel.drawImageAt(graphics, timerIcon, 106, 4, 20);
                font.currentIndex = 0;
                font.drawLine(graphics, font.getMessage(37), 118, 14, 33);
                font.drawLine(graphics, timeText(), 118, 12, 17);

                // Mode 1 timer bar of ten 8 px boxes stacked upward from y 105, each worth 10 s.
                // Boxes below timeLeft show the second 8 px frame of tickBImage, and the box
                // holding the current value also gets tickAImage. Example: 25 000 ms fills boxes 1
                // to 3 and puts tickAImage on box 3.
                for (int i = 1; i <= 10; i++) {
                    int offset = 0;

                    if (timeLeft > (i - 1) * 10000) {
                        offset = 8;

                        if (timeLeft <= i * 10000) {
                            graphics.setClip(0, 0, 128, 128);
                            HudPanel.drawImageAt(graphics, tickAImage, 113, 114 - i * 9 - (tickAImage.getHeight() - 8), 24);
                        }
                    }

                    graphics.setClip(115, 114 - i * 9, 8, 8);
                    HudPanel.drawImageAt(graphics, tickBImage, 116, 114 - i * 9 - offset, 20);
                }
            }

            // Rotation-direction indicator at the bottom right, showing frame animStep of the
            // strip; only in normal play and outside the intro.
            if (GameScreen.mode == 5 && gameState != 5) {
                graphics.setClip(106, 113, 21, 15);
                HudPanel.drawImageAt(graphics, rightBorderImage, 106, 113 - 15 * animStep, 20);
            }
        }

        graphics.setClip(0, 0, 128, 128);

        // Chain score popups show during the first three ticks of the clear animation, and not
        // while the canvas is paused.
        if (gameState == 2 && stepCounter < 3 && !ObrHexic.instance.gameCanvas.paused) {
            for (int i = 0; i < chains.size(); i++) {
                ((ChainScore) chains.elementAt(i)).draw(graphics);
            }
        }

        // Game-over panel: title 17 after a pearl bonus, otherwise title 15.
        if (gameState == 10) {
            if (pearlBonus) {
                drawPanel(graphics, 17, 108);
            } else {
                drawPanel(graphics, 15, 108);
            }
        } else if (ObrHexic.instance.renderer.lines != null) {
            ObrHexic.instance.renderer.paintText(graphics);
        }

        // The dirty rectangle is used up here; animation states rebuild it on their next tick.
        needsRedraw = false;
        clipH = 0;
        clipW = 0;
        clipY = 0;
        clipX = 0;
    }

    /**
     * Formats timeLeft as m:ss. The 9999 ms test adds the leading zero below ten seconds: 65 000
     * ms gives 1:05, and 75 000 ms gives 1:15.
     */
    private byte[] timeText() {
        return BitmapFont.encode(timeLeft / 60000L + ":" + (timeLeft % 60000L > 9999L ? "" : "0") + timeLeft % 60000L / 1000L);
    }

    /**
     * Draws the cursor marker, or, with hint, the blinking hint image on bestCell. The graphics
     * origin is shifted by (1, 8) to the board for the whole call and shifted back at the end.
     */
    private void drawSelection(Graphics graphics, boolean hint, long timeMod) {
        graphics.translate(1, 8);
        int targetX;
        int targetY;

        // On a star the marker centres 6 px into the cell, and on a pearl 3 px down. If the cell
        // is no longer special, jump mode is dropped and the vertex formula below is used.
        if (jumpMode) {
            targetX = cells[cursorCol][cursorRow].pixelX() + 6;

            if (cells[cursorCol][cursorRow].tileValue == 8) {
                targetY = cells[cursorCol][cursorRow].pixelY() + 6;
            } else if (cells[cursorCol][cursorRow].tileValue == 9) {
                targetY = cells[cursorCol][cursorRow].pixelY() + 3;
            } else {
                jumpMode = false;
                targetX = 7 * (1 + cursorCol / 2) + 3 * (1 + (cursorCol - cursorCol / 2));
                targetY = cursorRow * 6 + 12;
            }
        } else {
            // Vertex to pixel centre: x = 7 * (1 + col/2) + 3 * (1 + col - col/2), y = 6 * row +
            // 12. Example (8,7): x = 35 + 15 = 50, y = 54.
            targetX = 7 * (1 + cursorCol / 2) + 3 * (1 + (cursorCol - cursorCol / 2));
            targetY = cursorRow * 6 + 12;
        }

        if (hint) {
            // Within each 4 s cycle the hint shows from 0 to 500 ms and from 1000 to 1500 ms: two
            // blinks, then a pause of 2.5 s.
            long mod = timeMod % 4000L;

            if (mod < 500L || mod > 1000L && mod < 1500L) {
                HudPanel.drawImageAt(graphics, hintImage, bestCell.pixelX() - 1, bestCell.pixelY() - 1, 20);
            }
        } else {
            if (!jumpMode) {
                int imageIndex = 0;
                int offsetX = -2;

                // Even vertex columns face their triangle to the left, so they use the other
                // marker image and a different x shift.
                if ((cursorCol & 1) == 0) {
                    imageIndex = 1;
                    offsetX = 1;
                }

                HudPanel.drawImageAt(graphics, markerImages[imageIndex], offsetX + targetX, targetY, 3);
                HudPanel.drawImageAt(graphics, ballImages[flipped ? 1 : 0], targetX, targetY, 3);
            } else {
                if (cells[cursorCol][cursorRow].tileValue == 8) {
                    HudPanel.drawImageAt(graphics, starMarkerImage, targetX, targetY, 3);

                    if (flipped) {
                        HudPanel.drawImageAt(graphics, ballImages[1], targetX, targetY, 3);
                    } else {
                        HudPanel.drawImageAt(graphics, ballImages[0], targetX, targetY, 3);
                    }
                } else if (cells[cursorCol][cursorRow].tileValue == 9) {
                    HudPanel.drawImageAt(graphics, pearlMarkerImage, targetX, targetY, 3);

                    if (flipped) {
                        HudPanel.drawImageAt(graphics, ballImages[1], targetX, targetY + 2, 3);
                    } else {
                        HudPanel.drawImageAt(graphics, ballImages[0], targetX, targetY + 2, 3);
                    }
                }
            }
        }

        graphics.translate(-1, -8);
    }

    /**
     * Returns the six cells around tile, with null off the board. Index order is 0 upper-left, 1
     * lower-left, 2 below, 3 lower-right, 4 upper-right, 5 above, so consecutive indexes (5 wraps
     * to 0) are adjacent to each other and form a triangle with the tile. Even columns sit half a
     * row lower than odd ones, which is why their side neighbours use rows row and row + 1, and an
     * odd column's use rows row - 1 and row.
     */
    public static Tile[] neighborsOf(Tile tile) {
        Tile[] neighbors = new Tile[6];
        int col = tile.col;
        int row = tile.row;

        if (row == 0) {
            neighbors[5] = null;
        } else {
            neighbors[5] = cells[col][row - 1];
        }

        if (row == 8) {
            neighbors[2] = null;
        } else {
            neighbors[2] = cells[col][row + 1];
        }

        if ((col & 1) == 0) {
            if (col == 0) {
                neighbors[1] = null;
                neighbors[0] = null;
            } else {
                neighbors[0] = cells[col - 1][row];

                if (row < 8) {
                    neighbors[1] = cells[col - 1][row + 1];
                } else {
                    neighbors[1] = null;
                }
            }

            if (col == 9) {
                neighbors[4] = null;
                neighbors[3] = null;
            } else {
                neighbors[4] = cells[col + 1][row];

                if (row < 8) {
                    neighbors[3] = cells[col + 1][row + 1];
                } else {
                    neighbors[3] = null;
                }
            }
        } else {
            // An odd column is never column 0, so its left neighbour at the same row needs no edge
            // check.
            if (row > 0) {
                neighbors[0] = cells[col - 1][row - 1];
            } else {
                neighbors[0] = null;
            }

            neighbors[1] = cells[col - 1][row];

            if (col == 9) {
                neighbors[4] = null;
                neighbors[3] = null;
            } else {
                if (row > 0) {
                    neighbors[4] = cells[col + 1][row - 1];
                } else {
                    neighbors[4] = null;
                }

                neighbors[3] = cells[col + 1][row];
            }
        }

        return neighbors;
    }

    /**
     * Moves the first count tiles of group round by one place; count is cellCount when arrayCount
     * is 0. Not flipped, each tile takes the next one's cell and the last takes the first's;
     * flipped, each takes the previous one's cell and the first takes the last's. Example with [A,
     * B, C] not flipped: A goes to B's cell, B to C's, and C to A's. Each moved tile is written
     * back into cells.
     */
    private void shiftCells(Tile[] group, boolean highlight, int arrayCount) {
        int count = arrayCount == 0 ? cellCount : arrayCount;
        int tmpCol;
        int tmpRow;
        int tmpPixelX;
        int tmpPixelY;
        int i;

        if (flipped) {
            tmpCol = group[count - 1].col;
            tmpRow = group[count - 1].row;
            tmpPixelX = group[count - 1].pixelX();
            tmpPixelY = group[count - 1].pixelY();

            for (i = count - 1; i > 0; i--) {
                // With highlight, the tile's offset gains its pixelX/pixelY before the move minus
                // the value after it, so the offset records how far the tile jumped; the rotation
                // and fall animations work that offset back to 0.
                if (highlight) {
                    group[i].offsetX += group[i].pixelX() - group[i - 1].pixelX();
                    group[i].offsetY += group[i].pixelY() - group[i - 1].pixelY();
                }

                group[i].col = group[i - 1].col;
                group[i].row = group[i - 1].row;
                cells[group[i].col][group[i].row] = group[i];
            }
        } else {
            tmpCol = group[0].col;
            tmpRow = group[0].row;
            tmpPixelX = group[0].pixelX();
            tmpPixelY = group[0].pixelY();

            for (i = 0; i < count - 1; i++) {
                if (highlight) {
                    group[i].offsetX += group[i].pixelX() - group[i + 1].pixelX();
                    group[i].offsetY += group[i].pixelY() - group[i + 1].pixelY();
                }

                group[i].col = group[i + 1].col;
                group[i].row = group[i + 1].row;
                cells[group[i].col][group[i].row] = group[i];
            }
        }

        // After the loop, i indexes the tile that wraps round, and it takes the saved position of
        // the first or last tile.
        if (highlight) {
            group[i].offsetX += group[i].pixelX() - tmpPixelX;
            group[i].offsetY += group[i].pixelY() - tmpPixelY;
        }

        group[i].col = tmpCol;
        group[i].row = tmpRow;
        cells[group[i].col][group[i].row] = group[i];
    }

    /**
     * Marks the tiles under a cursor for redraw; this mirrors drawCellGroup. The countdown tile is
     * always marked too, because it blinks.
     */
    private void markCells(int col, int row, boolean jumpMode) {
        int cellCol;
        int type = 0;
        int cellRow;

        if (jumpMode) {
            cellCol = col;
            cellRow = row;
        } else {
            if ((col & 1) == 0) {
                cellCol = 1 + (col >> 1);
                type = 6;
            } else {
                cellCol = col >> 1;
                type = 7;
            }

            if ((row & 1) == 0) {
                cellRow = row >> 1;
            } else {
                cellRow = 1 + (row >> 1);
            }
        }

        Tile[] neighbors = neighborsOf(cells[cellCol][cellRow]);
        cells[cellCol][cellRow].redrawNeighbors();

        if (jumpMode) {
            for (int i = 0; i < neighbors.length; i++) {
                neighbors[i].redrawNeighbors();
            }
        } else if (type == 6) {
            cells[neighbors[0].col][neighbors[0].row].redrawNeighbors();
            cells[neighbors[1].col][neighbors[1].row].redrawNeighbors();
        } else {
            cells[neighbors[3].col][neighbors[3].row].redrawNeighbors();
            cells[neighbors[4].col][neighbors[4].row].redrawNeighbors();
        }

        if (countdownTile != null) {
            countdownTile.redrawNeighbors();
        }
    }

    private void redrawHint() {
        if (bestCell != null) {
            bestCell.redraw = true;
            bestCell.redrawNeighbors();
        }
    }

    /**
     * Per-tick game logic: it keeps the clocks, runs play or the hint search in state 0, hands
     * states 1 to 4 and 7 to updateState, checks the mode-1 time limit, plays the queued sound and
     * shows the level-intro text.
     */
    private void updatePlay() {
        if (gameState == 0 && lastTickTime == -30000L) {
            lastTickTime = System.currentTimeMillis();
        }

        long now = System.currentTimeMillis();
        // Milliseconds since the previous tick; state 0 subtracts it from timeLeft.
        long elapsed = now - lastTickTime;

        // The elapsed-seconds clock runs only outside falling, intro and game over. In those
        // states it keeps taking a new baseline, so their time is not counted.
        if (gameState != 3 && gameState != 10 && gameState != 5 && lastSecond > 0L) {
            long seconds = System.currentTimeMillis() / 1000L;

            if (seconds > lastSecond) {
                elapsedSeconds += seconds - lastSecond;
                lastSecond = seconds;
            }
        } else {
            lastSecond = System.currentTimeMillis() / 1000L;
        }

        switch (gameState) {
            case 0:
                idleTicks = 0L;
                // timeLeft drops in every mode, but only mode 1 acts on it.
                timeLeft -= elapsed;
                // Both cursor positions are marked every tick, so the current marker and the spot
                // it left are repainted.
                markCells(cursorCol, cursorRow, jumpMode);
                markCells(savedCursorCol, savedCursorRow, savedJumpMode);

                // The countdown tile uses one turn per player move. At zero the game ends
                // with message 21.
                if (countdownTile != null && turnPending) {
                    turnPending = false;
                    turnsLeft--;

                    if (turnsLeft <= 0 && gameState != 10) {
                        gameState = 10;
                        resumeFlag = false;
                        pendingSoundId = 4;
                        messageId = 21;
                    }
                } else if (searchState == 0) {
                    // Up to three search steps per tick, with trial rotations always in the
                    // unflipped direction. flipped is restored afterwards, so the player's setting
                    // is kept.
                    boolean orig = flipped;

                    flipped = false;

                    for (int i = 0; i < 3 && searchState == 0; i++) {
                        searchStep();
                    }

                    flipped = orig;
                }

                // A full search that found no move (-1) ends the level in mode 2, or refills
                // the board in mode 0.
                if (searchState == -1 && gameMode == 2) {
                    advanceLevel();
                } else if (searchState == -1 && gameMode == 0) {
                    refillBoard();
                }

                if (searchState == 1) {
                    redrawHint();
                }
                break;

            case 2:
                if (searchState == 1) {
                    redrawHint();
                }

                updateState();
                break;

            case 5:
            case 6:
            case 10:
                break;

            default:
                updateState();
                break;
        }

        lastTickTime = now;

        // Mode 1 ends with message 22 when time runs out, whatever state the tick left behind.
        if (gameMode == 1 && timeLeft <= 0L && gameState != 10) {
            timeLeft = 0L;
            gameState = 10;
            resumeFlag = false;
            messageId = 22;
            pendingSoundId = 4;
        }

        if (pendingSoundId != -1) {
            // Sounds play only in normal play (GameScreen.mode 5), or in the tutorial (6) when music
            // is off.
            if (GameScreen.mode == 5 || GameScreen.mode == 6 && !HudPanel.musicOn) {
                ObrHexic.instance.renderer.playSound(pendingSoundId, false);
            }

            pendingSoundId = -1;
        }

        // In the intro state the level message is shown on every tick. Mode 1 levels 1 and 4 and
        // mode 2 level 1 have their own texts; other mode 2 levels print the level number.
        switch (gameState) {
            case 5:
                switch (gameMode) {
                    case 0:
                        ObrHexic.instance.renderer.showText(1, 23 + (level - 1), 118);
                        return;

                    case 1:
                        if (level == 1) {
                            ObrHexic.instance.renderer.showText(2, 30, 118);
                            return;
                        } else if (level == 4) {
                            ObrHexic.instance.renderer.showText(3, 26, 118);
                            return;
                        } else {
                            ObrHexic.instance.renderer.showText(1, 23 + (level - 1), 118);
                            return;
                        }

                    case 2:
                        if (level == 1) {
                            ObrHexic.instance.renderer.showText(4, 31, 118);
                            return;
                        } else {
                            ObrHexic.instance.renderer.setLines(5, BitmapFont.concat(font.getMessage(58), BitmapFont.encode(" " + level)), 118);
                            return;
                        }

                    default:
                        return;
                }

        }
    }

    /**
     * In-play key handling. -7 rotates in the other direction using the 4-frame flip animation
     * (state 4). -6 leaves to the menu and saves only when GameScreen.mode is 5. FIRE rotates the
     * group under the cursor; other actions move the cursor.
     */
    private void handleKey(int keyData) {
        int gameAction = 0;

        // getGameAction is only asked about keys other than -6 and -7.
        if (keyData != -6 && keyData != -7) {
            gameAction = ObrHexic.instance.gameCanvas.getGameAction(keyData);
        }

        // The flip animation starts, and the rotation direction changes at once, before the
        // animation plays.
        if (keyData == -7) {
            flipped = !flipped;
            gameState = 4;
            stepCounter = 0;
            return;
        }

        if (keyData == -6) {
            if (GameScreen.mode == 5) {
                returnToMenu(true, true);
                return;
            }

            returnToMenu(true, false);
            return;
        }

        if (gameAction == Canvas.FIRE) {
            if (jumpMode) {
                turnAroundCenter(true);
            } else {
                turnTriangle(true, true);
            }

            // A rotation with a countdown tile present uses one of its turns; updatePlay takes
            // care of this on the next state-0 tick.
            if (countdownTile != null) {
                turnPending = true;
                return;
            }
        } else if (jumpMode) {
            moveCursorBy(gameAction, true);
        } else {
            moveCursor(gameAction, true);
        }
    }

    /**
     * Moves the vertex cursor one step in direction. Horizontal and diagonal steps are allowed
     * only from vertices whose column mod 4 and row parity fit. A step toward a cell whose
     * tileValue is 8 or more, away from the board edges, enters jump mode on that cell instead.
     * result stops later branches once a move is made. With saveCursor the old position goes to
     * the saved cursor for repainting, otherwise to lastCursor for the search.
     */
    private void moveCursor(int direction, boolean saveCursor) {
        int result = 0;

        if (saveCursor) {
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
            savedJumpMode = jumpMode;
        } else {
            lastCursorCol = cursorCol;
            lastCursorRow = cursorRow;
        }

        // On the last two rows the toggle is forced, so the diagonal that RIGHT takes stays within
        // rows 0 to 14: upward from row 14, downward from row 13.
        if (cursorRow == 14) {
            diagonalToggle = true;
        } else if (cursorRow == 13) {
            diagonalToggle = false;
        }

        // Right
        if (direction == Canvas.RIGHT) {
            if ((cursorRow & 1) == 0) {
                if ((cursorCol & 3) == 2) {
                    nextCol = 1 + (cursorCol >> 1);
                    nextRow = cursorRow >> 1;

                    if (nextCol < 9 && nextRow > 0 && nextRow < 7 && cells[nextCol][nextRow].tileValue >= 8) {
                        cursorCol = nextCol;
                        cursorRow = nextRow;
                        jumpMode = true;
                        result = 1;
                    }
                }
            } else if ((cursorCol & 3) == 0) {
                nextCol = 1 + (cursorCol >> 1);
                nextRow = 1 + (cursorRow >> 1);

                if (nextCol < 9 && nextRow > 0 && nextRow < 8 && cells[nextCol][nextRow].tileValue >= 8) {
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    jumpMode = true;
                    result = 1;
                }
            }

            if (result == 0 && ((cursorRow & 1) == 1 && (cursorCol & 3) == 3 || (cursorCol & 3) == 1)) {
                if (cursorCol < 17) {
                    cursorCol++;
                    result = 1;
                }
            }
        }

        // Left
        if (result == 0 && direction == Canvas.LEFT) {
            if ((cursorRow & 1) == 0) {
                if ((cursorCol & 3) == 1) {
                    nextCol = cursorCol - 1 >> 1;
                    nextRow = cursorRow >> 1;

                    if (nextCol > 0 && nextRow > 0 && nextRow < 7 && cells[nextCol][nextRow].tileValue >= 8) {
                        cursorCol = nextCol;
                        cursorRow = nextRow;
                        jumpMode = true;
                        result = 1;
                    }
                }
            } else if ((cursorCol & 3) == 3) {
                nextCol = cursorCol - 1 >> 1;
                nextRow = 1 + (cursorRow >> 1);

                if (nextCol > 0 && nextRow > 0 && nextRow < 8 && cells[nextCol][nextRow].tileValue >= 8) {
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    jumpMode = true;
                    result = 1;
                }
            }

            if (result == 0 && ((cursorRow & 1) == 1 && (cursorCol & 3) == 0 || (cursorCol & 3) == 2)) {
                if (cursorCol > 0) {
                    cursorCol--;
                    result = 1;
                }
            }
        }

        // Up
        if (result == 0 && direction == Canvas.UP) {
            if ((cursorRow & 1) == 0) {
                if ((cursorCol & 3) == 1 || (cursorCol & 3) == 2) {
                    nextCol = cursorCol + 1 >> 1;
                    nextRow = cursorRow >> 1;

                    if (nextCol > 0 && nextCol < 9 && nextRow > 0 && cells[nextCol][nextRow].tileValue >= 8) {
                        cursorCol = nextCol;
                        cursorRow = nextRow;
                        jumpMode = true;
                        result = 1;
                    }
                }
            } else if ((cursorCol & 3) == 0 || (cursorCol & 3) == 3) {
                nextCol = cursorCol + 1 >> 1;
                nextRow = cursorRow >> 1;

                if (nextCol > 0 && nextCol < 9 && nextRow > 0 && cells[nextCol][nextRow].tileValue >= 8) {
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    jumpMode = true;
                    result = 1;
                }
            }
        }

        // Down
        if (result == 0 && direction == Canvas.DOWN) {
            if ((cursorRow & 1) == 0) {
                if ((cursorCol & 3) == 1 || (cursorCol & 3) == 2) {
                    nextCol = cursorCol + 1 >> 1;
                    nextRow = 1 + (cursorRow >> 1);

                    if (nextCol > 0 && nextCol < 9 && nextRow < 8 && cells[nextCol][nextRow].tileValue >= 8) {
                        cursorCol = nextCol;
                        cursorRow = nextRow;
                        jumpMode = true;
                        result = 1;
                    }
                }
            } else if ((cursorCol & 3) == 0 || (cursorCol & 3) == 3) {
                nextCol = cursorCol + 1 >> 1;
                nextRow = 1 + (cursorRow >> 1);

                if (nextCol > 0 && nextCol < 9 && nextRow < 7 && cells[nextCol][nextRow].tileValue >= 8) {
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    jumpMode = true;
                    result = 1;
                } else if (nextCol > 0 && nextCol < 9 && nextRow < 8 && cells[nextCol][nextRow].tileValue > 8) {
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    jumpMode = true;
                    result = 1;
                }
            }
        }

        // Diagonal step col+1, row-1 (up, or right when toggled)
        if (result == 0 && (direction == Canvas.UP || direction == Canvas.RIGHT && diagonalToggle)) {
            if ((cursorRow & 1) == 1 && (cursorCol & 3) == 0 || (cursorCol & 3) == 2) {
                if (cursorCol < 17 && cursorRow > 0) {
                    cursorCol++;
                    cursorRow--;
                    // Every diagonal step flips diagonalToggle, so repeated presses zigzag.
                    diagonalToggle = !diagonalToggle;
                    result = 1;
                }
            }
        }

        // Diagonal step col+1, row+1 (down or right)
        if (result == 0 && (direction == Canvas.DOWN || direction == Canvas.RIGHT)) {
            if ((cursorRow & 1) == 1 && (cursorCol & 3) == 0 || (cursorCol & 3) == 2) {
                if (cursorCol < 17 && cursorRow < 14) {
                    cursorCol++;
                    cursorRow++;
                    diagonalToggle = !diagonalToggle;
                    result = 1;
                }
            }
        }

        // Diagonal step col-1, row-1 (up, or left when toggled)
        if (result == 0 && (direction == Canvas.UP || direction == Canvas.LEFT && diagonalToggle)) {
            if ((cursorRow & 1) == 1 && (cursorCol & 3) == 3 || (cursorCol & 3) == 1) {
                if (cursorCol > 0 && cursorRow > 0) {
                    cursorCol--;
                    cursorRow--;
                    diagonalToggle = !diagonalToggle;
                    result = 1;
                }
            }
        }

        // Diagonal step col-1, row+1 (down or left)
        if (result == 0 && (direction == Canvas.DOWN || direction == Canvas.LEFT)) {
            if ((cursorRow & 1) == 1 && (cursorCol & 3) == 3 || (cursorCol & 3) == 1) {
                if (cursorCol > 0 && cursorRow < 14) {
                    cursorCol--;
                    cursorRow++;
                    diagonalToggle = !diagonalToggle;
                }
            }
        }
    }

    /**
     * Leaves jump mode and converts the cell cursor back to vertex coordinates on the given side.
     * With save false, only DOWN is handled, and it steps down from the last vertex
     * position the search used.
     */
    private void moveCursorBy(int direction, boolean save) {

        if (save) {
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
            savedJumpMode = jumpMode;
        }

        if (!save) {
            switch (direction) {
                case Canvas.DOWN:
                    // Example: lastCursor (8,7), an odd row and an even column, gives (9,8).
                    cursorRow = lastCursorRow + 1;

                    if (lastCursorRow % 2 != 0 && lastCursorCol % 2 == 0) {
                        cursorCol = lastCursorCol + 1;
                    } else if (lastCursorRow % 2 == 0 && lastCursorCol % 2 != 0) {
                        cursorCol = lastCursorCol - 1;
                    } else if (lastCursorRow % 2 == 0 && lastCursorCol % 2 == 0) {
                        cursorCol = lastCursorCol + 1;
                    } else if (lastCursorRow % 2 != 0 && lastCursorCol % 2 != 0) {
                        cursorCol = lastCursorCol - 1;
                    }

                    jumpMode = false;
                    break;
            }

            return;
        }

        switch (direction) {
            case Canvas.UP:
                // Leaving a cell upward goes to a vertex above it: for odd cell columns the row
                // becomes (row - 1) * 2, for even ones row * 2 - 1, and diagonalToggle picks
                // vertex column col * 2 - 1 or col * 2. Example cell (5,4): row 6 and column 10,
                // or column 9 with the toggle set.
                if ((cursorCol & 1) == 0) {
                    cursorRow = cursorRow * 2 - 1;
                } else {
                    cursorRow = (cursorRow - 1) * 2;
                }

                if (diagonalToggle) {
                    cursorCol = cursorCol * 2 - 1;
                } else {
                    cursorCol *= 2;
                }

                jumpMode = false;
                return;

            case Canvas.LEFT:
                // LEFT undoes the RIGHT jump in moveCursor: cell (5,4) gives vertex (8,7), the
                // vertex from which RIGHT jumps into (5,4).
                if ((cursorCol & 1) == 0) {
                    cursorRow *= 2;
                } else {
                    cursorRow = (cursorRow - 1) * 2 + 1;
                }

                cursorCol = (cursorCol - 1) * 2;
                jumpMode = false;
                return;

            case Canvas.RIGHT:
                // RIGHT uses the same row rule with vertex column col * 2 + 1, so cell (5,4) gives
                // (11,7).
                if ((cursorCol & 1) == 0) {
                    cursorRow *= 2;
                } else {
                    cursorRow = (cursorRow - 1) * 2 + 1;
                }

                cursorCol = cursorCol * 2 + 1;
                jumpMode = false;
                break;

            case Canvas.DOWN:
                // For an even cell column on row 7 the vertex below would be row 15, past the last
                // vertex row 14, so DOWN is ignored.
                if ((cursorCol & 1) == 0 && cursorRow == 7) {
                    return;
                }

                if ((cursorCol & 1) == 0) {
                    cursorRow = cursorRow * 2 + 1;
                } else {
                    cursorRow = (cursorRow - 1) * 2 + 2;
                }

                if (diagonalToggle) {
                    cursorCol = cursorCol * 2 - 1;
                } else {
                    cursorCol *= 2;
                }

                jumpMode = false;
                return;
        }
    }

    /**
     * Turns the extreme tiles of a moving group into the dirty rectangle in screen pixels: 10 px
     * per column, 12 px per row plus 6 for even columns, the 8 px board offset, and a few pixels
     * of margin. Example with left and right columns 4 and 5, top (4,3) and bottom (5,4): x 41, y
     * 50, width 24, height 15. A null top makes the rectangle start at y 0. Returns false with an
     * empty rectangle when all four tiles are null.
     */
    private boolean computeBounds(Tile left, Tile right, Tile top, Tile bottom) {
        if (left == null && right == null && top == null && bottom == null) {
            clipX = 0;
            clipY = 0;
            clipH = 0;
            clipW = 0;
            return false;
        }

        if (top == null) {
            clipY = 0;
            clipH = bottom.row * 2 * 6 + ((bottom.col & 1) == 0 ? 6 : 0) + 8 - clipY + 8 + 1;
            clipX = left.col * 10 + 1;
            clipW = (right.col + 1) * 10 + 1 - clipX + 1 + 3;
        } else {
            clipY = 8 + top.row * 2 * 6 + ((top.col & 1) == 0 ? 6 : 0);
            clipH = bottom.row * 2 * 6 + ((bottom.col & 1) == 0 ? 6 : 0) + 8 - clipY + 8 + 1;
            clipX = left.col * 10 + 1;
            clipW = (right.col + 1) * 10 + 1 - clipX + 1 + 3;
        }

        return true;
    }

    /**
     * Advances the animation states by one tick. States 5, 6 and 10 reach the default branch and
     * do nothing here, and state 0 is handled in updatePlay.
     */
    private void updateState() {

        int count = cellCount;
        Tile topRow = null;
        Tile bottomRow = null;
        Tile leftmost = null;
        Tile rightmost = null;

        switch (gameState) {
            case 1:
                // State 1, rotation: for up to five ticks, shrink() is called on each queued tile
                // and the dirty rectangle is recomputed around them. When three of them report
                // zero offsets the animation ends early; otherwise it ends on the sixth tick.
                markCells(cursorCol, cursorRow, jumpMode);

                if (searchState == 1) {
                    redrawHint();
                }

                stepCounter++;
                int sync = 0;

                if (stepCounter < 6) {
                    for (int i = 0; i < count; i++) {
                        cellQueue[i].shrink();

                        if (cellQueue[i].offsetY == 0 && cellQueue[i].offsetX == 0) {
                            sync++;
                        }

                        if (leftmost == null) {
                            leftmost = cellQueue[i];
                            rightmost = cellQueue[i];
                            topRow = cellQueue[i];
                            bottomRow = cellQueue[i];
                        } else {
                            if (cellQueue[i].pixelY() > bottomRow.pixelY()) {
                                bottomRow = cellQueue[i];
                            }

                            if (cellQueue[i].pixelY() < topRow.pixelY()) {
                                topRow = cellQueue[i];
                            }

                            if (cellQueue[i].pixelX() > rightmost.pixelX()) {
                                rightmost = cellQueue[i];
                            }

                            if (cellQueue[i].pixelX() < leftmost.pixelX()) {
                                leftmost = cellQueue[i];
                            }
                        }
                    }

                    computeBounds(leftmost, rightmost, topRow, bottomRow);
                }

                if (sync == 3) {
                    stepCounter = 6;
                }

                // After the rotation the queued tiles are checked for matches. If none was found
                // and rotations remain in the turn, the next rotation starts without resetting
                // pendingMoves.
                if (stepCounter >= 6) {
                    resolveMatches((byte) 0);

                    pendingMoves--;

                    if (pendingMoves > 0 && gameState == 0) {
                        turnTriangle(false, true);
                    }

                    // idleCounter rises for a turn that ends without a match, and for a match
                    // found before the last rotation. In the second case the next test counts a
                    // completed round and clears idleCounter and hintShown. While idleCounter is
                    // below 5, startTime restarts, so the 10 s hint delay counts from the latest
                    // rotation.
                    if (pendingMoves <= 0 && chains.size() == 0) {
                        idleCounter++;
                    } else if (pendingMoves > 0 && chains.size() > 0) {
                        idleCounter++;
                    }

                    if (idleCounter > 0 && chains.size() > 0) {
                        completedRounds++;
                        idleCounter = 0;
                        hintShown = false;
                        startTime = System.currentTimeMillis();
                        return;
                    }

                    if (idleCounter < 5) {
                        startTime = System.currentTimeMillis();
                        return;
                    }
                }
                break;

            // State 2, clearing: three ticks of shrinkStep on the cleared tiles. Then
            // compactColumns pushes them to the column tops, and each gets a new value before
            // falling in state 3.
            case 2:
                stepCounter++;

                if (stepCounter < 4) {
                    for (int col = 0; col < 10; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (cells[col][row] != null && cells[col][row].tileState != 0) {
                                if (cells[col][row].moveState == 3) {
                                    cells[col][row].shrinkStep();
                                }
                            }
                        }
                    }
                } else {
                    compactColumns();

                    for (int i = 0; i < count; i++) {
                        // After a refill every queued tile is fully re-rolled. Otherwise only
                        // the column named in specialColumn gets the special tile type that was
                        // earned.
                        if (resetRequested) {
                            cellQueue[i].tileValue = 0;
                            cellQueue[i].respawn(random, true);
                        } else if (cellQueue[i].col == specialColumn) {
                            cellQueue[i].spawn(random, gameMode == 2, specialValue);
                            specialColumn = -1;
                            specialValue = 0;
                        } else {
                            cellQueue[i].spawn(random, gameMode == 2, (byte) 0);
                        }
                    }

                    if (resetRequested) {
                        resetRequested = false;
                    }

                    gameState = 3;
                }
                break;

            // State 3, falling: the dirty rectangle spans the tiles that have not landed, from the
            // top of the screen down. fall() is written before the && so every tile moves on each
            // tick, even after one has reported it is still moving. Once all have settled, state 7
            // follows with a full redraw.
            case 3:
                boolean settled = true;

                try {
                    for (int col = 0; col < 10; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (!cells[col][row].landed) {
                                if (leftmost == null) {
                                    leftmost = cells[col][row];
                                    rightmost = cells[col][row];
                                    bottomRow = cells[col][row];
                                } else {
                                    if (cells[col][row].pixelY() > bottomRow.pixelY()) {
                                        bottomRow = cells[col][row];
                                    }

                                    if (cells[col][row].pixelX() < leftmost.pixelX()) {
                                        leftmost = cells[col][row];
                                    }

                                    if (cells[col][row].pixelX() > rightmost.pixelX()) {
                                        rightmost = cells[col][row];
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                }

                computeBounds(leftmost, rightmost, null, bottomRow);

                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        settled = cells[col][row].fall() && settled;
                    }
                }

                if (settled) {
                    needsRedraw = true;
                    gameState = 7;
                    return;
                }
                break;

            // State 4, flip animation: ticks 1 to 3 show frames from frameOrder, 3, 1, 0 when
            // flipped and 1, 3, 2 when not, and the fourth tick returns to play.
            case 4:
                markCells(cursorCol, cursorRow, jumpMode);
                stepCounter++;

                if (stepCounter == 4) {
                    gameState = 0;
                } else {
                    animStep = frameOrder[flipped ? 0 : 1][stepCounter];
                }
                return;

            // State 7, after a fall: the moved tiles are checked for cascades, which may start the
            // clear cycle again. If the cell under a jump-mode cursor lost its special value, the
            // cursor goes back to a vertex.
            case 7:
                if (!levelIntro) {

                    resolveMatches((byte) 1);
                    startTime = System.currentTimeMillis();

                    if (jumpMode && cells[cursorCol][cursorRow].tileValue < 8) {
                        moveCursorBy(Canvas.UP, true);
                    }
                } else {
                    startTime = System.currentTimeMillis();
                    levelIntro = false;
                    gameState = 0;
                }
                break;

            default:
                return;
        }
    }

    /**
     * Finds and scores matches among the queued tiles. Mode 0 runs after a rotation step, mode 1
     * after a fall (the queue is rebuilt from columnTops), and mode 2 is a dry run for the hint
     * search that only sets searchState. visitMark: 1 is visited, 2 is in a ring, 3 is a ring
     * centre.
     */
    private void resolveMatches(byte mode) {
        // Mode 1 gathers every tile from each column's lowest cleared row upward, stopping at a
        // tile still marked cleared. An empty queue means nothing fell, so play resumes.
        if (mode == 1) {
            if (cellCount == 0) {
                gameState = 0;
                return;
            }

            cellCount = 0;

            for (int col = 0; col < 10; col++) {
                if (columnTops[col] > -1) {
                    for (int row = columnTops[col]; row >= 0 && cells[col][row].moveState != 3; row--) {
                        if (cells[col][row] != null && cells[col][row].tileState != 0) {
                            cellQueue[cellCount] = cells[col][row];
                            cellCount++;
                        }
                    }
                }
            }

            cellQueue[cellCount] = null;
        }

        Vector v = new Vector();
        int ringFound = 0;

        // Results of the previous pass are dropped, so chains only ever holds this pass's chains.
        if (chains.size() > 0) {
            chains.removeAllElements();
        }

        int animDone = 1;

        int matchCount;

        // Rings are looked for first, with findMatch on every unvisited queued tile; a dry run
        // returns at the first ring found.
        for (matchCount = 0; matchCount < cellCount; matchCount++) {
            if (cellQueue[matchCount].visitMark != 1 && cellQueue[matchCount].tileState != 0 && cellQueue[matchCount].tileValue != 0) {
                findMatch(cellQueue[matchCount], mode);

                if (searchState == 1 && mode == 2) {
                    return;
                }

                animDone = 0;
            }
        }

        // When no queued tile was eligible, the pass ends here without changing gameState.
        if (matchCount == cellCount && animDone != 0) {
            return;
        }

        // Phase 1: find groups of twins (tileState == 2)
        for (int first = 0; first < cellCount; first++) {
            int next = 0;

            if (cellQueue[first].visitMark != 1 && cellQueue[first].tileState != 0 && cellQueue[first].tileValue != 0) {
                v.addElement(cellQueue[first]);

                for (; next < v.size(); next++) {
                    Tile current = (Tile) v.elementAt(next);
                    current.visitMark = 1;
                    Tile[] neighbors = neighborsOf(current);

                    for (int side = 0; side < 6; side++) {
                        int nextSide = (side + 1) % 6;

                        // A twin joins the group, and pulls in the two neighbours, only when two
                        // adjacent neighbours (side and side + 1) are twins as well, forming a
                        // triangle with it. Ring centres (visitMark 3) are excluded. The group
                        // grows breadth first through v.
                        if (neighbors[side] != null && neighbors[side].tileState != 0 && neighbors[side].tileValue != 0
                                && neighbors[nextSide] != null && neighbors[nextSide].tileState != 0
                                && neighbors[nextSide].tileValue != 0 && neighbors[side].visitMark != 3
                                && neighbors[nextSide].visitMark != 3 && neighbors[side].tileState == neighbors[nextSide].tileState
                                && neighbors[nextSide].tileState == current.tileState && current.tileState == 2) {
                            if (neighbors[side].visitMark != 1) {
                                v.addElement(neighbors[side]);
                                neighbors[side].visitMark = 1;
                            }

                            if (neighbors[nextSide].visitMark != 1) {
                                v.addElement(neighbors[nextSide]);
                                neighbors[nextSide].visitMark = 1;
                            }
                        }
                    }
                }

                // A lone tile made no triangle, so its mark is cleared and phase 2 may still use
                // it. A dry run clears the marks of a group too, reports it through searchState,
                // and still adds the chain for searchStep to score.
                if (v.size() > 1) {
                    if (mode == 2) {
                        for (int i = 0; i < v.size(); i++) {
                            ((Tile) v.elementAt(i)).visitMark = 0;
                        }

                        searchState = 1;
                    }

                    ChainScore chain = new ChainScore();

                    // chain.tile is the tile the chain is credited to. In jump mode it is the cell
                    // from the last move test (the nextCol and nextRow fields).
                    if (jumpMode) {
                        chain.tile = cells[nextCol][nextRow];
                    } else {
                        chain.tile = (Tile) v.elementAt(0);
                    }

                    for (int i = 0; i < v.size(); i++) {
                        chain.addTile((Tile) v.elementAt(i));

                        // In real passes each tile is marked cleared: moveState 3, tileType keeps
                        // the old value, and tileValue becomes 0. stats[7] counts a tile only the
                        // first time it is marked.
                        if (mode != 2) {
                            if (((Tile) v.elementAt(i)).moveState != 3) {
                                stats[7]++;
                            }

                            ((Tile) v.elementAt(i)).moveState = 3;
                            ((Tile) v.elementAt(i)).tileType = ((Tile) v.elementAt(i)).tileValue;
                            ((Tile) v.elementAt(i)).tileValue = 0;
                        }
                    }

                    // A group of twins also clears every ordinary neighbour; special tiles 8
                    // and 9 are spared.
                    if (mode != 2 && chain.allTwins) {
                        for (int i = 0; i < v.size(); i++) {
                            Tile[] neighbors = neighborsOf((Tile) v.elementAt(i));

                            for (int direction = 0; direction < 6; direction++) {
                                if (neighbors[direction] != null && neighbors[direction].tileValue != 8
                                        && neighbors[direction].tileValue != 9 && neighbors[direction].tileState != 0
                                        && neighbors[direction].moveState != 3) {
                                    neighbors[direction].moveState = 3;
                                    neighbors[direction].tileType = neighbors[direction].tileValue;
                                    stats[7]++;
                                }
                            }
                        }
                    }

                    // In mode 2, a chain mixing twins with other tiles unlocks every neighbour of
                    // its tiles.
                    if (mode != 2 && gameMode == 2 && chain.twinCount > 0 && !chain.allTwins) {
                        for (int i = 0; i < v.size(); i++) {
                            Tile[] neighbors = neighborsOf((Tile) v.elementAt(i));

                            for (int direction = 0; direction < 6; direction++) {
                                if (neighbors[direction] != null) {
                                    neighbors[direction].locked = false;
                                }
                            }
                        }
                    }

                    chains.addElement(chain);
                } else {
                    ((Tile) v.elementAt(0)).visitMark = 0;
                }

                v.removeAllElements();
            }
        }

        // Phase 2: find groups of equal tile values
        for (int first = 0; first < cellCount; first++) {
            int next = 0;

            if (cellQueue[first].visitMark != 1 && cellQueue[first].tileState != 0 && cellQueue[first].tileValue != 0) {
                v.addElement(cellQueue[first]);

                for (; next < v.size(); next++) {
                    Tile current = (Tile) v.elementAt(next);
                    current.visitMark = 1;
                    Tile[] neighbors = neighborsOf(current);

                    for (int side = 0; side < 6; side++) {
                        int nextSide = (side + 1) % 6;

                        // Same flood fill as phase 1, but it groups equal tileValue. Tiles taken
                        // by phase 1 keep visitMark 1 and are skipped.
                        if (neighbors[side] != null && neighbors[side].tileState != 0 && neighbors[side].tileValue != 0
                                && neighbors[nextSide] != null && neighbors[nextSide].tileState != 0
                                && neighbors[nextSide].tileValue != 0 && neighbors[side] != null
                                && neighbors[side].visitMark != 3 && neighbors[nextSide].visitMark != 3
                                && neighbors[side].tileValue == neighbors[nextSide].tileValue && neighbors[nextSide].tileValue == current.tileValue) {
                            if (neighbors[side].visitMark != 1) {
                                v.addElement(neighbors[side]);
                                neighbors[side].visitMark = 1;
                            }

                            if (neighbors[nextSide].visitMark != 1) {
                                v.addElement(neighbors[nextSide]);
                                neighbors[nextSide].visitMark = 1;
                            }
                        }
                    }
                }

                if (v.size() > 1) {
                    if (mode == 2) {
                        for (int i = 0; i < v.size(); i++) {
                            ((Tile) v.elementAt(i)).visitMark = 0;
                        }

                        searchState = 1;
                    }

                    ChainScore chain = new ChainScore();

                    if (jumpMode) {
                        chain.tile = cells[nextCol][nextRow];
                    } else {
                        chain.tile = (Tile) v.elementAt(0);
                    }

                    for (int i = 0; i < v.size(); i++) {
                        chain.addTile((Tile) v.elementAt(i));

                        if (mode != 2) {
                            if (((Tile) v.elementAt(i)).moveState != 3) {
                                stats[7]++;
                            }

                            ((Tile) v.elementAt(i)).moveState = 3;
                            ((Tile) v.elementAt(i)).tileType = ((Tile) v.elementAt(i)).tileValue;
                            ((Tile) v.elementAt(i)).tileValue = 0;
                        }
                    }

                    if (mode != 2 && chain.allTwins) {
                        for (int i = 0; i < v.size(); i++) {
                            Tile[] neighbors = neighborsOf((Tile) v.elementAt(i));

                            for (int direction = 0; direction < 6; direction++) {
                                if (neighbors[direction] != null && neighbors[direction].tileValue != 8
                                        && neighbors[direction].tileValue != 9 && neighbors[direction].tileState != 0
                                        && neighbors[direction].moveState != 3) {
                                    neighbors[direction].moveState = 3;
                                    neighbors[direction].tileType = neighbors[direction].tileValue;
                                    stats[7]++;
                                }
                            }
                        }
                    }

                    if (mode != 2 && gameMode == 2 && chain.twinCount > 0 && !chain.allTwins) {
                        for (int i = 0; i < v.size(); i++) {
                            Tile[] neighbors = neighborsOf((Tile) v.elementAt(i));

                            for (int direction = 0; direction < 6; direction++) {
                                if (neighbors[direction] != null) {
                                    neighbors[direction].locked = false;
                                }
                            }
                        }
                    }

                    chains.addElement(chain);
                } else {
                    ((Tile) v.elementAt(0)).visitMark = 0;
                }

                v.removeAllElements();
            }
        }

        if (mode == 2) {
            return;
        }

        if (chains.size() > 0) {
            pendingSoundId = 1;
            // Every chain found in the same pass scores with the number of chains as its
            // multiplier; e.g. two chains both get multiplier 2.
            int comboSize = chains.size();

            for (int i = 0; i < comboSize; i++) {
                ChainScore chain = (ChainScore) chains.elementAt(i);
                chain.multiplier = comboSize;
                score += chain.computeScore();
                // ringFound becomes 1 once any chain is a ring and then stays 1.
                ringFound = ringFound == 0 && !chain.ring ? 0 : 1;

                // Mode 1: a ring adds 10 s to maxTime, up to 100 s, and refills the clock. Any
                // other chain adds 1.5 s at level 1, 1.2 s at levels 2 and 3, 0.9 s at 4 and 5,
                // and 0.6 s after that, capped at maxTime.
                if (gameMode == 1) {
                    if (chain.ring) {
                        maxTime += 10000L;

                        if (maxTime > 100000L) {
                            maxTime = 100000L;
                        }

                        timeLeft = maxTime;
                    } else if (level == 1) {
                        timeLeft += 1500L;
                    } else if (level == 2 || level == 3) {
                        timeLeft += 1200L;
                    } else if (level == 4 || level == 5) {
                        timeLeft += 900L;
                    } else {
                        timeLeft += 600L;
                    }

                    if (timeLeft > maxTime) {
                        timeLeft = maxTime;
                    }
                }

                // A ring turns its centre tile into a special: a pearl (9) when the ring is all
                // stars, otherwise a star (8). specialColumn makes the next spawn in that column
                // carry the special type too.
                if (chain.ring && gameMode != 2) {
                    if (chain.allStars) {
                        if (chain.kind == 9) {
                            cells[chain.centerCol][chain.centerRow].tileValue = 9;
                            specialValue = 9;
                            specialColumn = chain.centerCol;
                        } else if (chain.kind == 8) {
                            cells[chain.centerCol][chain.centerRow].tileValue = 9;
                            specialValue = 8;
                            specialColumn = chain.centerCol;
                        } else {
                            cells[chain.centerCol][chain.centerRow].tileValue = 9;
                        }

                        cells[chain.centerCol][chain.centerRow].moveState = 0;
                        stats[3]++;
                    } else if (!chain.allPearls) {
                        if (chain.kind == 9) {
                            cells[chain.centerCol][chain.centerRow].tileValue = 9;
                            specialValue = 8;
                            specialColumn = chain.centerCol;
                        } else if (chain.kind == 8) {
                            cells[chain.centerCol][chain.centerRow].tileValue = 8;
                            specialValue = 8;
                            specialColumn = chain.centerCol;
                        } else {
                            cells[chain.centerCol][chain.centerRow].tileValue = 8;
                        }

                        cells[chain.centerCol][chain.centerRow].moveState = 0;
                        cells[chain.centerCol][chain.centerRow].visitMark = 0;
                        stats[2]++;
                    }

                    // If the centre was the countdown tile, it is disarmed: it becomes a plain tile
                    // and its countdown is cleared.
                    if (cells[chain.centerCol][chain.centerRow].tileState == 3) {
                        cells[chain.centerCol][chain.centerRow].tileState = 1;
                        countdownTile = null;
                        turnsLeft = 0;
                        turnPending = false;
                    }
                }

                // A ring around a twin (kind 2) also clears every ordinary live tile within two
                // steps of its centre, and the centre then stops being a twin.
                if (chain.ring && chain.kind == 2) {
                    Tile[] neighbors = neighborsOf(cells[chain.centerCol][chain.centerRow]);

                    for (int direction = 0; direction < 6; direction++) {
                        Tile[] secondaryNeighbors = neighborsOf(neighbors[direction]);

                        for (int secondarySide = 0; secondarySide < 6; secondarySide++) {
                            if (secondaryNeighbors[secondarySide] == null || secondaryNeighbors[secondarySide].moveState == 3
                                    || secondaryNeighbors[secondarySide].tileValue == 8 || secondaryNeighbors[secondarySide].tileValue == 9
                                    || secondaryNeighbors[secondarySide].tileState == 0) {
                                continue;
                            }

                            secondaryNeighbors[secondarySide].moveState = 3;
                            stats[7]++;
                        }
                    }

                    cells[chain.centerCol][chain.centerRow].tileState = 1;
                }

                // matchType makes clearMarked clear every tile of that value: the ring centre's
                // value in mode 2, or the chain's value when it holds both a countdown and a twin
                // tile.
                if (chain.ring && gameMode == 2) {
                    matchType = chain.centerValue;
                }

                if (chain.countdownCount > 0 && chain.twinCount > 0) {
                    matchType = chain.value;
                }

                stats[0]++;

                if (chain.countdownCount > 0) {
                    stats[1]++;
                }

                if (chain.twinCount > 0 && !chain.allTwins) {
                    stats[4]++;
                }

                if (chain.twinCount > 0 && chain.countdownCount > 0) {
                    stats[5]++;
                }

                if (chain.allTwins) {
                    stats[6]++;
                }

                if (gameMode == 1 || gameMode == 0) {
                    if (chain.pearlCount >= 3) {
                        pearlBonus = true;
                    }
                }
            }

            // In mode 2 any ring unlocks the whole board.
            if (ringFound != 0 && gameMode == 2) {
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        cells[col][row].locked = false;
                    }
                }
            }

            // Each chain costs one step, floored at 0: with 2 left, 3 chains give 0. At level 7
            // the count is frozen.
            if (stepsLeft > 0 && level < 7) {
                stepsLeft -= comboSize;

                if (stepsLeft < 0) {
                    stepsLeft = 0;
                }
            }

            // The marked tiles are queued and shrunk, and state 2 runs the clear animation.
            clearMarked(true);
            pendingSoundId = 1;
            gameState = 2;
            stepCounter = 0;
            return;
        }

        // With no further match, a group of pearls ends the game with the bonus (message 32), an
        // empty step budget ends the level, and otherwise play resumes.
        if (pearlBonus) {
            gameState = 10;
            resumeFlag = false;
            pendingSoundId = 3;
            messageId = 32;
            return;
        } else if (stepsLeft == 0 && gameMode != 2) {
            advanceLevel();
            return;
        } else {
            gameState = 0;
            return;
        }
    }

    /**
     * Looks for a ring: six tiles of cell's value around one centre next to cell, walking the hex
     * outline from each of the six start directions. On success it records the ring and its centre
     * in chains and marks them unless mode is 2. It always returns null; results are only put
     * into chains.
     */
    public final ChainScore findMatch(Tile cell, byte mode) {

        if (cell.visitMark == 2) {
            return null;
        }

        // Step tables for walking round a hexagon outline. colStep is fixed, while the sideways
        // row steps (indexes 1, 2, 4 and 5) are set for each start direction from the start
        // column's parity and startDir, so that every step lands on a real neighbour.
        int[] colStep = new int[6];
        int[] rowStep = new int[6];
        colStep[0] = 0;
        colStep[1] = 1;
        colStep[2] = 1;
        colStep[3] = 0;
        colStep[4] = -1;
        colStep[5] = -1;
        rowStep[0] = -1;
        rowStep[3] = 1;

        // Example for cell (4,3) with startDir 0: the steps are (0,-1), (1,0), (1,0), (0,1),
        // (-1,1) and (-1,-1), visiting (4,2), (5,2), (6,2), (6,3), (5,4) and back to (4,3). All
        // six of those touch the centre (5,3).
        for (int startDir = 0; startDir < 6; startDir++) {
            int scanCol = cell.col;
            int scanRow = cell.row;

            if (cell.col % 2 == 0) {
                if ((startDir + 1) % 3 == 0) {
                    rowStep[1] = -1;
                    rowStep[2] = 1;
                    rowStep[4] = 0;
                    rowStep[5] = 0;
                } else {
                    rowStep[1] = 0;
                    rowStep[2] = 0;
                    rowStep[4] = 1;
                    rowStep[5] = -1;
                }
            } else if ((startDir + 1) % 3 == 0) {
                rowStep[1] = 0;
                rowStep[2] = 0;
                rowStep[4] = 1;
                rowStep[5] = -1;
            } else {
                rowStep[1] = -1;
                rowStep[2] = 1;
                rowStep[4] = 0;
                rowStep[5] = 0;
            }

            int matched;
            // Every step must stay on the board on a live, uncleared tile of cell's value; in the
            // example the sixth step returns to cell itself.
            for (matched = 0; matched < 6; matched++) {
                int checkCol = scanCol + colStep[(matched + startDir) % 6];
                int checkRow = scanRow + rowStep[(matched + startDir) % 6];

                if (checkCol >= 0 && checkCol < 10 && checkRow >= 0 && checkRow < 9
                        && cells[checkCol][checkRow] != null && cells[checkCol][checkRow].tileState != 0
                        && cells[checkCol][checkRow].moveState != 3
                        && cell.tileValue == cells[checkCol][checkRow].tileValue) {
                    scanCol = checkCol;
                    scanRow = checkRow;
                } else {
                    break;
                }
            }

            if (matched == 6) {
                if (mode == 2) {
                    searchState = 1;
                }

                int walkCol = cell.col;
                int walkRow = cell.row;
                ChainScore chain = new ChainScore();
                chain.value = cell.tileValue;

                // The walk is repeated to record the ring. In real passes ring tiles get visitMark
                // 2, so later findMatch calls on them return at once.
                for (int i = 0; i < 6; i++) {

                    int nextCol = walkCol + colStep[(i + startDir) % 6];
                    int nextRow = walkRow + rowStep[(i + startDir) % 6];
                    chain.addTile(cells[nextCol][nextRow]);

                    if (mode != 2) {
                        if (cells[nextCol][nextRow].moveState != 3) {
                            stats[7]++;
                        }

                        cells[nextCol][nextRow].visitMark = 2;
                        cells[nextCol][nextRow].moveState = 3;
                        cells[nextCol][nextRow].tileType = cells[nextCol][nextRow].tileValue;
                    }

                    walkCol = nextCol;
                    walkRow = nextRow;
                }

                int cellCol = cell.col;
                int cellRow = cell.row;

                // The centre is one step from cell in direction startDir + 1, with the row table
                // recomputed for that direction; in the example (4,3) + (1,0) = (5,3). Changing
                // startDir here does not affect the loop, because the method returns below.
                startDir++;
                if (cell.col % 2 == 0) {
                    if ((startDir + 1) % 3 == 0) {
                        rowStep[1] = -1;
                        rowStep[2] = 1;
                        rowStep[4] = 0;
                        rowStep[5] = 0;
                    } else {
                        rowStep[1] = 0;
                        rowStep[2] = 0;
                        rowStep[4] = 1;
                        rowStep[5] = -1;
                    }
                } else if ((startDir + 1) % 3 == 0) {
                    rowStep[1] = 0;
                    rowStep[2] = 0;
                    rowStep[4] = 1;
                    rowStep[5] = -1;
                } else {
                    rowStep[1] = -1;
                    rowStep[2] = 1;
                    rowStep[4] = 0;
                    rowStep[5] = 0;
                }

                int centerCol = cellCol + colStep[startDir % 6];
                int centerRow = cellRow + rowStep[startDir % 6];
                chain.centerCol = centerCol;
                chain.centerRow = centerRow;

                // kind records what the centre is: 2 or 3 from its tileState (twin or countdown,
                // also keeping centerValue), or 8 or 9 when it is special. An ordinary centre
                // leaves kind as ChainScore set it and keeps only centerValue.
                if (cells[centerCol][centerRow].tileState == 2 || cells[centerCol][centerRow].tileState == 3) {
                    chain.kind = cells[centerCol][centerRow].tileState;
                    chain.centerValue = cells[centerCol][centerRow].tileValue;
                } else if (cells[centerCol][centerRow].tileValue == 9 || cells[centerCol][centerRow].tileValue == 8) {
                    chain.kind = cells[centerCol][centerRow].tileValue;
                } else {
                    chain.centerValue = cells[centerCol][centerRow].tileValue;
                }

                if (mode != 2) {
                    // visitMark 3 keeps the centre out of both flood fills in resolveMatches.
                    cells[centerCol][centerRow].visitMark = 3;
                }

                chain.ring = true;

                // nextCol and nextRow are the fields here, since the loop's locals of that name
                // are out of scope.
                if (jumpMode) {
                    chain.tile = cells[nextCol][nextRow];
                } else {
                    chain.tile = cell;
                }

                chains.addElement(chain);
                return null;
            }
        }

        return null;
    }

    /**
     * With explode, queues every live tile whose moveState is 2 or more (and, when matchType is
     * set, every live tile of that value) and halves its size, moving its offset by a quarter of
     * the old size so it stays centred: width 12 becomes 6 with offset +3. Without explode, tiles
     * in moveState 2 go back to 0 with no offset, and the queue is emptied. matchType is reset
     * either way.
     */
    private void clearMarked(boolean explode) {
        cellCount = 0;

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                if (cells[col][row].tileState != 0) {
                    if (explode && matchType != 0 && cells[col][row].tileValue == matchType && cells[col][row].moveState != 3) {
                        cells[col][row].moveState = 3;
                        cells[col][row].tileType = cells[col][row].tileValue;
                        stats[7]++;
                    }

                    if (cells[col][row].moveState >= 2) {
                        if (explode) {
                            if (cells[col][row].moveState >= 2) {
                                cells[col][row].width = cells[col][row].width >> 1;
                                cells[col][row].height = cells[col][row].height >> 1;
                                cells[col][row].offsetX += cells[col][row].width >> 1;
                                cells[col][row].offsetY += cells[col][row].height >> 1;

                                // A countdown tile being cleared removes the countdown.
                                if (cells[col][row].tileState == 3) {
                                    countdownTile = null;
                                }
                            }

                            cellQueue[cellCount++] = cells[col][row];
                            cellQueue[cellCount] = null;
                        } else if (cells[col][row].moveState == 2) {
                            cells[col][row].moveState = 0;
                            cells[col][row].offsetX = 0;
                            cells[col][row].offsetY = 0;
                        }
                    }
                }
            }
        }

        matchType = 0;

        if (!explode) {
            cellQueue[0] = null;
            cellCount = 0;
        }
    }

    /**
     * Leaves to the main menu. The best score is recorded first, and the game is saved when save
     * is set.
     */
    private void returnToMenu(boolean resume, boolean save) {
        recordBest();
        resumeFlag = resume;

        if (save) {
            saveRecord();
        }

        ObrHexic.instance.renderer.playSound((byte) 0, true);

        ObrHexic.instance.screen = new MainMenu(font);
    }

    /**
     * Queues the three tiles of the triangle under the cursor and rotates them one step. Rotation
     * is refused if any tile is locked or if all three are already cleared. With
     * reset, a new turn of up to 3 rotations starts.
     */
    private void turnTriangle(boolean reset, boolean animate) {
        stepCounter = 0;

        if (reset) {
            if (animate) {
                countdownPlaced = false;
            }

            // Follow-up rotations pass reset as false, so pendingMoves keeps counting down.
            pendingMoves = 3;
        }

        int col;
        int row;
        int tri;
        int diag = 0;

        if ((cursorCol & 1) == 0) {
            col = 1 + (cursorCol >> 1);
            tri = 6;
        } else {
            col = cursorCol >> 1;
            tri = 7;
        }

        if ((cursorRow & 1) == 0) {
            row = cursorRow >> 1;
        } else {
            row = 1 + (cursorRow >> 1);
        }

        cellCount = 3;
        cellQueue[0] = cells[col][row];
        cellQueue[3] = null;
        Tile[] neighbors = neighborsOf(cellQueue[0]);

        // Queue order is the mapped cell followed by its two neighbours: 3 and 4 for odd vertex
        // columns, 0 and 1 for even ones.
        if (tri == 7) {
            cellQueue[1] = neighbors[3];
            cellQueue[2] = neighbors[4];
        } else {
            cellQueue[1] = neighbors[0];
            cellQueue[2] = neighbors[1];
        }

        boolean settleable = false;

        for (int i = 0; i < cellCount; i++) {

            if (cellQueue[i].locked) {
                return;
            }

            if (cellQueue[i].moveState != 3) {
                settleable = true;
            }
        }

        if (!settleable) {
            return;
        }

        // Without animate the tiles move with no offsets and gameState is left alone; searchStep
        // relies on this for its trial rotations.
        shiftCells(cellQueue, animate, cellCount);

        if (animate) {
            gameState = 1;
        }
    }

    /**
     * Jump-mode rotation round the cursor cell. A star (8) turns all six neighbours; any other
     * value turns only neighbours 1, 3 and 5, so three steps bring them home. A turn is one
     * rotation. With animate, any hint is dropped and the search restarts from the first vertex.
     */
    private void turnAroundCenter(boolean animate) {
        pendingMoves = 1;
        stepCounter = 0;
        cellQueue[6] = null;
        cellCount = 6;
        Tile[] neighbors = neighborsOf(cells[cursorCol][cursorRow]);

        if (cells[cursorCol][cursorRow].tileValue == 8) {
            for (int i = 0; i < 6; i++) {
                cellQueue[i] = neighbors[i];
            }
        } else {
            cellQueue[3] = null;
            cellCount = 3;
            cellQueue[0] = neighbors[1];
            cellQueue[1] = neighbors[3];
            cellQueue[2] = neighbors[5];
        }

        boolean settleable = false;

        for (int i = 0; i < cellCount; i++) {
            if (cellQueue[i] != null && cellQueue[i].locked) {
                return;
            }

            if (cellQueue[i] != null && cellQueue[i].moveState != 3) {
                settleable = true;
            }

            if (animate && bestCell != null) {
                searchState = 0;
                bestCell.redrawNeighbors();
                bestCell = null;
                bestScore = 0;
                foundPearls = false;
                foundRing = false;
                foundPearlRing = false;
                searchCol = 0;
                searchRow = 0;
            }
        }

        if (!settleable) {
            return;
        }

        shiftCells(cellQueue, animate, cellCount);

        if (animate) {
            gameState = 1;
        }
    }

    /**
     * One step of the incremental best-move search. It advances the saved search cursor to the
     * next vertex, tries each rotation of that spot without animation, and keeps the best-scoring
     * chain under a fixed priority: ring of pearls, then group of pearls (both end the game), then
     * ring, then highest score. Live cursor and diagonal state are saved and restored around it.
     */
    private void searchStep() {
        searchState = 0;

        // Search position (0,0) marks the start of a pass, so the best move found so far is
        // forgotten.
        if (searchCol == 0 && searchRow == 0) {
            bestScore = 0;
            foundPearls = false;
            foundRing = false;
            foundPearlRing = false;
            bestCell = null;
            bestCol = -1;
            bestRow = -1;
        }

        int savedCol = cursorCol;
        int savedRow = cursorRow;
        boolean savedJump = jumpMode;
        boolean savedDiag = diagonalToggle;

        cursorCol = searchCol;
        cursorRow = searchRow;
        jumpMode = searchJumpMode;

        if (searchState == 0) {

            // The search moves one DOWN step per call. At the bottom row it goes to row 0 of a
            // later column, 3 on from an even column or 1 from an odd one. Past column 17 the pass
            // ends: -1 if nothing scored, 1 otherwise.
            if (cursorRow < 14) {
                if (jumpMode) {
                    moveCursorBy(Canvas.DOWN, false);
                } else {
                    moveCursor(Canvas.DOWN, false);
                }

                // Vertex (0,0) has no DOWN move and would restart the pass, so the search moves to
                // column 1.
                if (cursorCol == 0 && cursorRow == 0) {
                    cursorCol = 1;
                }
            } else if (cursorCol < 17) {
                cursorRow = 0;

                if ((cursorCol & 1) == 0) {
                    cursorCol += 3;
                } else {
                    cursorCol++;
                }
            } else if (bestScore == 0) {
                searchState = -1;
            } else {
                searchState = 1;
            }
        }

        if (searchState == 0) {
            // Three triangle rotations, or six round a centre, bring the tiles back home. Matches
            // are only tested after the rotations that leave tiles displaced: the first two for a
            // triangle, the first five in jump mode.
            for (int i = 0; i < (jumpMode ? 6 : 3); i++) {
                int chainCount;

                if (jumpMode) {
                    turnAroundCenter(false);
                } else {
                    turnTriangle(true, false);
                }

                if ((jumpMode || i >= 2) && (!jumpMode || i >= 5)) {
                    continue;
                }

                if (searchState == 0) {
                    resolveMatches((byte) 2);
                }

                if (searchState == 1 && (chainCount = chains.size()) > 0) {
                    for (int ii = 0; ii < chainCount; ii++) {
                        ChainScore chain = (ChainScore) chains.elementAt(ii);
                        int total = chain.computeScore();

                        // Priority in effect: a ring of pearls replaces the best whatever its
                        // score. Once one is found, nothing else can replace it; pearl groups
                        // likewise shut out rings and plain chains, and rings shut out plain
                        // chains.
                        if (chain.ring && chain.allPearls) {
                            bestCell = chain.tile;
                            bestScore = total;
                            foundPearlRing = true;
                        } else if (chain.allPearls && !foundPearlRing) {
                            if (foundPearls && bestScore < total || !foundPearls) {
                                bestCell = chain.tile;
                                bestScore = total;
                            }

                            foundPearls = true;
                        } else if (chain.ring && !foundPearlRing && !foundPearls) {
                            if (bestScore < total || !foundRing) {
                                bestCell = chain.tile;
                                bestScore = total;
                            }

                            foundRing = true;
                        } else if (!foundPearlRing && !foundPearls && !foundRing && bestScore < total) {
                            bestCell = chain.tile;
                            bestScore = total;
                        }
                    }
                }
            }

            // A match found at this spot records the best tile, and searchState goes back to 0 so
            // the pass continues. Only the end of a pass leaves 1 or -1.
            if (searchState == 1) {
                if (bestCell != null) {
                    bestCol = bestCell.col;
                    bestRow = bestCell.row;
                }

                searchState = 0;
            }
        }

        // Drops the trial queue and restores the player's cursor and diagonal state.
        clearMarked(false);
        searchCol = cursorCol;
        searchRow = cursorRow;
        searchJumpMode = jumpMode;
        cursorCol = savedCol;
        cursorRow = savedRow;
        jumpMode = savedJump;
        diagonalToggle = savedDiag;
    }

    /**
     * Writes the game in a fixed order that loadState must read back field by field, so any added,
     * removed or moved field needs the same change on both sides, or stored records will be
     * misread. Tile references are stored as coordinates.
     */
    private void saveState(DataOutputStream output) throws Exception {

        if (bestCell != null) {
            bestCol = bestCell.col;
            bestRow = bestCell.row;
        } else {
            bestCol = -1;
            bestRow = -1;
        }

        output.writeByte(gameMode);
        output.writeByte(gameState);
        output.writeBoolean(flipped);
        output.writeInt(turnsLeft);
        output.writeBoolean(turnPending);
        output.writeInt(cursorCol);
        output.writeInt(cursorRow);
        output.writeBoolean(jumpMode);
        output.writeInt(stepsLeft);
        output.writeLong(timeLeft);
        output.writeLong(lastTickTime);
        output.writeLong(maxTime);
        output.writeLong(startTime);
        output.writeInt(score);
        output.writeInt(stepCounter);
        output.writeInt(animStep);
        output.writeLong(idleTicks);
        output.writeInt(level);
        output.writeBoolean(levelIntro);

        for (int i = 0; i <= 7; i++) {
            output.writeInt(stats[i]);
        }

        output.writeLong(elapsedSeconds);
        output.writeInt(idleCounter);
        output.writeInt(completedRounds);
        output.writeBoolean(pearlBonus);
        output.writeInt(specialColumn);
        output.writeByte(specialValue);
        output.writeInt(searchState);
        output.writeInt(searchCol);
        output.writeInt(searchRow);
        output.writeInt(bestScore);
        output.writeInt(bestCol);
        output.writeInt(bestRow);
        output.writeInt(pendingMoves);

        // Each of the 90 tiles writes its own data in column order, matching the read loop in
        // loadState.
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                cells[col][row].save(output);
            }
        }

        output.writeInt(cellCount);

        for (int i = 0; i < cellCount; i++) {
            output.writeInt(cellQueue[i].col);
            output.writeInt(cellQueue[i].row);
        }

        for (int i = 0; i < 10; i++) {
            output.writeInt(columnTops[i]);
        }

        // The resume flag is derived from gameState here, not taken from resumeFlag.
        if (gameState == 10) {
            output.writeBoolean(false);
        } else {
            output.writeBoolean(true);
        }

        // The two sound settings are written here, but loadState reads and discards them.
        output.writeBoolean(HudPanel.sfxOn);
        output.writeBoolean(HudPanel.musicOn);
        output.writeInt(bestScores[0]);
        output.writeInt(bestScores[1]);
        output.writeInt(bestScores[2]);
    }

    /**
     * Reads the layout written by saveState in the same order. Live references (countdown tile,
     * best cell, queue) are rebuilt from coordinates.
     */
    private void loadState(DataInputStream input) throws Exception {
        gameMode = input.readByte();
        gameState = input.readByte();
        flipped = input.readBoolean();
        turnsLeft = input.readInt();
        turnPending = input.readBoolean();
        cursorCol = input.readInt();
        cursorRow = input.readInt();
        jumpMode = input.readBoolean();
        stepsLeft = input.readInt();
        timeLeft = input.readLong();
        lastTickTime = input.readLong();
        // The saved tick time is discarded, so the time spent away is not charged to timeLeft.
        lastTickTime = System.currentTimeMillis();
        maxTime = input.readLong();
        startTime = input.readLong();
        score = input.readInt();
        stepCounter = input.readInt();
        animStep = input.readInt();
        idleTicks = input.readLong();
        level = input.readInt();
        levelIntro = input.readBoolean();

        for (int i = 0; i <= 7; i++) {
            stats[i] = input.readInt();
        }

        elapsedSeconds = input.readLong();
        idleCounter = input.readInt();
        completedRounds = input.readInt();
        pearlBonus = input.readBoolean();
        specialColumn = input.readInt();
        specialValue = input.readByte();
        searchState = input.readInt();
        searchCol = input.readInt();
        searchRow = input.readInt();
        bestScore = input.readInt();
        bestCol = input.readInt();
        bestRow = input.readInt();
        pendingMoves = input.readInt();
        int activeFlag = 0;

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                cells[col][row].load(input);
                cells[col][row].board = this;

                // The countdown tile is found again by tileState 3; if several match, the last in
                // column order is kept.
                if (cells[col][row].tileState == 3) {
                    countdownTile = cells[col][row];
                    activeFlag = 1;
                }
            }
        }

        if (activeFlag == 0) {
            countdownTile = null;
        }

        if (bestCol != -1 && bestRow != -1) {
            bestCell = cells[bestCol][bestRow];
        } else {
            bestCell = null;
        }

        // The queue is rebuilt from stored coordinates, so it points at the freshly loaded tiles.
        cellCount = input.readInt();

        for (int i = 0; i < cellCount; i++) {
            int col = input.readInt();
            int row = input.readInt();
            cellQueue[i] = cells[col][row];
        }

        for (int i = 0; i < 10; i++) {
            columnTops[i] = input.readInt();
        }

        // The stored flag is read to keep the stream in step, then replaced by the rule based on
        // gameState.
        resumeFlag = input.readBoolean();

        if (gameState == 10) {
            resumeFlag = false;
        } else {
            resumeFlag = true;
        }

        // Sound settings, skipped.
        input.readBoolean();
        input.readBoolean();
        bestScores[0] = input.readInt();
        bestScores[1] = input.readInt();
        bestScores[2] = input.readInt();
    }

    static void clearImages() {
        hintImage = null;
        boardImage = null;
        ballImages[0] = null;
        ballImages[1] = null;
        markerImages[0] = null;
        markerImages[1] = null;
        starMarkerImage = null;
        pearlMarkerImage = null;
        rightBorderImage = null;
        tickAImage = null;
        tickBImage = null;
        leftCornerImage = null;
        rightCornerImage = null;
    }

    /**
     * Frees the menu images and runs the garbage collector before loading the board images, so the
     * two sets are not in memory together. Any failure stops loading silently and leaves the
     * remaining images null.
     */
    static void loadImages() {
        try {
            MainMenu.lobbyImage = null;
            MainMenu.tickImage = null;
            MainMenu.buttonsImage = null;
            System.gc();
            hintImage = Image.createImage("/hint.png");
            timerIcon = Image.createImage("/tl.png");
            controlsImage = Image.createImage("/ctrl.png");
            boardImage = Image.createImage("/board.png");
            ballImages[0] = Image.createImage("/c_0.png");
            ballImages[1] = Image.createImage("/c_1.png");
            markerImages[0] = Image.createImage("/m_0.png");
            markerImages[1] = Image.createImage("/m_1.png");
            starMarkerImage = Image.createImage("/m_2.png");
            pearlMarkerImage = Image.createImage("/m_3.png");
            rightBorderImage = Image.createImage("/rb.png");
            tickAImage = Image.createImage("/ta.png");
            tickBImage = Image.createImage("/tb.png");
            leftCornerImage = Image.createImage("/leftCor.png");
            rightCornerImage = Image.createImage("/rightCor.png");
            Tile.loadTileImages();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Prepares the tutorial's step machine; tickTutorial builds the first board on its next call,
     * because phase is 0.
     */
    public final void startTutorial() {

        tutorialStep = 0;
        phase = 0;
        tapCount = 0;
        gameMode = 6;
        animStep = 2;
        flipped = false;
    }

    /**
     * GameScreen mode 6 means the tutorial, which only takes fire and soft keys.
     */
    protected final void onKey(int keyCode) {
        if (GameScreen.mode == 6) {
            handleTutorialKey(keyCode);
            return;
        }

        handleKeyEvent(keyCode);
    }

    protected final void onRelease() {
        inputDirX = 0;
        inputDirY = 0;
    }

    /**
     * Key -6 restores the real game from the record before leaving, because the tutorial played on
     * the shared static board. It then passes the reloaded resumeFlag and does not save.
     */
    private void handleTutorialKey(int keyCode) {
        int action = 0;

        if (keyCode != -6 && keyCode != -7) {
            action = ObrHexic.instance.gameCanvas.getGameAction(keyCode);
        }

        if (keyCode == -6) {
            if (pendingSoundId == 1) {
                pendingSoundId = -1;
            }

            loadRecord();
            returnToMenu(resumeFlag, false);
            return;
        }

        // FIRE counts only while phase 1 waits. The first press moves on one step and keeps
        // waiting. At steps 7 and 8, presses up to 8 and 10 only turn hint pages. Any other press
        // starts the automatic rotation in phase 2.
        if (action == Canvas.FIRE && phase == 1) {
            ObrHexic.instance.renderer.reset();
            tapCount++;

            if (tutorialStep == 7 && tapCount <= 8 || tutorialStep == 8 && tapCount <= 10 || tapCount == 1) {
                if (tapCount == 1) {
                    tutorialStep++;
                }
            } else {
                phase = 2;
            }

            advanceHint();
            stateTimer = 0L;
            lastEventTime = System.currentTimeMillis();
        }
    }

    private void handleKeyEvent(int keyCode) {
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
            gameAction = ObrHexic.instance.gameCanvas.getGameAction(keyCode);
        }

        // Debug keys 1 to 4 place fixed tile patterns, a countdown tile with 10 turns, or a single
        // step left before the level ends.
        if (debugMode) {
            if (keyCode == Canvas.KEY_NUM1) {
                cells[5][2].tileValue = 2;
                cells[6][2].tileValue = 9;
                cells[5][3].tileValue = 9;
                cells[4][1].tileValue = 9;
                cells[5][2].redraw = true;
                cells[6][2].redraw = true;
                cells[5][3].redraw = true;
                cells[4][1].redraw = true;
                return;
            } else if (keyCode == Canvas.KEY_NUM2) {
                cells[4][2].tileValue = nextColor;
                cells[4][2].tileState = 2;
                cells[4][1].tileValue = 2;
                cells[4][1].tileState = 3;

                if (nextColor++ > 4) {
                    nextColor = 1;
                }

                countdownTile = cells[4][1];
                turnsLeft = 10;
                turnPending = true;
                cells[5][2].tileValue = 1;
                cells[6][1].tileValue = 2;
                cells[4][2].redraw = true;
                cells[6][2].redraw = true;
                cells[4][1].redraw = true;
                cells[4][1].redraw = true;
                cells[5][2].redraw = true;
                cells[6][1].redraw = true;
                return;
            } else if (keyCode == Canvas.KEY_NUM3) {
                cells[6][2].tileValue = 8;
                cells[7][3].tileValue = 8;
                cells[7][4].tileValue = 8;
                cells[6][4].tileValue = 8;
                cells[5][4].tileValue = 8;
                cells[4][2].tileValue = 8;
                cells[6][2].redraw = true;
                cells[7][3].redraw = true;
                cells[7][4].redraw = true;
                cells[6][4].redraw = true;
                cells[5][4].redraw = true;
                cells[4][2].redraw = true;
                return;
            } else if (keyCode == Canvas.KEY_NUM4) {
                stepsLeft = 1;
                return;
            }
        }

        switch (gameState) {
            case 0:
                handleKey(keyCode);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                if (keyCode == -6) {
                    returnToMenu(true, true);
                }
                break;

            // FIRE ends the intro. It goes to the falling state when cells[0][0] is still offset
            // from its cell or in mode 2, otherwise straight to play.
            case 5:
                if (keyCode == -6) {
                    handleKey(keyCode);
                } else if (gameAction == Canvas.FIRE) {
                    ObrHexic.instance.renderer.reset();

                    if (cells[0][0].offsetY != 0) {
                        gameState = 3;
                    } else if (gameMode == 2) {
                        gameState = 3;
                    } else {
                        gameState = 0;
                    }
                }
                break;

            case 10:
                if (keyCode == -6) {
                    returnToMenu(false, true);
                }
                break;

            default:
                break;
        }

        // Directions are taken from both game actions and number keys 2, 8, 4 and 6, and start
        // the key-repeat counter.
        if (gameAction != Canvas.UP && gameAction != Canvas.KEY_NUM2) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.KEY_NUM8) {
                if (gameAction != Canvas.LEFT && gameAction != Canvas.KEY_NUM4) {
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.KEY_NUM6) {
                        inputDirX = 1;
                    }
                } else {
                    inputDirX = -1;
                }
            } else {
                inputDirY = 1;
            }
        } else {
            inputDirY = -1;
        }

        // A held direction starts repeating after 5 ticks; see tick().
        if (inputDirX != 0 || inputDirY != 0) {
            repeatTimer = 5;
        }
    }

    /**
     * Draws the game-over panel: rounded frame, border tiles, title, the message in messageId,
     * tiles cleared, elapsed time, seven counter boxes, then the score.
     */
    private void drawPanel(Graphics graphics, int titleId, int panelWidth) {

        // The shift binds after the subtraction: width 108 gives panelX (128 - 108) >> 1 = 10 and
        // startX 118.
        int panelX = 128 - panelWidth >> 1;
        int startX = panelX + panelWidth;
        int lineHeight = font.heightAt(0);
        int cellHeight = font.heightAt(1);
        int cornerW = 0;
        int cornerH = 0;

        // background fill
        graphics.setColor(802159);
        graphics.fillRoundRect(panelX - 1, 2, panelWidth + 2, 119, 16, 16);
        graphics.setColor(3435695);
        graphics.fillRoundRect(panelX, 3, panelWidth, 117, 16, 16);

        // corners
        cornerW = rightCornerImage.getWidth();
        cornerH = rightCornerImage.getHeight();

        // Top border tiles are laid from the right end leftward, overlapping by 5 px, and then the
        // two corner images cap the ends.
        for (int x = startX + 2 - 5; x > panelX + cornerW; x -= rightCornerImage.getWidth() - 5) {
            HudPanel.drawImageAt(graphics, leftCornerImage, x, 2, 24);
        }

        HudPanel.drawImageAt(graphics, leftCornerImage, panelX - 1, 2, 20);
        HudPanel.drawImageAt(graphics, rightCornerImage, startX, 2, 24);

        // body fill
        graphics.setColor(4361184);
        graphics.fillRect(panelX, 2 + cornerH, panelWidth, 117 - cornerH - (cellHeight - 2));

        // header
        font.currentIndex = 1;
        font.drawMessage(graphics, titleId, panelX + (panelWidth >> 1), 3, 17);
        int startY = 3 + (cellHeight - 2);

        // message line
        font.drawLine(graphics, font.getMessage(messageId), panelX + (panelWidth >> 1), startY, 17);
        startY += cellHeight - 2;

        // cleared tiles line
        byte[] clearedLine = BitmapFont.concat(font.getMessage(18), BitmapFont.encode(" " + stats[7]));
        font.drawLine(graphics, clearedLine, panelX + 5, startY, 20);
        startY += cellHeight - 2;

        // elapsed time line
        long elapsed = elapsedSeconds;
        // Example: 3725 s gives 01:02:05.
        long hours = elapsed / 3600L;
        String hrs = hours < 10L ? "0" + hours : hours + "";

        elapsed -= hours * 3600L;
        long minutes = elapsed / 60L;

        String mins = minutes < 10L ? "0" + minutes : minutes + "";

        elapsed -= minutes * 60L;
        long seconds = elapsed % 60L;

        String secs = seconds < 10L ? "0" + seconds : seconds + "";

        String timeText = " " + hrs + ":" + mins + ":" + secs;
        byte[] timeLine = BitmapFont.concat(font.getMessage(19), BitmapFont.encode(timeText));
        font.drawLine(graphics, timeLine, panelX + 5, startY, 20);
        startY += (cellHeight - 2) + 2;

        // Boxes sit four to a row, each a quarter of the panel wide, 27 px for width 108, and the
        // second row sits 25 px plus a text line lower.
        int columnWidth = panelWidth / 4;

        graphics.setColor(6003941);
        font.currentIndex = 0;
        int baseY = startY;

        for (int i = 0; i < 7; i++) {
            Image img = null;

            graphics.setClip(0, 0, 128, 128);
            graphics.drawRect(panelX + 1 + i % 4 * columnWidth, startY + i / 4 * 25 + i / 4 * lineHeight - 1, columnWidth - 3, 25);

            int correction = 0;

            // Each icon is a clip window onto Tile.tileSheet, with the sheet moved up by
            // correction * 12 px to choose the part shown. Boxes 0, 5 and 6 combine two or three
            // clipped pieces.
            switch (i) {
                case 0:
                    img = null;
                    break;

                case 1:
                    correction = 18;
                    graphics.setClip(panelX + 1 + (columnWidth >> 2) + i % 4 * columnWidth, startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 13);
                    img = Tile.tileSheet;
                    break;

                case 2:
                    correction = 14;
                    graphics.setClip(panelX + 1 + (columnWidth >> 2) + i % 4 * columnWidth, startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 12);
                    img = Tile.tileSheet;
                    break;

                case 3:
                    correction = 15;
                    graphics.setClip(panelX + 1 + (columnWidth >> 2) + i % 4 * columnWidth, startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 12);
                    img = Tile.tileSheet;
                    break;

                case 4:
                    correction = 9;
                    graphics.setClip(panelX + 1 + (columnWidth >> 2) + i % 4 * columnWidth, startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 12);
                    img = Tile.tileSheet;
                    break;

                case 5:
                    img = null;
                    break;

                case 6:
                    img = null;
                    break;
            }

            if (img != null) {
                HudPanel.drawImageAt(graphics, img, 1 + panelX + (columnWidth >> 2) + i % 4 * columnWidth, startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - correction * 12, 20);
            } else if (i == 0) {
                int ox = 4;

                graphics.setClip(ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 24, 20);
                graphics.setClip(ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 6, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 24 - 6, 20);
                graphics.setClip(ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight + 6, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 24 + 6, 20);
            } else if (i == 5) {
                int ox = 4;

                graphics.setClip(ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 6, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 108 - 6, 20);
                graphics.setClip(ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 13);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 216, 20);
            } else if (i == 6) {
                int ox = 4;

                graphics.setClip(ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 6, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 108 - 6, 20);
                graphics.setClip(ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight + 6, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox - 3 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 84 + 6, 20);
                graphics.setClip(ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight, 13, 12);
                HudPanel.drawImageAt(graphics, Tile.tileSheet, ox + 7 + (panelX + 1 + i % 4 * columnWidth), startY + 6 + (i >> 2) * 25 + (i >> 2) * lineHeight - 120, 20);
            }

            // Each box gets ' x ' and its counter under it. baseY ends on the last row's text
            // line, which places the score line below it.
            baseY = startY + i / 4 * 25 + i / 4 * lineHeight + 25 - 1;
            font.drawLine(graphics, BitmapFont.encode(" x " + stats[i]), panelX + 1 + i % 4 * columnWidth, baseY, 20);
        }

        font.currentIndex = 1;
        byte[] scoreLine = BitmapFont.concat(font.getMessage(20), BitmapFont.encode(" " + score));
        font.drawLine(graphics, scoreLine, panelX + 5, baseY + lineHeight - 1, 20);
    }

    /**
     * gameMode indexes bestScores, so it must be 0, 1 or 2 when this runs.
     */
    private void recordBest() {
        if (score > bestScores[gameMode]) {
            bestScores[gameMode] = score;
        }
    }

    /**
     * One tick of the tutorial script. Phase 0 builds the step's board. Phase 2 fires the rotation
     * through handleKey with the FIRE key code after 300 ms of frame delays. Phase 3 runs normal
     * play until it is back in state 0 or falling. Phase 4 waits until stateTimer passes 600 ms,
     * then starts the next step; after step 10 the saved game is reloaded and the menu returns.
     */
    private void tickTutorial() {
        if (phase == 0) {
            setUpTutorialStep();
            phase = 1;
        } else if (phase == 2) {
            stateTimer += ObrHexic.instance.gameCanvas.frameDelay;

            if (stateTimer > 300L) {
                handleKey(ObrHexic.instance.gameCanvas.getKeyCode(Canvas.FIRE));
                phase = 3;
            }
        } else if (phase == 3) {
            updatePlay();

            if (gameState == 3 || gameState == 0) {
                phase = 4;
                stateTimer = 0L;
                lastEventTime = System.currentTimeMillis();
            }
        } else if (phase == 4) {
            stateTimer += System.currentTimeMillis() - lastEventTime;

            if (stateTimer > 600L) {
                if (tutorialStep == 10) {
                    loadRecord();
                    tutorialStep = 0;

                    if (pendingSoundId == 1) {
                        pendingSoundId = -1;
                    }

                    ObrHexic.instance.screen = new MainMenu(font);
                } else {
                    tutorialStep++;
                    phase = 0;
                }
            }
        }

        if (tutorialStep == 3) {
            cells[5][5].redrawNeighbors();
        }

        // The hint text is shown again on every tick while phase 1 waits.
        if (phase == 1) {
            ObrHexic.instance.renderer.showText(6 + tapCount, hintMessage, 108);
        }
    }

    /**
     * Hint text follows the press count: tapCount 4 shows message 6. From 13 presses on the text
     * stays the same, and the method returns false.
     */
    private boolean advanceHint() {
        if (tapCount < 13) {
            hintMessage = tapCount + 2;
            return true;
        }

        return false;
    }

    /**
     * Builds the board for tutorialStep: steps below 7 use mode 0, step 7 mode 1, and later steps
     * mode 2. reset() makes a fresh board, and play starts at once with all offsets zeroed,
     * skipping the intro fall.
     */
    private void setUpTutorialStep() {
        int x = 0;
        int yy = 0;

        if (tutorialStep == 7) {
            gameMode = 1;
        } else if (tutorialStep < 7) {
            gameMode = 0;
        } else if (tutorialStep > 7) {
            gameMode = 2;
        }

        reset();
        gameState = 0;

        if (tapCount == 0) {
            advanceHint();
        }

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                cells[col][row].offsetX = 0;
                cells[col][row].offsetY = 0;
            }
        }

        switch (tutorialStep) {
            // Cases 0 and 1 put three equal tiles at (6,4), (5,5) and (4,3), with the cursor on
            // vertex (9,6), which rotates (4,3), (5,4) and (5,3). One unflipped rotation moves the
            // tile from (4,3) to (5,4), which completes a triangle with (6,4) and (5,5).
            case 0:
            case 1:
                cells[6][4].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 2:
                cells[6][4].tileState = 2;
                cells[5][5].tileState = 2;
                cells[4][3].tileState = 2;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 3:
                cells[6][4].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cells[5][5].tileState = 3;
                countdownTile = cells[5][5];
                turnsLeft = 9;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 4:
                // Six equal tiles at (6,3), (7,4), (7,5), (6,5), (5,5) and (4,3): the same
                // rotation moves (4,3) to (5,4), closing a ring round (6,4).
                cells[6][3].tileValue = 6;
                cells[7][4].tileValue = 6;
                cells[7][5].tileValue = 6;
                cells[6][5].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 5:
                cells[6][3].tileValue = 8;
                cells[7][4].tileValue = 8;
                cells[7][5].tileValue = 8;
                cells[6][5].tileValue = 8;
                cells[5][5].tileValue = 8;
                cells[4][3].tileValue = 8;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 6:
                cells[6][4].tileValue = 9;
                cells[5][5].tileValue = 9;
                cells[4][3].tileValue = 9;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 7:
                cells[6][3].tileValue = 6;
                cells[7][4].tileValue = 6;
                cells[7][5].tileValue = 6;
                cells[6][5].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cursorCol = 9;
                cursorRow = 6;
                break;

            case 8:
                cells[6][4].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cursorCol = 9;
                cursorRow = 6;

                // The mode 2 steps empty an upper area of the board by marking its tiles cleared
                // with zero size, and lock the tiles in a lower area.
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        if (cells[col][row].tileState != 0) {
                            if (col == 0 && row <= 4 || col == 1 && row <= 5 || col == 2 && row <= 4 || col == 3 && row <= 1 || col == 4 && row <= 1 || col == 5 && row <= 1 || col == 6 && row <= 1 || col == 7 && row <= 1 || col == 8 && row <= 0 || col == 9 && row <= 0) {
                                cells[col][row].moveState = 3;
                                cells[col][row].tileType = cells[col][row].tileValue;
                                cells[col][row].tileValue = 0;
                                cells[col][row].width = 0;
                                cells[col][row].height = 0;
                            } else if (col == 1 && row >= 8 || col == 2 && row >= 7 || col == 3 && row >= 6 || col == 4 && row >= 5 || col == 5 && row >= 5 || col == 6 && row >= 4 || col == 7 && row >= 5 || col == 8 && row >= 7 || col == 9 && row >= 5) {
                                cells[col][row].locked = true;
                            }
                        }
                    }
                }
                break;

            case 9:
                cells[6][4].tileState = 2;
                cells[5][5].tileState = 2;
                cells[4][3].tileState = 2;
                cursorCol = 9;
                cursorRow = 6;

                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        if (cells[col][row].tileState != 0) {
                            if (col == 0 && row <= 4 || col == 1 && row <= 5 || col == 2 && row <= 4 || col == 3 && row <= 1 || col == 4 && row <= 1 || col == 5 && row <= 1 || col == 6 && row <= 1 || col == 7 && row <= 1 || col == 8 && row <= 0 || col == 9 && row <= 0) {
                                cells[col][row].moveState = 3;
                                cells[col][row].tileType = cells[col][row].tileValue;
                                cells[col][row].tileValue = 0;
                                cells[col][row].width = 0;
                                cells[col][row].height = 0;
                            } else if (col == 1 && row >= 8 || col == 2 && row >= 7 || col == 3 && row >= 6 || col == 4 && row >= 5 || col == 5 && row >= 5 || col == 6 && row >= 4 || col == 7 && row >= 5 || col == 8 && row >= 7 || col == 9 && row >= 5) {
                                cells[col][row].locked = true;
                            }
                        }
                    }
                }
                break;

            case 10:
                cells[6][3].tileValue = 6;
                cells[7][4].tileValue = 6;
                cells[7][5].tileValue = 6;
                cells[6][5].tileValue = 6;
                cells[5][5].tileValue = 6;
                cells[4][3].tileValue = 6;
                cursorCol = 9;
                cursorRow = 6;

                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        if (cells[col][row].tileState != 0) {
                            if (col == 0 && row <= 4 || col == 1 && row <= 5 || col == 2 && row <= 4 || col == 3 && row <= 1 || col == 4 && row <= 1 || col == 5 && row <= 1 || col == 6 && row <= 1 || col == 7 && row <= 1 || col == 8 && row <= 0 || col == 9 && row <= 0) {
                                cells[col][row].moveState = 3;
                                cells[col][row].tileType = cells[col][row].tileValue;
                                cells[col][row].tileValue = 0;
                                cells[col][row].width = 0;
                                cells[col][row].height = 0;
                            } else if (col == 1 && row >= 8 || col == 2 && row >= 7 || col == 3 && row >= 6 || col == 4 && row >= 5 || col == 5 && row >= 5 || col == 6 && row >= 4 || col == 7 && row >= 5 || col == 8 && row >= 7 || col == 9 && row >= 5) {
                                cells[col][row].locked = true;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Used when mode 0 has no move left. Every live ordinary tile is marked cleared and queued
     * while specials stay, and resetRequested makes the clear animation re-roll all of them.
     */
    private void refillBoard() {
        cellCount = 0;

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                if (cells[col][row].tileValue != 8 && cells[col][row].tileValue != 9 && cells[col][row].tileState != 0) {
                    cells[col][row].moveState = 3;
                    cellQueue[cellCount++] = cells[col][row];
                    cellQueue[cellCount] = null;
                }
            }
        }

        resetRequested = true;
        gameState = 2;
        stepCounter = 0;
    }

    /**
     * Pausing releases the sound only for the sound setting of the current mode, shows pause text
     * 33 and saves a normal game. Resuming resets the tick clock and the seconds clock, so the
     * pause is not charged to timeLeft or to the elapsed time.
     */
    protected final void onPause(boolean paused) {
        if (paused) {
            if (GameScreen.mode == 6 && HudPanel.musicOn) {
                ObrHexic.instance.renderer.releaseSound();
            } else if (GameScreen.mode == 5 && HudPanel.sfxOn) {
                ObrHexic.instance.renderer.releaseSound();
            }

            ObrHexic.instance.renderer.showText(0, 33, 108);

            if (GameScreen.mode == 5) {
                saveRecord();
                return;
            }

            return;
        }

        lastTickTime = -30000L;
        lastSecond = 0L;

        if (GameScreen.mode == 6 && HudPanel.musicOn) {
            ObrHexic.instance.renderer.playSound((byte) 0, true);
        } else if (GameScreen.mode == 5 && HudPanel.sfxOn) {
            ObrHexic.instance.renderer.loadSound((byte) 1);
        }

        ObrHexic.instance.renderer.reset();
    }

    /**
     * Reads record 1 of the "ObrHexicLogic" store into the live board. On any failure, including a
     * record shorter than loadState expects, resetState rebuilds the board; the inner catch also
     * covers store still being null.
     */
    public static void loadRecord() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("ObrHexicLogic", true);

            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ObrHexic.instance.gameState.loadState(new DataInputStream(new ByteArrayInputStream(data)));
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                ObrHexic.instance.gameState.resetState();
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * The tutorial (GameScreen mode 6) never saves, so it cannot overwrite the real game.
     */
    public static void saveRecord() {
        if (GameScreen.mode == 6) {
            return;
        }

        // The best score is updated before the snapshot, so it is saved with it.
        if (GameScreen.mode == 5) {
            ObrHexic.instance.gameState.recordBest();
        }

        RecordStore store = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            ObrHexic.instance.gameState.saveState(dataOut);
            byte[] data = byteOut.toByteArray();

            store = RecordStore.openRecordStore("ObrHexicLogic", true);

            // The first save adds the record, which gets ID 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * Per-frame entry point: the tutorial has its own driver; otherwise game logic runs and a held
     * direction repeats. After repeatTimer counts down, the cursor moves only on even frames, with
     * right tested before left, down and up.
     */
    public final void tick() {
        if (GameScreen.mode == 6) {
            tickTutorial();
            return;
        }

        updatePlay();

        if ((inputDirX != 0 || inputDirY != 0) && repeatTimer > 0) {
            repeatTimer--;
        }

        if ((inputDirX != 0 || inputDirY != 0) && repeatTimer == 0) {
            if (inputDirX <= 0 || ObrHexic.instance.gameCanvas.frameCount % 2 != 0) {
                if (inputDirX < 0 && ObrHexic.instance.gameCanvas.frameCount % 2 == 0) {
                    if (jumpMode) {
                        moveCursorBy(Canvas.LEFT, true);
                    } else {
                        moveCursor(Canvas.LEFT, true);
                    }
                } else if (inputDirY > 0 && ObrHexic.instance.gameCanvas.frameCount % 2 == 0) {
                    if (jumpMode) {
                        moveCursorBy(Canvas.DOWN, true);
                    } else {
                        moveCursor(Canvas.DOWN, true);
                    }
                } else if (inputDirY < 0 && ObrHexic.instance.gameCanvas.frameCount % 2 == 0) {
                    if (jumpMode) {
                        moveCursorBy(Canvas.UP, true);
                    } else {
                        moveCursor(Canvas.UP, true);
                    }
                }
            } else if (jumpMode) {
                moveCursorBy(Canvas.RIGHT, true);
            } else {
                moveCursor(Canvas.RIGHT, true);
            }
        }
    }

    /**
     * Moves cleared tiles to the tops of their columns so new values can fall in from above. The
     * hint search restarts because the board changes. For each column holding a cleared tile, the
     * lowest such tile is recorded in columnTops and the work proceeds upward from there.
     */
    private void compactColumns() {
        searchCol = 0;
        searchRow = 0;
        searchJumpMode = false;
        searchState = 0;

        int uniqueCount = 0;
        Tile[] topCells = new Tile[10];
        Tile[] uniqueCells = new Tile[10];

        for (int i = 0; i < 10; i++) {
            topCells[i] = null;
            uniqueCells[i] = null;
        }

        for (int i = 0; i < cellCount; i++) {
            int col = cellQueue[i].col;

            if (topCells[col] == null) {
                topCells[col] = cellQueue[i];
            } else if (cellQueue[i].row > topCells[col].row) {
                topCells[col] = cellQueue[i];
            }
        }

        for (int i = 0; i < 10; i++) {
            if (topCells[i] != null) {
                uniqueCells[uniqueCount++] = topCells[i];
                columnTops[topCells[i].col] = topCells[i].row;
            } else {
                columnTops[i] = -1;
            }
        }

        for (int u = 0; u < uniqueCount; u++) {
            int bottomRow = uniqueCells[u].row;
            int targetCol = uniqueCells[u].col;
            int gapSize = 0;
            int fillCount = 0;
            boolean saved = flipped;

            flipped = true;

            // fillCount counts the run of cleared tiles from bottomRow upward, and gapSize the run
            // of live tiles above it. The combined run is rotated fillCount times with flipped
            // set; each rotation moves every tile one row down and the bottom one to the top, so
            // the cleared tiles end up above the live ones. Example: rows 6 and 5 cleared, 4 and 3
            // live; after two rotations the live tiles sit in rows 6 and 5, and the scan continues
            // from row 4. With no live tile above, the column is done.
            while (bottomRow >= 0) {
                while (fillCount <= bottomRow && cells[targetCol][bottomRow - fillCount].moveState >= 2 && cells[targetCol][bottomRow - fillCount].tileState != 0) {
                    fillCount++;
                }

                while (fillCount + gapSize <= bottomRow && cells[targetCol][bottomRow - fillCount - gapSize].moveState < 2) {
                    gapSize++;
                }

                if (gapSize == 0) {
                    break;
                }

                Tile[] moveGroup = new Tile[9];
                int moveCount = 0;

                for (int i = 0; i < fillCount + gapSize; i++) {
                    moveGroup[moveCount++] = cells[targetCol][bottomRow - i];
                }

                while (fillCount > 0) {
                    // highlight leaves each moved tile an offset equal to how far it moved, which
                    // the falling state then works off.
                    shiftCells(moveGroup, true, moveCount);
                    fillCount--;
                }

                bottomRow -= gapSize;
                gapSize = 0;
                fillCount = 0;
            }

            flipped = saved;
        }
    }
}
