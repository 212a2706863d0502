/*
 * Wraps a string into lines inside a fixed rectangle and shows a window of them, with an optional
 * scroll bar. setText wraps the text and derives the page size and bar geometry. scroll clamps
 * firstLine and recomputes lastLine and the thumb position. paint draws the background, the
 * visible rows and, on overflow, the bar. Until setText receives text, lines is null and paint
 * draws no text.
 */
package app.ui;

import game.RenderUtil;

import javax.microedition.lcdui.Graphics;

public final class ScrollBox {

    public int padLeft;
    public int padRight;
    public int left;
    public int top;
    public int width;
    public int height;
    public int padTop;
    public int padBottom;
    public int trackHeight;
    public int thumbHeight;
    public int thumbOffset;
    private int scrollBarWidth;
    private int scrollBarX;
    private boolean scrollable;
    private String text;
    private String[] lines;
    private int firstLine;
    private int lastLine;
    private int linesPerPage;
    private int lineHeight;
    private int lineGap;
    private int backgroundColor;
    private int textColor;
    private int clipState;
    private int lineColor;
    private int selectedLine;
    private int spareA;
    private int spareB;

    private ScrollBox(int left, int top, int width, int height, boolean scrollable) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // paint fills the background only while clipState is negative and backgroundColor is zero
        // or more, so the -1 defaults leave it unfilled.
        clipState = -1;
        lineColor = -1;
        selectedLine = -1;
        text = null;
        lines = null;
        padTop = 0;
        padBottom = 0;
        backgroundColor = -1;
        textColor = 16777215;
        this.scrollable = scrollable;
        spareA = 0;
        spareB = 0;
        padLeft = 4;
        padRight = 4;
        thumbOffset = 0;
    }

    public static ScrollBox create(int left, int top, int width, int height, boolean scrollable) {
        return new ScrollBox(left, top, width, height, scrollable);
    }

    public final void setText(String text, int gap, int lineHeight) {
        lineColor = -1;
        this.lineHeight = 12;
        lineGap = gap;
        if (text != null && text != "") {
            if (scrollable) {
                // The 10-pixel bar width is taken off the wrap width, so text never runs under the
                // bar.
                scrollBarWidth = 10;
            } else {
                scrollBarWidth = 0;
            }
            lines = RenderUtil.wrapText(text, width - padLeft - padRight - scrollBarWidth, -1);
            firstLine = 0;
            // Counts the rows that fit; a gap follows every row but the last, hence + lineGap.
            // With height 100, no padding and gap 2: (100 + 2) / 14 = 7.
            linesPerPage = (height - padBottom - (padTop << 1) - padTop + lineGap) / (this.lineHeight + lineGap);
            // Clamps firstLine and sets lastLine; the thumb offset it computes uses the previous
            // bar geometry, so it is reset to 0 below.
            scroll(0);
            trackHeight = height - (padTop << 1);
            // Thumb length is proportional to the visible share: a track of 100 with 7 of 20 lines
            // visible gives 35.
            thumbHeight = trackHeight * linesPerPage / lines.length;
            scrollBarX = left + width - scrollBarWidth - padRight;
            thumbOffset = 0;
        } else {
            lines = null;
        }
    }

    public final void scroll(int delta) {
        if (lines != null && lines.length > linesPerPage) {

            if ((firstLine += delta) < 0) { // clamp at top
                firstLine = 0;
            } else if (firstLine > lines.length - linesPerPage) { // clamp at bottom
                firstLine = lines.length - linesPerPage;
            }

            lastLine = firstLine + linesPerPage;
        } else {
            // When all lines fit, every line is shown; with no text the range is empty.
            lastLine = lines == null ? 0 : lines.length;
        }

        if (lines != null && lines.length > linesPerPage) {
            // Maps firstLine linearly onto the free track: (100 - 35) * 13 / 13 = 65 puts the
            // thumb at the bottom.
            thumbOffset = (trackHeight - thumbHeight) * firstLine / (lines.length - linesPerPage);
        }
    }

    public final void paint(Graphics g, int pointerX, int pointerY) {
        int lineY;
        int barY;
        if (clipState < 0 && backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(left, top, width, height);
        }

        g.setColor(textColor);
        lineY = top + padBottom + (padTop << 1);

        if (lines == null) {
            return;
        }

        for (int l = firstLine; l < lastLine; l++) {
            int textX = left + 5;
            RenderUtil.drawText(g, lines[l], textX, lineY, Graphics.TOP | Graphics.LEFT, lineColor);
            // Each row advances lineHeight plus lineGap, 14 pixels in the example above.
            lineY += lineHeight + lineGap;
        }

        if (lines.length > linesPerPage && scrollable) {
            barY = top + padTop;
            // Grey track with dark top and left edges and white bottom and right edges, giving a
            // sunken look.
            g.setColor(125, 125, 125);
            g.fillRect(scrollBarX, barY, scrollBarWidth, trackHeight);
            g.setColor(0, 0, 0);
            g.drawLine(scrollBarX - 1, barY - 1, scrollBarX - 1, barY - 1 + trackHeight + 1);
            g.drawLine(scrollBarX - 1, barY - 1, scrollBarX - 1 + scrollBarWidth + 1, barY - 1);
            g.setColor(255, 255, 255);
            g.drawLine(scrollBarX - 1 + scrollBarWidth + 1, barY - 1, scrollBarX - 1 + scrollBarWidth + 1, barY - 1 + trackHeight + 1);
            g.drawLine(scrollBarX - 1 + scrollBarWidth + 1, barY - 1 + trackHeight + 1, scrollBarX, barY - 1 + trackHeight + 1);
            // Light thumb with white top and left edges and black bottom and right edges, so it
            // looks raised.
            g.setColor(200, 200, 200);
            g.fillRect(scrollBarX + 1, barY + thumbOffset, scrollBarWidth - 2, thumbHeight);
            g.setColor(255, 255, 255);
            g.drawLine(scrollBarX + 1, barY + thumbOffset, scrollBarX + 1, (barY + thumbOffset + thumbHeight) - 1);
            g.drawLine(scrollBarX + 1, barY + thumbOffset, (scrollBarX + 1 + scrollBarWidth) - 2, barY + thumbOffset);
            g.setColor(0, 0, 0);
            g.drawLine(scrollBarX + scrollBarWidth, barY + thumbOffset, scrollBarX + scrollBarWidth, barY + thumbOffset + thumbHeight);
            g.drawLine(scrollBarX + scrollBarWidth, (barY + thumbOffset + thumbHeight) - 1, scrollBarX + 1, (barY + thumbOffset + thumbHeight) - 1);
        }
    }
}
