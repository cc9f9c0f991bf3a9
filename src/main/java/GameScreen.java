import javax.microedition.lcdui.Graphics;

/**
 * Forwards its lifecycle, input and painting to the shared game state.
 */
public final class GameScreen extends BaseScreen {
    static byte lastValue;

    /**
     * The value is kept statically and reset to 0 when images are released.
     */
    public GameScreen(byte prevState) {
        lastValue = prevState;
    }

    protected final void onEnter() {
        HexicBoard.loadImages();
        ObrHexic.instance.gameCanvas.frameCount = 0;
    }

    public final void releaseImages() {
        HexicBoard.clearImages();
        lastValue = (byte) 0;
    }

    public final void onPause() {
        ObrHexic.instance.gameState.tick();
    }

    protected final void keyPressed(int key) {
        ObrHexic.instance.gameState.onKey(key);
    }

    protected final void keyReleased(int key) {
        ObrHexic.instance.gameState.onRelease();
    }

    protected final void paint(Graphics g) {
        ObrHexic.instance.gameState.paint(g);
    }

    public final void onVisibilityChanged(boolean on) {
        ObrHexic.instance.gameState.onPause(on);
    }
}
