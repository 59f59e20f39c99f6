/*
 * Boots answering the sound prompt with DOWN then SELECT, which leaves music enabled, then runs in
 * name order on one MIDlet: menu music through the MMAPI player cache, high scores, a sound played
 * after its cache entry is dropped, sound turned off in settings, and AbstractSound switched to
 * modes 2 and 3 to drive the handset player classes. The helpers below call AbstractSound's static
 * methods while holding the MIDlet's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	/**
	 * Key codes as the emulator delivers them, the same values MidletHarness presses.
	 */
	static final int SELECT = -6, BACK = -7, DOWN = -2;
	/**
	 * MENU_MUSIC is the id the player cache is keyed by; NO_DATA is an id whose data can't be
	 * read.
	 */
	static final int MENU_MUSIC = 184549902, NO_DATA = 0x0B007000;

	@BeforeClass
	public static void bootWithSound() throws Exception {
		MidletHarness.start();
		// Nothing is pressed until the sound prompt, screen 40, shows; after the answer the main
		// menu is 18.
		assertTrue(MidletHarness.reach(40, 0, 10000));
		MidletHarness.press(DOWN);
		MidletHarness.press(SELECT);
		assertTrue(MidletHarness.reach(18, SELECT, 20000));
	}

	static Player current() throws Exception {
		return (Player) MidletHarness.get("MediaAudioPlayer", "currentPlayer");
	}

	/**
	 * playSound takes the id and a loop flag; loadSound and stopSound take only the id.
	 */
	static void sound(String call, int id, boolean loop) throws Exception {
		synchronized (MidletHarness.midlet) {
			if (call.equals("playSound")) {
				MidletHarness.call("AbstractSound", call, new Class<?>[] {int.class, boolean.class}, null, Integer.valueOf(id), Boolean.valueOf(loop));
			} else {
				MidletHarness.call("AbstractSound", call, new Class<?>[] {int.class}, null, Integer.valueOf(id));
			}
		}
	}

	static void mode(int mode) throws Exception {
		MidletHarness.call("AbstractSound", "setMode", new Class<?>[] {int.class}, null, Integer.valueOf(mode));
	}

	@Test
	public void a_withSoundOnTheMainMenuPlaysItsMusicThroughMmapi() throws Exception {
		assertTrue(((Boolean) MidletHarness.get("AbstractSound", "musicEnabled")).booleanValue());
		Hashtable cache = (Hashtable) MidletHarness.get("MediaAudioPlayer", "playerCache");
		// The current player must be the cache's entry for the menu music, and STARTED.
		assertEquals("the menu music", cache.get(Integer.valueOf(MENU_MUSIC)), current());
		assertEquals(Player.STARTED, current().getState());
	}

	@Test
	public void ab_openingHighScoresKeepsTheSoundAsAnswered() throws Exception {
		// High scores is screen 26; musicEnabled must still be true there, and BACK returns to 18.
		MidletHarness.choose("High scores");
		MidletHarness.press(SELECT);
		assertTrue(MidletHarness.reach(26, 0, 3000));
		assertTrue(((Boolean) MidletHarness.get("AbstractSound", "musicEnabled")).booleanValue());
		MidletHarness.press(BACK);
		assertTrue(MidletHarness.reach(18, 0, 3000));
	}

	@Test
	public void ac_aSoundNotLoadedYetIsKeptSoStoppingReachesIt() throws Exception {
		Hashtable cache = (Hashtable) MidletHarness.get("MediaAudioPlayer", "playerCache");
		synchronized (MidletHarness.midlet) {
			// With everything stopped and the entry dropped, playSound has to make a new player;
			// it must land in the cache, or stopAll could not reach it, and then any state but
			// STARTED passes.
			MidletHarness.call("AbstractSound", "stopAll", new Class<?>[0], null);
			cache.remove(Integer.valueOf(MENU_MUSIC));
		}
		sound("playSound", MENU_MUSIC, true);
		Player playing = current();
		assertNotNull(playing);
		assertEquals(cache.get(Integer.valueOf(MENU_MUSIC)), playing);
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("AbstractSound", "stopAll", new Class<?>[0], null);
		}
		assertFalse(playing.getState() == Player.STARTED);
	}

	@Test
	public void b_soundOffStopsTheMusicAndStartsNothing() throws Exception {
		MidletHarness.choose("Settings");
		MidletHarness.press(SELECT);
		// SELECT on settings, screen 29, turns sound off, and the 300 ms pause lets that apply
		// before musicEnabled is read.
		assertTrue(MidletHarness.reach(29, 0, 3000));
		MidletHarness.press(SELECT);
		Thread.sleep(300);
		assertFalse(((Boolean) MidletHarness.get("AbstractSound", "musicEnabled")).booleanValue());
		assertFalse("stopped", anyStarted());
		MidletHarness.press(BACK);
		assertTrue(MidletHarness.reach(18, 0, 3000));
		MidletHarness.choose("Play trial");
		assertTrue("play", MidletHarness.toPlay());
		Thread.sleep(500);
		// Only players in the cache are checked: after half a second of play none may be STARTED.
		assertFalse("no music started in play", anyStarted());
	}

	static boolean anyStarted() throws Exception {
		for (Object player : ((Hashtable) MidletHarness.get("MediaAudioPlayer", "playerCache")).values()) {
			if (((Player) player).getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void c_theSprintBackendPlaysAndStopsTheAskedId() throws Exception {
		// In mode 2 the played clip sits in the handset Player class's static current, which
		// stopSound must close and clear to null; loadSound comes first, as at boot.
		mode(2);
		// preloaded as the program does at boot, then played
		sound("loadSound", MENU_MUSIC, false);
		sound("playSound", MENU_MUSIC, true);
		Player playing = (Player) MidletHarness.get("com.sprintpcs.media.Player", "current");
		assertNotNull(playing);
		assertEquals(Player.STARTED, playing.getState());
		sound("stopSound", MENU_MUSIC, false);
		assertNull(MidletHarness.get("com.sprintpcs.media.Player", "current"));
	}

	@Test
	public void d_theSamsungBackendPlaysAndStopsTheAskedId() throws Exception {
		// In mode 3 each loaded id has an AudioClip in SoundPlayer's clipCache, whose player field
		// is set while it plays and cleared by stop.
		mode(3);
		sound("loadSound", MENU_MUSIC, false);
		sound("playSound", MENU_MUSIC, true);
		Object clip = ((Hashtable) MidletHarness.get("SoundPlayer", "clipCache")).get(Integer.valueOf(MENU_MUSIC));
		Player playing = (Player) MidletHarness.field(clip, "com.samsung.util.AudioClip", "player");
		assertNotNull(playing);
		assertEquals(Player.STARTED, playing.getState());
		sound("stopSound", MENU_MUSIC, false);
		assertNull(MidletHarness.field(clip, "com.samsung.util.AudioClip", "player"));
		// a sound whose data can't be read is skipped
		sound("loadSound", NO_DATA, false);
	}
}
