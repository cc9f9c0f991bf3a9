/*
 * Main menu screen run as a state machine in state: 0 is the seven-button menu, 1 options, 2
 * records, 3 about text, 4 confirm discarding a resumable game, and 5 confirm quitting. keyPressed
 * moves the selection or the state and may replace ObrHexic.instance.screen with a GameScreen.
 * paint draws the lobby background, the panel for the current state and the soft-key labels. The
 * three images are static and loaded by onEnter, which BaseScreen's constructor runs before this
 * class's field initialisers and constructor body, so layoutButtons can already read buttonsImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainMenu extends BaseScreen {
    private int selectedItem = 0;
    private byte state = 0;
    private byte optionIndex = 0;
    /**
     * Message ids of the three record rows, drawn at the matching recordRowY and paired with
     * bestScores by index.
     */
    private static final int[] recordLabels = new int[]{36, 37, 38};
    int[] recordRowY = new int[]{42, 58, 74};
    /**
     * Message ids of the seven buttons. FIRE treats indices 0 to 2 as the three game modes, 3 as
     * resume, 4 as options, 5 as tutorial and 6 as records.
     */
    private static final int[] menuLabels = new int[]{39, 40, 41, 42, 43, 44, 45};
    /**
     * Filled by layoutButtons: indices 0 to 4 take the left column and 5 and 6 the right, beside 3
     * and 4 because their buttonY values match.
     */
    private int[] buttonX = new int[7];
    private int[] buttonY = new int[]{30, 46, 62, 78, 94, 78, 94};
    /**
     * Set from optionLabelIds in the constructor. Only a length of 3 lets the third option open
     * the about text, and any other length makes the options frame one line taller.
     */
    private static int[] optionLabels;
    private static final int[] optionLabelIds = new int[]{46, 47, 48};
    /**
     * Wrapped about text, rebuilt each time layoutButtons runs.
     */
    private static byte[][] aboutLines = null;
    /**
     * Left and right soft-key message ids, indexed by state; a left id not above 0 hides the left
     * label.
     */
    private final int[][] softKeyLabels = new int[][]{{51, 52}, {51, 53}, {-1, 53}, {-1, 53}, {54, 55}, {54, 55}};
    public static Image lobbyImage = null;
    public static Image tickImage = null;
    static Image buttonsImage = null;
    /**
     * The last seven key codes as characters, checked against the debug sequence after each key.
     */
    private String keyBuffer = "       ";
    /**
     * Computed by layoutButtons from font 1 and buttonsImage.
     */
    int sideButtonWidth = 0;
    int mainButtonWidth = 0;
    int buttonHeight = 0;

    /**
     * Joins message 49, the MIDlet-Version property (or "1.0.0" when absent) and message 50, then
     * wraps the result at 146 pixels in font 1, which also leaves font.currentIndex at 1.
     */
    private void buildAboutText() {
        byte[] text = font.getMessage(49);
        String version = ObrHexic.instance.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }

        text = BitmapFont.concat(text, BitmapFont.encode(version));
        byte[] fullText = BitmapFont.concat(text, font.getMessage(50));
        aboutLines = font.wrapText(fullText, 146, 1);
    }

    /**
     * Runs after onEnter has loaded the images. It clears held keys, the key buffer and debug
     * mode, and lays out buttons, which needs both the font and buttonsImage.
     */
    public MainMenu(BitmapFont font) {
        this.font = font;
        this.selectedItem = 0;
        ObrHexic.instance.gameCanvas.clearKeys();
        this.keyBuffer = "       ";
        ObrHexic.instance.gameState.debugMode = false;
        optionLabels = optionLabelIds;
        this.layoutButtons();
    }

    private void layoutButtons() {
        this.font.currentIndex = 1;
        this.sideButtonWidth = 0;

        // The side-column width is the widest label among buttons 3 to 6, measured in font 1, plus
        // three space widths.
        for (int i = 3; i < menuLabels.length; ++i) {
            int width = this.font.measure(this.font.getMessage(menuLabels[i]));
            if (width > this.sideButtonWidth) {
                this.sideButtonWidth = width;
            }
        }

        this.sideButtonWidth += this.font.charWidth(5) * 3;
        // Two side columns and three equal gaps fill the 128-pixel width. A side width of 50 gives
        // gap (128-100)/3 = 9, left x 9, right x 9+50+9 = 68, and main buttons 128-18 = 110 wide.
        int gap = (128 - (this.sideButtonWidth << 1)) / 3;

        for (int i = 0; i < 7; ++i) {
            if (i < 5) {
                this.buttonX[i] = gap;
            } else {
                this.buttonX[i] = gap + this.sideButtonWidth + gap;
            }
        }

        this.mainButtonWidth = 128 - (gap << 1);
        // buttonsImage is treated as four equally tall rows; paint passes styles 0 to 3 to
        // drawTiledBar.
        this.buttonHeight = buttonsImage.getHeight() / 4;
        this.buildAboutText();
    }

    /**
     * Runs inside BaseScreen's constructor, so it touches only static state and the canvas frame
     * counter.
     */
    protected final void onEnter() {
        loadImages();
        ObrHexic.instance.gameCanvas.frameCount = 0;
    }

    /**
     * Called by the next screen's constructor so the static menu images can be collected.
     */
    public final void releaseImages() {
        lobbyImage = null;
        tickImage = null;
        buttonsImage = null;
    }

    /**
     * Drops every board image held in HexicBoard statics and runs the collector before the three
     * menu images are decoded, so both sets are not held at once. Any failure stops loading
     * silently and leaves the later images null.
     */
    private static void loadImages() {
        try {
            HexicBoard.hintImage = null;
            HexicBoard.boardImage = null;
            HexicBoard.ballImages[0] = HexicBoard.ballImages[1] = null;
            HexicBoard.markerImages[0] = HexicBoard.markerImages[1] = null;
            HexicBoard.starMarkerImage = null;
            HexicBoard.pearlMarkerImage = null;
            HexicBoard.rightBorderImage = null;
            HexicBoard.tickAImage = null;
            HexicBoard.tickBImage = null;
            HexicBoard.leftCornerImage = null;
            HexicBoard.rightCornerImage = null;
            System.gc();
            lobbyImage = Image.createImage("/lobby.png");
            tickImage = Image.createImage("/tick.png");
            buttonsImage = Image.createImage("/bigButtons.png");
        } catch (Exception e) {
            return;
        }
    }

    public final void tick() {
    }

    private void confirmNewGame() {
        // The chosen mode still sits in selectedItem when state 4 is confirmed.
        this.state = 4;
    }

    /**
     * Codes -6 and -7 are never mapped to a game action; in most states -6 acts as confirm and -7
     * as back.
     */
    protected final void keyPressed(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7) {
            action = ObrHexic.instance.gameCanvas.getGameAction(keyCode);
        }

        switch (this.state) {
            case 0:
                // In the menu, -7 opens the quit confirmation.
                if (keyCode == -7) {
                    this.state = 5;
                    return;
                }

                if (keyCode == -6) {
                    action = Canvas.FIRE;
                }

                switch (action) {
                    // UP wraps from button 0 to 6, and from 4 it skips resume (3) when no game can
                    // be resumed.
                    case Canvas.UP:
                        if (this.selectedItem <= 0) {
                            this.selectedItem = 6;
                            break;
                        }

                        if (this.selectedItem != 4 || ObrHexic.instance.gameState.resumeFlag) {
                            --this.selectedItem;
                            break;
                        }

                        this.selectedItem -= 2;
                        break;
                    // LEFT and RIGHT cross between the columns: 6 and 4 swap, and 5 reaches 3 only
                    // when resume is available.
                    case Canvas.LEFT:
                        if (this.selectedItem == 6) {
                            this.selectedItem = 4;
                            break;
                        }

                        if (this.selectedItem == 5 && ObrHexic.instance.gameState.resumeFlag) {
                            this.selectedItem = 3;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (this.selectedItem == 4) {
                            this.selectedItem = 6;
                        } else if (this.selectedItem == 3) {
                            this.selectedItem = 5;
                        }
                        break;
                    // DOWN mirrors UP: 6 wraps to 0, and 2 skips to 4 without a resumable game.
                    case Canvas.DOWN:
                        if (this.selectedItem >= 6) {
                            this.selectedItem = 0;
                            break;
                        }

                        if (this.selectedItem != 2 || ObrHexic.instance.gameState.resumeFlag) {
                            ++this.selectedItem;
                            break;
                        }

                        this.selectedItem += 2;
                        break;
                    case Canvas.FIRE:
                        switch (this.selectedItem) {
                            case 0:
                                // With a game to resume, starting any mode first asks for
                                // confirmation in state 4.
                                if (ObrHexic.instance.gameState.resumeFlag) {
                                    this.confirmNewGame();
                                    return;
                                }

                                ObrHexic.instance.gameState.gameMode = 0;
                                ObrHexic.instance.renderer.releaseSound();
                                // Building the GameScreen releases this menu's images through
                                // BaseScreen, since screen still points here until the assignment.
                                ObrHexic.instance.screen = new GameScreen((byte) 5);
                                ObrHexic.instance.gameState.reset();
                                break;
                            case 1:
                                if (ObrHexic.instance.gameState.resumeFlag) {
                                    this.confirmNewGame();
                                    return;
                                }

                                ObrHexic.instance.gameState.gameMode = 1;
                                ObrHexic.instance.renderer.releaseSound();
                                ObrHexic.instance.screen = new GameScreen((byte) 5);
                                ObrHexic.instance.gameState.reset();
                                break;
                            case 2:
                                if (ObrHexic.instance.gameState.resumeFlag) {
                                    this.confirmNewGame();
                                    return;
                                }

                                ObrHexic.instance.gameState.gameMode = 2;
                                ObrHexic.instance.renderer.releaseSound();
                                ObrHexic.instance.screen = new GameScreen((byte) 5);
                                ObrHexic.instance.gameState.reset();
                                break;
                            case 3:
                                // Resume needs the resume flag; unlike a new game it calls
                                // renderer.reset, not gameState.reset.
                                if (!ObrHexic.instance.gameState.resumeFlag) {
                                    break;
                                }

                                ObrHexic.instance.renderer.releaseSound();
                                if (ObrHexic.instance.gameState.gameMode == 1) {
                                    ObrHexic.instance.gameState.lastTickTime = -30000L;
                                }

                                ObrHexic.instance.screen = new GameScreen((byte) 5);
                                ObrHexic.instance.renderer.reset();
                                break;
                            case 4:
                                this.optionIndex = 0;
                                this.state = 1;
                                break;
                            case 5:
                                // Records are saved before the tutorial is set up, and the
                                // tutorial passes 6 to GameScreen rather than 5.
                                HexicBoard.saveRecord();
                                ObrHexic.instance.gameState.startTutorial();
                                ObrHexic.instance.screen = new GameScreen((byte) 6);
                                break;
                            case 6:
                                this.state = 2;
                        }
                }
                break;
            case 1:
                if (keyCode == -7) {
                    this.state = 0;
                    return;
                }

                if (keyCode == -6) {
                    action = Canvas.FIRE;
                }

                switch (action) {
                    case Canvas.UP:
                        // UP and DOWN wrap over the option rows.
                        if (this.optionIndex <= 0) {
                            this.optionIndex = (byte) (optionLabels.length - 1);
                        } else {
                            --this.optionIndex;
                        }
                        break;
                    case Canvas.DOWN:
                        if (this.optionIndex >= optionLabels.length - 1) {
                            this.optionIndex = 0;
                        } else {
                            ++this.optionIndex;
                        }
                        break;
                    case Canvas.FIRE:
                        if (this.optionIndex == 0) {
                            // Option 0 toggles sound effects and option 1 toggles music; turning
                            // music on starts sound 0 looping, and turning it off releases the
                            // sound.
                            HudPanel.sfxOn = !HudPanel.sfxOn;
                        } else if (this.optionIndex == 1) {
                            HudPanel.musicOn = !HudPanel.musicOn;
                            if (HudPanel.musicOn) {
                                ObrHexic.instance.renderer.playSound((byte) 0, true);
                            } else {
                                ObrHexic.instance.renderer.releaseSound();
                            }
                        } else if (this.optionIndex == 2 && optionLabels.length == 3) {
                            this.state = 3;
                        }
                }
                break;
            case 2:
                // Records close on FIRE or -7, while about returns to options only on -7.
                if (action == Canvas.FIRE || keyCode == -7) {
                    this.state = 0;
                }
                break;
            case 3:
                if (keyCode == -7) {
                    this.state = 1;
                }
                break;
            case 4:
                if (keyCode == -6) {
                    this.state = 0;
                    // Confirming starts the mode in selectedItem the same way as the unconfirmed
                    // path.
                    switch (this.selectedItem) {
                        case 0:
                            ObrHexic.instance.gameState.gameMode = 0;
                            ObrHexic.instance.renderer.releaseSound();
                            ObrHexic.instance.screen = new GameScreen((byte) 5);
                            ObrHexic.instance.gameState.reset();
                            break;
                        case 1:
                            ObrHexic.instance.gameState.gameMode = 1;
                            ObrHexic.instance.renderer.releaseSound();
                            ObrHexic.instance.screen = new GameScreen((byte) 5);
                            ObrHexic.instance.gameState.reset();
                            break;
                        case 2:
                            ObrHexic.instance.gameState.gameMode = 2;
                            ObrHexic.instance.renderer.releaseSound();
                            ObrHexic.instance.screen = new GameScreen((byte) 5);
                            ObrHexic.instance.gameState.reset();
                    }
                } else if (keyCode == -7) {
                    this.state = 0;
                }
                break;
            case 5:
                // Confirming quits the MIDlet; cancelling resets the renderer before returning to
                // the menu.
                if (keyCode == -6 || action == Canvas.FIRE) {
                    ObrHexic.quit();
                } else if (keyCode == -7) {
                    ObrHexic.instance.renderer.reset();
                    this.state = 0;
                }
        }

        // Typing *#1397# turns on debug mode
        this.keyBuffer = this.keyBuffer.substring(1) + (char) keyCode;
        // Keys whose handling returned early above are never recorded. Canvas.KEY_STAR is 42 and
        // KEY_POUND is 35, so keypad '*' and '#' presses match the characters directly.
        if (this.keyBuffer.charAt(0) == '*' && this.keyBuffer.compareTo("*#1397#") == 0) {
            ObrHexic.instance.gameState.debugMode = true;
        }

    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void paint(Graphics g) {
        // Anchor 20 is TOP|LEFT; every label below uses font 1.
        HudPanel.drawImageAt(g, lobbyImage, 0, 0, 20);
        this.font.currentIndex = 1;
        // States 4 and 5 show a renderer text box instead of the menu panels.
        if (this.state != 4 && this.state != 5) {
            int i;
            if (this.state == 0) {
                for (i = 0; i < menuLabels.length; ++i) {
                    int highlight;
                    // Buttons 0 to 2 span the main width. Labels are centred (17 is TOP|HCENTER)
                    // one pixel below the bar top, and highlight 1 marks the selection.
                    if (i < 3) {
                        highlight = 0;
                        if (i == this.selectedItem) {
                            highlight = 1;
                        }

                        ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, this.buttonX[i], this.buttonY[i], this.mainButtonWidth, this.buttonHeight, highlight);
                        this.font.drawMessage(g, menuLabels[i], this.buttonX[i] + (this.mainButtonWidth >> 1), this.buttonY[i] + 1, 17);
                    } else {
                        highlight = 0;
                        if (i == this.selectedItem) {
                            highlight = 1;
                        }

                        // Resume is drawn in style 2 whenever it cannot be used, even if selected.
                        if (i == 3 && !ObrHexic.instance.gameState.resumeFlag) {
                            highlight = 2;
                        }

                        ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, this.buttonX[i], this.buttonY[i], this.sideButtonWidth, this.buttonHeight, highlight);
                        this.font.drawMessage(g, menuLabels[i], this.buttonX[i] + (this.sideButtonWidth >> 1), this.buttonY[i] + 1, 17);
                    }
                }
            }

            // Resets the clip to the whole 128 by 128 screen before the overlay panels.
            g.setClip(0, 0, 128, 128);
            int highlight;
            if (this.state == 2) {
                HudPanel.drawFrame(g, 10, 26, 108, 80);

                for (i = 0; i < recordLabels.length; ++i) {
                    // Each row pairs a style 2 label bar with a style 3 score box, and the score
                    // is right-aligned at x 106 (24 is TOP|RIGHT).
                    ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, 16, this.recordRowY[i], 60, this.buttonHeight, 2);
                    ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, 76, this.recordRowY[i], 35, this.buttonHeight, 3);
                    this.font.drawMessage(g, recordLabels[i], 22, this.recordRowY[i] + 1, 20);
                    this.font.drawLine(g, BitmapFont.encode("" + ObrHexic.instance.gameState.bestScores[i]), 106, this.recordRowY[i] + 1, 24);
                }
            } else if (this.state == 3) {
                HudPanel.drawFrame(g, 5, 22, 118, 90);
                // Anchor 3 is HCENTER|VCENTER, so drawLines centres the block on y 67 and each
                // line on x 64, with lines one pixel tighter than the glyph height.
                this.font.drawLines(g, aboutLines, 64, 67, 3, -1);
            } else if (this.state == 1) {
                // The frame grows by one line height when the list is not three long.
                if (optionLabels.length == 3) {
                    HudPanel.drawFrame(g, 5, 25, 118, 80);
                } else {
                    HudPanel.drawFrame(g, 5, 25, 118, 80 + this.font.lineHeight());
                }

                for (i = 0; i < optionLabels.length; ++i) {
                    highlight = 0;
                    if (i == this.optionIndex) {
                        highlight = 1;
                    }
                    // Rows sit 18 pixels apart from y 40, so the check boxes at y 40 and 58 line
                    // up with rows 0 and 1, sound effects and music.
                    ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, 10, 40 + i * 18, 60, this.buttonHeight, highlight);
                    this.font.drawMessage(g, optionLabels[i], 40, 40 + i * 18 + 1, 17);
                }
                ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, 85, 40, 25, this.buttonHeight, 3);
                ObrHexic.instance.renderer.drawTiledBar(g, buttonsImage, 85, 58, 25, this.buttonHeight, 3);
                g.setClip(0, 0, 128, 128);
                if (HudPanel.sfxOn) {
                    // Ticks are centred (anchor 3) inside those check boxes.
                    HudPanel.drawImageAt(g, tickImage, 97, 46, 3);
                }

                if (HudPanel.musicOn) {
                    HudPanel.drawImageAt(g, tickImage, 97, 64, 3);
                }
            }
        } else {
            // State 4 and state 5 pass different arguments to showText, then paintText draws the
            // result.
            if (this.state == 4) {
                ObrHexic.instance.renderer.showText(26, 34, 118);
            } else {
                ObrHexic.instance.renderer.showText(27, 35, 118);
            }

            ObrHexic.instance.renderer.paintText(g);
        }

        // Both labels sit one pixel above the bottom edge in font 1. The left one is drawn only
        // for ids above 0, so -1 hides it, and the right one is right-aligned at x 124.
        if (this.softKeyLabels[this.state][0] > 0) {
            this.font.drawMessage(g, this.softKeyLabels[this.state][0], 4, 128 - this.font.heightAt(1) - 1, 20);
        }

        this.font.drawMessage(g, this.softKeyLabels[this.state][1], 124, 128 - this.font.heightAt(1) - 1, 24);
    }

    protected final void onVisibilityChanged(boolean hidden) {
    }
}
