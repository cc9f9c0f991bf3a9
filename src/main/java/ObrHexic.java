/*
 * MIDlet entry point whose constructor publishes itself as the static instance every other class
 * reaches. startApp builds the font, canvas, board, HUD and splash screen. destroyApp stops the
 * canvas, then saves records and frees sound.
 */
import javax.microedition.midlet.MIDlet;

public class ObrHexic extends MIDlet {
    public static ObrHexic instance = null;
    public HudPanel renderer = null;
    public GameCanvas gameCanvas = null;
    BitmapFont font = null;
    public HexicBoard gameState = null;
    public BaseScreen screen = null;
    public boolean paused = false;

    public ObrHexic() {
        ObrHexic.instance = this;
    }

    /**
     * A resume after pauseApp only clears the flag, and a repeated start finds the font set and
     * returns, so setup runs once. The font is created first because the board and splash screen
     * take it.
     */
    public final void startApp() {
        if (this.paused) {
            this.paused = false;
        } else {
            if (this.font != null) {
                return;
            } else {
                this.font = new BitmapFont("/1.dat");
                this.gameCanvas = new GameCanvas();
                this.gameState = new HexicBoard(this.font);
                this.renderer = new HudPanel();
                this.screen = new SplashScreen(this.font);
            }

            HexicBoard.loadRecord();
            this.gameCanvas.start();
        }
    }

    public final void destroyApp(boolean unconditional) {
        this.gameCanvas.stop();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        HexicBoard.saveRecord();
        this.renderer.clearSound();
    }

    public static void quit() {
        ObrHexic.instance.destroyApp(true);
        ObrHexic.instance.notifyDestroyed();
    }

    public final void pauseApp() {
        this.paused = true;
    }
}
