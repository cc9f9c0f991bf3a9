/*
 * Draws HUD pieces inside the 128 by 128 play area and plays short tunes from built-in byte arrays
 * through the Nokia Sound API. The HUD pieces are a centred, framed box of wrapped message text,
 * tiled bars, and numbers cut from a digit strip image. Text goes in through showText or setLines,
 * which wrap it with the shared font, and comes out through paintText, which GameCanvas calls
 * while paused. A single static Sound player is shared by all instances: loadSound replaces it,
 * releaseSound frees it, and playSound reloads it only when a different tune is asked for. Tune 0
 * is gated by musicOn and the other tunes by sfxOn.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel {
    /**
     * These are the wrapped lines of the text box; while the field is null, paintText draws
     * nothing.
     */
    public byte[][] lines = null;
    private int currentId = -1;
    private int textWidth = 0;
    private Image digitImage = null;
    public static boolean sfxOn = false;
    public static boolean musicOn = false;
    private byte currentSound = -1;
    /**
     * Tune data is indexed by the song number passed to loadSound and playSound; entry 0 plays
     * under musicOn and the other entries under sfxOn.
     */
    private final byte[][] soundData = new byte[][]{{2, 74, 58, 64, 4, 0, -15, 26, -94, 48, 33, 2, 48, 33, 4, -104, -127, 8, 17, -127, 6, 17, -127, 2, 16, 97, -120, 16, -126, -120, -64, -125, 8, -64, -127, 8, 49, 38, 32, 66, 4, 96, 65, -124, 96, 66, 4, 96, 70, 4, 8, 98, 4, 32, -94, 48, 32, -62, 48, 33, 2, 48, 35, 2, 4, 73, -120, 16, -127, -88, 16, 98, 13, 64, -127, 8, 49, 37, 96, 66, 6, 32, 66, 6, 32, 66, 6, -96, 65, 4, 32, 86, 4, 24, 98, 4, 24, 106, 4, 16, 66, 8, 53, 3, 80, 32, -126, 12, 73, -120, 26, -127, 8, 26, -127, -88, 26, -127, -88, 16, 65, 8, 40, -116, 8, 64, -116, 8, 65, 38, 32, 66, 4, 96, 65, -124, 96, 64, -124, 24, 98, 4, 32, -94, 48, 32, -62, 48, 32, 66, 12, 73, -120, 16, -127, 24, 16, 97, 24, 16, -127, 24, 17, -127, 2, 24, -127, 8, 40, -116, 8, 64, -116, 0, 0}, {2, 74, 58, 64, 4, 0, 7, 28, -126, 49, 0}, {2, 74, 58, 64, 4, 0, 11, 28, -125, 21, 73, 24, 0, 0}, {2, 74, 58, 64, 4, 0, 47, 32, -93, 85, 32, -62, 16, 53, 19, 16, 32, -62, 16, 49, 2, 12, 33, 5, -106, -87, 6, 16, -127, 106, -112, 97, 8, 40, -43, 86, 90, 32, 0}, {2, 74, 58, 64, 4, 0, 11, 32, 70, 40, 47, 18, 40, 0}};
    /**
     * The field is static, so only one tune is loaded at a time across all instances.
     */
    private static Sound player = null;

    public HudPanel() {
        try {
            this.digitImage = Image.createImage("/charHuge.png");
        }
        catch (Exception exception) {
        }
    }

    protected final void showText(int id, int messageId, int width) {
        this.setLines(id, ObrHexic.instance.font.getMessage(messageId), width);
    }

    protected final void setLines(int id, byte[] text, int width) {
        if (id == this.currentId) {
            return;
        }
        this.textWidth = width;
        // Messages with ids below 26 get font message 1 appended before they are wrapped.
        if (id < 26) {
            text = BitmapFont.concat(text, ObrHexic.instance.font.getMessage(1));
        }
        this.lines = ObrHexic.instance.font.wrapText(text, width, 1);
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Fills the span with the image's inner part, skipping 4 pixels on each side, and then draws
     * the left cap at x and the right cap ending at x+width. The anchor argument picks a band of
     * the image that is height pixels tall. With a 24-pixel image, the inner tiles step 16 pixels
     * starting from x+4.
     */
    public final void drawTiledBar(Graphics g, Image tiled, int x, int y, int width, int height, int anchor) {
        int segment = tiled.getWidth() - 8;
        for (int i = x + 4; i + segment < x + width; i += segment) {
            g.setClip(i, y, segment, height);
            HudPanel.drawImageAt(g, tiled, i - 4, y - height * anchor, 20);
        }
        segment = tiled.getWidth() - 4;
        g.setClip(x, y, segment, height);
        HudPanel.drawImageAt(g, tiled, x, y - height * anchor, 20);
        g.setClip(x + width - segment, y, segment + 1, height);
        // Anchor 24 is TOP|RIGHT, so the image's right edge lands on x+width, and the clip is one
        // pixel wider than the cap.
        HudPanel.drawImageAt(g, tiled, x + width, y - height * anchor, 24);
    }

    public final void paintText(Graphics g) {
        if (this.lines == null) {
            return;
        }
        int lineHeight = ObrHexic.instance.font.heightAt(1) - 1;
        int boxHeight = 0;
        // Texts of more than 8 lines get only half a line of padding, while shorter texts get one
        // empty line above and below. For example, 3 lines of height 9 give a box 45 high, with
        // the text starting at y 42 and the frame at y 33.
        if (this.lines.length > 8) {
            boxHeight = this.lines.length * lineHeight + (lineHeight >> 1);
        } else {
            int n = this.lines.length + 2;
            boxHeight = lineHeight * n;
        }
        int top = 64 - (boxHeight >> 1);
        if (this.lines.length > 8) {
            // The frame is textWidth+6 wide and starts at 61 minus half the width, which centres
            // it on column 64, where the text is centred too.
            HudPanel.drawFrame(g, 61 - (this.textWidth >> 1), top - 2, this.textWidth + 6, boxHeight);
        } else {
            HudPanel.drawFrame(g, 61 - (this.textWidth >> 1), top - lineHeight, this.textWidth + 6, boxHeight);
        }
        ObrHexic.instance.font.currentIndex = 1;
        // Anchor 17 is TOP|HCENTER, so each line is centred on x 64.
        ObrHexic.instance.font.drawLines(g, this.lines, 64, top, 17, -1);
    }

    public final void reset() {
        this.lines = null;
        this.currentId = -1;
        this.textWidth = 0;
        // Requests a full redraw so the area that was under the removed box is painted again.
        ObrHexic.instance.gameState.needsRedraw = true;
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The clip is reset to the whole play area first, because drawing such as drawTiledBar
        // leaves a narrow clip behind. Three rounded rectangles, each inset by one pixel, leave
        // two one-pixel rings around the inner fill.
        g.setClip(0, 0, 128, 128);
        g.setColor(10083839);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(3373004);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        g.setColor(2457044);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
    }

    final void drawNumber(Graphics g, int number, int x, int y) {
        String num = Integer.toString(number);
        for (int i = 0; i < num.length(); ++i) {
            // each digit is clipped out of the digit strip using its x offsets
            int c = num.charAt(i) - '0';
            // DigitOffsets.offsets has one more entry than digits, so digit c spans offsets[c] to
            // offsets[c+1].
            int width = DigitOffsets.offsets[c + 1] - DigitOffsets.offsets[c];
            g.setClip(x, y, width, 10);
            // Drawing the strip shifted left by offsets[c] places that digit's slice at x, inside
            // a clip 10 pixels high.
            g.drawImage(this.digitImage, x - DigitOffsets.offsets[c], y, 20);
            x += width;
        }
    }

    public final void loadSound(byte song) {
        // The previous player is released first; if building or initialising the new one fails, no
        // tune stays loaded, so the next playSound tries again.
        this.releaseSound();
        try {
            player = new Sound(this.soundData[song], 1);
            player.init(this.soundData[song], 1);
            this.currentSound = song;
        }
        catch (Exception ex) {
            this.currentSound = -1;
            player = null;
        }
    }

    public final void releaseSound() {
        try {
            if (player != null) {
                // Only a playing player is stopped before release; any exception still
                // drops the reference.
                if (player.getState() == Sound.SOUND_PLAYING) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        }
        catch (Exception ex) {
            player = null;
        }
        this.currentSound = -1;
    }

    public final void playSound(byte song, boolean loop) {
        // Nothing plays while either paused flag is set.
        if (ObrHexic.instance.paused || ObrHexic.instance.gameCanvas.paused) {
            return;
        }
        if (song != 0 && sfxOn || song == 0 && musicOn) {
            try {
                // The tune is reloaded only when no player exists or a different song was loaded
                // last; clearSound forces a reload by resetting currentSound.
                if (player == null || this.currentSound != song) {
                    this.loadSound(song);
                }
                // The loop count 0 loops, and 1 plays once.
                player.play(loop ? 0 : 1);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Only forgets which tune is loaded, without stopping or releasing the player, so the next
     * playSound reloads it before playing.
     */
    public final void clearSound() {
        this.currentSound = -1;
    }
}
