/*
 * Renders a tile map through an off-screen image exactly one view in size, used as a wrapping ring
 * buffer. initTiles sizes the cell grid and cuts the sheet into tile positions, setCell fills
 * cells and marks the map dirty, and setOffset moves the view. Each paint runs updateScroll, which
 * redraws into the cache only the strips exposed since the last paint, or the whole view after a
 * cell change, through redrawRegion, drawCells and drawCellRegion. paintWrapped then copies the
 * cache to the screen. initTiles has to run before setCell or any tile drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
    /**
     * Paint draws only when this is true; create always passes true, which also makes the
     * constructor allocate the cache.
     */
    private final boolean buffered;
    private final int viewWidth;
    private final int viewHeight;
    private int offsetX;
    private int offsetY;
    private Image cache;
    private Graphics cacheGraphics;
    /**
     * World offset that the cache content was last brought up to date with; updateScroll compares
     * it to the current offset to find the newly exposed strips.
     */
    private int scrolledX;
    private int scrolledY;
    /**
     * Set by every setCell call, so the next updateScroll redraws the whole view; many cell edits
     * before one paint cost a single full redraw.
     */
    private boolean cellsDirty;
    public int columns;
    private short[] cells;
    /**
     * When true, initTiles keeps no sheet data and drawCellRegion issues no draws; create always
     * passes false.
     */
    private final boolean direct;
    private Image sheet;
    /**
     * Top-left pixel of each sheet tile, indexed by the cell value minus one; char keeps the
     * coordinates unsigned, up to 65535.
     */
    private char[] sheetX;
    private char[] sheetY;
    private int sheetTileWidth;
    private int sheetTileHeight;
    private boolean hidden;

    public static TiledBackground create(int width, int height)
    {
        return new TiledBackground(true, false, width, height);
    }

    private TiledBackground(boolean buffered, boolean direct, int width, int height)
    {
        this.buffered = buffered;
        viewWidth = width;
        viewHeight = height;
        if (buffered && cache == null)
        {
            cache = Image.createImage(width, height);
            cacheGraphics = cache.getGraphics();
        }
        this.direct = direct;
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public final void paint(Graphics g)
    {
        if (buffered)
            paintScrolled(g);
    }

    private void paintScrolled(Graphics g)
    {
        updateScroll();
        paintWrapped(g);
    }

    // The cache is used as a ring buffer, so it is drawn in up to four wrapped pieces.
    private void paintWrapped(Graphics g)
    {
        int mx;
        // Example with viewWidth 100 and offsetX 130: mx is 30, so cache columns 30 to 99 fill
        // screen columns 0 to 69 and cache columns 0 to 29 fill columns 70 to 99.
        int my = (offsetY % viewHeight);
        if ((mx = (offsetX % viewWidth)) == 0)
        {
            if (my == 0)
            {
                BaseCanvas.drawImageRegion(cache, 0, 0, viewWidth, viewHeight, g, 0, 0);
                return;
            }
            int rh = viewHeight - my;
            BaseCanvas.drawImageRegion(cache, 0, my, viewWidth, rh, g, 0, 0);
            BaseCanvas.drawImageRegion(cache, 0, 0, viewWidth, my, g, 0, rh);
            return;
        }
        if (my == 0)
        {
            int rw = viewWidth - mx;
            BaseCanvas.drawImageRegion(cache, mx, 0, rw, viewHeight, g, 0, 0);
            BaseCanvas.drawImageRegion(cache, 0, 0, mx, viewHeight, g, rw, 0);
            return;
        }

        int rh = viewHeight - my;
        int rw = viewWidth - mx;
        BaseCanvas.drawImageRegion(cache, mx, my, rw, rh, g, 0, 0);
        BaseCanvas.drawImageRegion(cache, 0, my, mx, rh, g, rw, 0);
        BaseCanvas.drawImageRegion(cache, mx, 0, rw, my, g, 0, rh);
        BaseCanvas.drawImageRegion(cache, 0, 0, mx, my, g, rw, rh);
    }

    // Redraws only the strips of the cache that came into view since the last paint.
    private void updateScroll()
    {
        if (cellsDirty)
        {
            // Placing the last position one full view behind makes both strip sizes below reach
            // viewWidth and viewHeight, which sends control to the full redraw branch.
            cellsDirty = false;
            scrolledX = offsetX - viewWidth;
            scrolledY = offsetY - viewHeight;
        }
        if (scrolledX == offsetX && scrolledY == offsetY)
            return;
        int srcX = offsetX;
        // Example with viewWidth 100, scrolling from x 40 to 50: w is 10, and since the view moved
        // right, srcX becomes 140, the world strip 140 to 149 at the new right edge; moving left
        // keeps srcX at the offset, the new left edge.
        int w = Math.min(viewWidth, Math.abs(scrolledX - offsetX));
        if (scrolledX < offsetX)
            srcX += viewWidth - w;
        scrolledX = offsetX;
        int srcY = offsetY;
        int h = Math.min(viewHeight, Math.abs(scrolledY - offsetY));
        if (scrolledY < offsetY)
            srcY += viewHeight - h;
        scrolledY = offsetY;
        if (w == viewWidth && h == viewHeight)
        {
            redrawRegion(offsetX, offsetY, w, h);
            return;
        }
        // The column strip spans the full height and the row strip the full width, so the corner
        // where they meet is drawn twice.
        if (w > 0)
            redrawRegion(srcX, offsetY, w, viewHeight);
        if (h > 0)
            redrawRegion(offsetX, srcY, viewWidth, h);
    }

    private void redrawRegion(int x, int y, int width, int height)
    {
        // World coordinates map to cache positions by modulo, and overX and overY measure how far
        // the area runs past the cache's right and bottom edges, where it wraps to 0. Example with
        // viewWidth 100, x 195 and width 10: srcX is 95 and overX is 5, so world 195 to 199 goes
        // to cache 95 to 99 and world 200 to 204 goes to cache 0 to 4.
        int srcX = x % viewWidth;
        int srcY = y % viewHeight;
        int overX = srcX + width - viewWidth;
        int overY = srcY + height - viewHeight;
        if (overX <= 0)
        {
            if (overY <= 0)
            {
                drawCells(cacheGraphics, x, y, srcX, srcY, width, height);
                return;
            }
            int visibleH = height - overY;
            drawCells(cacheGraphics, x, y, srcX, srcY, width, visibleH);
            drawCells(cacheGraphics, x, y + visibleH, srcX, 0, width, overY);
            return;
        }
        else
        {
            int visibleW = width - overX;
            if (overY <= 0)
            {
                drawCells(cacheGraphics, x, y, srcX, srcY, visibleW, height);
                drawCells(cacheGraphics, x + visibleW, y, 0, srcY, overX, height);
                return;
            }
            int visibleH = height - overY;
            // Four pieces in turn: the part before both edges, the part past the bottom edge, the
            // part past both edges, and the part past only the right edge.
            drawCells(cacheGraphics, x, y, srcX, srcY, visibleW, visibleH);
            int newY = y + visibleH;
            drawCells(cacheGraphics, x, newY, srcX, 0, visibleW, overY);
            int newX = x + visibleW;
            drawCells(cacheGraphics, newX, newY, 0, 0, overX, overY);
            drawCells(cacheGraphics, newX, newY - visibleH, 0, srcY, overX, visibleH);
            return;
        }
    }

    private void drawCells(Graphics g, int x, int y, int cacheX, int cacheY, int width, int height)
    {
        if (!hidden && cells != null)
            drawCellRegion(g, x, y, cacheX, cacheY, width, height);
    }

    /**
     * Walks the covered cells from the bottom-right one back to the top-left, so index and destX
     * count down.
     */
    private void drawCellRegion(Graphics g, int x, int y, int cacheX, int cacheY, int width, int height)
    {
        int maxColumn;
        // extraColumns and extraRows are the number of cells covered minus one in each direction.
        int extraColumns = (maxColumn = ((x + width) - 1) / sheetTileWidth) - x / sheetTileWidth;
        int maxRow = ((y + height) - 1) / sheetTileHeight;
        int index = maxColumn + maxRow * columns;
        int extraRows = maxRow - y / sheetTileHeight;
        // Example with 16-pixel tiles, x 20 and width 30: columns 1 to 3 are covered, so
        // extraColumns is 2 and startX is 4; the first tile loses 4 pixels on the left and the
        // last keeps only its pixels 0 and 1.
        int startX = x % sheetTileWidth;
        int startY = y % sheetTileHeight;
        int rightOverX;
        // In the example, -(34) % 16 is -2 in Java, and the correction makes rightOverX 14, the
        // pixels cut from the right of the last column.
        if ((rightOverX = -(startX + width) % sheetTileWidth) < 0)
            rightOverX += sheetTileWidth;
        int bottomOverY;
        if ((bottomOverY = -(startY + height) % sheetTileHeight) < 0)
            bottomOverY += sheetTileHeight;
        // The leftmost covered tile starts startX pixels left of cacheX; cropLeft later moves its
        // draw back onto cacheX.
        int destX = cacheX - startX + sheetTileWidth * extraColumns;
        int destY = cacheY - startY + sheetTileHeight * extraRows;
        for (int rowIndex = extraRows; rowIndex >= 0; rowIndex--)
        {
            for (int columnIndex = extraColumns; columnIndex >= 0; columnIndex--)
            {
                // Upper bits hold the transform flags, the low 12 bits the sheet tile number plus one.
                short tile = cells[index--];
                int flags = tile >> 12;
                int cell;
                // Zero means an empty cell, which is skipped but still advances destX.
                if ((cell = tile & 4095) > 0)
                {
                    cell--;
                    int cropLeft = 0;
                    int cropTop = 0;
                    int cropRight = 0;
                    int cropBottom = 0;
                    if (columnIndex == 0)
                        cropLeft = startX;
                    if (columnIndex == extraColumns)
                        cropRight = rightOverX;
                    if (rowIndex == 0)
                        cropTop = startY;
                    if (rowIndex == extraRows)
                        cropBottom = bottomOverY;
                    // Mirrored tiles crop the opposite side of the source image.
                    int sourceCropLeft = cropLeft;
                    if ((flags & 2) != 0)
                    {
                        int temp = sourceCropLeft;
                        sourceCropLeft = cropRight;
                        cropRight = temp;
                    }
                    int sourceCropTop = cropTop;
                    if ((flags & 1) != 0)
                    {
                        int temp = sourceCropTop;
                        sourceCropTop = cropBottom;
                        cropBottom = temp;
                    }
                    // Width and height shrink by both crops and the target moves by the
                    // screen-side crops, so no pixel lands outside the requested area of the
                    // cache.
                    if (!direct)
                        g.drawRegion(sheet, sheetX[cell] + sourceCropLeft, sheetY[cell] + sourceCropTop, sheetTileWidth - sourceCropLeft - cropRight, sheetTileHeight - sourceCropTop - cropBottom, flags, destX + cropLeft, destY + cropTop, Graphics.TOP | Graphics.LEFT);
                }
                destX -= sheetTileWidth;
            }
            // After the inner loop, index sits one cell left of the row's first covered cell; this
            // step lands it on the last covered cell of the row above.
            index += 1 + extraColumns - columns;
            // Puts destX back on the rightmost covered column for the next row up.
            destX += sheetTileWidth * (extraColumns + 1);
            destY -= sheetTileHeight;
        }
    }

    public final void initTiles(int columns, int rows, Image sheet, int tileWidth, int tileHeight)
    {
        // Drops the previous grid and sheet data; the new cells array starts all zero, so every
        // cell is empty until setCell fills it.
        clearTiles();
        this.columns = columns;
        cells = new short[columns * rows];
        sheetTileWidth = tileWidth;
        sheetTileHeight = tileHeight;
        int width = sheet.getWidth();
        int height = sheet.getHeight();
        // Only whole tiles count: a 64 by 32 sheet with 16-pixel tiles gives 8, and partial tiles
        // at the right or bottom edge are skipped because the loops stop at maxX and maxY.
        int tiles = width / sheetTileWidth * (height / sheetTileHeight);
        int maxX = width - sheetTileWidth;
        int maxY = height - sheetTileHeight;
        if (direct)
            return;
        this.sheet = sheet;
        sheetX = new char[tiles];
        sheetY = new char[tiles];
        int index = 0;
        // Positions fill row by row; with a 64-pixel-wide sheet and 16-pixel tiles, cell value 6
        // means tile 5, which sits at x 16, y 16.
        for (int y = 0; y <= maxY; y += sheetTileHeight)
        {
            for (int x = 0; x <= maxX; x += sheetTileWidth)
            {
                sheetX[index] = (char) x;
                sheetY[index++] = (char) y;
            }
        }
    }

    private void clearTiles()
    {
        cells = null;
        if (direct)
            return;
        sheet = null;
        sheetX = null;
        sheetY = null;
    }

    public final void setCell(int column, int row, int tile)
    {
        // Needs initTiles first, since cells is null until then; the cast keeps only the low 16
        // bits of tile, the layout that drawCellRegion decodes.
        cells[row * columns + column] = (short) tile;
        cellsDirty = true;
    }
}
