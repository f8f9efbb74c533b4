/*
 * Plays sound effects and numbered music tracks through MIDP media Players kept in a static array
 * of slots, with music in slot Game.midiSlot (6 while fixedSlots is set) and a click effect in
 * slot 0. ensureLoaded builds a resource path, loadTrack finds the first existing file among
 * several formats and realizes a Player, and refreshPlayer brings it to PREFETCHED before
 * switchTrack starts it. playTrack loads and starts music directly, while playClick only sets
 * pendingTrack, which the worker thread created by startSound picks up on its roughly 20 ms loop.
 * All state is static and shared by the calling thread and the worker; vibration goes through the
 * Display.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 implements Runnable {
    /**
     * locked and closeOnStop decide in switchTrack whether a request for the slot already playing
     * restarts it; with these defaults it does not.
     */
    static boolean locked = false;
    static boolean noDowngrade = true;
    static boolean lazyPrefetch = false;
    static boolean fixedSlots = true;
    /**
     * Has effect only together with lazyPrefetch; run then releases an idle player.
     */
    static boolean stopWhenIdle = false;
    static boolean closeOnStop = true;
    static Thread worker;
    static boolean threadEnabled = true;
    /**
     * Indexed by slot, length Game.midiSlot + 1 (seven with fixedSlots); a null or CLOSED entry is
     * reloaded on next use.
     */
    static Player[] players;
    /**
     * Slot that playTrack loaded music into; switchTrack loops it 100 times.
     */
    static int midiTrack = -1;
    /**
     * Slot last prepared by switchTrack, -1 before any; isPlaying and applyVolume read it.
     */
    static int currentTrack = -1;
    /**
     * Slot the worker starts on its next pass, -1 for none.
     */
    static int pendingTrack;
    /**
     * A slot the worker switches to once nothing is playing; -1 for none.
     */
    static int requestedTrack = -1;
    static boolean running = true;
    static long vibrateUntil = 0L;
    /**
     * Level passed to VolumeControl, whose range is 0 to 100.
     */
    static int volume = 100;
    static int loopTrack = -1;
    static Game host;
    static SoundPlayer2 instance;
    static boolean wavSupported = false;
    /**
     * Music files are basePath, a track number and an extension, for example /mm0.mid.
     */
    static String basePath = "/mm";
    /**
     * Prepended to effect paths; switchTrack compares it with lastPrefix and reloads the effect
     * slots when it changes.
     */
    static String soundPrefix = "";
    static String lastPrefix = "";
    /**
     * -1 until countTracks has scanned the resources once; the result is then cached.
     */
    static int trackCount = -1;

    private SoundPlayer2(Game game) {
        host = game;
        if (fixedSlots) Game.midiSlot = 6;
    }

    private static boolean sameString(String first, String second) {
        // Character-by-character equality where two nulls match and a single null does not.
        if (first != null && second != null) {
            if (first.length() != second.length()) {
                return false;
            } else {
                for(int i = 0; i < first.length(); ++i) {
                    if (first.charAt(i) != second.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
        } else if (first == null && second == null) {
            return true;
        } else {
            return false;
        }
    }

    private static void loadTrack(String path, int slot) {
        // Slot 3 and the music slot never get the prefix.
        if (soundPrefix != null && slot != 3 && slot != Game.midiSlot) {
            path = new StringBuffer().append(soundPrefix).append(path).toString();
        }
        players[slot] = null;
        InputStream resourceStream = null;
        try {
            // Whatever the given extension, the last four characters are swapped for .mp3 first.
            // Example: /mm2.mid becomes /mm2.mp3; if it, /mm2.wav and /mm2.amr are all missing,
            // the loop below falls back to /mm2.mid.
            path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mp3").toString();
        } catch (Exception e) {}
        // look for the track as .mp3, then .wav, then .amr
        try {
            try {
                // resourceLength reads and closes its own stream, so a fresh one is opened for the
                // Player; a zero-length file is passed over.
                if (resourceLength(path) > 0) {
                    resourceStream = host.getClass().getResourceAsStream(path);
                }
            } catch (Exception e) {}
            try {
                if (resourceStream == null && !path.endsWith(".mp3")) {
                    path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mp3").toString();
                    if (resourceLength(path) > 0) {
                        resourceStream = host.getClass().getResourceAsStream(path);
                    }
                }
            } catch (Exception e) {}
            try {
                if (resourceStream == null && !path.endsWith(".wav")) {
                    path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".wav").toString();
                    if (resourceLength(path) > 0) {
                        resourceStream = host.getClass().getResourceAsStream(path);
                    }
                }
            } catch (Exception e) {}
            try {
                if (resourceStream == null && !path.endsWith(".amr")) {
                    path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".amr").toString();
                    if (resourceLength(path) > 0) {
                        resourceStream = host.getClass().getResourceAsStream(path);
                    }
                }
            } catch (Exception e) {}
        } catch (OutOfMemoryError e) {}
        // tryCount caps the loop at four passes; a pass that switches to the .mid name clears
        // checkMore, so the loop stops after that attempt whether it works or not.
        boolean checkMore = true;
        int tryCount = 0;
        do {
            ++tryCount;
            try {
                try {
                    if (resourceStream == null && !path.endsWith(".mid")) {
                        checkMore = false;
                        path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mid").toString();
                        if (resourceLength(path) > 0) {
                            resourceStream = host.getClass().getResourceAsStream(path);
                        }
                    }
                } catch (Exception e) {}
                try {
                    String mediaType = "audio/midi";
                    if (path.endsWith(".amr")) mediaType = "audio/amr";
                    // audio/x-wav is used only when detectWavSupport found it listed; otherwise
                    // audio/wav.
                    if (path.endsWith(".wav")) mediaType = !wavSupported ? "audio/wav" : "audio/x-wav";
                    if (path.endsWith(".mp3")) mediaType = "audio/mpeg";
                    players[slot] = Manager.createPlayer(resourceStream, mediaType);
                    players[slot].realize();
                    // Without lazyPrefetch a player is prefetched at load time. With it, prefetching
                    // is left to refreshPlayer, and releasePlayer deallocates idle players.
                    if (!lazyPrefetch) {
                        players[slot].prefetch();
                    }
                    checkMore = false;
                } catch (Exception e) {
                    // Clearing the stream makes the next pass try the .mid name; this one is closed.
                    try {
                        resourceStream.close();
                    } catch (Exception closeException) {}
                    resourceStream = null;
                }
            } catch (OutOfMemoryError e) {}
        } while(checkMore && tryCount <= 3);
    }

    private static void ensureLoaded(int slot) {
        // Reasserted here so the array is sized for slot 6 even before init has run.
        if (fixedSlots) Game.midiSlot = 6;
        if (players == null) {
            players = new Player[Game.midiSlot + 1];
        }
        // A present player that is not CLOSED is kept as it is.
        if (players[slot] != null && players[slot].getState() != Player.CLOSED) {
            return;
        }
        // Example: slot 2 asks for /2.mp3; the music slot asks for /mm.mid, which loadTrack tries
        // as /mm.mp3 first.
        String path = new StringBuffer().append("/").append(slot).append(".mp3").toString();
        if (slot == Game.midiSlot) {
            path = "/mm.mid";
        }
        loadTrack(path, slot);
    }

    private static void startSound() {
        // The instance, wav check, preload and worker are set up once; later calls only reset
        // running and the priority.
        if (instance == null) {
            init(NET_Lizard.game);
        }
        detectWavSupport();
        if (players == null) {
            preloadAll();
        }
        if (threadEnabled) {
            running = true;
            if (worker == null) {
                worker = new Thread(instance);
                worker.start();
            }
            // The lowest priority keeps sound polling behind the game thread.
            if (worker.getPriority() != Thread.MIN_PRIORITY) {
                worker.setPriority(Thread.MIN_PRIORITY);
            }
        }
    }

    private static void preloadAll() {
        if (players == null) {
            players = new Player[Game.midiSlot + 1];
        }
        for(int i = 0; i < players.length; ++i) {
            if (players[i] == null) {
                ensureLoaded(i);
            }
        }
        // Recording the prefix stops switchTrack from reloading again until soundPrefix changes.
        lastPrefix = soundPrefix;
    }

    private static int resourceLength(String name) {
        int length = -1;
        try {
            InputStream stream = host.getClass().getResourceAsStream(name);
            if (stream == null) {
                return -1;
            }
            int byteValue = 0;
            length = -1;
            // length starts at -1 and grows on every read including the final -1, so an n-byte
            // resource yields n and a missing one -1. Example: three bytes then -1 give 3.
            while(byteValue != -1) {
                byteValue = stream.read();
                ++length;
            }
            stream.close();
        } catch (Exception e) {
            length = -1;
        }
        return length;
    }

    private static final int countTracks() {
        // Counts consecutive track numbers and stops at the first with no file in any of the four
        // formats. Example: /mm0.mid and /mm1.mp3 present and nothing for 2 gives 2, even if
        // /mm3.mid exists.
        if (trackCount < 0) {
            trackCount = 0;
            while(
                (ResourceLoader.instance.resourceSize(new StringBuffer()
                    .append(basePath)
                    .append(trackCount)
                    .append(".mid")
                    .toString()) > 0)
                || (ResourceLoader.instance.resourceSize(new StringBuffer()
                    .append(basePath)
                    .append(trackCount)
                    .append(".amr")
                    .toString()) > 0)
                || (ResourceLoader.instance.resourceSize(new StringBuffer()
                    .append(basePath)
                    .append(trackCount)
                    .append(".mp3")
                    .toString()) > 0)
                || (ResourceLoader.instance.resourceSize(new StringBuffer()
                    .append(basePath)
                    .append(trackCount)
                    .append(".wav")
                    .toString()) > 0)) {
                ++trackCount;
            }
        }
        return trackCount;
    }

    /**
     * playTrack, play and stopAll hold the class lock: the worker starts clicks through play
     * while the game thread may be closing and reloading the music slot here.
     */
    static final synchronized void playTrack(int trackIndex) {
        if (players == null) {
            startSound();
        }
        countTracks();
        // Negative indices become 0 and larger ones wrap by the track count. Example: with three
        // tracks, index 7 becomes 7 - 3 - 3 = 1 and loads /mm1.mid, tried as /mm1.mp3 first.
        if (trackIndex < 0) {
            trackIndex = 0;
        }
        stopAll();
        if (trackCount > 0) {
            while(trackIndex >= trackCount) {
                trackIndex -= trackCount;
            }
            // The old music player is closed before its slot is refilled; with no tracks counted
            // the slot keeps what ensureLoaded put there.
            closePlayer(Game.midiSlot);
            loadTrack(new StringBuffer()
                .append(basePath)
                .append(trackIndex)
                .append(".mid")
                .toString(), Game.midiSlot);
            midiTrack = Game.midiSlot;
        }
        play(Game.midiSlot);
    }

    public final void run() {
        if (players == null) {
            preloadAll();
        }
        int activeTrack = -1;
        // Each pass sleeps about 20 ms, split in two.
        while(running) {
            // A requested switch waits until the current sound has finished and only prepares the
            // slot, since startPlayback is false.
            if (requestedTrack >= 0 && activeTrack >= 0 && activeTrack != requestedTrack && !isPlaying()) {
                switchTrack(requestedTrack, false);
                activeTrack = requestedTrack;
                currentTrack = requestedTrack;
            }
            // An idle player is deallocated once nothing is requested, freeing its resources until
            // refreshPlayer prefetches it again.
            if (lazyPrefetch && stopWhenIdle && requestedTrack < 0 && activeTrack >= 0 && !isPlaying()) {
                releasePlayer(activeTrack);
                activeTrack = -1;
            }
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
            // Starting the click here keeps playClick from blocking its caller.
            if (pendingTrack >= 0) {
                play(pendingTrack);
                activeTrack = pendingTrack;
                pendingTrack = -1;
            }
            try {
                Thread.sleep(17L);
            } catch (Exception e) {}
        }
    }

    public final static void applyVolume() {
        // Only a started player is updated; a stopped one gets the level when switchTrack next
        // prepares it.
        if (isPlaying()) {
            try {
                ((VolumeControl)players[currentTrack].getControl("VolumeControl"))
                    .setLevel(volume);
            } catch (Exception e) {}
        }
    }

    private static synchronized void play(int slot) {
        if (players == null) {
            startSound();
        }
        switchTrack(slot, true);
    }

    private static void closePlayer(int slot) {
        try {
            // Errors are ignored and the slot is emptied in every case, so the next use reloads
            // it.
            if (players[slot].getState() == Player.STARTED) {
                players[slot].stop();
            }
            players[slot].close();
        } catch (Exception e) {}
        players[slot] = null;
    }

    private static void releasePlayer(int slot) {
        try {
            // deallocate drops a PREFETCHED player back to REALIZED.
            if (players[slot] != null && players[slot].getState() == Player.PREFETCHED) {
                players[slot].deallocate();
            }
        } catch (Exception e) {}
    }

    private static void refreshPlayer(int slot) {
        try {
            // Steps the player up to PREFETCHED one state at a time, reloading it when missing or
            // CLOSED; a player already PREFETCHED or STARTED is left alone.
            if (players[slot] == null) {
                ensureLoaded(slot);
            }
            if (players[slot] != null) {
                if (players[slot].getState() == Player.CLOSED) {
                    ensureLoaded(slot);
                }
                if (players[slot].getState() == Player.UNREALIZED) {
                    players[slot].realize();
                }
                if (players[slot].getState() == Player.REALIZED) {
                    players[slot].prefetch();
                }
            }
        } catch (Exception e) {}
    }

    private static void switchTrack(int track, boolean startPlayback) {
        // A changed soundPrefix closes and reloads every effect slot below the music slot; the
        // music player is kept.
        if (!sameString(soundPrefix, lastPrefix)) {
            try {
                stopAll();
                for(int i = 0; i < Game.midiSlot; ++i) {
                    closePlayer(i);
                }
                preloadAll();
            } catch (Exception e) {}
            lastPrefix = soundPrefix;
        }
        // With closeOnStop set, a request for the slot already playing is ignored; it goes ahead
        // when nothing plays or the slot differs.
        if ((!locked && !closeOnStop) || !isPlaying() || track != currentTrack) {
            // Example: slot 5 playing and slot 2 requested is dropped; while the music slot or
            // slot 3 or 4 plays, any lower slot may interrupt.
            if (noDowngrade && isPlaying() && track < currentTrack) {
                if (currentTrack != Game.midiSlot && currentTrack != 3 && currentTrack != 4) {
                    return;
                }
            }
            // stopAll also closes started players while closeOnStop is set, which is why
            // refreshPlayer reloads CLOSED slots next.
            stopAll();
            if (lazyPrefetch && track != currentTrack) {
                releasePlayer(currentTrack);
            }
            refreshPlayer(track);
            try {
                // A negative media time is set to zero by the Player, so the sound starts from its
                // beginning.
                players[track].setMediaTime(-1L);
            } catch (Exception e) {}
            if (startPlayback) {
                try {
                    int loops = 1;
                    // One play for an effect, three for the music slot, 100 for loopTrack or the
                    // slot playTrack loaded.
                    if (track == Game.midiSlot) loops = 3;
                    if (track == loopTrack || track == midiTrack) loops = 100;
                    players[track].setLoopCount(loops);
                } catch (Exception e) {}
            }
            try {
                ((VolumeControl)players[track].getControl("VolumeControl"))
                    .setLevel(volume);
            } catch (Exception e) {}
            try {
                if (startPlayback) {
                    players[track].start();
                }
                // currentTrack moves even when only preparing, so isPlaying looks at this slot
                // afterwards.
                currentTrack = track;
            } catch (Exception e) {}
        }
    }

    private static void init(Game game) {
        instance = new SoundPlayer2(game);
        if (fixedSlots) Game.midiSlot = 6;
    }

    private static boolean isPlaying() {
        try {
            // Any exception, such as a missing array, counts as not playing.
            return currentTrack >= 0 && players[currentTrack] != null
                && players[currentTrack].getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopPlayer(int slot) {
        // Only a started player is stopped; with closeOnStop it is also closed and must be
        // reloaded before its next use.
        if (slot >= 0 && players[slot] != null) {
            try {
                if (players[slot].getState() == Player.STARTED) {
                    players[slot].stop();
                    if (closeOnStop) {
                        players[slot].close();
                    }
                }
            } catch (Exception e) {}
        }
    }

    public static synchronized void stopAll() {
        if (players != null) {
            try {
                for(int i = 0; i < players.length; ++i) {
                    stopPlayer(i);
                }
            } catch (Exception e) {}
        }
    }

    private static void detectWavSupport() {
        try {
            // null asks for the content types of every protocol.
            String[] types = Manager.getSupportedContentTypes(null);
            wavSupported = false;
            for(int i = 0; i < types.length; ++i) {
                if (types[i].equals("audio/x-wav")) {
                    wavSupported = true;
                    return;
                }
            }
        } catch (Exception e) {}
    }

    public static void vibrate(int duration) {
        long now = System.currentTimeMillis();
        // Requests while a vibration is running are dropped. Example: vibrate(110) at time 1000
        // ignores calls until 1117.
        if (now < vibrateUntil) return;
        try {
            Display.getDisplay(NET_Lizard.app).vibrate(duration);
        } catch (Exception e) {}
        vibrateUntil = now + duration + 7L;
    }

    /**
     * The click effect, slot 0, started by the worker; none while the volume is 0 (sound off).
     */
    static void playClick() {
        // Only the request is recorded; run reads pendingTrack within about 20 ms and starts slot
        // 0 through play.
        if (volume > 0) {
            pendingTrack = 0;
        }
    }

    public static void vibrateShort() {
        vibrate(110);
    }

}
