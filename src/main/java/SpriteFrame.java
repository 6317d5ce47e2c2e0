/*
 * Holds one rectangle of a shared sprite sheet together with its placement data; setFrame fills it
 * from a ten-value short array in a fixed order, and drawFrame draws it relative to a given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    private Image sheet;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short hotspotX;
    public short hotspotY;
    public short delayTicks;
    public short frameIndex;
    public short sourceX;
    public short sourceY;

    public SpriteFrame(Image sheet)
    {
        this.sheet = sheet;
    }

    public final void setFrame(short[] values)
    {
        offsetX = values[0];
        offsetY = values[1];
        sourceX = values[2];
        sourceY = values[3];
        width = values[4];
        height = values[5];
        hotspotX = values[6];
        hotspotY = values[7];
        delayTicks = values[8];
        frameIndex = values[9];
    }

    public final void drawFrame(Graphics g, int x, int y, int flags)
    {
        // Transform bit 2 mirrors horizontally and bit 1 flips vertically, so the offset is
        // mirrored too; for example, offsetX 3 and width 10 put the left edge at x - 13.
        int drawX = x + ((flags & 2) == 0 ? offsetX : -(offsetX + width));
        int drawY = y + ((flags & 1) == 0 ? offsetY : -(offsetY + height));
        if (width <= 0 || height <= 0)
            return;
        g.drawRegion(sheet, sourceX, sourceY, width, height, flags, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
}
