import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound backend built on MMAPI, keeping one Player per sound id; currentPlayer holds the one most
 * recently started.
 */
public final class MediaAudioPlayer extends AbstractSound
{
	
	private static Player currentPlayer = null;
	private static Hashtable playerCache = null;
	
	
	public final void load(int soundId)
	{
		AbstractSound.cacheSound(soundId);
	}
	
	public final void cache(int soundId)
	{
		if (soundId == 0) {
			return;
		}
		
		if (playerCache == null) {
			playerCache = new Hashtable();
		}
		
		Integer key = new Integer(soundId);
		
		// Rebuilds the player when it is not cached yet or when PAPERBOY.createPlayerEachTime is set; a
		// failed creation is not stored.
		if (playerCache.get(key) == null || PAPERBOY.createPlayerEachTime) {
			if (PAPERBOY.createPlayerEachTime) {
				AbstractSound.unloadSound(soundId);
			}
			
			Player newPlayer;
			if ((newPlayer = createPlayer(soundId)) != null){
				playerCache.put(key, newPlayer);
			}
			
			GameCore.removeCached(soundId);
		}
	}
	
	private static Player createPlayer(int soundId)
	{
		Player player = null;
		String playerType;
		
		// The top resource bits select the MIME type; any unrecognised type falls back to WAV.
		int resourceType = soundId & 0x1f000000;
		
		if (resourceType == 184549376) {
			playerType = "audio/midi";
		} else if (resourceType == 167772160) {
			playerType = "audio/mpeg";
		} else if (resourceType == 301989888) {
			playerType = "audio/amr";
		} else if (resourceType == 268435456) {
			playerType = "audio/adpcm";
		} else {
			playerType = "audio/x-wav";
		}
		
		try {
			// Get audio data
			player = Manager.createPlayer(GameCore.openStream(soundId), playerType);
		} catch (Exception e) {
		}
		
		return player;
	}
	
	public final void play(int soundId, boolean loop)
	{
		if (sfxEnabled && soundId != 0) {
			// Use noLooping config control to determine if audio will loop
			if (GameController.noLooping) {
				// GameController.noLooping makes every sound play only once.
				loop = false;
			}
			AbstractSound.startSound(soundId, loop);
		}
	}
	
	public final void start(int soundId, boolean loop)
	{
		if (sfxEnabled && soundId != 0) {
			if (PAPERBOY.stopAllSounds) {
				AbstractSound.stopAll();
			} else {
				AbstractSound.stopSound(soundId);
			}
			
			Player player;
			
			// The cached player is used only when PAPERBOY.createPlayerEachTime is off; otherwise
			// loadSound runs first, which needs the cache to exist.
			if (!PAPERBOY.createPlayerEachTime && playerCache != null) {
				player = (Player)playerCache.get(new Integer(soundId));
			} else {
				AbstractSound.loadSound(soundId);
				player = (Player)playerCache.get(new Integer(soundId));
			}
			
			// A sound not loaded yet is loaded into the cache, so stopping reaches it.
			if (player == null) {
				AbstractSound.loadSound(soundId);
				player = (Player)playerCache.get(new Integer(soundId));
			}
			
			currentPlayer = player;
			
			try {
				if (loop) {
					player.setLoopCount(-1);
				} else {
					// MMAPI counts total plays, so 1 plays once and -1 loops until stopped.
					player.setLoopCount(1);
				}
				
				// If player is still null here, the resulting exception is caught and nothing
				// plays.
				player.start();
			} catch (Exception e) {
			}
		}
	}
	
	public final void stopPlayers()
	{
		if (playerCache == null) {
			return;
		}
		
		for (Enumeration keys = playerCache.keys(); keys.hasMoreElements();) {
			AbstractSound.stopSound(((Integer)keys.nextElement()).intValue());
		}
	}
	
	public final void stop(int soundId)
	{
		if (playerCache == null) {
			return;
		}
		
		Integer key = new Integer(soundId);
		Player player = (Player)playerCache.get(key);
		// Only started or prefetched players are stopped; players in any other state are left alone.
		if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
			try {
				player.stop();
				if (!PAPERBOY.createPlayerEachTime) {
					// Resources are freed only when the player is not closed by unloadSound below.
					player.deallocate();
				}
			} catch (Exception e) {
			}
			if (currentPlayer == player){
				currentPlayer = null;
			}
			if (PAPERBOY.createPlayerEachTime){
				unloadSound(soundId);
			}
		}
	}
	
	public final void unload(int soundId)
	{
		if (soundId == 0 || playerCache == null) {
			return;
		}
		
		Integer key = new Integer(soundId);
		Player player;
		// Removing the player and closing it frees the device resources; a later loadSound rebuilds
		// it.
		if ((player = (Player)playerCache.remove(key)) != null) {
			player.close();
		}
	}
	
	public final void launchUrl(MIDlet midlet, String url) {
		try {
			// "seu" hands off to ClipAudioPlayer as well, then continues into the default branch.
			if (PAPERBOY.platformRequestType.equals("seu")) {
				new ClipAudioPlayer().launchUrl(midlet, url);
			}
			if (PAPERBOY.platformRequestType.equals("ftws")) {
				PAPERBOY.startThread(2, new Object[]{url});
			} else if (PAPERBOY.platformRequestType.equals("ws")) {
				midlet.platformRequest(url);
				GameCore.pause(100L);
				midlet.notifyDestroyed();
			} else if (PAPERBOY.platformRequestType.equals("dt")) {
				PAPERBOY.startThread(3, null);
				midlet.platformRequest(url);
			} else if (PAPERBOY.platformRequestType.equals("cr")) {
				if (midlet.platformRequest(url)) {
					midlet.notifyDestroyed();
				}
			} else {
				midlet.platformRequest(url);
				if (!PAPERBOY.platformRequestType.equals("dor")) {
					midlet.notifyDestroyed();
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
