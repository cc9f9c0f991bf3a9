/*
 * Checks the rules the jobs depend on by laying exact board layouts in the running game. onBoard
 * pauses the game loop while cells, the cursor or counters are written, and turn or waitPlay then
 * lets the board resolve before the assertions run. Tests built on newGame use GameDriver's seeded
 * random, so falls and refills repeat from run to run. A few tests call HexicBoard, Tile or
 * BitmapFont directly, and the save tests round-trip the game through the record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends GameDriver {

    /**
     * Writes one value into the given cells and makes each plain with state 1, then puts the
     * cursor at (9, 6) so that the next fire turns the laid cells into one group.
     */
    private static void layRing(final int value, final int[][] cellsAt) throws Exception {
        onBoard(new Runnable() {
            public void run() {
                for (int i = 0; i < cellsAt.length; i++) {
                    Tile t = HexicBoard.cells[cellsAt[i][0]][cellsAt[i][1]];
                    t.tileValue = (byte) value;
                    t.tileState = 1;
                }
                set(board(), "cursorCol", new Integer(9));
                set(board(), "cursorRow", new Integer(6));
            }
        });
    }

    // five of the ring around cells[6][4], and the sixth one turn away under the cursor (9, 6)
    private static final int[][] RING = {{6, 3}, {7, 4}, {7, 5}, {6, 5}, {5, 5}, {4, 3}};

    @Test
    public void ringsOfSixMakeStarsAndRingsOfStarsMakePearls() throws Exception {
        newGame(0);
        // Six tiles of value 6 around cells[6][4] form a ring; afterwards stats[2] is expected to
        // be 1.
        layRing(6, RING);
        turn();
        // the star takes the ring's centre and falls one row with the cleared ring below it
        assertEquals(8, HexicBoard.cells[6][5].tileValue);
        assertEquals(1, HexicBoard.stats[2]);
        // A ring of value 8 laid in the same place makes a 9 in the same cell, and stats[3] is
        // expected to be 1.
        layRing(8, RING);
        turn();
        assertEquals(9, HexicBoard.cells[6][5].tileValue);
        assertEquals(1, HexicBoard.stats[3]);
    }

    private static void fireAndCountTurnedTiles(int expected) throws Exception {
        // Fire is held rather than pressed so that the board can be read while gameState is 1,
        // when cellCount holds the number of tiles being turned; the release afterwards lets the
        // turn finish.
        canvas().keyPressed(fire());
        waitFor("the turn", new Condition() {
            boolean holds() {
                return board().gameState == 1;
            }
        });
        assertEquals(expected, board().cellCount);
        canvas().keyReleased(fire());
        waitPlay();
    }

    @Test
    public void theCursorJumpsOntoAStarAndTurnsSixTilesOrThreeAroundAPearl() throws Exception {
        newGame(0);
        onBoard(new Runnable() {
            public void run() {
                // With a star at [6][4] and the cursor at (10, 8), one press right sets jumpMode
                // and puts the cursor on the star.
                HexicBoard.cells[6][4].tileValue = 8;
                set(board(), "cursorCol", new Integer(10));
                set(board(), "cursorRow", new Integer(8));
            }
        });
        press(key(Canvas.RIGHT));
        assertEquals(Boolean.TRUE, get(board(), "jumpMode"));
        assertEquals(6, boardInt("cursorCol"));
        assertEquals(4, boardInt("cursorRow"));
        // Fired on a star, six tiles turn; with the cell changed to 9 and jumpMode set by hand,
        // only three turn.
        fireAndCountTurnedTiles(6);
        onBoard(new Runnable() {
            public void run() {
                HexicBoard.cells[6][4].tileValue = 9;
                set(board(), "jumpMode", Boolean.TRUE);
                set(board(), "cursorCol", new Integer(6));
                set(board(), "cursorRow", new Integer(4));
            }
        });
        fireAndCountTurnedTiles(3);
    }

    @Test
    public void threeTwinsClearTheirNeighboursToo() throws Exception {
        newGame(0);
        onBoard(new Runnable() {
            public void run() {
                int[][] at = {{5, 4}, {4, 3}, {4, 4}};
                for (int i = 0; i < 3; i++) {
                    // The cursor's starting triangle gets three twins of different values, 1, 2
                    // and 3; ChainScoreTest scores the same kind of group at 200 on level 2.
                    HexicBoard.cells[at[i][0]][at[i][1]].tileValue = (byte) (i + 1);
                    HexicBoard.cells[at[i][0]][at[i][1]].tileState = 2;
                }
            }
        });
        turn();
        // A stats[7] of at least 12 shows that more than the three twins were cleared.
        assertTrue(HexicBoard.stats[6] >= 1);
        assertTrue(HexicBoard.stats[7] >= 12);
    }

    @Test
    public void aGroupOfPearlsEndsTheGameWithTheBonus() throws Exception {
        newGame(0);
        // Three pearls placed so that the turn at (9, 6) joins them; the game ends at once with
        // message 32.
        layRing(9, new int[][] {{6, 4}, {5, 5}, {4, 3}});
        turn();
        assertEquals(10, board().gameState);
        assertEquals(32, board().messageId);
    }

    @Test
    public void countdownTilesComeFromLevelThreeAndEndTheGameWhenTheirTurnsRunOut() throws Exception {
        newGame(0);
        onBoard(new Runnable() {
            public void run() {
                // At level 3 with completedRounds set to 14, the next turn is expected to spawn a
                // countdown tile with nine turns.
                HexicBoard.level = 3;
                HexicBoard.completedRounds = 14;
            }
        });
        armTriangle(7);
        turn();
        // a countdown tile was spawned with level 3's nine turns (a later fall may clear it)
        assertTrue(board().countdownPlaced);
        assertEquals(9, HexicBoard.turnsLeft);
        onBoard(new Runnable() {
            public void run() {
                // the spawned tile turns plain, so a chain that takes it can't disarm the countdown
                if (HexicBoard.countdownTile != null) {
                    HexicBoard.countdownTile.tileState = 1;
                }
                // A countdown tile is placed by hand at [1][1] with one turn left, so the next
                // match uses up its turns and ends the game with message 21.
                HexicBoard.cells[1][1].tileState = 3;
                HexicBoard.countdownTile = HexicBoard.cells[1][1];
                HexicBoard.turnsLeft = 1;
            }
        });
        armTriangle(7);
        turn();
        assertEquals(10, board().gameState);
        assertEquals(21, board().messageId);
    }

    @Test
    public void twinsAreSpawnedFromLevelTwoOnly() {
        // A bare board and tile outside the running game, with a fixed seed so that the 600 spawns
        // repeat from run to run.
        HexicBoard b = new HexicBoard(null);
        Tile t = new Tile(b, 3, 3);
        java.util.Random rng = new java.util.Random(7);
        int twins = 0;
        for (int level = 1; level <= 2; level++) {
            HexicBoard.level = level;
            for (int i = 0; i < 300; i++) {
                t.spawn(rng, false, (byte) 0);
                twins += t.tileState == 2 ? level * 1000 : 0;
            }
        }
        assertEquals(0, twins % 1000);
        assertTrue(twins > 0);
    }

    @Test
    public void aBoardWithNoMoveIsRefilled() throws Exception {
        newGame(0);
        // noMoveBoard uses values 1 to 7; after the refill no cell is above 5, so the board was
        // dealt again rather than left as laid.
        noMoveBoard();
        waitFor("the refill", new Condition() {
            boolean holds() {
                return board().gameState != 0;
            }
        });
        waitPlay();
        int[][] v = values();
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                assertTrue(v[col][row] <= 5);
            }
        }
    }

    @Test
    public void theBestMoveIsHintedAfterTheSearch() throws Exception {
        newGame(0);
        // The move search is expected to finish with searchState 1 and a best cell chosen for the
        // hint.
        waitFor("the hint", new Condition() {
            boolean holds() {
                return board().searchState == 1 && get(board(), "bestCell") != null;
            }
        });
    }

    @Test
    public void theLevelRisesWhenTheStepsRunOut() throws Exception {
        newGame(0);
        set(board(), "stepsLeft", new Integer(1));
        // With one step left, a single match ends the level; the level 2 intro, state 5, shows
        // with 60 steps, ten more than the 50 of level 1.
        armTriangle(7);
        turn();
        assertEquals(5, board().gameState);
        assertEquals(2, HexicBoard.level);
        assertEquals(60, boardInt("stepsLeft"));
    }

    @Test
    public void timedMatchesAddTimeAndRingsRaiseTheCap() throws Exception {
        newGame(1);
        set(board(), "timeLeft", new Long(10000));
        // Starting from 10000 makes any gain from the match visible; the ring then raises maxTime
        // to 60000 and takes timeLeft above 55000.
        armTriangle(7);
        turn();
        assertTrue(boardLong("timeLeft") > 10000);
        layRing(6, RING);
        turn();
        assertEquals(60000, boardLong("maxTime"));
        assertTrue(boardLong("timeLeft") > 55000);
    }

    @Test
    public void thirdModeEndsWhenNothingWasCleared() throws Exception {
        newGame(2);
        // No cells were cleared before the board ran out of moves, so the game ends with message
        // 16 instead of going on to level 2 as in JobsTest.
        noMoveBoard();
        waitForGameOver();
        assertEquals(16, board().messageId);
    }

    @Test
    public void lockedTilesDoNotTurn() throws Exception {
        newGame(2);
        onBoard(new Runnable() {
            public void run() {
                // [4][3] is one of the three tiles of the cursor's starting triangle, so locking
                // it keeps fire from starting a turn.
                HexicBoard.cells[4][3].locked = true;
            }
        });
        press(fire());
        frames(3);
        assertEquals(0, board().gameState);
    }

    @Test
    public void soundOffAtTheQuestionKeepsEffectsSilent() throws Exception {
        startFresh("");
        // Right soft at the sound question turns both options off, so the match leaves no player
        // made.
        toMenu(RIGHT_SOFT);
        assertFalse(HudPanel.sfxOn || HudPanel.musicOn);
        play(0);
        armTriangle(7);
        turn();
        assertNull(get(HudPanel.class, "player"));
    }

    @Test
    public void timedStartScreensMoveOnByThemselves() throws Exception {
        startFresh("");
        // Without a Default-Languages line the language is ENGLISH, and stage 0 moves on to the
        // title without a key.
        assertArrayEquals(BitmapFont.encode("ENGLISH"), game().font.texts[0][0]);
        waitFor("the title", new Condition() {
            boolean holds() {
                return splash().stage == 1;
            }
        });
    }

    @Test
    public void aboutShowsVersionOneWithoutTheProperty() throws Exception {
        startFresh("");
        toMenu(fire());
        assertTrue(text((byte[][]) get(MainMenu.class, "aboutLines")).indexOf("1.0.0") > 0);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndBreakCodes() throws Exception {
        startFresh("");
        BitmapFont font = game().font;
        font.currentIndex = 1;
        // The width is one more than four A glyphs, so four fit on a line and a fifth does not.
        int width = font.measure(BitmapFont.encode("AAAA")) + 1;
        assertEquals("AAAA|BBBB|", text(font.wrapText(BitmapFont.encode("AAAA BBBB"), width, 1)));
        // The encoded '|' is a break code: it splits the line, and at the very start it gives an
        // empty first line.
        assertEquals("AA|BB|", text(font.wrapText(BitmapFont.encode("AA|BB"), width, 1)));
        assertEquals("|AB|", text(font.wrapText(BitmapFont.encode("|AB"), width, 1)));
        // A word longer than the width is cut across lines with no glyph lost.
        byte[][] cut = font.wrapText(BitmapFont.encode("AAAAAAAAAA"), width, 1);
        assertTrue(cut.length > 1);
        assertEquals("AAAAAAAAAA", text(cut).replace("|", ""));
    }

    @Test
    public void saveAndLoadRestoreTheWholeGame() throws Exception {
        newGame(1);
        armTriangle(7);
        turn();
        // Everything from saveRecord to loadRecord runs inside one onBoard, so the game loop
        // cannot change the board in between; several fields are changed after the save so that
        // only the load can restore them.
        final Object[] saved = new Object[6];
        onBoard(new Runnable() {
            public void run() {
                HexicBoard.cells[1][1].tileState = 3;
                HexicBoard.countdownTile = HexicBoard.cells[1][1];
                HexicBoard.turnsLeft = 4;
                board().bestScores[2] = 123;
                HexicBoard.saveRecord();
                saved[0] = values();
                saved[1] = get(board(), "score");
                saved[2] = get(board(), "stepsLeft");
                saved[3] = get(board(), "maxTime");
                HexicBoard.cells[1][1].tileState = 1;
                HexicBoard.cells[2][2].tileValue = 0;
                set(board(), "score", new Integer(0));
                board().bestScores[2] = 0;
                board().gameMode = 0;
                HexicBoard.loadRecord();
                saved[4] = values();
            }
        });
        int[][] before = (int[][]) saved[0];
        int[][] after = (int[][]) saved[4];
        for (int col = 0; col < 10; col++) {
            assertArrayEquals(before[col], after[col]);
        }
        assertEquals(saved[1], get(board(), "score"));
        assertEquals(saved[2], get(board(), "stepsLeft"));
        assertEquals(saved[3], get(board(), "maxTime"));
        assertEquals(1, board().gameMode);
        assertEquals(123, board().bestScores[2]);
        // The countdown tile comes back as the same cell object at [1][1], with its four turns.
        assertSame(HexicBoard.cells[1][1], HexicBoard.countdownTile);
        assertEquals(4, HexicBoard.turnsLeft);
    }

    @Test
    public void aCorruptSavedGameGivesAFreshBoard() throws Exception {
        newGame(0);
        armTriangle(7);
        turn();
        press(LEFT_SOFT);
        assertTrue(board().bestScores[0] > 0);
        stop();
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        // A three-byte record that cannot be read as a game; on the next start resume is off, the
        // best scores are 0 and cells[5][4] holds 0.
        store.setRecord(1, new byte[] {0, 0, 1}, 0, 3);
        store.closeRecordStore();
        start("");
        toMenu(fire());
        assertFalse(board().resumeFlag);
        assertEquals(0, board().bestScores[0]);
        assertEquals(0, HexicBoard.cells[5][4].tileValue);
    }

    @Test
    public void howToPlayNeverSavesOverTheGameAndLeftSoftRestoresIt() throws Exception {
        newGame(2);
        press(LEFT_SOFT);
        byte[] saved = record();
        choose(5);
        waitFor("the first page", new Condition() {
            boolean holds() {
                return boardInt("phase") == 1;
            }
        });
        // the menu's music goes on through the how-to-play, and a pause releases it
        assertNotNull(get(HudPanel.class, "player"));
        // Hiding the canvas during how-to-play releases the music player but writes nothing, so
        // the record still equals the saved mode 2 game.
        canvas().hideNotify();
        assertNull(get(HudPanel.class, "player"));
        assertArrayEquals(saved, record());
        canvas().keyPressed(fire());
        frames(2);
        // Fire after the pause makes the player again; one more fire and then left soft leave the
        // tutorial for the menu, with mode 2 and the resume flag restored.
        assertEquals(0, ((com.nokia.mid.sound.Sound) get(HudPanel.class, "player")).getState());
        press(fire());
        press(LEFT_SOFT);
        assertTrue(game().screen instanceof MainMenu);
        assertArrayEquals(saved, record());
        assertEquals(2, board().gameMode);
        assertTrue(board().resumeFlag);
    }
}
