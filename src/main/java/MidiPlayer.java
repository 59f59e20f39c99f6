/*
 * Plays sounds through MMAPI Players cached in a Hashtable keyed by sound id, where id 0 means no
 * sound. preload creates and caches a Player whose content type comes from the id's high bits.
 * play stops either every sound or the same one, fetches or preloads the Player, then starts it
 * once or looping. With PAPERBOY.keepPlayers set, each preload rebuilds the Player and each stop
 * closes and removes it; otherwise Players stay cached and are only deallocated. launchUrl hands a
 * URL to the platform in a way chosen by PAPERBOY.platform.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayer
{
    private static boolean enabled=true;
    public static boolean soundEnabled=true;
    private static Player currentPlayer=null;
    private static Hashtable players=null;

    public static void preload(int soundId)
    {
        int id=soundId;
        if(id==0) return;
        if(players==null) players=new Hashtable();
        Integer key=new Integer(id);
        // With keepPlayers, a cached Player is replaced, and release closes and removes the old
        // one first.
        if(players.get(key)==null||PAPERBOY.keepPlayers)
        {
            if(PAPERBOY.keepPlayers) release(id);
            Player player;
            // When creation fails nothing is cached, yet markLoaded still runs for the id.
            if((player=createPlayer(id))!=null) players.put(key,player);
            Resources.markLoaded(id);
        }
    }

    private static Player createPlayer(int soundId)
    {
        Player player=null;
        String mime;
        int type;
        // The mask keeps bits 24 to 28, so 0x0B000123 gives audio/midi; any type not listed falls
        // back to audio/x-wav.
        if((type=soundId&0x1F000000)==0x0B000000) mime="audio/midi";
        else if(type==0x0A000000) mime="audio/mpeg";
        else if(type==0x12000000) mime="audio/amr";
        else if(type==0x10000000) mime="audio/adpcm";
        else mime="audio/x-wav";
        try
        {
            // Any exception is swallowed and leaves player null, which callers receive.
            player=Manager.createPlayer(Resources.locator(soundId),mime);
        }
        catch(Exception e)
        {
        }
        return player;
    }

    public static void play(int soundId,boolean loop)
    {
        if(!enabled||soundId==0) return;
        // reduceAudio turns every looping request into a single play.
        if(Screen.reduceAudio) loop=false;
        if(!enabled||soundId==0) return;
        if(PAPERBOY.stopAllFirst) stopAll();
        else stop(soundId);
        Player player;
        // Without keepPlayers the cached Player is used as is; with it, preload builds a new one
        // before each play.
        if(!PAPERBOY.keepPlayers&&players!=null)
            player=(Player)players.get(new Integer(soundId));
        else
        {
            preload(soundId);
            player=(Player)players.get(new Integer(soundId));
        }
        // A sound not loaded yet is loaded into the table, so stop and stopAll reach it.
        if(player==null)
        {
            preload(soundId);
            player=(Player)players.get(new Integer(soundId));
        }
        currentPlayer=player;
        try
        {
            // A loop count of -1 repeats without end in MMAPI; 1 plays once.
            if(loop) player.setLoopCount(-1);
            else player.setLoopCount(1);
            player.start();
        }
        catch(Exception e)
        {
        }
    }

    public static void stopAll()
    {
        if(players==null) return;
        Enumeration enumeration=players.keys();
        while(enumeration.hasMoreElements()) stop((Integer)enumeration.nextElement());
    }

    public static void stop(int soundId)
    {
        if(players==null) return;
        Player player;
        // In MMAPI, 400 is STARTED and 300 is PREFETCHED; Players in any other state are left
        // untouched.
        if((player=(Player)players.get(new Integer(soundId)))!=null&&(player.getState()==400||player.getState()==300))
        {
            try
            {
                player.stop();
                // Deallocating frees the Player's resources but keeps it in the table for reuse.
                if(!PAPERBOY.keepPlayers) player.deallocate();
            }
            catch(Exception e)
            {
            }
            // Forgets currentPlayer only when it is the one just stopped.
            if(currentPlayer==player) currentPlayer=null;
            if(PAPERBOY.keepPlayers) release(soundId);
        }
    }

    public static void release(int soundId)
    {
        if(soundId==0||players==null) return;
        Player player;
        // Removing an absent id returns null, so the call does nothing.
        if((player=(Player)players.remove(new Integer(soundId)))!=null) player.close();
    }

    public static void launchUrl(MIDlet midlet,String url)
    {
        try
        {
            // ftws passes the URL to PAPERBOY command 2, ws requests it, waits 100 ms and exits,
            // and dt runs command 3 and requests it without exiting. cr exits only when
            // platformRequest returns true, meaning the MIDlet must close first. Any other
            // platform requests and then exits, except dor. All exceptions are swallowed.
            if(PAPERBOY.platform.equals("ftws"))
            {
                PAPERBOY.command(2,new Object[]{url});
                return;
            }
            if(PAPERBOY.platform.equals("ws"))
            {
                midlet.platformRequest(url);
                Pause.sleep(100L);
                midlet.notifyDestroyed();
                return;
            }
            if(PAPERBOY.platform.equals("dt"))
            {
                PAPERBOY.command(3,null);
                midlet.platformRequest(url);
                return;
            }
            if(PAPERBOY.platform.equals("cr"))
            {
                if(midlet.platformRequest(url)) midlet.notifyDestroyed();
            }
            else
            {
                midlet.platformRequest(url);
                if(!PAPERBOY.platform.equals("dor")) midlet.notifyDestroyed();
            }
        }
        catch(Exception e)
        {
        }
    }
}
