/*
 * Runs each user-facing job end to end on the live MIDlet through GameDriver. A test begins with
 * startFresh or newGame, drives the canvas with real key presses, waits on polled conditions, and
 * then reads the game's fields, the static HexicBoard state and the record store. The extra JAD
 * lines given at start set the properties a test depends on, such as the version, the language and
 * the More-Games screen. Tests that check persistence call stop and then start without startFresh,
 * so the record left by the earlier run is read back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job in shared/jobs.md, each from the MIDlet's start to the job's result.
 */
public class JobsTest extends GameDriver {

    @Test
    public void startUpRunsSplashTitleSoundQuestionLogoAndMenu() throws Exception {
        // The JAD asks for language D, which the first splash stage is expected to show as
        // DEUTSCH.
        startFresh("MIDlet-Version: 1.0.0\nDefault-Languages: D\n");
        assertEquals(0, splash().stage);
        assertArrayEquals(BitmapFont.encode("DEUTSCH"), game().font.texts[0][0]);
        skipStage(0);
        assertEquals(1, splash().stage);
        skipStage(1);
        waitFor("the sound question", new Condition() {
            boolean holds() {
                return splash().stage == 3;
            }
        });
        // the last message, read up to the file size, is loaded too
        assertEquals(0, game().font.getMessage(60).length);
        // Left soft at the sound question turns both effects and music on, whereas RulesTest shows
        // that right soft leaves both off.
        press(LEFT_SOFT);
        assertEquals(4, splash().stage);
        assertTrue(HudPanel.sfxOn && HudPanel.musicOn);
        skipStage(4);
        waitFor("the main menu", new Condition() {
            boolean holds() {
                return game().screen instanceof MainMenu;
            }
        });
    }

    @Test
    public void moreGamesScreenShowsAfterTheTitle() throws Exception {
        // With More-Games set, stage 5 comes after the title and before the sound question at
        // stage 3.
        startFresh("More-Games: yes\n");
        skipStage(0);
        skipStage(1);
        assertEquals(5, splash().stage);
        skipStage(5);
        assertEquals(3, splash().stage);
    }

    @Test
    public void mainMenuMovesThroughItemsSkippingResumeAndAsksBeforeExit() throws Exception {
        startFresh("");
        toMenu(fire());
        // With no saved game the resume item, index 3, is passed over, so up and down step
        // straight between items 2 and 4.
        assertFalse(board().resumeFlag);
        press(key(Canvas.UP));
        assertEquals(6, menuInt("selectedItem"));
        press(key(Canvas.LEFT));
        assertEquals(4, menuInt("selectedItem"));
        press(key(Canvas.UP));
        assertEquals(2, menuInt("selectedItem"));
        press(key(Canvas.DOWN));
        assertEquals(4, menuInt("selectedItem"));
        // Right soft opens the exit question as state 5, and a second right soft answers no and
        // returns to state 0.
        press(RIGHT_SOFT);
        assertEquals(5, menuInt("state"));
        press(RIGHT_SOFT);
        assertEquals(0, menuInt("state"));
    }

    @Test
    public void firstModeMatchScoresAndCountsAStepDown() throws Exception {
        newGame(0);
        // Mode 0 starts with 50 steps; score and stats[7] are checked only as lower bounds,
        // because falls after the match may clear more tiles.
        assertEquals(50, boardInt("stepsLeft"));
        armTriangle(7);
        turn();
        assertTrue(boardInt("score") >= 5);
        assertTrue(boardInt("stepsLeft") <= 49);
        assertTrue(HexicBoard.stats[7] >= 3);
    }

    @Test
    public void timedModeEndsWhenTheTimeIsGone() throws Exception {
        newGame(1);
        set(board(), "timeLeft", new Long(300));
        // The 300 set above is small enough that the running clock ends the game during the wait;
        // message 22 shows and the resume flag is cleared, so the ended game is not offered again.
        waitForGameOver();
        assertEquals(22, board().messageId);
        assertFalse(board().resumeFlag);
    }

    @Test
    public void thirdModeKeepsClearedCellsEmptyAndScoresThemWhenNoMoveIsLeft() throws Exception {
        newGame(2);
        armTriangle(7);
        turn();
        int cleared = 0;
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                Tile t = HexicBoard.cells[col][row];
                // In this mode cleared cells stay in place with value 0 and moveState 3.
                if (t.tileState != 0 && t.moveState == 3) {
                    assertEquals(0, t.tileValue);
                    cleared++;
                }
            }
        }
        assertTrue(cleared >= 3);
        final int score = boardInt("score");
        // noMoveBoard only rewrites cells with a non-zero value, so the cleared cells stay empty
        // while the board loses every move, and that ends the level.
        noMoveBoard();
        waitFor("the next level", new Condition() {
            boolean holds() {
                return HexicBoard.level == 2;
            }
        });
        // Each cleared cell is worth 10 when the level ends at level 1; with 3 cleared cells the
        // score rises by 30.
        assertEquals(score + cleared * 10, boardInt("score"));
        int locked = 0;
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                Tile t = HexicBoard.cells[col][row];
                if (t.tileState != 0) {
                    assertTrue(t.tileValue != 0);
                    locked += t.locked ? 1 : 0;
                }
            }
        }
        // The expected count takes 85 live cells, so the locked cells in level 2 number exactly
        // those that were not cleared in level 1.
        assertEquals(85 - cleared, locked);
    }

    @Test
    public void gameOverPanelReturnsToMenuAndRecordsTheBestScore() throws Exception {
        newGame(1);
        armTriangle(7);
        turn();
        int score = boardInt("score");
        assertTrue(score > 0);
        set(board(), "timeLeft", new Long(100));
        waitForGameOver();
        // Left soft on the game-over panel returns to the menu, and the mode 1 best score is kept
        // at index 1.
        press(LEFT_SOFT);
        assertTrue(game().screen instanceof MainMenu);
        assertEquals(score, board().bestScores[1]);
        assertFalse(board().resumeFlag);
    }

    @Test
    public void leftGameResumesWithTheSameBoardAfterARestart() throws Exception {
        newGame(0);
        // Left soft during play leaves for the menu but keeps the game, which sets the resume
        // flag.
        press(LEFT_SOFT);
        assertTrue(game().screen instanceof MainMenu);
        assertTrue(board().resumeFlag);
        int[][] before = values();
        // The restart reads the board only from the saved record, so equal values prove both the
        // save and the load.
        stop();
        start("");
        toMenu(fire());
        assertTrue(board().resumeFlag);
        for (int col = 0; col < 10; col++) {
            assertArrayEquals(before[col], values()[col]);
        }
        // Item 3 is resume; it returns to the same mode 0 game, ready for a move.
        choose(3);
        assertTrue(game().screen instanceof GameScreen);
        assertEquals(0, board().gameMode);
        assertEquals(0, board().gameState);
    }

    @Test
    public void choosingAModeWithASavedGameAsksFirst() throws Exception {
        newGame(0);
        press(LEFT_SOFT);
        // A saved game exists, so choosing mode 1 asks first as state 4. Right soft declines and
        // stays on the menu, fire asks again, and left soft starts the new mode 1 game.
        choose(1);
        assertEquals(4, menuInt("state"));
        press(RIGHT_SOFT);
        assertEquals(0, menuInt("state"));
        assertTrue(game().screen instanceof MainMenu);
        press(fire());
        assertEquals(4, menuInt("state"));
        press(LEFT_SOFT);
        assertTrue(game().screen instanceof GameScreen);
        assertEquals(1, board().gameMode);
    }

    @Test
    public void optionsSwitchSoundAndMusicAndShowTheVersion() throws Exception {
        startFresh("MIDlet-Version: 2.5.1\n");
        toMenu(fire());
        choose(4);
        assertEquals(1, menuInt("state"));
        // the options frame is 118 pixels wide, so its outer border shows at x 122
        Image shot = Image.createImage(128, 128);
        game().screen.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 122, 65, 1, 1);
        assertEquals(10083839, pixel[0] & 0xFFFFFF);
        // Fire toggles the selected line: first effects, then, after down, music. The music player
        // is released when music goes off and made anew when it comes back on.
        press(fire());
        assertFalse(HudPanel.sfxOn);
        press(key(Canvas.DOWN));
        press(fire());
        assertFalse(HudPanel.musicOn);
        assertNull(get(HudPanel.class, "player"));
        press(fire());
        assertTrue(HudPanel.musicOn);
        assertEquals(0, ((com.nokia.mid.sound.Sound) get(HudPanel.class, "player")).getState());
        press(key(Canvas.DOWN));
        press(fire());
        assertEquals(3, menuInt("state"));
        // The about text is built from MIDlet-Version; text turns its glyph codes back into
        // characters so the version can be searched for.
        assertTrue(text((byte[][]) get(MainMenu.class, "aboutLines")).indexOf("2.5.1") > 0);
    }

    @Test
    public void bestScoresAreKeptAcrossRestarts() throws Exception {
        newGame(0);
        armTriangle(7);
        turn();
        int score = boardInt("score");
        press(LEFT_SOFT);
        stop();
        start("");
        toMenu(fire());
        // The score reached before stop comes back as the mode 0 best after the restart.
        assertEquals(score, board().bestScores[0]);
        choose(6);
        assertEquals(2, menuInt("state"));
    }

    @Test
    public void howToPlayRunsItsStepsAndLeavesTheSavedGameAsItWas() throws Exception {
        newGame(0);
        press(LEFT_SOFT);
        byte[] saved = record();
        choose(5);
        // Each time phase becomes 1 a page waits for fire, so the loop presses once per page and
        // counts 13 pages within the 60-second limit.
        assertEquals(6, GameScreen.mode);
        int pages = 0;
        long end = System.currentTimeMillis() + 60000;
        while (game().screen instanceof GameScreen && System.currentTimeMillis() < end) {
            if (boardInt("phase") == 1) {
                press(fire());
                pages++;
            } else {
                Thread.sleep(10);
            }
        }
        assertTrue(game().screen instanceof MainMenu);
        assertEquals(13, pages);
        // The tutorial plays on the shared board, yet the record and the resumable mode 0 game are
        // unchanged afterwards.
        assertArrayEquals(saved, record());
        assertEquals(0, board().gameMode);
        assertTrue(board().resumeFlag);
    }

    @Test
    public void exitQuestionYesSavesAndEndsTheMidlet() throws Exception {
        startFresh("");
        toMenu(fire());
        assertNull(record());
        press(RIGHT_SOFT);
        // keyPressed is called directly, without the release and frame waits that press adds,
        // because this key ends the MIDlet.
        canvas().keyPressed(LEFT_SOFT);
        waitFor("the MIDlet to end", new Condition() {
            boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != ObrHexic.instance;
            }
        });
        // The store was empty at the menu, so any record found here was written by the exit.
        assertNotNull(record());
    }

    @Test
    public void hiddenCanvasPausesAndFireResumesWithoutChargingTheTime() throws Exception {
        newGame(1);
        armTriangle(7);
        turn();
        assertNotNull(get(HudPanel.class, "player"));
        // Deleting the record first means a record found after hideNotify can only have come from
        // the pause.
        deleteRecord();
        long before = boardLong("timeLeft");
        canvas().hideNotify();
        assertTrue(game().paused);
        assertNotNull(game().renderer.lines);
        assertNull(get(HudPanel.class, "player"));
        assertNotNull(record());
        // The canvas stays hidden for 1500 ms, but the check allows timeLeft to drop by less than
        // 700, so the hidden time is not charged.
        Thread.sleep(1500);
        canvas().keyPressed(fire());
        frames(3);
        assertFalse(game().paused);
        assertNotNull(get(HudPanel.class, "player"));
        assertNull(game().renderer.lines);
        assertTrue(boardLong("timeLeft") > before - 700);
    }

    @Test
    public void testKeysSetUpBoardsAfterTheMenuCode() throws Exception {
        startFresh("");
        toMenu(fire());
        // The menu code turns on debug mode; in play, key 3 lays value 8 at [6][2] and [4][2], and
        // key 4 cuts the steps to 1.
        type("*#1397#");
        assertTrue(board().debugMode);
        play(0);
        press('3');
        assertEquals(8, HexicBoard.cells[6][2].tileValue);
        assertEquals(8, HexicBoard.cells[4][2].tileValue);
        press('4');
        assertEquals(1, boardInt("stepsLeft"));
    }

    @Test
    public void soundAndEffectsGoToTheSoundApiAsTheOptionsSay() throws Exception {
        startFresh("");
        toMenu(fire());
        assertEquals(0, ((com.nokia.mid.sound.Sound) get(HudPanel.class, "player")).getState());
        // currentSound is 0 on the menu and becomes 1 once a match is made.
        assertEquals(0, ((Number) get(game().renderer, "currentSound")).intValue());
        play(0);
        armTriangle(7);
        turn();
        assertEquals(1, ((Number) get(game().renderer, "currentSound")).intValue());
    }
}
