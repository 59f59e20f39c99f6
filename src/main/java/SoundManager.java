/*
 * Plays sounds through MIDP media Players cached in a Hashtable keyed by resource id. loadPlayer
 * builds and realizes a player from the resource stream or a byte buffer, picking the MIME type
 * from a type code, and then asks the loader to uncache the resource. startPlayback stops other or
 * same sounds, fetches or loads the player, sets its loop count, rewinds, applies the shared
 * volume and starts it, while play adds an enabled check and a 100 ms throttle. With
 * PAPERBOY.reloadSounds set, players are closed after stopping and rebuilt on the next play;
 * currentPlayer is the one changeVolume adjusts.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;

    private static Player currentPlayer = null;
    private static Hashtable players = null;
    /**
     * Starts at the device setting and is kept within 0 to 100 by changeVolume.
     */
    public static int volume = DeviceController.soundVolume;
    private static long lastPlayTime = 0;

    public static void preload(int resId) {
        loadPlayer(resId, null, 0);
    }

    public static void loadPlayer(int resId, byte[] buffer, int offset) {
        // Id 0 means no sound and is ignored here and in the play, stop and release paths.
        if (resId != 0) {
            if (players == null) {
                players = new Hashtable();
            }
            Integer integer = new Integer(resId);
            // With reloadSounds set, an existing player is closed and rebuilt on every load.
            if (players.get(integer) == null || PAPERBOY.reloadSounds) {
                if (PAPERBOY.reloadSounds) {
                    release(resId);
                }
                Player p = createPlayer(resId, buffer, offset);
                // When createPlayer failed, p is null; the exception from realize is swallowed and
                // the null check keeps it out of the table.
                try {
                    p.realize();
                } catch (Exception e) {
                }
                if (p != null) {
                    players.put(integer, p);
                }
                // The loader's cached copy is dropped even when no player could be made.
                ResourceLoader.uncache(resId);
            }
        }
    }

    // Without a buffer, the media type is taken from the type bits of the resource id.
    private static Player createPlayer(int resId, byte[] buffer, int offset) {
        Player p = null;
        if (buffer == null) {
            // Without a buffer the mask keeps bits 24 to 28 of the id as the type code; with a
            // buffer the offset argument itself is the type code, and any code not matched falls
            // back to audio/x-wav.
            offset = resId & 520093696;
        }
        String str = null;
        if (offset == 184549376) {
            str = "audio/midi";
        } else if (offset == 167772160) {
            str = "audio/mpeg";
        } else if (offset == 301989888) {
            str = "audio/amr";
        } else {
            if (offset == 268435456) {
                str = "audio/adpcm";
            } else {
                str = "audio/x-wav";
            }
        }
        InputStream stream = null;
        try {
            if (buffer == null) {
                stream = ResourceLoader.openStream(resId);
            } else {
                stream = new ByteArrayInputStream(buffer);
            }
            p = Manager.createPlayer(stream, str);
            p.realize();
            // The shared volume is applied as soon as the player exists; the control may be
            // absent, hence the null check.
            VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception e) {
            // the opened resource is closed when no player was made from it
            try {
                if (p == null && stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
        return p;
    }

    // Ignores requests that come within 100 ms of the previous one.
    public static void play(int id, boolean loop) {
        if (soundEnabled && id != 0) {
            // The device flag forces single plays even when looping was requested.
            if (DeviceController.soundNoLooping) {
                loop = false;
            }
            long ms = System.currentTimeMillis();
            // A call 60 ms after the last accepted one returns without updating lastPlayTime, so
            // the gap is always measured from the last sound that played.
            if (ms - lastPlayTime < 100) {
                return;
            }
            lastPlayTime = ms;
            startPlayback(id, loop);
        }
    }

    public static void startPlayback(int resId, boolean loop) {
        if (soundEnabled && resId != 0) {
            Player p = null;
            // stopAllOnPlay stops every cached player; otherwise only an earlier run of the same
            // sound is stopped before it restarts.
            if (PAPERBOY.stopAllOnPlay) {
                stopAll();
            } else {
                stop(resId);
            }
            // With reloadSounds, stop may have just released this player, and a null table means
            // nothing is loaded yet, so both cases load first.
            if (PAPERBOY.reloadSounds || players == null) {
                preload(resId);
                Integer id = new Integer(resId);
                p = (Player) players.get(id);
            } else {
                Integer id = new Integer(resId);
                p = (Player) players.get(id);
            }
            // A sound not loaded yet is loaded into the table, so stop and stopAll reach it.
            if (p == null) {
                preload(resId);
                p = (Player) players.get(new Integer(resId));
            }
            currentPlayer = p;
            try {
                if (loop) {
                    // A loop count of -1 repeats without end, 1 plays once.
                    p.setLoopCount(-1);
                } else {
                    p.setLoopCount(1);
                }
                // Prefetching and then rewinding to time 0 makes a replay start from the
                // beginning; if p is still null the exception is swallowed and nothing plays.
                p.prefetch();
                p.setMediaTime(0);
                if (p != null) {
                    VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volume);
                    }
                }
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public static void changeVolume(boolean louder) {
        if (louder) {
            // Steps of 10 clamped to 0..100, so 95 raised becomes 100 and 5 lowered becomes 0.
            volume += 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume -= 10;
            if (volume < 0) {
                volume = 0;
            }
        }
        try {
            Player p = currentPlayer;
            if (p != null) {
                // Only the current player changes now; other players get the new level when they
                // are next started.
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        if (players != null) {
            Enumeration eo = players.keys();
            while (eo.hasMoreElements()) {
                stop(((Integer) eo.nextElement()).intValue());
            }
        }
    }

    public static void stop(int resId) {
        if (players != null) {
            Integer i = new Integer(resId);
            Player p = (Player) players.get(i);
            if (p != null) {
                // A player returns to PREFETCHED when its media ends, so finished sounds are
                // covered too; players that are only realized are left alone and are not released.
                if (p.getState() == Player.STARTED || p.getState() == Player.PREFETCHED) {
                    try {
                        p.stop();
                    } catch (Exception e) {
                    }
                    if (currentPlayer == p) {
                        currentPlayer = null;
                    }
                    if (PAPERBOY.reloadSounds) {
                        release(resId);
                    }
                }
            }
        }
    }

    public static void release(int resId) {
        if (resId != 0 && players != null) {
            Integer i = new Integer(resId);
            // Removing before closing means a later load builds a fresh player instead of finding
            // a closed one.
            Player p = (Player) players.remove(i);
            if (p != null) {
                p.close();
            }
        }
    }
}
