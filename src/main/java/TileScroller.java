/*
 * Draws a scrolling tile map through an offscreen image the size of the view, used as a
 * wrap-around ring indexed by map coordinate modulo view size. setup allocates the map and records
 * where each tile sits in the sheet, and setTile fills the map and marks it dirty. On each paint,
 * refresh compares the offset set by setOffset with the one the buffer last reflected and redraws
 * only the newly exposed strips, or the whole view when dirty or moved a full view. drawWrapped
 * then copies the ring to the screen so that map point offsetX, offsetY lands at the top-left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller {

    private final boolean buffered;
    private final int viewWidth;
    private final int viewHeight;
    /**
     * Map pixel shown at the top-left of the view.
     */
    private int offsetX;
    private int offsetY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Offset the buffer contents currently match; refresh compares it with offsetX and offsetY.
     */
    private int lastOffsetX;
    private int lastOffsetY;
    /**
     * Set by setTile; makes the next refresh treat the whole view as newly exposed.
     */
    private boolean tilesDirty;
    public int columns;
    public int rows;
    /**
     * Row-major map of columns * rows entries, index y * columns + x.
     */
    private short[] tileIndices;
    private final boolean retainSource;
    private Image tileSheet;
    /**
     * Top-left pixel in the sheet of each 0-based tile number; char keeps these in 0 to 65535.
     */
    private char[] sheetX;
    private char[] sheetY;
    private int tileWidth;
    private int tileHeight;
    private boolean paused;

    public static TileScroller create(int width, int height) {
        return new TileScroller(true, false, width, height);
    }

    private TileScroller(boolean buffered, boolean retainSource, int viewWidth, int viewHeight) {
        this.buffered = buffered;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        if (buffered && buffer == null) {
            System.gc();
            buffer = Image.createImage(viewWidth, viewHeight);
            bufferGraphics = buffer.getGraphics();
        }
        this.retainSource = retainSource;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Without a buffer nothing is drawn; create always builds a buffered scroller.
     */
    public final void paint(Graphics graphics) {
        if (buffered) {
            paintBuffer(graphics);
        }
    }

    private void paintBuffer(Graphics graphics) {
        refresh();
        drawWrapped(graphics);
    }

    // The buffer is used as a wrap-around ring, so it is drawn in up to four pieces.
    private void drawWrapped(Graphics graphics) {
        // Example with viewWidth 240 and offsetX 300: x is 60, so buffer column 60 holds map
        // column 300; buffer columns 60 to 239 go to screen 0 and columns 0 to 59 to screen 180.
        int x = offsetX % viewWidth;
        int y = offsetY % viewHeight;
        if (x == 0) {
            if (y == 0) {
                BaseCanvas.drawImageRegion(buffer, 0, 0, viewWidth, viewHeight, graphics, 0, 0);
                return;
            }
            int bottomH = viewHeight - y;
            BaseCanvas.drawImageRegion(buffer, 0, y, viewWidth, bottomH, graphics, 0, 0);
            BaseCanvas.drawImageRegion(buffer, 0, 0, viewWidth, y, graphics, 0, bottomH);
            return;
        }
        if (y == 0) {
            int rightW = viewWidth - x;
            BaseCanvas.drawImageRegion(buffer, x, 0, rightW, viewHeight, graphics, 0, 0);
            BaseCanvas.drawImageRegion(buffer, 0, 0, x, viewHeight, graphics, rightW, 0);
            return;
        }
        int bottomH = viewHeight - y;
        int rightW = viewWidth - x;
        BaseCanvas.drawImageRegion(buffer, x, y, rightW, bottomH, graphics, 0, 0);
        BaseCanvas.drawImageRegion(buffer, 0, y, x, bottomH, graphics, rightW, 0);
        BaseCanvas.drawImageRegion(buffer, x, 0, rightW, y, graphics, 0, bottomH);
        BaseCanvas.drawImageRegion(buffer, 0, 0, x, y, graphics, rightW, bottomH);
    }

    private void refresh() {
        if (tilesDirty) {
            tilesDirty = false;
            // Placing the last offset one full view away makes dx and dy equal the view size, so
            // the whole buffer is redrawn.
            lastOffsetX = this.offsetX - viewWidth;
            lastOffsetY = this.offsetY - viewHeight;
        }
        if (lastOffsetX == this.offsetX && lastOffsetY == this.offsetY) {
            return;
        }
        int x = this.offsetX;
        // Example with viewWidth 240, moving right from 100 to 130: dx is 30 and x becomes 340,
        // the strip of map columns 340 to 369 just exposed at the right edge; moving left, the
        // strip starts at the new offset.
        int dx = Math.min(viewWidth, Math.abs(lastOffsetX - this.offsetX));
        if (lastOffsetX < this.offsetX) {
            x += viewWidth - dx;
        }
        lastOffsetX = this.offsetX;
        int y = this.offsetY;
        int dy = Math.min(viewHeight, Math.abs(lastOffsetY - this.offsetY));
        if (lastOffsetY < this.offsetY) {
            y += viewHeight - dy;
        }
        lastOffsetY = this.offsetY;
        // A full move is redrawn in one call rather than as two overlapping full-size strips.
        if (dx == viewWidth && dy == viewHeight) {
            paintDirty(this.offsetX, this.offsetY, dx, dy);
            return;
        }
        // The column strip spans the full view height and the row strip the full width, so their
        // corner is drawn twice when both move.
        if (dx > 0) {
            paintDirty(x, this.offsetY, dx, viewHeight);
        }
        if (dy > 0) {
            paintDirty(this.offsetX, y, viewWidth, dy);
        }
    }

    private void paintDirty(int x, int y, int width, int height) {
        // Splits the map rectangle where it crosses the ring edge: map coordinates keep running
        // while buffer coordinates restart at 0. Example with viewWidth 240, x 470, width 30: sx
        // 230, overX 20, fitW 10, so map 470 to 479 goes to buffer 230 and map 480 to 499 to
        // buffer 0.
        int sx = x % viewWidth;
        int sy = y % viewHeight;
        int overX = sx + width - viewWidth;
        int overY = sy + height - viewHeight;
        if (overX <= 0) {
            if (overY <= 0) {
                drawTiles(bufferGraphics, x, y, sx, sy, width, height);
                return;
            }
            int fitH = height - overY;
            drawTiles(bufferGraphics, x, y, sx, sy, width, fitH);
            drawTiles(bufferGraphics, x, y + fitH, sx, 0, width, overY);
            return;
        }
        int fitW = width - overX;
        if (overY <= 0) {
            drawTiles(bufferGraphics, x, y, sx, sy, fitW, height);
            drawTiles(bufferGraphics, x + fitW, y, 0, sy, overX, height);
            return;
        }
        int fitH = height - overY;
        drawTiles(bufferGraphics, x, y, sx, sy, fitW, fitH);
        int y2 = y + fitH;
        drawTiles(bufferGraphics, x, y2, sx, 0, fitW, overY);
        int x2 = x + fitW;
        drawTiles(bufferGraphics, x2, y2, 0, 0, overX, overY);
        // The remaining top-right piece, back at the original y.
        drawTiles(bufferGraphics, x2, y2 - fitH, 0, sy, overX, fitH);
    }

    /**
     * bufferX and bufferY are where map point x, y lands in the buffer. While paused or before setup the
     * area keeps its old pixels, and since refresh has already recorded the offset it is not
     * redrawn later unless setTile marks the map dirty.
     */
    private void drawTiles(Graphics graphics, int x, int y, int bufferX, int bufferY, int width, int height) {
        if (!paused && tileIndices != null) {
            drawTileRegion(graphics, x, y, bufferX, bufferY, width, height);
        }
    }

    // Each map entry holds the drawRegion transform in the top 4 bits and a 1-based tile number in the low 12 bits.
    private void drawTileRegion(Graphics graphics, int x, int y, int bufferX, int bufferY, int width, int height) {
        // Example with tileWidth 16, x 20, width 30: lastCol is 3, extraCols 2, startX 4 and
        // lastRemX 14, so the first tile skips 4 pixels and the last keeps only map pixels 48 and
        // 49.
        int lastCol;
        // Tiles are walked backwards from the bottom-right one; extraCols and extraRows are one less
        // than the tile span.
        int extraCols = (lastCol = (x + width - 1) / tileWidth) - x / tileWidth;
        int lastRow = (y + height - 1) / tileHeight;
        int index = lastCol + lastRow * columns;
        int extraRows = lastRow - y / tileHeight;
        int startX = x % tileWidth;
        int startY = y % tileHeight;
        int lastRemX;
        // Pixels to crop from the right of the last column, made non-negative because Java's
        // remainder keeps the dividend's sign.
        if ((lastRemX = -(startX + width) % tileWidth) < 0) {
            lastRemX += tileWidth;
        }
        int lastRemY;
        if ((lastRemY = -(startY + height) % tileHeight) < 0) {
            lastRemY += tileHeight;
        }
        // Buffer position of the uncropped top-left corner of the bottom-right tile.
        int destX = bufferX - startX + tileWidth * extraCols;
        int destY = bufferY - startY + tileHeight * extraRows;
        for (int row = extraRows; row >= 0; row--) {
            for (int col = extraCols; col >= 0; col--) {
                short entry;
                int flags = (entry = tileIndices[index--]) >> 12;
                int tileNum;
                // Tile number 0 leaves the buffer pixels underneath unchanged.
                if ((tileNum = entry & 0xFFF) > 0) {
                    tileNum--;
                    int offX = 0;
                    int offY = 0;
                    int cropRight = 0;
                    int cropBottom = 0;
                    if (col == 0) {
                        offX = startX;
                    }
                    if (col == extraCols) {
                        cropRight = lastRemX;
                    }
                    if (row == 0) {
                        offY = startY;
                    }
                    if (row == extraRows) {
                        cropBottom = lastRemY;
                    }
                    // Crops are measured on screen; when the tile is flipped the matching source
                    // side is the opposite one, so left and right or top and bottom are exchanged
                    // before cutting the sheet region.
                    int left = offX;
                    if ((flags & 2) != 0) { // H-flip: swap left/right
                        int tmp = left;
                        left = cropRight;
                        cropRight = tmp;
                    }
                    int top = offY;
                    if ((flags & 1) != 0) { // V-flip: swap top/bottom
                        int tmp = top;
                        top = cropBottom;
                        cropBottom = tmp;
                    }
                    if (!retainSource) {
                        // The destination shifts by the leading crop.
                        graphics.drawRegion(tileSheet, sheetX[tileNum] + left, sheetY[tileNum] + top,
                                tileWidth - left - cropRight, tileHeight - top - cropBottom, flags,
                                destX + offX, destY + offY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Moves one tile left for the next, earlier column.
                destX -= tileWidth;
            }
            // The inner loop stepped index back extraCols + 1 cells; this returns to the last
            // column and moves up one map row.
            index += 1 + extraCols - columns;
            // Restores destX to the last column for the next row up.
            destX += tileWidth * (extraCols + 1);
            destY -= tileHeight;
        }
    }

    /**
     * Tiles are numbered row by row across the sheet; a 128 by 64 sheet with 16 by 16 tiles gives
     * 32 tiles, so map entries 1 to 32 are valid. tilesDirty is left as is, so the buffer is only
     * fully redrawn after a setTile call or a full-view move.
     */
    public final void setup(int columns, int rows, Image tileSheet, int tileWidth, int tileHeight) {
        // Drops the previous map and sheet before the new arrays are allocated.
        release();
        this.columns = columns;
        this.rows = rows;
        tileIndices = new short[columns * rows];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        int width = tileSheet.getWidth();
        int height = tileSheet.getHeight();
        int tileCount = width / this.tileWidth * (height / this.tileHeight);
        int maxX = width - this.tileWidth;
        int maxY = height - this.tileHeight;
        if (retainSource) {
            return;
        } else {
            this.tileSheet = tileSheet;
            sheetX = new char[tileCount];
            sheetY = new char[tileCount];
        }
        int index = 0;
        for (int y = 0; y <= maxY; y += this.tileHeight) {
            for (int x = 0; x <= maxX; x += this.tileWidth) {
                sheetX[index] = (char) x;
                sheetY[index] = (char) y;
                index++;
            }
        }
    }

    private void release() {
        tileIndices = null;
        if (!retainSource) {
            tileSheet = null;
            sheetX = null;
            sheetY = null;
        }
        System.gc();
    }

    public final void setTile(int x, int y, int tile) {
        // The buffer is not touched here; the change appears when the next paint redraws the whole
        // view because of tilesDirty.
        tileIndices[y * columns + x] = (short) tile;
        tilesDirty = true;
    }
}
