/*
 * Draws a scrolling tile map through a wrapping off-screen buffer and answers collision lookups.
 * loadMap must run first: it reads the sheets and map file, creates or clears the buffer, and sets
 * the scroll limits and letterboxing. paint then redraws only the cell columns and rows that
 * entered view since its last call, placing them at buffer positions taken modulo the buffer size.
 * It copies the window at the given scroll to the screen in up to four pieces. The scroll setters
 * and follow keep the scroll inside the limits, and MapSprite reads it back through getScrollX and
 * getScrollY.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class TileMap
{
    /**
     * Cell range drawn by the last paint, together with lastEndX, lastEndY and lastStartX; paint
     * compares it with the new range to find newly exposed cells.
     */
    private static int lastStartY;
    private static byte tileStepY;
    private static int lastEndX;
    private static int lastEndY;
    /**
     * Shown map area in pixels: the screen size, or the map size when the map is smaller on that
     * axis.
     */
    private static int viewWidth;
    /**
     * Ring buffer size in pixels: the screen plus at least one tile, rounded up to whole tiles.
     */
    private static int bufferWidth;
    private static int viewHeight;
    /**
     * 1 when the map is smaller than the screen on that axis and is centred between black bars.
     */
    private static int letterboxX;
    private static int letterboxY;
    private static int scrollX;
    private static int scrollY;
    private static byte tileSize;
    private static Graphics bufferGraphics;
    private static byte baseColumns;
    /**
     * Two bytes per cell, base tile then overlay tile, row by row.
     */
    private static byte[] tileLayers;
    /**
     * Scroll limits set by loadMap and applied by the clamp methods.
     */
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;
    private static int bufferHeight;
    private static int lastStartX;
    /**
     * One collision byte per cell, row by row, read by tileAt.
     */
    private static byte[] collisionMap;
    private static Image baseSheet;
    public static Image overlaySheet;
    private static byte overlayColumns;
    private static Image bufferRef;
    private static int mapWidth;
    private static int mapHeight;
    public static boolean needsFullRedraw;
    private static byte tileStepX;
    public static String sheetName;
    public static String sheetNameB;
    public static int mapId;
    /**
     * Map numbers whose empty buffer is filled with the blue color instead of black.
     */
    private static byte[] blueBackgroundMaps;
    
    // Redraws the tiles of the given cell range into the wrapping off-screen buffer.
    private static void drawRegion(int x1, int y1, int x2, int y2) {
        // A negative start shifts the whole range right by its amount and keeps its width;
        // example: columns -1 to 18 become 0 to 19.
        if (x2 < 0) {
            x2 = 0;
        }
        if (x1 < 0) {
            x2 -= x1;
        }
        if (y2 < 0) {
            y2 = 0;
        }
        if (y1 < 0) {
            y2 -= y1;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        // cellIndex points at the first cell's base byte, and rowSkip moves from just past the
        // last drawn cell to the first one on the next row; example: a 40-cell-wide map drawing
        // columns 10 to 32 skips (39 - 32 + 10) * 2 = 34 bytes.
        int cellIndex = ((mapWidth * y1) + x1) * 2;
        int rowSkip = ((mapWidth - 1 - x2) + x1) * 2;
        // Cells land at positions modulo the buffer size, so in a 384-pixel-wide buffer column 24
        // lands back at x 0 over a column that has scrolled away.
        int drawy = tileSize * y1 % bufferHeight;
        int rowStartX = tileSize * x1 % bufferWidth;
        for (; y1 <= y2; ++y1) {
            int drawx = rowStartX;
            for (int n = x1; n <= x2; ++n) {
                // These length checks stop reads past the end of the layer data.
                if (cellIndex < tileLayers.length) {
                    int baseTile = tileLayers[cellIndex++] & 0xFF;
                    if (cellIndex < tileLayers.length) {
                        int overlayTile = tileLayers[cellIndex++] & 0xFF;
                        // 63 marks a cell without a tile
                        if (baseTile != 63) {
                            // Bits 7 and 6 pick the transform and the low 6 bits the tile index;
                            // example: 0xC5 is tile 5 with both bits set, read from x 80, y 0 on
                            // an 8-column sheet. Only the exact byte 63 counts as empty.
                            int baseTransform = HudRenderer.transformFor((baseTile & 0x80) != 0, (baseTile & 0x40) != 0);
                            int baseIndex = baseTile & 0x3F;
                            int baseSrcX = (baseIndex % baseColumns) * tileSize;
                            int baseSrcY = (baseIndex / baseColumns) * tileSize;
                            HudRenderer.drawImageRegion(bufferGraphics, baseSheet, baseSrcX, baseSrcY, tileStepX, tileStepY, baseTransform, drawx, drawy);
                        }
                        else {
                            // An empty base cell is filled with the background color set in
                            // loadMap, after the clip is reset to the whole buffer.
                            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                            bufferGraphics.fillRect(drawx, drawy, tileStepX, tileStepY);
                        }
                        // The overlay tile is drawn on top from the overlay sheet with its own
                        // column count.
                        if (overlayTile != 63) {
                            int overlayTransform = HudRenderer.transformFor((overlayTile & 0x80) != 0, (overlayTile & 0x40) != 0);
                            int overlayIndex = overlayTile & 0x3F;
                            int overlaySrcX = (overlayIndex % overlayColumns) * tileSize;
                            int overlaySrcY = (overlayIndex / overlayColumns) * tileSize;
                            HudRenderer.drawImageRegion(bufferGraphics, overlaySheet, overlaySrcX, overlaySrcY, tileStepX, tileStepY, overlayTransform, drawx, drawy);
                        }
                        // Drawing positions wrap to the buffer's left and top edges.
                        drawx += tileStepX;
                        if (drawx >= bufferWidth) {
                            drawx -= bufferWidth;
                        }
                    }
                }
            }
            cellIndex += rowSkip;
            drawy += tileStepY;
            if (drawy >= bufferHeight) {
                drawy -= bufferHeight;
            }
        }
    }
    
    /**
     * The next loadMap creates a new buffer, and paint needs one before it runs again.
     */
    public static void releaseBuffers() {
        TileMap.bufferGraphics = null;
        TileMap.bufferRef = null;
        TileMap.needsFullRedraw = false;
    }
    
    public static void paint(final Graphics g, final int x, final int y) {
        // Cell range covering the window; integer division truncates toward zero.
        final int startCol = x / tileSize;
        final int startRow = y / tileSize;
        final int endCol = (x + viewWidth) / tileSize;
        final int endRow = (y + viewHeight) / tileSize;
        // After loadMap, the whole visible range is drawn once.
        if (TileMap.needsFullRedraw) {
            TileMap.needsFullRedraw = false;
            drawRegion(startCol, startRow, endCol, endRow);
            TileMap.lastStartX = startCol;
            TileMap.lastStartY = startRow;
            TileMap.lastEndX = endCol;
            TileMap.lastEndY = endRow;
        }
        else {
            // Otherwise only the columns that entered view are drawn, over the new row range;
            // example: moving from columns 10-32 to 11-33 draws only column 33, and moving left
            // draws from the new start up to the old start minus one.
            if (TileMap.lastStartX != startCol || TileMap.lastEndX != endCol) {
                int fromCol;
                int toCol;
                if (TileMap.lastStartX < startCol || TileMap.lastEndX < endCol) {
                    fromCol = TileMap.lastEndX + 1;
                    toCol = endCol;
                }
                else {
                    toCol = TileMap.lastStartX - 1;
                    fromCol = startCol;
                }
                drawRegion(fromCol, startRow, toCol, endRow);
                TileMap.lastStartX = startCol;
                TileMap.lastEndX = endCol;
            }
            // New rows are drawn the same way, over the new column range.
            if (TileMap.lastStartY != startRow || TileMap.lastEndY != endRow) {
                int fromRow;
                int toRow;
                if (TileMap.lastStartY < startRow || TileMap.lastEndY < endRow) {
                    fromRow = TileMap.lastEndY + 1;
                    toRow = endRow;
                }
                else {
                    toRow = TileMap.lastStartY - 1;
                    fromRow = startRow;
                }
                drawRegion(startCol, fromRow, endCol, toRow);
                TileMap.lastStartY = startRow;
                TileMap.lastEndY = endRow;
            }
        }
        // When a window end falls below its start, the window crosses the buffer edge on that
        // axis.
        int bufX = x % bufferWidth;
        int bufY = y % bufferHeight;
        int bufEndX = (x + viewWidth) % bufferWidth;
        int bufEndY = (y + viewHeight) % bufferHeight;
        if (bufEndX > bufX) {
            if (bufEndY > bufY) {
                HudRenderer.drawImageRegion(g, bufferRef, bufX, bufY, 360, 640, 0, 0, 0);
            }
            else {
                HudRenderer.drawImageRegion(g, bufferRef, bufX, bufY, 360, 640 - bufEndY, 0, 0, 0);
                HudRenderer.drawImageRegion(g, bufferRef, bufX, 0, 360, bufEndY, 0, 0, 640 - bufEndY);
            }
        }
        else if (bufEndY > bufY) {
            // Example: x 300 in a 384-wide buffer gives bufX 300 and bufEndX 276, so 84 columns
            // come from the buffer's right part and the other 276 from its left part, placed at
            // screen x 84.
            HudRenderer.drawImageRegion(g, bufferRef, bufX, bufY, 360 - bufEndX, 640, 0, 0, 0);
            HudRenderer.drawImageRegion(g, bufferRef, 0, bufY, bufEndX, 640, 0, 360 - bufEndX, 0);
        }
        else {
            // Both axes wrap, so the buffer's four corners are drawn as four pieces.
            HudRenderer.drawImageRegion(g, bufferRef, bufX, bufY, 360 - bufEndX, 640 - bufEndY, 0, 0, 0);
            HudRenderer.drawImageRegion(g, bufferRef, bufX, 0, 360 - bufEndX, bufEndY, 0, 0, 640 - bufEndY);
            HudRenderer.drawImageRegion(g, bufferRef, 0, bufY, bufEndX, 640 - bufEndY, 0, 360 - bufEndX, 0);
            HudRenderer.drawImageRegion(g, bufferRef, 0, 0, bufEndX, bufEndY, 0, 360 - bufEndX, 640 - bufEndY);
        }
        // Each bar is as wide as the negative scroll; example: scrollX -20 gives black bars on x 0
        // to 20 and 340 to 360.
        if (letterboxX == 1) {
            HudRenderer.fillRectColor(g, 0, 0, -scrollX, 640, 0);
            HudRenderer.fillRectColor(g, scrollX + 360, 0, -scrollX, 640, 0);
        }
        if (TileMap.letterboxY == 1) {
            HudRenderer.fillRectColor(g, 0, 0, 360, -scrollY, 0);
            HudRenderer.fillRectColor(g, 0, scrollY + 640, 360, -scrollY, 0);
        }
    }
    
    /**
     * Frees the sheets and map data but keeps the buffer, so a later loadMap only clears it.
     */
    public static void unload() {
        TileMap.overlaySheet = (TileMap.baseSheet = null);
        TileMap.tileLayers = null;
        TileMap.collisionMap = null;
    }
    
    public static void loadMap() {
        try {
            // When both sheet names match, one image serves both layers.
            if (!TileMap.sheetNameB.equals(TileMap.sheetName)) {
                TileMap.baseSheet = ImageLoader.loadImage("/m/" + TileMap.sheetName);
                TileMap.overlaySheet = ImageLoader.loadImage("/m/" + TileMap.sheetNameB);
            }
            else {
                TileMap.baseSheet = (TileMap.overlaySheet = ImageLoader.loadImage("/m/" + TileMap.sheetName));
            }
            // File layout: a width byte, a height byte, two tile bytes per cell, then one
            // collision byte per cell.
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream("/m/" + TileMap.mapId + ".hy"));
            // The dimensions are signed bytes, so each must stay at most 127 cells.
            TileMap.mapWidth = dataInputStream.readByte();
            TileMap.mapHeight = dataInputStream.readByte();
            TileMap.tileStepX = 16;
            TileMap.tileStepY = 16;
            TileMap.tileSize = 16;
            // Columns per sheet row, used to turn a tile index into a source position.
            TileMap.baseColumns = (byte)(TileMap.baseSheet.getWidth() / TileMap.tileSize);
            TileMap.overlayColumns = (byte)(TileMap.overlaySheet.getWidth() / TileMap.tileSize);
            TileMap.tileLayers = new byte[TileMap.mapWidth * TileMap.mapHeight * 2];
            TileMap.collisionMap = new byte[TileMap.mapWidth * TileMap.mapHeight];
            dataInputStream.readFully(TileMap.tileLayers);
            dataInputStream.readFully(TileMap.collisionMap);
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
        // A load error is not reported, so the buffer and limits below are set from whatever map
        // fields held before the failure; an existing buffer is only cleared.
        if (TileMap.bufferRef != null) {
            // The background choice uses GameMain.mapId, not this class's mapId.
            if (hasBlueBackground(GameMain.mapId)) {
                TileMap.bufferGraphics.setColor(7909625);
            }
            else {
                TileMap.bufferGraphics.setColor(0);
            }
            TileMap.bufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.needsFullRedraw = true;
        }
        else {
            // Example: 360 is not a multiple of 16, so the width is 16 + 360 + 8 = 384; 640 is a
            // multiple, so the height is 16 + 640 = 656.
            TileMap.bufferWidth = TileMap.tileStepX + 360 + ((360 % TileMap.tileStepX == 0) ? 0 : (TileMap.tileStepX - 360 % TileMap.tileStepX));
            TileMap.bufferHeight = TileMap.tileStepY + 640 + ((640 % TileMap.tileStepY == 0) ? 0 : (TileMap.tileStepY - 640 % TileMap.tileStepY));
            TileMap.bufferRef = Image.createMutable(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.bufferRef.getGraphics();
            if (hasBlueBackground(GameMain.mapId)) {
                TileMap.bufferGraphics.setColor(7909625);
            }
            else {
                TileMap.bufferGraphics.setColor(0);
            }
            TileMap.bufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.needsFullRedraw = true;
        }
        TileMap.scrollMinX = 0;
        TileMap.scrollMinY = 0;
        // The largest scroll keeps the screen inside the map; example: 40 columns give 640 - 360 -
        // 1 = 279.
        TileMap.scrollMaxX = TileMap.mapWidth * TileMap.tileSize - 360 - 1;
        TileMap.scrollMaxY = TileMap.mapHeight * TileMap.tileSize - 640 - 1;
        // A map no wider than the screen is centred; example: 20 columns are 320 pixels, which
        // fixes the scroll minimum, maximum and current value at -20 and turns on the bars.
        if (TileMap.mapWidth * TileMap.tileSize <= 360) {
            TileMap.viewWidth = TileMap.mapWidth * 16;
            TileMap.scrollMinX = (TileMap.scrollMaxX = (TileMap.scrollX = -((360 - TileMap.viewWidth) / 2)));
            TileMap.letterboxX = 1;
        }
        else {
            TileMap.viewWidth = 360;
            TileMap.letterboxX = 0;
        }
        // Shorter maps are centred vertically the same way.
        if (TileMap.mapHeight * TileMap.tileSize <= 640) {
            TileMap.viewHeight = TileMap.mapHeight * 16;
            TileMap.scrollMinY = (TileMap.scrollMaxY = (TileMap.scrollY = -((640 - TileMap.viewHeight) / 2)));
            TileMap.letterboxY = 1;
        }
        else {
            TileMap.viewHeight = 640;
            TileMap.letterboxY = 0;
        }
    }
    
    private static boolean hasBlueBackground(final int mapNumber) {
        for (int i = 0; i < TileMap.blueBackgroundMaps.length; ++i) {
            if (mapNumber == TileMap.blueBackgroundMaps[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the cell's collision byte, or -2 for a cell outside the map or when the lookup
     * throws, for example before any map is loaded.
     */
    public static byte tileAt(final int col, final int row) {
        try {
            if (col >= 0 && col <= TileMap.mapWidth - 1 && row >= 0 && row <= TileMap.mapHeight - 1) {
                return TileMap.collisionMap[TileMap.mapWidth * row + col];
            }
            return -2;
        }
        catch (Exception ex) {
            return -2;
        }
    }
    
    public static int clampX(final int n) {
        return MathUtils.clamp(n, TileMap.scrollMinX, TileMap.scrollMaxX);
    }
    
    public static int clampY(final int n) {
        return MathUtils.clamp(n, TileMap.scrollMinY, TileMap.scrollMaxY);
    }
    
    /**
     * Clamping is optional here, unlike setScrollY and setScroll, which always clamp.
     */
    public static void setScrollX(int x, final boolean clamp) {
        TileMap.scrollX = x;
        if (clamp) {
            TileMap.scrollX = clampX(TileMap.scrollX);
        }
    }
    
    public static void setScrollY(int y) {
        TileMap.scrollY = y;
        TileMap.scrollY = clampY(y);
    }
    
    public static int getScrollX() {
        return TileMap.scrollX;
    }
    
    public static int getScrollY() {
        return TileMap.scrollY;
    }
    
    public static void setScroll(final int x, final int y) {
        TileMap.scrollX = x;
        TileMap.scrollY = y;
        TileMap.scrollX = MathUtils.clamp(TileMap.scrollX, TileMap.scrollMinX, TileMap.scrollMaxX);
        TileMap.scrollY = MathUtils.clamp(TileMap.scrollY, TileMap.scrollMinY, TileMap.scrollMaxY);
    }
    
    /**
     * Scrolls only when the sprite leaves the band 60 to 300 pixels across and 100 to 560 down the
     * screen, putting it back on the band's edge; example: posX 500 with scrollX 150 is 350
     * across, so scrollX becomes 200.
     */
    public static void follow(final MapSprite mapSprite) {
        if (mapSprite.posX - TileMap.scrollX < 60) {
            setScrollX(mapSprite.posX - 60, true);
        }
        else if (mapSprite.posX - TileMap.scrollX > 300) {
            setScrollX(mapSprite.posX - 300, true);
        }
        if (mapSprite.posY - TileMap.scrollY < 100) {
            setScrollY(mapSprite.posY - 100);
            return;
        }
        if (mapSprite.posY - TileMap.scrollY > 560) {
            setScrollY(mapSprite.posY - 560);
        }
    }
    
    static {
        // Until they are set, the empty names make loadMap load one shared sheet.
        TileMap.sheetName = "";
        TileMap.sheetNameB = "";
        TileMap.mapId = 0;
        TileMap.blueBackgroundMaps = new byte[] { 1, 2, 3, 5, 6, 8, 33 };
    }
}
