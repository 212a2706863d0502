package game;

import java.io.IOException;
import java.util.Vector;

import app.ui.FontRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * RenderUtil is a utility class that provides static helper methods for rendering,
 * screen buffering, tiling, text formatting, and font rendering.
 */
public final class RenderUtil {

    /** The character string used for the font image mapping. */
    private static String fontChars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    
    /** The image that contains the font data. */
    private static Image fontImage;

    private RenderUtil() {
    }

    /**
     * Draws a region of an image, clipped to the current clip area, with the specified transformation.
     * 
     * @param graphics The graphics context.
     * @param image The image to draw.
     * @param destX The destination x coordinate.
     * @param destY The destination y coordinate.
     * @param srcX The source x coordinate.
     * @param srcY The source y coordinate.
     * @param width The width of the region.
     * @param height The height of the region.
     * @param transform The transformation (0 none, 1 horizontal mirror, 2 vertical mirror, 3 rotation by 180 degrees).
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int destX, int destY, int srcX, int srcY, int width, int height, int transform) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        
        if (destX + width <= clipX || destX >= clipX + clipW || destY + height <= clipY || destY >= clipY + clipH) {
            return;
        }
        
        int finalX = destX;
        int finalY = destY;
        int finalW = width;
        int finalH = height;
        
        if (finalX < clipX) {
            finalX = clipX;
        }
        
        if (finalY < clipY) {
            finalY = clipY;
        }
        
        finalW = destX + finalW - finalX;
        finalH = destY + finalH - finalY;
        
        if (finalX + finalW > clipX + clipW) {
            finalW = clipX + clipW - finalX;
        }
        
        if (finalY + finalH > clipY + clipH) {
            finalH = clipY + clipH - finalY;
        }
        
        graphics.setClip(finalX, finalY, finalW, finalH);
        
        if (transform == 0) {
            graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            switch (transform) {
                case 1:
                    graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, destX, destY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, destX, destY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, destX, destY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
        
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Creates a viewport array for handling scrolling/camera offsets.
     * Along an axis where worldW/worldH exceeds screenW/screenH, the offset is
     * replaced by half the difference.
     * 
     * @param viewX Initial offset x.
     * @param viewY Initial offset y.
     * @param worldW Stored at index 2.
     * @param worldH Stored at index 3.
     * @param screenW Stored at index 4.
     * @param screenH Stored at index 5.
     * @return The viewport array.
     */
    public static final int[] createViewport(int viewX, int viewY, int worldW, int worldH, int screenW, int screenH) {
        int[] viewport = new int[8];
    
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = worldW;
        viewport[3] = worldH;
        viewport[4] = screenW;
        viewport[5] = screenH;
    
        int resultX = viewX;
        int resultY = viewY;
    
        if (worldW > screenW) {
            resultX = (worldW - screenW) / 2;
        }
    
        if (worldH > screenH) {
            resultY = (worldH - screenH) / 2;
        }
    
        viewport[6] = resultX;
        viewport[7] = resultY;
    
        return viewport;
    }
    
    /**
     * Scrolls a viewport to the given position, clamped to the scrollable range.
     * Axes where worldW/worldH is not below screenW/screenH are left unchanged.
     * @param viewport The viewport array.
     * @param dX Scroll position x.
     * @param dY Scroll position y.
     */
    public static final void scrollViewport(int[] viewport, int dX, int dY) {
        int worldW = viewport[2];
        int worldH = viewport[3];
        int screenW = viewport[4];
        int screenH = viewport[5];
    
        if (worldW < screenW) {
            int limitX = screenW - worldW;
            if (dX > limitX) {
                dX = limitX;
            }
            if (dX < 0) {
                dX = 0;
            }
            viewport[6] = viewport[0] - dX;
        }
    
        if (worldH < screenH) {
            int limitY = screenH - worldH;
            if (dY > limitY) {
                dY = limitY;
            }
            if (dY < 0) {
                dY = 0;
            }
            viewport[7] = viewport[1] - dY;
        }
    }
    
    /**
     * Creates a tile buffer for rendering large maps efficiently.
     * @param tileSize The size of a single tile in pixels.
     * @return An object array holding the buffer info, image, and graphics context.
     */
    public static final Object[] createTileBuffer(int tileSize) {
        int[] infoArray = new int[5];
    
        infoArray[0] = tileSize;
        infoArray[1] = Integer.MAX_VALUE;
        infoArray[2] = Integer.MAX_VALUE;
        infoArray[3] = (GameCanvas.getInstance().screenWidth / tileSize) + 2;
        infoArray[4] = (GameCanvas.getInstance().screenHeight / tileSize) + 2;
    
        int bufferWidth = infoArray[3];
        int bufferHeight = infoArray[4];
    
        Image bufferImage = Image.createImage(bufferWidth * tileSize, bufferHeight * tileSize);
        Graphics bufferGraphics = bufferImage.getGraphics();
    
        Object[] resultArray = new Object[3];
        resultArray[0] = infoArray;
        resultArray[1] = bufferImage;
        resultArray[2] = bufferGraphics;
    
        return resultArray;
    }
    
    /**
     * Resets the scroll offset of the tile buffer.
     * @param buffer The tile buffer.
     */
    public static final void resetTileBuffer(Object[] buffer) {
        int[] infoArray = (int[]) buffer[0];
        infoArray[1] = Integer.MAX_VALUE;
        infoArray[2] = Integer.MAX_VALUE;
    }
    
    /**
     * Draws the tiled map to the screen using the tile buffer.
     * @param graphics The main graphics context.
     * @param viewport The viewport defining what part of the map is visible.
     * @param buffer The tile buffer.
     * @param tileType Not used.
     * @param tileGrid The 2D grid of tile data.
     */
    public static final void drawTiledMap(Graphics graphics, int[] viewport, Object[] buffer, int tileType, Object[][] tileGrid) {
        int[] infoArray = (int[]) buffer[0];
        Image bufferImage = (Image) buffer[1];
        Graphics bufferGraphics = (Graphics) buffer[2];
    
        int offsetX = viewport[6];
        int offsetY = viewport[7];
    
        int tileSize = infoArray[0];
        int lastOffsetX = infoArray[1];
        int lastOffsetY = infoArray[2];
    
        int bufferColumns = infoArray[3];
        int bufferRows = infoArray[4];
    
        int startCol = (0 - offsetX) / tileSize;
        int startRow = (0 - offsetY) / tileSize;
    
        int endCol = (GameCanvas.getInstance().screenWidth - 1 - offsetX) / tileSize;
        int endRow = (GameCanvas.getInstance().screenHeight - 1 - offsetY) / tileSize;
    
        int visibleCols = endCol - startCol + 1;
        int visibleRows = endRow - startRow + 1;
    
        int totalCols = tileGrid.length;
        int totalRows = tileGrid[0].length;
    
        // Redraw only the buffer cells whose tile changed since the last offset
        for (int col = 0; col < bufferColumns; col++) {
            for (int row = 0; row < bufferRows; row++) {
                int newTileX = wrapTileIndex(infoArray, 0 - offsetX, col, bufferColumns, totalCols);
                int newTileY = wrapTileIndex(infoArray, 0 - offsetY, row, bufferRows, totalRows);
    
                int oldTileX = wrapTileIndex(infoArray, lastOffsetX, col, bufferColumns, totalCols);
                int oldTileY = wrapTileIndex(infoArray, lastOffsetY, row, bufferRows, totalRows);
    
                if (newTileX != oldTileX || newTileY != oldTileY) {
                    int center = tileSize / 2;
                    int drawX = tileSize * col + center;
                    int drawY = tileSize * row + center;
                    TileMap.getInstance().drawObject(bufferGraphics, 1, tileGrid[newTileX][newTileY], 0, drawX, drawY);
                }
            }
        }
    
        int newOffsetX = 0 - offsetX;
        int newOffsetY = 0 - offsetY;
        infoArray[1] = newOffsetX;
        infoArray[2] = newOffsetY;
    
        int xRem = newOffsetX % tileSize;
        int yRem = newOffsetY % tileSize;
        int startBufCol = newOffsetX / tileSize % bufferColumns;
        int startBufRow = newOffsetY / tileSize % bufferRows;
    
        int w1 = tileSize * startBufCol;
        int h1 = tileSize * startBufRow;
        int w2 = tileSize * (bufferColumns - startBufCol);
        int h2 = tileSize * (bufferRows - startBufRow);
    
        // The buffer wraps around, so it is drawn in four parts
        drawImageRegion(graphics, bufferImage, 0 - xRem, 0 - yRem, w1, h1, w2, h2, 0);
        drawImageRegion(graphics, bufferImage, w2 - xRem, 0 - yRem, 0, h1, w1, h2, 0);
        drawImageRegion(graphics, bufferImage, 0 - xRem, h2 - yRem, w1, 0, w2, h1, 0);
        drawImageRegion(graphics, bufferImage, w2 - xRem, h2 - yRem, 0, 0, w1, h1, 0);
    
        for (int col = 0; col < visibleCols; col++) {
            for (int row = 0; row < visibleRows; row++) {
                if (col >= bufferColumns || row >= bufferRows) {
                    int mapCol = (col + startCol + tileGrid.length) % tileGrid.length;
                    int mapRow = (row + startRow + tileGrid[mapCol].length) % tileGrid[mapCol].length;
    
                    int center = tileSize / 2;
                    int drawX = tileSize * mapCol + center + offsetX;
                    int drawY = tileSize * mapRow + center + offsetY;
                    TileMap.getInstance().drawObject(graphics, 1, tileGrid[mapCol][mapRow], 0, drawX, drawY);
                }
            }
        }
    }
    
    /**
     * Helper method to wrap tile coordinates for the buffer.
     */
    private static int wrapTileIndex(int[] infoArray, int offset, int coord, int bufferSize, int totalSize) {
        int tileSize = infoArray[0];
        int totalCoord = offset / tileSize;
        int modCoord = totalCoord % bufferSize;
    
        int result = totalCoord;
        if (coord > modCoord) {
            result += coord - modCoord;
        }
        if (coord < modCoord) {
            result += coord + bufferSize - modCoord;
        }
        if (result >= totalSize) {
            result -= bufferSize;
        }
        return result;
    }
    
    /**
     * Wraps text into multiple lines based on the available width and font size.
     * @param text The text to wrap.
     * @param maxWidth The maximum width in pixels.
     * @param fontSize The font size.
     * @return An array of wrapped lines.
     */
    public static final String[] wrapText(String text, int maxWidth, int fontSize) {
        Vector vector = new Vector();
        int index = 0;
    
        while (index < text.length()) {
            int start = index;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
                if (start < text.length() && text.charAt(start) == '/') {
                    start++;
                }
            }
            if (start == text.length()) {
                break;
            }
            index = findBreakIndex(text, start, maxWidth, fontSize);
            vector.addElement(text.substring(start, index));
            if (index < text.length() && text.charAt(index) == '/') {
                index++;
            }
        }
    
        String[] resultArray = new String[vector.size()];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = (String) vector.elementAt(i);
        }
    
        return resultArray;
    }
    
    /**
     * Helper method to determine where a text line should break for wrapping.
     */
    private static int findBreakIndex(String text, int start, int maxWidth, int fontSize) {
        int slashIndex = text.indexOf('/', start);
        int spaceIndex = text.indexOf(' ', start);
    
        int breakIndex;
        if (slashIndex != -1 && (slashIndex < spaceIndex || spaceIndex == -1)) {
            breakIndex = slashIndex;
        } else if (spaceIndex != -1) {
            breakIndex = spaceIndex;
            for (String word = text.substring(start, spaceIndex); measureText(word, fontSize) < maxWidth; word = text.substring(start, spaceIndex)) {
                breakIndex = spaceIndex;
                if (spaceIndex == slashIndex || spaceIndex == text.length()) {
                    break;
                }
                spaceIndex = text.indexOf(' ', spaceIndex + 1);
                if (slashIndex != -1 && (slashIndex < spaceIndex || spaceIndex == -1)) {
                    spaceIndex = slashIndex;
                } else if (spaceIndex == -1) {
                    spaceIndex = text.length();
                }
            }
        } else {
            breakIndex = text.length();
        }
    
        String substring = text.substring(start, breakIndex);
        if (substring.length() * 6 > maxWidth) {
            breakIndex = start + (maxWidth / 6) - 1;
        }
        return breakIndex;
    }
    
    /**
     * Measures the width of a text string given a font size.
     * @param text The text.
     * @param fontSize The font size.
     * @return The width in pixels.
     */
    public static int measureText(String text, int fontSize) {
        int totalWidth = 0;
        if (text != null && text != "") {
            if (fontSize < 0) {
                totalWidth = 6 * text.length();
            } else {
                FontRenderer fontRenderer = GameCanvas.fontRenderer;
                fontRenderer.setFontStyle(fontSize);
                totalWidth = fontRenderer.stringWidth(text);
            }
            return totalWidth;
        } else {
            return 0;
        }
    }
    
    /**
     * Turns off fixed-width text drawing.
     * @param enable Not used.
     */
    public static void setTextFlag(boolean enable) {
        FontRenderer fontRenderer = GameCanvas.fontRenderer;
        fontRenderer.fixedWidthEnabled = false;
    }
    
    /**
     * Sets fixed text styling parameters and turns fixed-width drawing on.
     * @param width Fixed width.
     * @param spacing Fixed text spacing.
     */
    public static void setTextStyle(int width, int spacing) {
        FontRenderer fontRenderer = GameCanvas.fontRenderer;
        fontRenderer.setFixedWidth(width, spacing);
        fontRenderer.fixedWidthEnabled = true;
    }
    
    /**
     * Draws a string to the screen at a specified position and font style.
     * Handles custom font mapping for negative font styles.
     * @param graphics The graphics context.
     * @param text The text to draw.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param anchor The anchor alignment.
     * @param fontStyle The font style.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int fontStyle) {
        switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                x -= measureText(text, fontStyle) / 2;
                break;
            case Graphics.RIGHT:
                x -= measureText(text, fontStyle);
                break;
        }
    
        switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
            case Graphics.VCENTER:
                y -= 6;
                break;
            case Graphics.BOTTOM:
                y -= 12;
                break;
        }
    
        if (fontStyle < 0) {
            if (fontImage == null) {
                graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                char[] chars = text.toCharArray();
                int charCount = chars.length;
                for (int index = 0; index < charCount; index++) {
                    int charIndex = fontChars.indexOf(chars[index]);
                    if (charIndex == -1) {
                        charIndex = fontChars.indexOf('\'');
                    }
                    if (charIndex != -1) {
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        graphics.clipRect(x + index * 6, y, 7, 12);
                        // Glyphs are 7 pixels apart, laid out in rows 12 pixels high
                        if (y > clipY - 12 && y < clipY + clipH) {
                            graphics.drawImage(fontImage, x + index * 6 - (charIndex * 6 + charIndex) % fontImage.getWidth(), y - 12 * ((charIndex * 6 + charIndex) / fontImage.getWidth()), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                graphics.setClip(clipX, clipY, clipW, clipH);
            }
        } else {
            FontRenderer fontRenderer = GameCanvas.fontRenderer;
            fontRenderer.setFontStyle(fontStyle);
            fontRenderer.drawString(graphics, x, y, text);
        }
    }
    
    public static void setDrawColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }
    
    public static void setFillColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }
    
    public static void setOutlineColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public static Image loadImageOrNull(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    static {
        try {
            fontImage = Image.createImage("/font.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
