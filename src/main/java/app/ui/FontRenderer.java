/*
 * Measures and draws text with glyph frames from the shared TileMap, each chosen by fontStyle, a
 * segment and an index. glyphIndex stores the segment in charSet as a side effect, so each
 * drawFrame or getBounds call must follow the glyphIndex call for the same character.
 */
package app.ui;

import game.TileMap;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

    private TileMap glyphs;
    public boolean fixedWidthEnabled = false;
    private int fontStyle;
    private int charSet;
    private int fixedWidth = 8;

    public FontRenderer() {
        glyphs = TileMap.getInstance();
    }

    public final void setFixedWidth(int width, int unused) {
        fixedWidth = width;
    }

    public final void setFontStyle(int style) {
        fontStyle = style;
    }

    public final int stringWidth(String s) {
        int width = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public final void drawString(Graphics g, int x, int y, String s) {
        int penX = x;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            int glyph;
            if ((glyph = glyphIndex(ch)) >= 0) {
                glyphs.drawFrame(g, fontStyle, charSet, glyph, penX, y);
            }
            // Characters without a glyph still advance the pen, by charWidth's default of 6.
            penX += charWidth(s.charAt(i));
        }
    }

    private int charWidth(char c) {
        int width = 6;
        int glyph;
        if ((glyph = glyphIndex(c)) >= 0) {
            if (fixedWidthEnabled) {
                width = fixedWidth;
            } else {
                // Element 2 of the frame bounds is taken as the glyph width.
                width = glyphs.getBounds(fontStyle, charSet, glyph)[2];
            }
        }
        return width;
    }

    private int glyphIndex(char c) {
        int glyph = -1;
        if (c >= 65 && c <= 90) { // A-Z
            charSet = 0;
            // An empty letter segment falls back to the other case, so a font with only capitals
            // still renders lowercase.
            if (glyphs.getSegmentLength(fontStyle, charSet) <= 0) {
                charSet = 1;
            }
            glyph = c - 65;
        } else if (c >= 97 && c <= 122) { // a-z
            charSet = 1;
            if (glyphs.getSegmentLength(fontStyle, charSet) <= 0) {
                charSet = 0;
            }
            glyph = c - 97;
        } else if (c >= 48 && c <= 57) { // 0-9
            charSet = 2;
            glyph = c - 48;
        } else if (c >= 33 && c <= 47) { // !../
            charSet = 3;
            glyph = c - 33;
        } else if (c >= 58 && c <= 64) { // :;<=>?@
            charSet = 4;
            glyph = c - 58;
        } else if (c == 124) { // |
            charSet = 3;
            // '|' reuses index 14 of the punctuation segment, the slot '/' maps to (47 - 33).
            glyph = 14;
        }

        // Unmapped characters keep glyph -1, and for them charSet is left from the previous call.
        if (glyphs.getSegmentLength(fontStyle, charSet) <= 0) {
            glyph = -1;
        }
        return glyph;
    }
}
