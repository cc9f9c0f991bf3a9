/*
 * Runs the startup sequence as a small stage machine driven by tick. It shows a first image on
 * white, then a second image over a tiled backdrop, then an optional extra page when the
 * application property was set, then a sound prompt, and finally a logo before the main menu
 * replaces this screen. Each timed stage ends when enough whole seconds pass or when any key is
 * pressed, and both set timeElapsed. Images for the next stage are loaded as a stage ends, and the
 * previous ones are dropped. The sound prompt waits only for keys, and the choice made there sets
 * music and effects before the logo stage starts its sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends BaseScreen {
    private static Image splashImage;
    private static Image gameImage;
    private static Image logoImage;
    /**
     * Whole seconds read on the latest tick; lastSeconds marks the start of the current wait.
     */
    private long startSeconds;
    private long lastSeconds;
    private boolean timeElapsed = false;
    public static String moreGamesUrl;
    private static Image moreImage;
    private Image gameImageAlt;
    public byte stage = 0;

    SplashScreen(BitmapFont font) {
        this.font = font;
        moreGamesUrl = ObrHexic.instance.getAppProperty("More-Games");
    }

    protected final void onEnter() {
        this.lastSeconds = System.currentTimeMillis() / 1000;
        this.stage = 0;
        try {
            splashImage = Image.createImage("/microsoft.png");
        } catch (Exception e) {
        }
    }

    public final void releaseImages() {
    }

    protected final void tick() {
        this.startSeconds = System.currentTimeMillis() / 1000;
        // Whole seconds are compared with a strict > 3, so a difference of at least 4 is needed.
        // Depending on where the wait starts within a second, that is just over 3 up to 4 seconds
        // of real time.
        if (this.startSeconds - this.lastSeconds > 3) {
            this.lastSeconds = System.currentTimeMillis() / 1000;
            this.timeElapsed = true;
        }
        // Stages run 0, 1, then 5 or straight to 3, then 4. Stage 3 moves on only through
        // keyPressed.
        switch (this.stage) {
            case 0:
                if (this.timeElapsed) {
                    splashImage = null;
                    try {
                        gameImage = Image.createImage("/oberon.png");
                        this.gameImageAlt = Image.createImage("/oberon2.png");
                    } catch (Exception e) {
                    }
                    this.stage = 1;
                    ObrHexic.instance.gameCanvas.clearKeys();
                    this.timeElapsed = false;
                    return;
                }
                return;
            case 1:
                if (this.timeElapsed) {
                    gameImage = null;
                    this.gameImageAlt = null;
                    // The extra page appears only when the More-Games property was present at
                    // construction.
                    if (moreGamesUrl != null) {
                        try {
                            moreImage = Image.createImage("/moreImg.png");
                        } catch (Exception e) {
                        }
                        this.stage = 5;
                        this.lastSeconds = System.currentTimeMillis() / 1000;
                        this.timeElapsed = false;
                        return;
                    }
                    try {
                        // The menu images go into static fields of the menu, which stage 3 paints
                        // as its background.
                        MainMenu.lobbyImage = Image.createImage("/lobby.png");
                        MainMenu.buttonsImage = Image.createImage("/bigButtons.png");
                        Image.createImage("/a_down.png");
                        Image.createImage("/a_up.png");
                    } catch (Exception e) {
                    }
                    // Messages are loaded before stage 3 so that the prompt's texts are ready when
                    // it paints.
                    this.font.loadMessages("L");
                    this.stage = 3;
                    this.timeElapsed = false;
                    return;
                }
                return;
            case 2:
            case 3:
            default:
                return;
            case 4:
                if (this.timeElapsed) {
                    logoImage = null;
                    // The logo is released and a collection is requested before the menu is built
                    // and set as the active screen.
                    System.gc();
                    ObrHexic.instance.screen = new MainMenu(this.font);
                    ObrHexic.instance.gameCanvas.clearKeys();
                    return;
                }
                return;
            case 5:
                if (this.timeElapsed) {
                    moreImage = null;
                    System.gc();
                    try {
                        MainMenu.lobbyImage = Image.createImage("/lobby.png");
                        MainMenu.buttonsImage = Image.createImage("/bigButtons.png");
                        Image.createImage("/a_down.png");
                        Image.createImage("/a_up.png");
                    } catch (Exception e) {
                    }
                    this.font.loadMessages("L");
                    this.stage = 3;
                    this.timeElapsed = false;
                    return;
                }
                return;
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = ObrHexic.instance.gameCanvas.getGameAction(keyCode);
        // At the prompt, key code -7 turns music and effects off, and -6 or the fire action turns
        // them on. Other keys are ignored.
        if (this.stage == 3) {
            if (keyCode == -6 || action == Canvas.FIRE || keyCode == -7) {
                if (keyCode == -7) {
                    HudPanel.musicOn = false;
                    HudPanel.sfxOn = false;
                } else {
                    HudPanel.musicOn = true;
                    HudPanel.sfxOn = true;
                }
                try {
                    logoImage = Image.createImage("/logo.png");
                } catch (Exception e) {
                }
                this.stage = 4;
                // The renderer is reset and the timer restarted so the logo gets a full wait. Keys
                // are cleared so this press does not also count as a skip.
                ObrHexic.instance.renderer.reset();
                this.lastSeconds = System.currentTimeMillis() / 1000;
                this.timeElapsed = false;
                ObrHexic.instance.gameCanvas.clearKeys();
                ObrHexic.instance.renderer.playSound((byte) 0, true);
                return;
            }
            return;
        }
        // In every other stage, any key cuts the current wait short.
        this.timeElapsed = true;
        ObrHexic.instance.gameCanvas.clearKeys();
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void paint(Graphics g) {
        if (this.stage == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the 128 by 128
            // area.
            HudPanel.drawImageAt(g, splashImage, 64, 64, 3);
        }
        if (this.stage == 1) {
            // The alternate image is repeated downward in steps of its own height to fill the
            // 128-pixel height.
            int y = this.gameImageAlt.getHeight();
            for (int cy = 0; cy < 128; cy += y) {
                HudPanel.drawImageAt(g, this.gameImageAlt, 0, cy, 20);
            }
            HudPanel.drawImageAt(g, gameImage, 64, 64, 3);
        } else if (this.stage == 5) {
            HudPanel.drawImageAt(g, moreImage, 0, 0, 20);
        } else if (this.stage == 3) {
            HudPanel.drawImageAt(g, MainMenu.lobbyImage, 0, 0, 20);
            this.font.currentIndex = 1;
            ObrHexic.instance.renderer.showText(27, 56, 118);
            ObrHexic.instance.renderer.paintText(g);
            // Both messages sit one line above the bottom edge: the first anchored TOP|LEFT at the
            // left side, the second TOP|RIGHT at the right side.
            this.font.drawMessage(g, 54, 4, 128 - this.font.heightAt(1) - 1, 20);
            this.font.drawMessage(g, 55, 124, 128 - this.font.heightAt(1) - 1, 24);
        } else if (this.stage == 4) {
            HudPanel.drawImageAt(g, logoImage, 64, 64, 3);
        }
    }

    /**
     * Sound is released when the screen is hidden and restarted when it is shown again, and only
     * from the sound prompt onward.
     */
    protected final void onVisibilityChanged(boolean hidden) {
        if (hidden) {
            if (HudPanel.musicOn && this.stage >= 3) {
                ObrHexic.instance.renderer.releaseSound();
            }
        } else if (HudPanel.musicOn && this.stage >= 3) {
            ObrHexic.instance.renderer.playSound((byte) 0, true);
        }
    }
}
