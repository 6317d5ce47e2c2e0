package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's sound class, which no package registry serves. It holds only
 * what SoundPlayer calls. It keeps the sound data and reports whether it was started; it makes
 * no noise.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    /** getState() while the sound plays. */
    public static final int SOUND_PLAYING = 0;
    /** getState() once the sound is stopped. */
    public static final int SOUND_STOPPED = 1;
    /** getState() after release(). */
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        if (data != null)
            state = SOUND_PLAYING;
    }

    public void stop() {
        if (state == SOUND_PLAYING)
            state = SOUND_STOPPED;
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
