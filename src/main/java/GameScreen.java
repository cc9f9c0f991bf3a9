/*
 * Passes every frame tick, key event, paint call and visibility change to the one shared game
 * state, so the screen holds no game logic of its own. Entering loads the board images and
 * restarts the canvas frame counter, and releasing clears them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
    static byte mode;

    /**
     * The mode, 5 for play and 6 for how to play, is kept statically and reset to 0 when images
     * are released.
     */
    public GameScreen(byte mode) {
        GameScreen.mode = mode;
    }

    protected final void onEnter() {
        HexicBoard.loadImages();
        ObrHexic.instance.gameCanvas.frameCount = 0;
    }

    public final void releaseImages() {
        HexicBoard.clearImages();
        mode = 0;
    }

    public final void tick() {
        ObrHexic.instance.gameState.tick();
    }

    protected final void keyPressed(int key) {
        ObrHexic.instance.gameState.onKey(key);
    }

    protected final void keyReleased(int key) {
        // The key code is dropped, because the game state's release handler takes no arguments.
        ObrHexic.instance.gameState.onRelease();
    }

    protected final void paint(Graphics g) {
        ObrHexic.instance.gameState.paint(g);
    }

    public final void onVisibilityChanged(boolean hidden) {
        ObrHexic.instance.gameState.onPause(hidden);
    }
}
