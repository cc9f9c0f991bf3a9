/*
 * Base class for screens. Constructing one frees the current screen's images, ignoring any
 * exception (for example when no screen exists yet). It then runs onEnter before the subclass's
 * fields are initialised.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    BitmapFont font = null;

    public BaseScreen() {
        try {
            ObrHexic.instance.screen.releaseImages();
        } catch (Exception e) {
        }

        this.onEnter();
    }

    protected abstract void onEnter();

    protected abstract void tick();

    protected abstract void keyPressed(int keyCode);

    protected abstract void keyReleased(int keyCode);

    protected abstract void paint(Graphics g);

    protected abstract void onVisibilityChanged(boolean hidden);

    protected abstract void releaseImages();
}
