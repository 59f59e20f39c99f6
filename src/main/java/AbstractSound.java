/*
 * Routes static sound calls to one shared player implementation chosen by setMode. Each static
 * helper forwards its arguments to the matching abstract method on that instance.
 */
import javax.microedition.midlet.MIDlet;

public abstract class AbstractSound {
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;

	private static AbstractSound instance = null;

	public AbstractSound() {
	}

	/**
	 * Modes 1 and 4 both select MediaAudioPlayer, 2 selects ClipAudioPlayer and 3 selects
	 * SoundPlayer. Any other value leaves the current player in place, and a later call replaces
	 * the earlier player.
	 */
	public static void setMode(int mode) {
	
		switch (mode) {
			case 1:
			case 4:
				instance = new MediaAudioPlayer();
				break;
			case 2:
				instance = new ClipAudioPlayer();
				break;
			case 3:
				instance = new SoundPlayer();

		}
	}

	/**
	 * Like every forwarding helper except openUrl, this needs a player chosen by setMode first;
	 * with none, the call throws a NullPointerException.
	 */
	public static void loadSound(int id) {
		instance.load(id);
	}

	public static void cacheSound(int id) {
		instance.cache(id);
	}

	public static void playSound(int id, boolean loop) {
		instance.play(id, loop);
	}

	public static void startSound(int id, boolean loop) {
		instance.start(id, loop);
	}

	public static void stopAll() {
		instance.stopPlayers();
	}

	public static void openUrl(MIDlet midlet, String string) {
		// Unlike the other helpers, this skips the call quietly when no player has been chosen.
		if(instance != null) {
			instance.launchUrl(midlet, string);
		}
	}

	public static void unloadSound(int id) {
		instance.unload(id);
	}
	
	public static void stopSound(int id) {
		instance.stop(id);
	}
	
	public abstract void load(int id);

	public abstract void cache(int id);

	public abstract void play(int id, boolean loop);

	public abstract void start(int id, boolean loop);
	
	public abstract void unload(int id);
	
	public abstract void stop(int id);

	public abstract void stopPlayers();

	public abstract void launchUrl(MIDlet midlet, String string);
}
