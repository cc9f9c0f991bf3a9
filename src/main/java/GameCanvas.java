/*
 * Runs the game loop on its own thread and shows a fixed 128 by 128 play area centred on the
 * screen, with black bars filling any extra space. Key events from the platform are packed one
 * byte each into two long queues, and the loop thread hands them to the current screen of
 * ObrHexic.instance, then ticks and repaints once per frame. Hiding the canvas sets the paused
 * flags here and on ObrHexic.instance, and the loop then only repaints every 300 ms until FIRE or
 * showNotify clears them. start shows the canvas and launches the loop, and stop ends it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas
extends FullCanvas
implements Runnable {
    private Thread thread = null;
    public int frameDelay = 30;
    public int frameCount = 0;
    private boolean running = true;
    public int width;
    public int height;
    int offsetX;
    int offsetY;
    private long pressedKeys = 0L;
    private long releasedKeys = 0L;
    boolean paused = false;

    /**
     * Sizes below 128 are raised to 128, so the offsets are never negative; for a 176 by 208
     * screen the play area starts at offsetX 24 and offsetY 40.
     */
    public GameCanvas() {
        this.width = this.getWidth();
        if (this.width < 128) {
            this.width = 128;
        }
        this.height = this.getHeight();
        if (this.height < 128) {
            this.height = 128;
        }
        this.offsetX = (this.width - 128 >> 1);
        this.offsetY = (this.height - 128 >> 1);
    }

    public final void start() {
        Display.getDisplay(ObrHexic.instance).setCurrent(this);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Only clears the flag; run exits after its current iteration, including any sleep, has
     * finished.
     */
    public final void stop() {
        this.running = false;
    }

    public final void clearKeys() {
        this.pressedKeys = 0L;
        this.releasedKeys = 0L;
    }

    public final void run() {
        while (this.running) {
            try {
                // While either paused flag is set or the canvas is hidden, only a splash screen
                // keeps ticking; other screens freeze while the pause overlay is still repainted
                // every 300 ms.
                if (this.paused || ObrHexic.instance.paused || !this.isShown()) {
                    if (ObrHexic.instance.screen instanceof SplashScreen) {
                        ObrHexic.instance.screen.tick();
                    }
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(300L);
                    continue;
                }
                long tick = System.currentTimeMillis();
                if (this.pressedKeys > 0L) {
                    // Only the lowest byte, which is the key queued last, is delivered, and then
                    // the whole queue is cleared. The byte cast turns stored values 128 to 255
                    // back into negative codes, so a stored 250 becomes -6.
                    int keyCode = (byte)this.pressedKeys;
                    if (keyCode > 200) {
                        keyCode -= 256;
                    }
                    this.pressedKeys = 0L;
                    ObrHexic.instance.screen.keyPressed(keyCode);
                }
                if (this.releasedKeys > 0L) {
                    byte key = (byte)this.releasedKeys;
                    ObrHexic.instance.screen.keyReleased(key);
                    this.releasedKeys = 0L;
                }
                ObrHexic.instance.screen.tick();
                ++this.frameCount;
                this.repaint();
                this.serviceRepaints();
                tick = System.currentTimeMillis() - tick;
                // Sleeps for the rest of the frame budget: a frame that took 12 ms with frameDelay
                // 30 sleeps 18 ms, while a frame of 30 ms or more only yields.
                if (this.frameDelay - tick > 0L) {
                    Thread.sleep(this.frameDelay - tick);
                    continue;
                }
                Thread.yield();
                continue;
            }
            catch (Exception e) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.paused) {
            int action = this.getGameAction(keyCode);
            // While paused, only FIRE resumes; every other key is swallowed instead of
            // being queued.
            if (action == FIRE) {
                this.paused = false;
                ObrHexic.instance.paused = false;
                ObrHexic.instance.screen.onVisibilityChanged(false);
            }
            return;
        }
        // Negative device codes are moved into 0 to 255 so each one fits one byte of the queue;
        // for example, -6 becomes 250.
        if (keyCode < 0) {
            keyCode += 256;
        }
        // key codes are queued one byte each and handed to the screen by the game loop
        this.pressedKeys <<= 8;
        this.pressedKeys |= keyCode;
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode += 256;
        }
        // Releases use the same one-byte encoding, and the loop passes the last one on as a byte,
        // which restores negative codes.
        this.releasedKeys <<= 8;
        this.releasedKeys |= keyCode;
    }

    public final void paint(Graphics g) {
        // The screen draws in 0 to 127 coordinates inside the translated, clipped play area; any
        // exception it throws is swallowed, so the borders are still drawn.
        g.translate(this.offsetX, this.offsetY);
        g.setClip(0, 0, 128, 128);
        try {
            ObrHexic.instance.screen.paint(g);
            if (this.paused) {
                ObrHexic.instance.renderer.paintText(g);
            }
        }
        catch (Exception e) {
        }
        // After the translation is undone, black bars cover the left and right columns and the
        // strips above and below the play area; on a 176 by 208 screen they are 24 pixels wide and
        // 40 pixels high.
        g.translate(-this.offsetX, -this.offsetY);
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.offsetX, this.height);
        g.fillRect(this.width - this.offsetX, 0, this.offsetX, this.height);
        g.fillRect(this.offsetX, 0, 128, this.height - 128 >> 1);
        g.fillRect(this.offsetX, this.height - (this.height - 128 >> 1), 128, this.height - 128 >> 1);
    }

    /**
     * Sound state is forgotten and both paused flags are set, so playSound stays silent until the
     * game resumes.
     */
    protected final void hideNotify() {
        ObrHexic.instance.renderer.clearSound();
        this.paused = true;
        ObrHexic.instance.paused = true;
        ObrHexic.instance.screen.onVisibilityChanged(true);
    }

    protected final void showNotify() {
        // Only splash and main menu screens resume on their own; any other screen stays paused
        // until FIRE is pressed.
        if (ObrHexic.instance.screen instanceof SplashScreen || ObrHexic.instance.screen instanceof MainMenu) {
            this.paused = false;
            ObrHexic.instance.paused = false;
            ObrHexic.instance.screen.onVisibilityChanged(false);
        }
    }
}
