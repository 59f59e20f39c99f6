/*
 * Plays game sounds through the com.sprintpcs.media API, keeping a static table from each nonzero
 * sound id to a Clip built from the bytes GameCore loads for it. cache fills that table, and start
 * stops all sounds and then plays the cached clip or a newly built one. stop and unload act on all
 * playback or on table entries, and launchUrl hands a URL to the device, with
 * PAPERBOY.platformRequestType choosing what follows.
 */
import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class ClipAudioPlayer extends AbstractSound
{
	
	/**
	 * Shared by all instances and null until the first cache call with a nonzero id, which is why
	 * stopPlayers and unload check it.
	 */
	private static Hashtable clipCache = null;
	
	
	
	public final void load(int soundId)
	{
		AbstractSound.cacheSound(soundId);
	}
	
	public final void cache(int soundId)
	{
		if (soundId != 0){
			if (clipCache == null){
				clipCache = new Hashtable();
			}
			
			Integer key = new Integer(soundId);
			// Rebuilds the clip when it is not cached yet or when PAPERBOY.createPlayerEachTime is set;
			// otherwise the cached clip is kept.
			if (clipCache.get(key) == null || PAPERBOY.createPlayerEachTime){
				if (PAPERBOY.createPlayerEachTime){
					unloadSound(soundId);
				}
				
				Clip newClip = createClip(soundId);
				
				// A clip that could not be made is not stored.
				if (newClip != null){
					clipCache.put(key, newClip);
				}
				GameCore.removeCached(soundId);
			}
		}
	}
	
	private static Clip createClip(int soundId)
	{
		// Only one value of the masked type bits selects MIDI; every other id is treated as QCELP.
		String type = ((soundId & 0x1f000000) == 184549376) ? "audio/midi" : "audio/vnd.qcelp";
		Clip clip = null;
		// Any failure in loading or building leaves clip null, so callers get null instead of an
		// exception.
		try {
			byte[] audioData = GameCore.loadBytes(soundId);
			clip = new Clip(audioData, type, 1, 0);
		} catch (Exception e) {}

		return clip;
	}
	
	public final void play(int soundId, boolean loop)
	{
		if (sfxEnabled && soundId != 0){
			AbstractSound.startSound(soundId, loop);
		}
	}
	
	public final void start(int soundId, boolean loop)
	{
		if (sfxEnabled && soundId != 0){
			AbstractSound.stopAll();
			
			Clip clip = null;
			if (PAPERBOY.createPlayerEachTime){
				AbstractSound.loadSound(soundId);
				// With PAPERBOY.createPlayerEachTime set, the cache is read without a null check, so
				// loadSound must already have created it.
				clip = (Clip)clipCache.get(new Integer(soundId));
			} else if (clipCache != null) {
				clip = (Clip)clipCache.get(new Integer(soundId));
			}
			
			if (clip == null){
				clip = createClip(soundId);
			}
			Player.play(clip, (loop) ? -1 : 0);
		}
	}
	
	public final void stopPlayers()
	{
		if (clipCache == null){
			return;
		}
		
		Player.stop();
	}
	
	public final void stop(int soundId)
	{
		// The id is ignored: stopping any one sound stops all of them.
		stopAll();
	}
	
	public final void unload(int soundId)
	{
		if (soundId == 0 || clipCache == null){
			return;
		}
		
		clipCache.remove(new Integer(soundId));
		
		// only removes the sound from the cache
	}
	
	public final void launchUrl(MIDlet instance, String url) {
		try {
			if (PAPERBOY.platformRequestType.equals("ftws")) {
				PAPERBOY.startThread(2, new Object[] {url});
				
			} else if (PAPERBOY.platformRequestType.equals("ws")) {
				instance.platformRequest(url);
				GameCore.pause(100L);
				instance.notifyDestroyed();
				
			} else if (PAPERBOY.platformRequestType.equals("dt")) {
				PAPERBOY.startThread(3, null);
				instance.platformRequest(url);
				
			} else if (PAPERBOY.platformRequestType.equals("cr")) {
				// MIDP's platformRequest returns true when the MIDlet must exit before the request
				// can be handled, so only then is it destroyed here.
				if (instance.platformRequest(url)) {
					instance.notifyDestroyed();
				}
			
			} else {
				instance.platformRequest(url);
				// Every other type destroys the MIDlet after the request, except "dor", which
				// keeps it running.
				if (!PAPERBOY.platformRequestType.equals("dor")) {
					instance.notifyDestroyed();
				}
				
			}
		} catch (Exception e) {
			return;
		}
	}
}
