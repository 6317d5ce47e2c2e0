import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas's base: the game loop, keys, text, sprites, resources, records and drawing
 * helpers that GameScreen calls.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public boolean soundEnabled;
    public SoundPlayer soundPlayer;
    /** Sound type per resource index (1 = wav, 2 = mp3, 7 = ringing tone, 8 = tone sequence, other = midi). */
    public byte[] soundTypeTable = new byte[1024];

    // ---------------------------------------------------------------------------------------
    // Loop and lifecycle
    // ---------------------------------------------------------------------------------------

    public MIDlet midlet;
    /** Milliseconds since the previous tick: GameScreen's time step. */
    public int deltaMillis;
    /**
     * Milliseconds per tick; the loop sleeps what the tick's work left of it. The game counts
     * time in ticks as well as in milliseconds (a race clock adds 6 hundredths a tick), so a tick
     * lasts about 60 ms.
     */
    public int frameDelay = 60;
    /**
     * Set right after a slow load (40 before the start-up loading, 10 after reloading the sounds,
     * 100 after a font, an image or music). The next tick's deltaMillis is capped at this value,
     * so that animations do not jump over the stall, and then it goes back to 0.
     */
    public int loadDelay;

    private volatile boolean running;
    private volatile Thread thread;
    private long lastTick;
    // Where tick() renders while the canvas is not shown (headless tests, paused MIDlet).
    private Image offscreen;

    protected BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // One type byte per sound index, from resource (7 << 10) | 1023; missing means all midi.
        byte[] types = readResource(7 << 10 | 1023);
        if (types != null)
            System.arraycopy(types, 0, soundTypeTable, 0, Math.min(types.length, soundTypeTable.length));
    }

    public abstract void render(Graphics g);

    public abstract void updateFrame();

    /** Map-loader callback: the tile sheet image and tile size of the layer that follows. */
    public abstract void setTileSheet(int imageId, int tileW, int tileH);

    /** Map-loader callback: creates the layer. */
    public abstract void buildLayer(int layerColumns, int layerRows);

    /** Map-loader callback: one cell of the layer built last. */
    public abstract void setLayerTile(int x, int y, int tile);

    /**
     * 0 = start the game thread, 1 = paused, 2 = resumed, 3 = destroyed. GameScreen overrides
     * this and calls it last. The loop keeps running while paused: the game shows its own pause
     * menu, which needs ticks and keys to be left.
     */
    public void setPhase(int phase) {
        if (phase == 0 || phase == 2) {
            Thread t = thread;
            if (t == null || !t.isAlive()) {
                running = true;
                lastTick = 0;
                t = new Thread(this);
                thread = t;
                t.start();
            }
        } else if (phase == 1) {
            if (soundPlayer != null)
                soundPlayer.stop();
        } else if (phase == 3) {
            stopLoop();
            if (soundPlayer != null)
                soundPlayer.release();
        }
    }

    /** 3 = leave the game. */
    public void performAction(int action) {
        if (action == 3) {
            setPhase(3);
            midlet.notifyDestroyed();
        }
    }

    public void run() {
        try {
            while (running && thread == Thread.currentThread()) {
                long start = System.currentTimeMillis();
                tick();
                long wait = frameDelay - (System.currentTimeMillis() - start);
                Thread.sleep(wait < 1 ? 1 : wait);
            }
        } catch (InterruptedException e) {
        } catch (Throwable t) {
            // A fault ends the loop, printed so that it is seen.
            t.printStackTrace();
        }
    }

    /**
     * Ends the game thread after its current tick. Called from another thread, it waits for that
     * tick to end; on the game thread itself it cannot wait.
     */
    public void stopLoop() {
        Thread t = thread;
        running = false;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /** One iteration of the loop without the sleep, timed by the clock. */
    public void tick() {
        long now = System.currentTimeMillis();
        int dt = lastTick == 0 ? 0 : (int) (now - lastTick);
        lastTick = now;
        tick(dt);
    }

    /** One iteration of the loop with a time step of dt milliseconds. */
    public void tick(int dt) {
        if (dt < 0)
            dt = 0;
        if (loadDelay > 0) {
            if (dt > loadDelay)
                dt = loadDelay;
            loadDelay = 0;
        }
        deltaMillis = dt;
        updateFrame();
        if (isShown()) {
            repaint();
            serviceRepaints();
        } else {
            // Not on screen, so paint would not run; render still runs, as it polls keys.
            if (offscreen == null)
                offscreen = Image.createImage(128, 128);
            render(offscreen.getGraphics());
        }
        if (soundPlayer != null)
            soundPlayer.run();
        // Released keys were kept for this tick to see; now they go, and with the last of them
        // anyKeyPressed.
        synchronized (keyLock) {
            keyState &= ~releasedKeys;
            releasedKeys = 0;
            if (keyState == 0)
                anyKeyPressed = false;
        }
    }

    protected void paint(Graphics g) {
        render(g);
    }

    // ---------------------------------------------------------------------------------------
    // Keys: bit 1 up, 2 left, 5 right, 6 down, 8 fire, 16 + d digit d, 27 left soft, 29 right
    // soft, 10 clear.
    // ---------------------------------------------------------------------------------------

    public boolean anyKeyPressed;
    private int keyState;
    private int releasedKeys;
    private final Object keyLock = new Object();

    protected boolean isKeyPressed(byte index) {
        return (getKeyState() & (1 << index)) != 0;
    }

    public int getKeyState() {
        synchronized (keyLock) {
            return keyState;
        }
    }

    /** Clears every key, so that a press is handled once. */
    public void resetKeys() {
        synchronized (keyLock) {
            keyState = 0;
            releasedKeys = 0;
            anyKeyPressed = false;
        }
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        synchronized (keyLock) {
            anyKeyPressed = true;
            if (index >= 0) {
                keyState |= 1 << index;
                releasedKeys &= ~(1 << index);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0)
            return;
        // The bit stays set until the end of the next tick, so a short tap is not lost.
        synchronized (keyLock) {
            releasedKeys |= 1 << index;
        }
    }

    // Digits first, so that '2' is never read as UP; then MicroEmulator's codes; then the game
    // action, whose values UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 are the bit indices.
    private int keyIndex(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9')
            return 16 + keyCode - '0';
        switch (keyCode) {
            case -1:
                return UP;
            case -2:
                return DOWN;
            case -3:
                return LEFT;
            case -4:
                return RIGHT;
            case -5:
                return FIRE;
            case -6:
                return 27;
            case -7:
                return 29;
            case -8:
                return 10;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (RuntimeException e) {
        }
        if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE)
            return action;
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    private String[] strings = new String[0];
    private SpriteFrame[] font;
    private int fontHeight;

    /** String table: short count, then count strings in DataInputStream.readUTF format. */
    public void loadLanguage(int id) {
        byte[] data = readResource(id);
        if (data == null) {
            strings = new String[0];
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++)
                table[i] = in.readUTF();
            strings = table;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getString(int n) {
        if (n < 0 || n >= strings.length || strings[n] == null)
            return "";
        return strings[n];
    }

    public void setFont(SpriteFrame[] font) {
        this.font = font;
        fontHeight = 0;
        if (font != null) {
            for (int i = 0; i < font.length; i++) {
                if (font[i].height > fontHeight)
                    fontHeight = font[i].height;
            }
        }
    }

    public int getFontHeight() {
        return fontHeight;
    }

    /** Frame c - 32 is the glyph of c; chars without a glyph advance like a space. */
    public int charWidth(char c) {
        if (font == null)
            return 0;
        int n = c - 32;
        if (n > 0 && c <= 127 && n < font.length)
            return font[n].width + 1;
        int space = font.length > 0 ? font[0].width : 0;
        return space == 0 ? 3 : space + 1;
    }

    public int measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += charWidth(s.charAt(i));
        return width;
    }

    /** anchor: LEFT, HCENTER or RIGHT with TOP, BOTTOM or BASELINE (as BOTTOM); 0 = TOP | LEFT. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (font == null)
            return;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= measureText(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= measureText(s);
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= fontHeight;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int n = c - 32;
            if (n > 0 && c <= 127 && n < font.length)
                font[n].drawFrame(g, x, y, 0);
            x += charWidth(c);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sprites and animation
    // ---------------------------------------------------------------------------------------

    /** Movement of the steps passed by the last advanceAnimation call. */
    public int animDx;
    public int animDy;

    // Bank images and tile sheets by id, bank animation tables by bank id, pinned ids.
    private Hashtable imageCache = new Hashtable();
    private Hashtable animCache = new Hashtable();
    private Hashtable pinned = new Hashtable();

    // Per slot: the animation ({loop, then frame, duration, dx, dy per step}), current step, ms in
    // that step, ms since setAnimation, and whether setFrame holds it / it has ended.
    private short[][] slotAnim = new short[1024][];
    private int[] slotStep = new int[1024];
    private int[] slotStepTime = new int[1024];
    private int[] slotElapsed = new int[1024];
    private boolean[] slotHeld = new boolean[1024];
    private boolean[] slotEnded = new boolean[1024];

    /**
     * Sprite set: short imageId, short count, count x 10 shorts (SpriteFrame.setFrame order). Null
     * if the set or its image is missing.
     */
    public SpriteFrame[] loadSpriteSet(int id) {
        byte[] data = readResource(id);
        if (data == null)
            return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int imageId = in.readUnsignedShort();
            SpriteFrame[] set = new SpriteFrame[in.readShort()];
            Image image = (Image) imageCache.get(new Integer(imageId));
            if (image == null)
                image = loadImage(imageId);
            if (image == null)
                return null;
            short[] values = new short[10];
            for (int i = 0; i < set.length; i++) {
                for (int j = 0; j < 10; j++)
                    values[j] = in.readShort();
                set[i] = new SpriteFrame(image);
                set[i].setFrame(values);
            }
            return set;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Caches bank's image (resource bank) and animation table (resource bank + 2). */
    public void loadSpriteImage(int bank) {
        Integer key = new Integer(bank);
        if (animCache.containsKey(key))
            return;
        Image image = loadImage(bank);
        if (image != null)
            imageCache.put(key, image);
        animCache.put(key, loadAnimations(bank + 2));
    }

    // short animCount; per animation short stepCount, short loop, stepCount x (frame, ms, dx, dy).
    private short[][] loadAnimations(int id) {
        byte[] data = readResource(id);
        if (data == null)
            return new short[0][];
        short[][] anims = new short[0][];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            anims = new short[in.readShort()][];
            for (int a = 0; a < anims.length; a++) {
                short[] anim = new short[1 + 4 * in.readShort()];
                for (int i = 0; i < anim.length; i++)
                    anim[i] = in.readShort();
                anims[a] = anim;
            }
        } catch (IOException e) {
            // A truncated table keeps the animations read so far.
            e.printStackTrace();
        }
        return anims;
    }

    /** Pinned banks survive clearUnpinnedCaches(). */
    public void setImageCached(int bank, boolean keep) {
        if (keep)
            pinned.put(new Integer(bank), Boolean.TRUE);
        else
            pinned.remove(new Integer(bank));
    }

    /** Draws item n of set; bank is the bank whose image the set is bound to. */
    public void drawSprite(Graphics g, SpriteFrame[] set, int bank, int n, int x, int y, int flags) {
        if (set != null && n >= 0 && n < set.length)
            set[n].drawFrame(g, x, y, flags);
    }

    /** Draws the frame of the current step of slot's animation. */
    public void drawSprite(Graphics g, SpriteFrame[] set, int slot, int x, int y, int flags) {
        short[] anim = slotAnim[slot];
        int step = slotStep[slot];
        if (anim != null && step >= 0 && 1 + 4 * step < anim.length)
            drawSprite(g, set, 0, anim[1 + 4 * step], x, y, flags);
    }

    public void setAnimation(int slot, int bank, int anim) {
        Integer key = new Integer(bank);
        // Normally loaded before; if not, it is loaded here (unpinned).
        if (!animCache.containsKey(key))
            loadSpriteImage(bank);
        short[][] anims = (short[][]) animCache.get(key);
        slotAnim[slot] = anim >= 0 && anim < anims.length ? anims[anim] : null;
        slotStep[slot] = 0;
        slotStepTime[slot] = 0;
        slotElapsed[slot] = 0;
        slotHeld[slot] = false;
        slotEnded[slot] = false;
    }

    /**
     * Adds dt ms and passes the steps whose durations are used up, leaving their movement summed
     * in animDx, animDy. Returns false once a non-looping animation has ended (it then keeps
     * showing its last step) or when the slot has no animation; a held slot returns true.
     */
    public boolean advanceAnimation(int slot, int dt) {
        animDx = 0;
        animDy = 0;
        short[] anim = slotAnim[slot];
        if (anim == null || anim.length < 5)
            return false;
        slotElapsed[slot] += dt;
        if (slotHeld[slot])
            return true;
        if (slotEnded[slot])
            return false;
        int steps = (anim.length - 1) / 4;
        slotStepTime[slot] += dt;
        while (true) {
            int base = 1 + 4 * slotStep[slot];
            // At least 1 ms, so zero-length looping animations cannot spin forever.
            int duration = Math.max(1, anim[base + 1]);
            if (slotStepTime[slot] < duration)
                return true;
            slotStepTime[slot] -= duration;
            animDx += anim[base + 2];
            animDy += anim[base + 3];
            if (slotStep[slot] + 1 < steps) {
                slotStep[slot]++;
            } else if (anim[0] == 1) {
                slotStep[slot] = 0;
            } else {
                slotEnded[slot] = true;
                return false;
            }
        }
    }

    /** Milliseconds since setAnimation (what advanceAnimation has added). */
    public int elapsedOf(int slot) {
        return slotElapsed[slot];
    }

    /** Current step, 0-based. */
    public int getAnimationStep(int slot) {
        return slotStep[slot];
    }

    /** Shows step and holds it there until the next setAnimation. */
    public void setFrame(int slot, int step) {
        slotStep[slot] = step;
        slotStepTime[slot] = 0;
        slotHeld[slot] = true;
        slotEnded[slot] = false;
    }

    // ---------------------------------------------------------------------------------------
    // Resources: one file per id, /res/<id>.bin
    // ---------------------------------------------------------------------------------------

    public static byte[] readBuffer;
    public static int readPosition;

    /** The whole resource, or null if it is missing. */
    public byte[] readResource(int id) {
        InputStream in = getClass().getResourceAsStream("/res/" + id + ".bin");
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** A PNG resource, or null if it is missing or unreadable. */
    public Image loadImage(int id) {
        byte[] data = readResource(id);
        if (data == null)
            return null;
        try {
            return Image.createImage(data, 0, data.length);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A tile sheet, cached by id like the bank images. */
    public Image getTileSet(int imageId) {
        Integer key = new Integer(imageId);
        Image image = (Image) imageCache.get(key);
        if (image == null) {
            image = loadImage(imageId);
            if (image != null)
                imageCache.put(key, image);
        }
        return image;
    }

    public byte[] readSoundData(int id) {
        return readResource(id);
    }

    /**
     * Tile block: short layerCount; per layer short imageId, tileW, tileH, layerColumns, layerRows, cellCount, then cellCount x
     * (short x, y, tile), passed to setTileSheet, buildLayer and setLayerTile. It does not touch
     * readBuffer, which the game may be parsing.
     */
    public void loadResourceBlock(int id) {
        byte[] data = readResource(id);
        if (data == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int layers = in.readShort();
            for (int i = 0; i < layers; i++) {
                int imageId = in.readUnsignedShort();
                int tileW = in.readShort();
                int tileH = in.readShort();
                setTileSheet(imageId, tileW, tileH);
                int layerColumns = in.readShort();
                int layerRows = in.readShort();
                buildLayer(layerColumns, layerRows);
                int cellCount = in.readShort();
                for (int j = 0; j < cellCount; j++) {
                    int x = in.readShort();
                    int y = in.readShort();
                    setLayerTile(x, y, in.readShort());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Drops every unpinned cached image and animation table. */
    public void clearUnpinnedCaches() {
        dropUnpinned(imageCache);
        dropUnpinned(animCache);
        System.gc();
    }

    private void dropUnpinned(Hashtable cache) {
        Vector drop = new Vector();
        for (Enumeration e = cache.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (!pinned.containsKey(key))
                drop.addElement(key);
        }
        for (int i = 0; i < drop.size(); i++)
            cache.remove(drop.elementAt(i));
    }

    /** Big-endian 16 bits of readBuffer at readPosition. */
    public static short readShort() {
        short value = (short) ((readBuffer[readPosition] & 0xFF) << 8 | readBuffer[readPosition + 1] & 0xFF);
        readPosition += 2;
        return value;
    }

    // ---------------------------------------------------------------------------------------
    // Records: record n of the store "game" has record id n + 1
    // ---------------------------------------------------------------------------------------

    private static final String RECORD_STORE = "game";

    public static byte[] writeBuffer;
    public static int writePosition;

    /** Record n, or null if it was never stored or on any error. */
    public static byte[] loadRecord(int n) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE, false);
            return store.getRecord(n + 1);
        } catch (Throwable t) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    public static void saveRecord(int n, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE, true);
            // Ids are given out in order from 1, so empty records fill the gap up to id n + 1.
            while (store.getNextRecordID() <= n + 1)
                store.addRecord(new byte[0], 0, 0);
            store.setRecord(n + 1, data, 0, data.length);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | readBuffer[readPosition++] & 0xFF;
        return value;
    }

    public static byte readByte() {
        return readBuffer[readPosition++];
    }

    public static boolean readBoolean() {
        return readBuffer[readPosition++] != 0;
    }

    /** A 16-bit length, then that many UTF-8 bytes. */
    public static String readString() {
        int length = (readBuffer[readPosition] & 0xFF) << 8 | readBuffer[readPosition + 1] & 0xFF;
        readPosition += 2;
        String s;
        try {
            s = new String(readBuffer, readPosition, length, "UTF-8");
        } catch (IOException e) {
            s = new String(readBuffer, readPosition, length);
        }
        readPosition += length;
        return s;
    }

    public static void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8)
            writeBuffer[writePosition++] = (byte) (value >> shift);
    }

    public static void writeByte(byte value) {
        writeBuffer[writePosition++] = value;
    }

    public static void writeBoolean(boolean value) {
        writeBuffer[writePosition++] = (byte) (value ? 1 : 0);
    }

    /** Mirror of readString; null is written as "". */
    public static void writeString(String s) {
        byte[] bytes;
        try {
            bytes = (s == null ? "" : s).getBytes("UTF-8");
        } catch (IOException e) {
            bytes = (s == null ? "" : s).getBytes();
        }
        writeBuffer[writePosition++] = (byte) (bytes.length >> 8);
        writeBuffer[writePosition++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, writeBuffer, writePosition, bytes.length);
        writePosition += bytes.length;
    }

    // ---------------------------------------------------------------------------------------
    // Sound and drawing
    // ---------------------------------------------------------------------------------------

    /** SoundPlayer calls this before it reads soundEnabled and after it changes it; nothing else needs it. */
    public void updateSoundMenu(boolean changed) {
    }

    /** Draws region (sx, sy, w, h) of src untransformed with its top left corner at (dx, dy). */
    public static void drawImageRegion(Image src, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
        if (w > 0 && h > 0)
            g.drawRegion(src, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** True when the rectangles overlap; touching edges do not count. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Opaque triangle in the current colour. */
    public static void fillOpaqueTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Triangle in the current colour with alpha 0..255. MIDP 2.0 has no alpha fill, so it is
     * drawn as ARGB scan lines: one row of the colour as an alpha image, drawn once per row over
     * the span inside the triangle (a pixel is filled when its centre is inside). drawRGB is not
     * used: MicroEmulator 2.0.4 copies its pixels without blending and ignores translate and clip.
     */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        if (alpha >= 255) {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        if (alpha <= 0)
            return;
        // Only rows and columns inside the clip are drawn.
        int minX = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
        int maxX = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth()) - 1;
        int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
        int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight());
        if (minX > maxX || top >= bottom)
            return;
        int[] row = new int[maxX - minX + 1];
        int argb = alpha << 24 | g.getColor() & 0xFFFFFF;
        for (int i = 0; i < row.length; i++)
            row[i] = argb;
        Image line = Image.createRGBImage(row, row.length, 1, true);
        int[] xs = {x1, x2, x3};
        int[] ys = {y1, y2, y3};
        for (int y = top; y < bottom; y++) {
            // Works in half pixels: the row's centre is 2y + 1, which never equals a doubled
            // vertex y, so horizontal edges are never met.
            int c = 2 * y + 1;
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int e = 0; e < 3; e++) {
                int xa = xs[e];
                int ya = ys[e];
                int xb = xs[(e + 1) % 3];
                int yb = ys[(e + 1) % 3];
                if (ya > yb) {
                    int t = ya;
                    ya = yb;
                    yb = t;
                    t = xa;
                    xa = xb;
                    xb = t;
                }
                if (c < 2 * ya || c > 2 * yb)
                    continue;
                // The edge's x at the centre is num / den; pixel px is inside from x - 0.5 on.
                int den = 2 * (yb - ya);
                int num = xa * den + (xb - xa) * (c - 2 * ya);
                int a = 2 * num - den;
                int b = 2 * den;
                left = Math.min(left, -floorDiv(-a, b));
                right = Math.max(right, floorDiv(a, b));
            }
            left = Math.max(left, minX);
            right = Math.min(right, maxX);
            if (left <= right)
                g.drawRegion(line, 0, 0, right - left + 1, 1, 0, left, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }
}
