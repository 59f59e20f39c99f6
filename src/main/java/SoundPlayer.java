/*
 * Plays sound effects through AudioClip objects held in one static Hashtable that every
 * SoundPlayer shares, keyed by an Integer sound id. cache builds and stores a clip unless one
 * exists, and rebuilds it every time when createPlayerEachTime is set. start stops the current
 * sounds, takes the clip from the cache or builds it, then plays it. stop, stopPlayers and unload
 * act on the cached entries. launchUrl opens a URL through the MIDlet, with the exit behaviour
 * chosen by PAPERBOY.platformRequestType.
 */
import com.samsung.util.AudioClip;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Most calls go through static helpers in AbstractSound, which work with the clips this class
 * keeps.
 */
public final class SoundPlayer extends AbstractSound
{
    public final void load (int soundId)
    {
        AbstractSound.cacheSound (soundId);
    }
    
    public final void cache (int soundId)
    {
        // Id 0 is never cached, and play and start treat it as no sound.
        if (soundId != 0)
        {
            if (clipCache == null)
            {
                clipCache = new Hashtable();
            }
            Integer key = new Integer (soundId);
            // When createPlayerEachTime is set, the clip is rebuilt on every call; otherwise it is built
            // only once.
            if (clipCache.get (key) == null || PAPERBOY.createPlayerEachTime)
            {
                if (PAPERBOY.createPlayerEachTime)
                {
                    AbstractSound.unloadSound (soundId);
                }
                AudioClip clip = createClip (soundId);
                // A clip that could not be made is not stored.
                if (clip != null)
                {
                    clipCache.put (key, clip);
                }
                // GameCore.removeCached runs after every build, whether or not a clip was stored.
                GameCore.removeCached (soundId);
            }
        }
    }
    
    private static AudioClip createClip (int soundId)
    {
        int format;
        AudioClip clip = null;
        // clip format is taken from the resource type bits of the id
        int fmt = soundId & 0x1f000000;
        if (fmt == 0xb000000)
        {
            format = 3;
        }
        else
        {
            if (fmt == 0xc000000)
            {
                format = 2;
            }
            else
            {
                format = 1;
            }
        }
        try
        {
            byte[] data = GameCore.loadBytes (soundId);
            clip = new AudioClip (format, data, 0, data.length);
        }
        catch (Exception ex)
        {
        }
        return clip;
    }
    
    public final void play (int soundId, boolean restart)
    {
        if (!AbstractSound.sfxEnabled || soundId == 0)
        {
            return;
        }
        AbstractSound.startSound (soundId, restart);
    }
    
    public final void start (int soundId, boolean reset)
    {
        if (!AbstractSound.sfxEnabled || soundId == 0)
        {
            return;
        }
        // With stopAllSounds set, every sound is stopped first; otherwise only this id is stopped,
        // so one id never plays twice at once.
        if (PAPERBOY.stopAllSounds)
        {
            AbstractSound.stopAll();
        }
        else
        {
            AbstractSound.stopSound (soundId);
        }
        Integer key = new Integer (soundId);
        AudioClip clip;
        // When createPlayerEachTime is clear, the clip comes only from the cache; when it is set,
        // loadSound runs first and the cache is read afterward.
        if (!PAPERBOY.createPlayerEachTime && clipCache != null)
        {
            clip = (AudioClip) clipCache.get (key);
        }
        else
        {
            AbstractSound.loadSound (soundId);
            clip = (AudioClip) clipCache.get (key);
        }
        // A clip missing from the cache is built on the spot and is not added to the cache.
        if (clip == null)
        {
            clip = createClip (soundId);
        }
        // reset picks volume 255, otherwise 1; any exception from play is ignored.
        int volume = reset ? 255 : 1;
        try
        {
            clip.play (volume, 5);
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void stopPlayers()
    {
        if (clipCache == null)
        {
            return;
        }
        // Every cached id is stopped through AbstractSound.stopSound, not through the clip
        // directly.
        Enumeration enu = clipCache.keys();
        while (enu.hasMoreElements())
        {
            AbstractSound.stopSound ((Integer) enu.nextElement());
        }
    }
    
    public final void unload (int soundId)
    {
        if (soundId == 0 || clipCache == null)
        {
            return;
        }
        // Removing the entry forces the next loadSound to build the clip again.
        clipCache.remove (new Integer (soundId));
    }
    
    public final void stop (int soundId)
    {
        if (clipCache == null)
        {
            return;
        }
        // Stopping an id with no cached clip does nothing.
        Object key = new Integer (soundId);
        AudioClip clip;
        if ((clip = (AudioClip) (clipCache.get (key))) != null)
        {
            clip.stop();
        }
    }
    
    public final void launchUrl (MIDlet midlet, String url)
    {
        try
        {
            // The mode string is compared in turn against "ftws", "ws", "dt" and "cr". Any other
            // value sends the request and then exits, except "dor", which keeps the MIDlet
            // running.
            if (PAPERBOY.platformRequestType.equals ("ftws"))
            {
                PAPERBOY.startThread(2,
                    new Object[]
                    {
                        url
                    }
                );
            }
            else
            {
                if (PAPERBOY.platformRequestType.equals ("ws"))
                {
                    midlet.platformRequest (url);
                    GameCore.pause(100L);
                    midlet.notifyDestroyed();
                }
                else
                {
                    if (PAPERBOY.platformRequestType.equals ("dt"))
                    {
                        PAPERBOY.startThread(3, null);
                        midlet.platformRequest (url);
                    }
                    else
                    {
                        if (PAPERBOY.platformRequestType.equals ("cr"))
                        {
                            // In "cr" mode the MIDlet exits only when platformRequest returns
                            // true, meaning it must exit before the request can be handled.
                            if (midlet.platformRequest (url))
                            {
                                midlet.notifyDestroyed();
                            }
                        }
                        else
                        {
                            midlet.platformRequest (url);
                            if (!PAPERBOY.platformRequestType.equals ("dor"))
                            {
                                midlet.notifyDestroyed();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * The cache is created on the first cache call; until then stop, stopPlayers and unload return
     * without doing anything.
     */
    private static Hashtable clipCache = null;
}
