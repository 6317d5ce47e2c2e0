/*
 * Plays short sounds from a fixed number of slots, each holding bytes, a format code, a loop count
 * and a priority filled by load(). play() only records a pending slot after comparing priorities.
 * run(), from the Runnable interface, takes that pending slot, stops whatever is current, and
 * reuses or replaces one cached MMAPI Player or one cached Sound before starting it and setting
 * currentIndex. Only one Player and one Sound are kept at a time, each tied to its slot through
 * playerIndex or toneIndex. release() empties every slot, after which loading and playback are
 * refused.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音频播放管理，支持多音频槽与播放优先级抢占。
 *
 * <p>数据字节布局：
 * <ul>
 *   <li>soundData[] ： 音频二进制数据缓存（索引为槽号）</li>
 *   <li>soundTypes[] ： 音频格式类型码（1=WAV, 2=MP3, 7=RNG, 8=ToneSeq, 其他=MIDI）</li>
 *   <li>loopCounts[] ：循环次数（-1表示无限循环）</li>
 *   <li>priorities[] ： 播放优先级（数值越大优先级越高）</li>
 * </ul>
 *
 * <p>状态字段：
 * <ul>
 *   <li>pendingIndex ： 待播放音频槽索引（异步提交，-1表示无）</li>
 *   <li>currentIndex ： 当前激活播放音频槽索引</li>
 *   <li>player/playerIndex ： MMAPI 播放器及所属槽（缓存复用）</li>
 *   <li>toneSound/toneIndex ： TONE序列播放器及所属槽</li>
 * </ul>
 */
public final class SoundPlayer implements Runnable {
    /**
     * Supplies the enabled flag, the sound-type table and the raw sound bytes; the constructor
     * also registers this instance on it.
     */
    private BaseCanvas host;
    private int slotCount;
    /**
     * Volatile because canPlay() is reached from the unsynchronized play() and setEnabled(), which
     * must see the flag set by release().
     */
    private volatile boolean released;
    // 当前或待播放的音频索引（-1 表示无）
    private int pendingIndex;
    /**
     * Set only after a start call returns without error in run(); stop() puts it back to -1.
     */
    private int currentIndex;
    // 各槽位的音频二进制数据、类型、循环及优先级信息
    private byte[][] soundData;
    private int[] loopCounts;
    private int[] priorities;
    private byte[] soundTypes; // 1 = wav, 2 = mp3, 7 = rng, 8 = tone sequence, other = midi
    // TONE 序列播放对象及缓存槽索引
    private Sound toneSound;
    private int toneIndex;
    // MMAPI 播放器及缓存槽索引
    private Player player;
    private int playerIndex;

    /**
     * clearSlot(-1) walks every slot, so any playback is stopped and any cached Player or Sound is
     * closed.
     */
    public final synchronized void release() {
        if (!released) {
            released = true;
            clearSlot(-1);
        }
    }

    /**
     * Refreshes the host's sound menu on every check, including checks that return false.
     */
    private boolean canPlay() {
        host.updateSoundMenu(false);
        if (released || !host.soundEnabled)
            return false;
        else
            return true;
    }

    /**
     * Compares the effective state (not released and enabled) with the request, so nothing happens
     * when they already match; playback is stopped before the flag changes.
     */
    public final void setEnabled(boolean enabled) {
        if (canPlay() != enabled) {
            stop();
            host.soundEnabled = enabled;
            host.updateSoundMenu(true);
        }
    }

    /**
     * Any code other than 1, 2, 7 or 8 falls through to MIDI, for example 0 or 3.
     */
    static private String getMimeType(byte soundType) {
        if (soundType == 0x01)
            return "audio/x-wav";
        if (soundType == 0x02)
            return "audio/mpeg";
        if (soundType == 0x07) // ringing tone
            return "application/vnd.nokia.ringing-tone";
        if (soundType == 0x08) // tone sequence
            return "audio/x-tone-seq";
        return "audio/midi"; // standard midi
    }

    public final synchronized void run() {
        if (canPlay() && pendingIndex >= 0) {
            int slotIndex = pendingIndex;
            // stop() also resets pendingIndex, which is why the slot was copied into a local
            // first.
            if (currentIndex >= 0)
                stop();

            // 释放与当前槽不符的旧播放器/音效，避免占用持续资源
            if (playerIndex != slotIndex && player != null) {
                player.close();
                player = null;
                playerIndex = -1;
            }
            if (toneIndex != slotIndex && toneSound != null) {
                toneSound.release();
                toneSound = null;
                toneIndex = -1;
            }

            // Cleared before starting, so the early returns on failure still drop the request
            // while currentIndex stays -1.
            pendingIndex = -1;

            if (soundTypes[slotIndex] == 0x07) {
                // RNG/TONE 序列音效处理（Nokia 铃声格式）
                if (toneSound == null) {
                    toneSound = new Sound(soundData[slotIndex], Sound.FORMAT_TONE);
                    toneIndex = slotIndex;
                }

                // The loop-forever value -1 is passed to the Sound as 0; other counts pass
                // unchanged, for example 3 stays 3.
                final int loopCount = loopCounts[slotIndex];
                toneSound.play(loopCount == -1 ? 0 : loopCount);
            } else {
                // MMAPI 音频播放器（MIDI/WAV/MP3 等）
                if (player == null || player.getState() == Player.CLOSED) {
                    try {
                        player = null;
                        // Nulled first so that a failed creation leaves no closed Player behind.
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData[slotIndex]),
                                getMimeType(soundTypes[slotIndex]));
                        playerIndex = slotIndex;
                    } catch (Throwable th) {
                        return;
                    }
                } else {
                    try {
                        // Rewinds a reused Player so the sound starts from the beginning; a
                        // failure is ignored.
                        player.setMediaTime(0);
                    } catch (Throwable th) {
                    }
                }

                try {
                    // The stored count, including -1, is passed as is; if the call fails the
                    // Player keeps its earlier loop count.
                    player.setLoopCount(loopCounts[slotIndex]);
                } catch (Throwable th) {
                }

                try {
                    player.start();
                } catch (Throwable th) {
                    return;
                }
            }

            currentIndex = slotIndex;
        }
    }

    /**
     * The low ten bits of resourceId select the format code, for example 0x0405 & 0x3FF gives
     * entry 5. Old data is cleared first so a Player cached for this slot is not reused with the
     * new bytes.
     */
    public final synchronized void load(int index, int resourceId, int loopCount, int priority) {
        if (!released) {
            if (soundData[index] != null)
                clearSlot(index);
            soundTypes[index] = host.soundTypeTable[resourceId & 0x3FF];
            soundData[index] = host.readSoundData(resourceId);
            loopCounts[index] = loopCount;
            priorities[index] = priority;
        }
    }

    private synchronized void clearSlot(int index) {
        // -1 means every slot; otherwise the slot is stopped, its cached objects are closed, and
        // null data makes play() ignore it.
        if (index == -1) {
            for (int i = 0; i < slotCount; i++)
                clearSlot(i);
        } else {
            releasePlayer(index);
            soundData[index] = null;
        }
    }

    /**
     * Stops the slot if it is playing or queued and drops its cached player, so that its next
     * play starts again from the beginning. The slot keeps its data.
     */
    public final synchronized void releasePlayer(int index) {
        // stop() clears both indexes, so a request queued for another slot is dropped as well.
        if (currentIndex == index || pendingIndex == index)
            stop();

        if (playerIndex == index && player != null) {
            player.close();
            player = null;
            playerIndex = -1;
        }
        if (toneIndex == index && toneSound != null) {
            toneSound.release();
            toneSound = null;
            toneIndex = -1;
        }
    }

    /**
     * Only queues a request, and nothing sounds until run() executes.
     */
    public final void play(int slotIndex) {
        if (canPlay() && soundData[slotIndex] != null) {
            // 优先级抢占逻辑：新请求优先级低于待播放请求则拒绝
            int pending = pendingIndex;
            // Ties favour the newer request: pending priority 5 and new 5 replaces it, while
            // pending 6 and new 5 is rejected.
            if (pending >= 0 && priorities[pending] > priorities[slotIndex])
                return;

            // 优先级抢占逻辑：当前播放优先级高于且正在播放时，新请求被抑制
            int current = currentIndex;
            if (current >= 0) {
                // Copied to locals so each check reads a single snapshot of the cached objects.
                Player p = player;
                Sound tone = toneSound;
                if (playerIndex == current) {
                    // A sound that has stopped playing never blocks a new request.
                    if (p != null && p.getState() == Player.STARTED && priorities[current] > priorities[slotIndex])
                        return;
                } else if (toneIndex == current) {
                    if (tone != null && tone.getState() == Sound.SOUND_PLAYING && priorities[current] > priorities[slotIndex])
                        return;
                }
            }

            // Overwrites any earlier pending request.
            pendingIndex = slotIndex;
        }
    }

    /**
     * Stops whichever cached Player or Sound is playing, whatever slot it belongs to, and ignores
     * failures; both indexes are reset even when nothing was playing.
     */
    public final synchronized void stop() {
        if (currentIndex >= 0) {
            if (player != null) {
                try {
                    if (player.getState() == Player.STARTED)
                        player.stop();
                } catch (Throwable th) {
                }
            }
            if (toneSound != null) {
                try {
                    if (toneSound.getState() == Sound.SOUND_PLAYING)
                        toneSound.stop();
                } catch (Throwable th) {
                }
            }
        }

        pendingIndex = -1;
        currentIndex = -1;
    }

    public SoundPlayer(BaseCanvas host, int count) {
        this.host = host;
        pendingIndex = -1;
        currentIndex = -1;
        // 初始化音频槽结构
        slotCount = count;
        // Every slot starts empty, with loop count 0 and priority 0.
        soundData = new byte[count][];
        soundTypes = new byte[count];
        loopCounts = new int[count];
        priorities = new int[count];
        toneIndex = -1;
        playerIndex = -1;
        host.soundPlayer = this;
    }
}
