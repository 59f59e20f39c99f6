import javax.microedition.midlet.MIDlet;

public abstract class AbstractSound {
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;

	private static AbstractSound instance = null;

	public AbstractSound() {
	}

	/**
	 * Picks the backend; modes outside 1 to 4 leave the instance unchanged, and it stays null if
	 * never set.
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
	 * These delegates need setMode to have run first, or the null instance throws.
	 */
	public static void playSound(int id) {
		instance.startSound(id);
	}

	public static void stopSound(int id) {
		instance.endSound(id);
	}

	public static void playLooped(int id, boolean loop) {
		instance.startLooped(id, loop);
	}

	public static void stopLooped(int id, boolean loop) {
		instance.endLooped(id, loop);
	}

	public static void stopAll() {
		instance.clearAll();
	}

	/**
	 * Unlike the other calls, this is skipped quietly when no backend is chosen.
	 */
	public static void init(MIDlet midlet, String string) {
		if(instance != null) {
			instance.initPlayer(midlet, string);
		}
	}

	public static void pauseSound(int id) {
		instance.pause(id);
	}
	
	public static void resumeSound(int id) {
		instance.resume(id);
	}
	
	public abstract void startSound(int id);

	public abstract void endSound(int id);

	public abstract void startLooped(int id, boolean loop);

	public abstract void endLooped(int id, boolean loop);
	
	public abstract void pause(int id);
	
	public abstract void resume(int id);

	public abstract void clearAll();

	public abstract void initPlayer(MIDlet midlet, String string);
}
