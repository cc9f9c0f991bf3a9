/*
 * Loads a font file that holds per-language text tables and glyph strip images, plus a separate
 * table of 61 messages, and draws encoded byte strings with them. Text is byte codes, not chars:
 * encode makes 5 a space and 70 a line break, and codes from 5 up index glyph x offsets.
 * Measuring, wrapping and drawing all read the per-font arrays at currentIndex, which callers or
 * wrapText set first, while lineOffset picks which glyph row of the image is drawn.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private byte languageCount;
    private byte entryCount;
    /**
     * First index is the run-time language slot worked out in the constructor, not the file's
     * order.
     */
    public byte[][][] texts;
    // The language code characters listed in the data file
    StringBuffer charset = new StringBuffer();
    // The language order at run time (the JAD's Default-Languages property, else the file's order)
    String languages = "";
    /**
     * Stays null until loadMessages runs; getMessage returns an empty array meanwhile.
     */
    private byte[][] messages;
    public Image[] fontImages;
    /**
     * Count of equally tall glyph rows stacked in each image; all rows share one set of x offsets.
     */
    private byte[] rowCounts;
    private byte[] glyphHeights;
    private byte[] baseline;
    private byte[] padding;
    private byte[] spacing;
    /**
     * Per font, the left x of each glyph in the image; a glyph's width is the next entry minus its
     * own.
     */
    private short[][] glyphOffsets;
    /**
     * Selected font for every measuring and drawing method; wrapText overwrites it.
     */
    public int currentIndex;
    /**
     * Glyph row that drawLine shows; row r is reached by shifting the image up r glyph heights.
     */
    public int lineOffset;

    BitmapFont(String fontFile) {
        try {
            // Opens the font file (for example 1.dat)
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(fontFile));
            // Reads the number of languages
            languageCount = dis.readByte();
            languages = ObrHexic.instance.getAppProperty("Default-Languages");
            for (int i = 0; i < languageCount; i++) {
                charset.append((char) dis.readByte());
            }
            if (languages == null || languages.equals("")) {
                languages = charset.toString();
            }
            // Maps each file language to its position in the run-time list, and absent languages
            // take free slots from the end. Example: file order E,F,D with list "FE" gives E→1,
            // F→0 and D→2.
            int[] languageSlots = new int[charset.length()];
            int count = charset.length();

            for (int i = 0; i < languageSlots.length; ++i) {
                int index = languages.indexOf(charset.charAt(i));
                if (index < 0) {
                    --count;
                    index = count;
                }

                languageSlots[i] = index;
            }

            entryCount = dis.readByte();
            // Text arrays sized by language and entry count
            texts = new byte[languageCount][entryCount][];
            short[][] lengths = new short[languageCount][entryCount];
            for (int lang = 0; lang < lengths.length; ++lang) {
                for (int entry = 0; entry < lengths[lang].length; ++entry) {
                    // All lengths precede all text bodies in the file, hence two passes, each
                    // storing into the language's run-time slot.
                    lengths[languageSlots[lang]][entry] = dis.readShort();
                }
            }

            for (int lang = 0; lang < lengths.length; ++lang) {
                for (int entry = 0; entry < lengths[lang].length; ++entry) {
                    texts[languageSlots[lang]][entry] = new byte[lengths[languageSlots[lang]][entry]];
                    dis.readFully(texts[languageSlots[lang]][entry]);
                }
            }

            byte fontCount = dis.readByte();
            byte glyphCount = dis.readByte();
            this.fontImages = new Image[fontCount];
            this.rowCounts = new byte[fontCount];
            this.glyphHeights = new byte[fontCount];
            this.baseline = new byte[fontCount];
            this.padding = new byte[fontCount];
            this.spacing = new byte[fontCount];
            this.glyphOffsets = new short[fontCount][];

            for (int font = 0; font < fontCount; ++font) {
                byte[] imageData = new byte[dis.readShort()];
                dis.readFully(imageData);
                this.fontImages[font] = Image.createImage(imageData, 0, imageData.length);
                this.rowCounts[font] = dis.readByte();
                // The image height is split evenly across its rows: a 30-pixel image with 3 rows
                // gives glyph height 10.
                this.glyphHeights[font] = (byte) (this.fontImages[font].getHeight() / this.rowCounts[font]);
                this.baseline[font] = dis.readByte();
                this.padding[font] = dis.readByte();
                this.spacing[font] = dis.readByte();
                this.glyphOffsets[font] = new short[glyphCount + 2];

                for (int glyph = 0; glyph < this.glyphOffsets[font].length; ++glyph) {
                    this.glyphOffsets[font][glyph] = dis.readShort();
                }
            }

            dis.close();
            this.currentIndex = 0;
            this.lineOffset = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The file holds a total size, then 61 offsets, then the bodies back to back. Bodies are read
     * in sequence, so each length is the gap between consecutive offsets: offsets 0 and 12 give
     * message 0 twelve bytes.
     */
    public final void loadMessages(String fileName) {
        try {
            DataInputStream dis = new DataInputStream(ObrHexic.instance.getClass().getResourceAsStream("/" + fileName));
            short totalSize = dis.readShort();
            this.messages = new byte[61][];
            int[] offsets = new int[61];

            int i;
            // Reads the offset table of the 61 messages (low byte first)
            for (i = 0; i < 61; ++i) {
                offsets[i] = dis.read() | dis.read() << 8;
            }

            for (i = 0; i < 61; ++i) {
                int start = offsets[i];
                int end;
                if (i < 60) {
                    end = offsets[i + 1];
                } else {
                    // The last message ends at the file size. Its length is this end value minus
                    // its offset.
                    end = totalSize;
                }

                this.messages[i] = new byte[end - start];
                dis.readFully(this.messages[i]);
            }

            dis.close();

            for (i = 0; i < 61; ++i) {
                if (this.messages[i] == null) {
                    throw new Exception("exp " + i);
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so later messages may remain null.
            System.out.println("EXP LOAD " + e);
        }
    }

    /**
     * Each glyph adds its width plus spacing, then one trailing spacing is removed. Widths 4 and 5
     * with spacing 1 give 4+1+5+1-1 = 10, and empty text gives minus the spacing.
     */
    public final int measure(byte[] text) {
        int width = 0;

        for (int i = 0; i < text.length; ++i) {
            width += this.charWidth(text[i]) + this.spacing[this.currentIndex];
        }

        return width - this.spacing[this.currentIndex];
    }

    public final int charWidth(int code) {
        // Codes below 5 have no glyph and width 0; code c uses glyph c-5.
        return code >= 5 ? this.glyphOffsets[this.currentIndex][code - 5 + 1] - this.glyphOffsets[this.currentIndex][code - 5] : 0;
    }

    public final int lineHeight() {
        return this.glyphHeights[this.currentIndex];
    }

    public final int heightAt(int fontIndex) {
        return this.glyphHeights[fontIndex];
    }

    public final byte[] getMessage(int id) {
        // Id -1, or a table not yet loaded, yields an empty encoded string instead of indexing.
        return id != -1 && this.messages != null ? this.messages[id] : encode("");
    }

    // Wraps to a pixel width, breaking at a space (5) where it can; 70 forces a line break
    public final byte[][] wrapText(byte[] text, int maxWidth, int fontIndex) {
        // This side effect leaves later draws on the wrapping font.
        this.currentIndex = fontIndex;
        Vector lines = new Vector();
        int pos = 0;

        int start;
        for (start = 0; start < text.length; start = pos) {
            int width = 0;

            int lastSpace;
            // Takes glyphs while under maxWidth, stopping before a 70. The width counts each
            // glyph's trailing spacing, and lastSpace remembers the last space seen.
            for (lastSpace = -1; width < maxWidth && pos < text.length && text[pos] != 70; ++pos) {
                width += this.charWidth(text[pos]) + this.spacing[this.currentIndex];
                if (text[pos] == 5) {
                    lastSpace = pos;
                }
            }

            // Nothing taken means a 70 sits at start (or maxWidth is not positive), so an empty
            // line is emitted and the break skipped.
            if (start == pos) {
                lines.addElement(new byte[0]);
                ++pos;
            } else {
                // On overflow, or an exact fit that would split a word, the line backs up to the
                // last space; with no space the word is cut. Example: each glyph 3 wide, spacing
                // 1, maxWidth 10, "AB CD": after A, B and the space the width is 12, so pos
                // returns to 2 and the line is "AB".
                if (width > maxWidth || width == maxWidth && pos <= text.length - 1
                        && text[pos] != 5 && text[pos - 1] != 5) {
                    if (lastSpace >= 0) {
                        pos = lastSpace;
                    }
                }

                byte[] line = new byte[pos - start];
                System.arraycopy(text, start, line, 0, pos - start);
                lines.addElement(line);
                // Drops the space or break that ended the line so the next line does not start
                // with it.
                if (pos < text.length && (text[pos] == 70 || text[pos] == 5)) {
                    ++pos;
                } else if (pos < text.length - 1 && (text[pos + 1] == 70 || text[pos + 1] == 5)) {
                    pos += 2;
                }
            }
        }

        byte[][] result = new byte[lines.size()][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte[]) lines.elementAt(i);
        }

        return result;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];

        int index;
        for (index = 0; index < first.length; ++index) {
            result[index] = first[index];
        }

        int secondIndex = 0;

        for (; secondIndex < second.length; ++index) {
            result[index] = second[secondIndex];
            ++secondIndex;
        }

        return result;
    }

    /**
     * Draws each line one glyph height plus lineGap apart and returns the y below the last line.
     * VCENTER centres the block vertically and BOTTOM bottom-aligns it; both flags are then
     * cleared so drawLine aligns only horizontally.
     */
    public final int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int lineGap) {
        int i;
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            anchor &= ~Graphics.VCENTER;
            // With 3 lines, glyph height 10 and gap -1 the step is 9: y rises 9 for
            // lines.length>>1 = 1 step, then 4 more (9>>1) for the odd line.
            y -= (this.glyphHeights[this.currentIndex] + lineGap) * (lines.length >> 1);
            if (lines.length % 2 != 0) {
                y -= this.glyphHeights[this.currentIndex] + lineGap >> 1;
            }
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            anchor &= ~Graphics.BOTTOM;
            y -= (this.glyphHeights[this.currentIndex] + lineGap) * lines.length;
        }

        for (i = 0; i < lines.length; ++i) {
            this.drawLine(g, lines[i], x, y, anchor);
            y += this.glyphHeights[this.currentIndex] + lineGap;
        }

        return y;
    }

    public final void drawMessage(Graphics g, int id, int x, int y, int anchor) {
        this.drawLine(g, this.messages[id], x, y, anchor);
    }

    /**
     * RIGHT or HCENTER shifts x by the measured width or half of it; VCENTER or BOTTOM shifts y by
     * half or all of one line height. The caller's clip is saved and restored at the end, because
     * each glyph is drawn by clipping to its own cell.
     */
    public final void drawLine(Graphics g, byte[] text, int x, int y, int anchor) {
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int drawX = x;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX = x - this.measure(text);
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX = x - (this.measure(text) >> 1);
        }

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= this.lineHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= this.lineHeight();
        }

        int i = 0;

        while (true) {
            int width;
            if (i >= text.length) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }

            // Codes below 5 are skipped without advancing x.
            if (text[i] >= 5) {
                width = this.charWidth(text[i]);
                // setClip replaces rather than intersects the clip, so glyph cells are not bounded
                // by the caller's clip.
                g.setClip(drawX, y, width, this.glyphHeights[this.currentIndex]);
                // Places the whole font image so this glyph's left offset lands at drawX and row
                // lineOffset lands at y, with the cell clip hiding the rest; 20 is TOP|LEFT.
                HudPanel.drawImageAt(g, this.fontImages[this.currentIndex], drawX - this.glyphOffsets[this.currentIndex][text[i] - 5], y - this.lineOffset * this.glyphHeights[this.currentIndex], 20);
                drawX += width + this.spacing[this.currentIndex];
            }

            ++i;
        }
    }

    // Converts a string to the font's glyph codes: space is 5, '|' and newline are 70
    public static byte[] encode(String text) {
        // Upper-casing first sends letters down the minus-27 branch: 'A' (65) becomes 38, which
        // charWidth reads as glyph 33.
        byte[] bytes = text.toUpperCase().getBytes();

        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 32) {
                bytes[i] = 5;
            } else if (bytes[i] != 124 && bytes[i] != 10) {
                if (bytes[i] == 10 && i + 1 < bytes.length && bytes[i + 1] == 13) {
                    bytes[i] = 5;
                    bytes[i + 1] = 70;
                } else if (bytes[i] < 97) {
                    bytes[i] = (byte) (bytes[i] - 27);
                } else {
                    bytes[i] = (byte) (bytes[i] - 54);
                }
            } else {
                bytes[i] = 70;
            }
        }

        return bytes;
    }

}
