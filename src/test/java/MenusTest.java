/*
 * Drives the menus from the main menu by key presses. It covers the sound setting and its save,
 * the street's loading prompt, the pause menu and resume, a confirm's two answers, an empty
 * message queue, the kept preview seed and text wrapping. The tests run in name order on one
 * running game, and each starts on the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	/**
	 * Key codes passed to press and reach.
	 */
	static final int SELECT = -6, BACK = -7, DOWN = -2;

	@BeforeClass
	public static void boot() throws Exception {
		MidletHarness.toMainMenu();
	}

	static boolean sound() throws Exception {
		return ((Boolean) MidletHarness.get("AbstractSound", "musicEnabled")).booleanValue();
	}

	static int selected() throws Exception {
		return MidletHarness.getInt("selectedIndex");
	}

	@Test
	public void a_theSoundSettingTogglesAndIsSaved() throws Exception {
		// main menu: Play trial, Buy the full game, High scores, Settings
		MidletHarness.choose("Settings");
		MidletHarness.press(SELECT);
		assertTrue("settings", MidletHarness.reach(29, 0, 3000));
		boolean before = sound();
		// The first settings item is the sound switch. SELECT flips musicEnabled, and the item's
		// label ends in On or Off to match.
		MidletHarness.press(SELECT);
		Thread.sleep(300);
		assertEquals("toggled", !before, sound());
		assertTrue("its label follows", ((String[]) MidletHarness.get("GameCore", "menuItems"))[0].endsWith(!before ? "On" : "Off"));
		MidletHarness.press(BACK);
		assertTrue("back on the main menu", MidletHarness.reach(18, 0, 3000));
		// leaving the settings saved it: record store 0 gives it back
		MidletHarness.set("AbstractSound", "musicEnabled", Boolean.valueOf(before));
		// musicEnabled was put back to its old value in memory, so a load that flips it again can
		// only have read the stored setting.
		MidletHarness.call("GameController", "loadState", new Class<?>[0], null);
		assertEquals("saved", !before, sound());
	}

	@Test
	public void ab_theLoadedStreetAsksForSelect() throws Exception {
		MidletHarness.choose("Play trial");
		MidletHarness.press(SELECT);
		assertTrue("the preview", MidletHarness.reach(20, SELECT, 10000));
		assertTrue("loading", MidletHarness.reach(100, -5, 10000));
		// The street is ready once canResume turns true. It is then in state 107 and shows Press
		// select without loading dots.
		while (!((Boolean) MidletHarness.get("GameCore", "canResume")).booleanValue()) {
			Thread.sleep(100);
		}
		assertEquals(107, MidletHarness.getInt("playState"));
		assertEquals("Press select", MidletHarness.get("GameCore", "textLabel"));
		assertEquals("it blinks, with no dots", Boolean.FALSE, MidletHarness.get("GameCore", "showDots"));
	}

	@Test
	public void b_thePauseMenusResumeReturnsToTheStreetAsItWas() throws Exception {
		assertTrue("play", MidletHarness.reach(101, -5, 5000));
		Thread.sleep(1500);
		MidletHarness.press(BACK);
		assertTrue("the pause menu", MidletHarness.reach(39, 0, 3000));
		Object rider = ((Object[]) MidletHarness.get("GameCore", "actors"))[0];
		// The rider's x, read through GameObject a second apart, must not change while paused.
		Object x = MidletHarness.field(rider, "GameObject", "x");
		int lives = MidletHarness.getInt("livesLeft");
		Thread.sleep(1000);
		assertEquals("the street waits", x, MidletHarness.field(rider, "GameObject", "x"));
		MidletHarness.press(SELECT);
		assertTrue("resumed", MidletHarness.reach(101, 0, 3000));
		assertEquals("the same rider", rider, ((Object[]) MidletHarness.get("GameCore", "actors"))[0]);
		assertEquals("the same lives", lives, MidletHarness.getInt("livesLeft"));
	}

	@Test
	public void c_aConfirmsNoAndYesReachTheirTwoTargets() throws Exception {
		MidletHarness.press(BACK);
		assertTrue("the pause menu", MidletHarness.reach(39, 0, 3000));
		// DOWN is pressed until the highlighted item reads Main menu, so the test does not depend
		// on the order of the items.
		while (!"Main menu".equals(((String[]) MidletHarness.get("GameCore", "menuItems"))[selected()])) {
			MidletHarness.press(DOWN);
		}
		MidletHarness.press(SELECT);
		assertTrue("the confirm", MidletHarness.reach(40, 0, 3000));
		assertEquals("Quit to the main menu?", MidletHarness.get("GameCore", "menuTitle"));
		// A confirm opens on No: SELECT returns to screen 39, while DOWN then SELECT picks Yes.
		MidletHarness.press(SELECT);
		assertTrue("no: back to the pause menu", MidletHarness.reach(39, 0, 3000));
		MidletHarness.press(SELECT);
		assertTrue("the confirm again", MidletHarness.reach(40, 0, 3000));
		MidletHarness.press(DOWN);
		MidletHarness.press(SELECT);
		assertTrue("yes: the main menu", MidletHarness.reach(18, 0, 3000));
	}

	@Test
	public void d_aConfirmsEmptyMessageQueueStaysEmptyAndTheSameStreetKeepsItsPreview() throws Exception {
		MidletHarness.press(BACK);
		assertTrue("the exit confirm", MidletHarness.reach(40, 0, 3000));
		synchronized (MidletHarness.midlet) {
			// Advancing twice on a confirm with no queued messages must leave menuRow at -1.
			MidletHarness.call("GameCore", "advanceMenu", new Class<?>[0], null);
			MidletHarness.call("GameCore", "advanceMenu", new Class<?>[0], null);
		}
		assertEquals("nothing queued", -1, MidletHarness.getInt("menuRow"));
		MidletHarness.press(SELECT);
		assertTrue("no: the main menu", MidletHarness.reach(18, 0, 3000));
		// the street played above again: its preview keeps the seed it was drawn with
		MidletHarness.set("GameCore", "randomSeed", Integer.valueOf(1234));
		MidletHarness.choose("Play trial");
		MidletHarness.press(SELECT);
		assertTrue("the preview", MidletHarness.reach(20, SELECT, 10000));
		// The seed was set to 1234 before the same street was chosen again, and it must come back
		// unchanged.
		assertEquals(1234, MidletHarness.getInt("randomSeed"));
	}

	/**
	 * The ten-second limit fails the test instead of hanging if replaceAll keeps finding the
	 * target inside its own replacement.
	 */
	@Test(timeout = 10000)
	public void e_wrappedLinesKeepTheirOwnWidthsAndAReplacementMayHoldItsTarget() throws Exception {
		Object font = MidletHarness.get("GameCore", "activeFont");
		// wrap returns four arrays: the text, then a start, a length and a width for each line. At
		// width 60 the sentence breaks into at least three lines, and each width must equal
		// charsWidth over that line's start and length.
		char[][] lines = (char[][]) MidletHarness.call("BitmapFont", "wrap", new Class<?>[] {String.class, int.class}, font,
				"Ride down the street and throw papers", 60);
		assertTrue("wrapped", lines[1].length > 2);
		for (int i = 0; i < lines[1].length; i++) {
			assertEquals("line " + i, MidletHarness.call("BitmapFont", "charsWidth", new Class<?>[] {char[].class, int.class, int.class}, font,
					lines[0], Integer.valueOf(lines[1][i]), Integer.valueOf(lines[2][i])), Integer.valueOf(lines[3][i]));
		}
		// Replacing - with -- in a-b yields a--b, so the inserted target is not replaced again.
		assertEquals("a--b", MidletHarness.call("GameCore", "replaceAll", new Class<?>[] {String.class, String.class, String.class}, null, "a-b", "-", "--"));
	}
}
