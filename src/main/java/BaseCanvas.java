import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas's base: the game loop, keys, text, sprites, resources, records and drawing
 * helpers that GameScreen calls.
 */
public abstract class BaseCanvas extends Canvas {
    public boolean soundEnabled;
    public SoundPlayer soundPlayer;
    /** Sound type per resource index (1 = wav, 2 = mp3, 7 = ringing tone, 8 = tone sequence, other = midi). */
    public byte[] soundTypeTable = new byte[1024];

    public byte[] readSoundData(int id) {
        return null;
    }

    /** SoundPlayer calls this before it reads soundEnabled and after it changes it; nothing else needs it. */
    public void updateSoundMenu(boolean changed) {
    }

    /** Draws region (sx, sy, w, h) of src untransformed with its top left corner at (dx, dy). */
    public static void drawImageRegion(Image src, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
        if (w > 0 && h > 0)
            g.drawRegion(src, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
