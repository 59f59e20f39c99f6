import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound playback and URL launching utilities.
 *
 * Provides play/stop/preload for MIDP sound resources, a platform-specific
 * external URL launcher, and sound preloading with resource eviction
 * after caching.
 */
public final class Ui {

    /** Global sound enable toggle */
    private static boolean soundEnabled = true;

    /** Most recently started Player */
    private static Player currentPlayer = null;

    /** Cache of preloaded Player objects keyed by resource ID */
    private static Hashtable playerCache = null;

    /** Public toggle, initially enabled */
    public static boolean enabled = true;

    /**
     * Preloads a sound resource into the player cache for later playback.
     * If the sound is already cached and PAPERBOY.reloadSounds is false,
     * nothing is done. Otherwise the existing entry is released
     * and a new Player is created. Afterwards the resource is evicted
     * from the Resources cache.
     *
     * @param soundId Resource ID of the sound to preload (0 = no-op)
     */
    public static void preload(int soundId) {

        int id = soundId;

        // Null sound = silence, no preload needed
        if (soundId != 0) {

            if (playerCache == null) {
                playerCache = new Hashtable();
            }

            // Check if already cached (unless we're in reload mode)
            Integer key = new Integer(id);
            // In reload mode an existing entry is always replaced with a fresh player.
            if (playerCache.get(key) == null || PAPERBOY.reloadSounds) {
                // Not cached or forced reload: create/replace player
                if (PAPERBOY.reloadSounds) {

                    // The old player is closed and removed before its cache entry is overwritten.
                    release(id);
                }

                Player player;
                // A player is cached only if it was created. The raw resource bytes are evicted
                // either way.
                if ((player = createPlayer(id)) != null) {
                    playerCache.put(key, player);
                }

                // Drop the raw resource data from the resource cache
                Resources.evict(id);
            }
        }
    }

    /**
     * Creates a MIDP Player from a resource, choosing the MIME type
     * from the resource ID type bits. Returns null on failure.
     *
     * @param soundId Resource ID of the sound file
     * @return A new Player instance, or null if creation failed
     */
    private static Player createPlayer(int soundId) {
        int id = soundId;

        try {
            String mimeType;

            // Choose MIME type from resource type bits
            if ((id & 0x1F000000) == 184549376) {
                mimeType = "audio/midi";
            } else if ((id & 0x1F000000) == 167772160) {
                mimeType = "audio/mpeg";
            } else if ((id & 0x1F000000) == 301989888) {
                mimeType = "audio/amr";
            } else if ((id & 0x1F000000) == 268435456) {
                mimeType = "audio/adpcm";
            } else {
                mimeType = "audio/x-wav";
            }

            // Any failure, including a missing resource or an unsupported format, returns null
            // instead of throwing.
            return Manager.createPlayer(Resources.openStream(id), mimeType);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Plays a sound resource, optionally looping. Stops any currently
     * playing sounds first. The Player is cached for potential re-use.
     *
     * @param soundId Resource ID of the sound to play (0 = no-op)
     * @param loop    True to loop, false to play once
     */
    public static void play(int soundId, boolean loop) {

        if (!soundEnabled) {
            return;
        }

        if (Screen.soundNoLooping) {
            // Looping is turned off for this device
            loop = false;
        }
        // Sound ID 0 is silence: nothing is stopped or started.
        if (soundEnabled && soundId != 0) {
            // Stop any currently playing sound first
            if (PAPERBOY.stopAllOnPlay) {
                // Bulk stop mode: stop all sounds
                stopAll();
            } else {
                // Stop just this sound
                stop(soundId);
            }

            Player player;
            // preload() creates the cache, so the lookup after it never runs on a null table.
            if (PAPERBOY.reloadSounds || playerCache == null) {
                // No cache or forced reload: create fresh player
                preload(soundId);
                player = (Player) playerCache.get(new Integer(soundId));
            } else {
                // Try cache first
                player = (Player) playerCache.get(new Integer(soundId));
            }

            // Load a player into the cache if none is available
            if (player == null) {
                // Cached, so stop() and stopAll() reach it. If creation failed, player is null and
                // the exception below is swallowed.
                preload(soundId);
                player = (Player) playerCache.get(new Integer(soundId));
            }

            currentPlayer = player;
            try {
                if (loop) {
                    // In MMAPI, a loop count of -1 repeats until stopped and 1 plays once.
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                player.start();
            } catch (Exception e) {
                // Ignore playback failures
            }
        }
    }

    /**
     * Stops all currently playing sounds by iterating the entire player cache
     * and calling stop() on each Player. Deallocates and evicts if needed.
     */
    public static void stopAll() {

        if (playerCache == null) {
            return;
        }
        Enumeration keys = playerCache.keys();
        while (keys.hasMoreElements()) {
            // Every cached player is checked, but only started or prefetched ones are stopped.
            stop((Integer) keys.nextElement());
        }
    }

    /**
     * Stops a specific sound by its resource ID. Cleans up the player
     * (stop + optional deallocate) and optionally evicts from cache.
     *
     * @param soundId Resource ID of the sound to stop
     */
    public static void stop(int soundId) {

        if (playerCache == null) {
            return;
        }

        Player player;
        // Players in any other state, such as realized or closed, are left as they are.
        if ((player = (Player) playerCache.get(new Integer(soundId))) != null && (player.getState() == 400 || player.getState() == 300)) {
            // Player is in STARTED (400) or PREFETCHED (300) state - stop it
            try {
                player.stop();
                // In reload mode the player is closed by release() below, so deallocate is
                // skipped.
                if (!PAPERBOY.reloadSounds) {
                    // Not in reload mode: also deallocate player resources
                    player.deallocate();
                }
            } catch (Exception e) {
                // Ignore stop failures
            }

            if (currentPlayer == player) {
                currentPlayer = null;
            }

            if (PAPERBOY.reloadSounds) {
                // Reload mode: fully release and re-create on next play
                release(soundId);
            }
        }
    }

    /**
     * Fully releases a sound player: closes the MIDP Player and
     * removes it from the cache. The sound will need to be re-created
     * before it can be played again.
     *
     * @param soundId Resource ID of the sound to release
     */
    public static void release(int soundId) {

        // ID 0 never has a player to release.
        if (soundId == 0 || playerCache == null) {
            return;
        }

        Player player;
        if ((player = (Player) playerCache.remove(new Integer(soundId))) != null) {
            player.close();
        }
    }

    /**
     * Launches an external URL, with behavior depending on the
     * PAPERBOY.platform setting.
     *
     * For other platforms: calls midlet.platformRequest(url) and
     * notifies destroyed (except for the "dor" platform).
     *
     * @param midlet The MIDlet to notify on destroy
     * @param url    The URL to launch
     */
    public static void launchUrl(MIDlet midlet, String url) {

        try {
            // A null platform string throws NullPointerException, which the catch below swallows.
            if (PAPERBOY.platform.equals("ftws")) {
                // Hand the URL to the MIDlet
                PAPERBOY.handlePlatformEvent(2, new Object[]{url});
            } else if (PAPERBOY.platform.equals("ws")) {
                // Launch, wait 100 ms, then exit
                midlet.platformRequest(url);
                // The exit follows after 100 ms, whatever platformRequest returned.
                MathUtil.sleep(100L);
                midlet.notifyDestroyed();
            } else if (PAPERBOY.platform.equals("dt")) {
                PAPERBOY.handlePlatformEvent(3, null);
                midlet.platformRequest(url);
            } else if (PAPERBOY.platform.equals("cr")) {
                // Exit only if the platform requires it before handling the request
                if (midlet.platformRequest(url)) {
                    midlet.notifyDestroyed();
                }
            } else {
                // Default: launch and destroy (unless the platform is "dor")
                midlet.platformRequest(url);
                if (!PAPERBOY.platform.equals("dor")) {
                    midlet.notifyDestroyed();
                }
            }
        } catch (Exception e) {
            // Ignore platformRequest failures
        }
    }
}
