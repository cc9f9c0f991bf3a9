import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the real ObrHexic MIDlet in MicroEmulator's headless runner, with the system class loader
 * so that the tests see the game's own classes, and hands keys to its canvas as the phone does.
 */
public abstract class GameDriver {
    /**
     * These are the Nokia FullCanvas soft key codes. They are negative, so the canvas queues them
     * as 250 and 249.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * This must be the store name the game uses. Deleting it removes the saved game and the best
     * scores together.
     */
    static final String STORE = "ObrHexicLogic";

    /** Starts the MIDlet with an empty record store and the given extra JAD lines. */
    static void startFresh(String jadLines) throws Exception {
        // The MIDlet is stopped first, so the store is deleted after anything the closing MIDlet
        // may write.
        stop();
        deleteRecord();
        start(jadLines);
    }

    /** Starts the MIDlet again over the record store the last run left, as after closing it. */
    static void start(String jadLines) throws Exception {
        // The JAD is rewritten on every start, so properties from an earlier test never carry
        // over.
        File jad = new File("target/test-jad/ObrHexic.jad");
        jad.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jad);
        // The first three attributes are the ones a MIDlet needs. Each line in jadLines must end
        // with a newline.
        w.write("MIDlet-Name: ObrHexic\nMIDlet-Vendor: ObrHexic\nMIDlet-1: ObrHexic, , ObrHexic\n" + jadLines);
        w.close();
        // The old instance is kept so the wait below only passes for the newly started MIDlet.
        final ObrHexic old = ObrHexic.instance;
        // The first start launches the headless emulator. Later starts reuse it and only start the
        // MIDlet again.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--propertiesjad", jad.getPath(), "ObrHexic"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet starts", new Condition() {
            boolean holds() {
                return ObrHexic.instance != old && ObrHexic.instance.screen instanceof SplashScreen;
            }
        });
    }

    /** Ends the running MIDlet the way the phone closes it. */
    static void stop() {
        if (ObrHexic.instance != null && MIDletBridge.getCurrentMIDlet() == ObrHexic.instance) {
            ObrHexic.quit();
        }
    }

    /** From the first splash to the main menu, answering the sound question with the given key. */
    static void toMenu(int soundKey) throws Exception {
        skipStage(0);
        skipStage(1);
        waitFor("the sound question", new Condition() {
            boolean holds() {
                return splash().stage == 3;
            }
        });
        press(soundKey);
        skipStage(4);
        waitFor("the main menu", new Condition() {
            boolean holds() {
                return game().screen instanceof MainMenu;
            }
        });
    }

    static void skipStage(final int stage) throws Exception {
        waitFor("start-up stage " + stage, new Condition() {
            boolean holds() {
                // This also holds once the splash is gone, so a stage that moved on by itself does
                // not hang the wait.
                return !(game().screen instanceof SplashScreen) || splash().stage == stage;
            }
        });
        if (game().screen instanceof SplashScreen) {
            press(key(Canvas.LEFT));
            waitFor("the end of stage " + stage, new Condition() {
                boolean holds() {
                    return !(game().screen instanceof SplashScreen) || splash().stage != stage;
                }
            });
        }
    }

    /** Chooses a main-menu item by its index, moving down from the selected one. */
    static void choose(int item) throws Exception {
        // At most eight presses, so an item that can't be reached ends the loop, and fire is still
        // pressed.
        for (int i = 0; i < 8 && menuInt("selectedItem") != item; i++) {
            press(key(Canvas.DOWN));
        }
        press(fire());
    }

    /** Starts a game of the mode and closes its level intro with fire. */
    static void play(int mode) throws Exception {
        choose(mode);
        waitFor("the level intro", new Condition() {
            boolean holds() {
                return game().screen instanceof GameScreen && board().gameState == 5 && game().renderer.lines != null;
            }
        });
        press(fire());
        waitPlay();
    }

    /** A new game of the mode, from a fresh start with sound on. */
    static void newGame(int mode) throws Exception {
        startFresh("");
        toMenu(fire());
        // the board is dealt from one seed, so its falls and refills are the same in every run
        board().random = new java.util.Random(1);
        play(mode);
    }

    static void waitForGameOver() throws Exception {
        waitFor("the game to end", new Condition() {
            boolean holds() {
                return board().gameState == 10;
            }
        });
    }

    /** Waits until the board is ready for a move, a level intro or the game's end. */
    static void waitPlay() throws Exception {
        Condition settled = new Condition() {
            boolean holds() {
                return board().gameState == 0 || board().gameState == 5 || board().gameState == 10;
            }
        };
        // A settled state can be passing, so it must still hold two frames later.
        do {
            waitFor("the board to settle", settled);
            frames(2);
        } while (!settled.holds());
    }

    /** Fire on the tiles under the cursor, then waits for the turn to end. */
    static void turn() throws Exception {
        // Waits for the state to leave 0 first, otherwise waitPlay would return before the turn
        // has begun.
        press(fire());
        waitFor("the turn to start", new Condition() {
            boolean holds() {
                return board().gameState != 0;
            }
        });
        waitPlay();
    }

    /** Holds the game loop still while the test changes the board. */
    static void onBoard(Runnable change) throws Exception {
        // While paused, the loop only repaints every 300 ms, so waiting 400 ms lets any running
        // frame finish before the board is touched.
        game().paused = true;
        Thread.sleep(400);
        change.run();
        game().paused = false;
    }

    /** Gives the three tiles of the cursor's starting triangle one value, so fire matches them. */
    static void armTriangle(final int value) throws Exception {
        onBoard(new Runnable() {
            public void run() {
                int[][] at = {{5, 4}, {4, 3}, {4, 4}};
                for (int i = 0; i < 3; i++) {
                    Tile t = HexicBoard.cells[at[i][0]][at[i][1]];
                    t.tileValue = (byte) value;
                    t.tileState = 1;
                }
            }
        });
    }

    /** Seven values laid so that no two equal tiles are within two steps: no move exists. */
    static void noMoveBoard() throws Exception {
        onBoard(new Runnable() {
            public void run() {
                // the board changed, so the move search starts again, as after a fall
                board().searchState = 0;
                board().searchCol = 0;
                board().searchRow = 0;
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 9; row++) {
                        Tile t = HexicBoard.cells[col][row];
                        // Only cells that exist and hold a value change, so cells emptied in the
                        // third mode stay empty.
                        if (t.tileState != 0 && t.tileValue != 0) {
                            // The +7 and second % keep negative remainders in 0..6. At column 1,
                            // row 0: 1 + 3 * (0 - 1) = -2, which gives 5, so the value is 6.
                            t.tileValue = (byte) (((col + 3 * (row - (col + 1) / 2)) % 7 + 7) % 7 + 1);
                            t.tileState = 1;
                        }
                    }
                }
            }
        });
    }

    static void press(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        // Press and release are a few frames apart, so the loop hands them to the screen in
        // separate frames.
        frames(2);
        canvas().keyReleased(keyCode);
        frames(1);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Characters are used as key codes, as MIDP does for the number, star and pound keys.
            press(keys.charAt(i));
        }
    }

    /**
     * Paused passes don't count frames, so each frame then waits its full 2 s. A timeout is not a
     * failure.
     */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int f = canvas().frameCount;
            long end = System.currentTimeMillis() + 2000;
            while (canvas().frameCount == f && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    static int fire() {
        return key(Canvas.FIRE);
    }

    static int key(int gameAction) {
        return canvas().getKeyCode(gameAction);
    }

    static ObrHexic game() {
        return ObrHexic.instance;
    }

    static GameCanvas canvas() {
        return ObrHexic.instance.gameCanvas;
    }

    static HexicBoard board() {
        return ObrHexic.instance.gameState;
    }

    static SplashScreen splash() {
        return (SplashScreen) ObrHexic.instance.screen;
    }

    static int menuInt(String name) {
        return ((Number) get(game().screen, name)).intValue();
    }

    static int boardInt(String name) {
        return ((Number) get(board(), name)).intValue();
    }

    static long boardLong(String name) {
        return ((Number) get(board(), name)).longValue();
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField finds only fields declared on that exact class, not inherited ones. A
        // Class target reaches static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void deleteRecord() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
        }
    }

    /** Glyph codes back to text, lines joined with the break character. */
    static String text(byte[][] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length; j++) {
                // This reverses BitmapFont's glyph codes, so glyph 38 becomes 'A'. Every line, the
                // last included, ends with '|'.
                b.append((char) (lines[i][j] + 27));
            }
            b.append('|');
        }
        return b.toString();
    }

    /** The saved game, as the record store holds it. */
    static byte[] record() throws Exception {
        // Opening with create true makes an empty store if none exists, and then null is returned.
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    static int[][] values() {
        int[][] v = new int[10][9];
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 9; row++) {
                v[col][row] = HexicBoard.cells[col][row].tileValue;
            }
        }
        return v;
    }

    abstract static class Condition {
        abstract boolean holds();
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Gives up after 20 s, polling every 5 ms, and fail ends the loop by throwing.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
