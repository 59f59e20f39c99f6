/*
 * Plays the first classic city by calling GameCore's methods through reflection, and checks the
 * day's outcome, the run's save and load, the high-score table and its reset. The tests run in
 * name order on one game: a_ ends the day that ab_ and b_ inspect, and d_ empties the table that
 * e_ refills and reloads. Each direct call holds the midlet's monitor, so it cannot interleave
 * with code that locks the same object.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A classic run on the first city ("1+ 2- 1+ 3+ 1- 4": three subscribers, target three). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest {
	static final Class<?>[] NONE = {}, INT = {int.class};

	@BeforeClass
	public static void ride() throws Exception {
		MidletHarness.toMainMenu();
		assertTrue("play", MidletHarness.toPlay());
	}

	/**
	 * Static GameCore methods are called with a null receiver.
	 */
	static Object call(String method, Class<?>[] types, Object... args) throws Exception {
		synchronized (MidletHarness.midlet) {
			return MidletHarness.call("GameCore", method, types, null, args);
		}
	}

	/**
	 * Counts how many of the six houses hold the given value. With 1 for a subscriber, the city's
	 * list 1+ 2- 1+ 3+ 1- 4 gives 3, at houses 0, 2 and 3.
	 */
	static int count(int[] houses, int value) {
		int n = 0;
		for (int i = 0; i < 6; i++) {
			n += houses[i] == value ? 1 : 0;
		}
		return n;
	}

	/**
	 * The array is cloned so later changes inside the game cannot alter a snapshot the test
	 * compares against.
	 */
	static int[] subscribers() throws Exception {
		return ((int[]) MidletHarness.get("GameCore", "subscriberNow")).clone();
	}

	@Test
	public void a_aDayWhoseDeliveriesMeetTheTargetWinsOneSubscriber() throws Exception {
		int[] before = subscribers();
		assertEquals(3, count(before, 1));
		for (int house : new int[] {0, 2, 3}) {
			call("markDelivered", INT, Integer.valueOf(house));
		}
		// Restarting the rider at index 5, the last segment, lets it ride to the finish without
		// passing the earlier houses again.
		Object rider = ((Object[]) MidletHarness.get("GameCore", "actors"))[0];
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("PlayerController", "initialize", INT, rider, Integer.valueOf(5));
		}
		// Polls endState for up to 20 seconds; 1 means the street finished.
		long end = System.currentTimeMillis() + 20000;
		while (MidletHarness.getInt("endState") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("finished", 1, MidletHarness.getInt("endState"));
		assertEquals("the next day", 1, MidletHarness.getInt("classicDayCount"));
		assertEquals("one subscriber more", 4, count(subscribers(), 1));
		assertArrayEquals("the day's subscribers kept as the previous ones", before, (int[]) MidletHarness.get("GameCore", "heightTable"));
	}

	@Test
	public void ab_thePauseMenuOfAFinishedDayChangesNoSubscriberAgain() throws Exception {
		// Screen 39 is the pause menu. Showing it after the day has ended must not run the day's
		// subscriber update again.
		int[] previous = ((int[]) MidletHarness.get("GameCore", "heightTable")).clone();
		int[] now = subscribers();
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "showScreen", INT, null, Integer.valueOf(39));
		}
		assertArrayEquals(previous, (int[]) MidletHarness.get("GameCore", "heightTable"));
		assertArrayEquals(now, subscribers());
		assertEquals(1, MidletHarness.getInt("classicDayCount"));
	}

	@Test
	public void b_aSaveFollowedByALoadGivesTheSameRun() throws Exception {
		// The run is saved and its fields are then scrambled, so the load must bring back day 1,
		// the score and the houses.
		call("saveState", NONE);
		int[] houses = subscribers();
		int score = MidletHarness.getInt("classicScore");
		synchronized (MidletHarness.midlet) {
			MidletHarness.set("GameCore", "classicDayCount", Integer.valueOf(5));
			MidletHarness.set("GameCore", "classicScore", Integer.valueOf(12345));
			java.util.Arrays.fill((int[]) MidletHarness.get("GameCore", "subscriberNow"), -1);
		}
		call("loadState", NONE);
		assertEquals(1, MidletHarness.getInt("classicDayCount"));
		assertEquals(score, MidletHarness.getInt("classicScore"));
		assertArrayEquals(houses, subscribers());
	}

	@Test
	public void c_aScoreThatBeatsTheTableIsInsertedInOrderAndSaved() throws Exception {
		call("resetHighScores", NONE);
		Class<?>[] insert = {int.class, String.class};
		// The scores go in out of order: 500, then 800 above it, then 300 below both. That leaves
		// the five-slot table 800, 500, 300, 0, 0.
		call("insertHighScore", insert, Integer.valueOf(500), "Tuesday");
		call("insertHighScore", insert, Integer.valueOf(800), "Friday");
		call("insertHighScore", insert, Integer.valueOf(300), "Monday");
		int[] table = {800, 500, 300, 0, 0};
		assertArrayEquals(table, (int[]) MidletHarness.get("GameCore", "highScores"));
		assertEquals("Friday", ((String[]) MidletHarness.get("GameCore", "highScoreNames"))[0]);
		synchronized (MidletHarness.midlet) {
			// GameController's save and load bring the table back across resetHighScores, which
			// shows it was written out.
			MidletHarness.call("GameController", "saveState", NONE, null);
		}
		call("resetHighScores", NONE);
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameController", "loadState", NONE, null);
		}
		assertArrayEquals("saved", table, (int[]) MidletHarness.get("GameCore", "highScores"));
	}

	@Test
	public void d_resettingClassicDataEmptiesTheRunAndTheTable() throws Exception {
		// as from the settings' confirm: the reset goes back to the screen it came from
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "pushState", NONE, null);
			MidletHarness.call("GameCore", "showScreen", INT, null, Integer.valueOf(31));
		}
		assertEquals("a new run", 0, MidletHarness.getInt("classicDayCount"));
		assertEquals(0, MidletHarness.getInt("classicScore"));
		assertArrayEquals(new int[5], (int[]) MidletHarness.get("GameCore", "highScores"));
		synchronized (MidletHarness.midlet) {
			MidletHarness.set("GameCore", "classicDayCount", Integer.valueOf(4));
		}
		// Day 4 is set only in memory, so reading back 0 shows the reset was also saved.
		call("loadState", NONE);
		assertEquals("saved so", 0, MidletHarness.getInt("classicDayCount"));
	}

	@Test
	public void e_theSavedTableOutlastsTheBootsLoadOfTheStrings() throws Exception {
		// d_ emptied the table, so 250 becomes its first entry.
		call("insertHighScore", new Class<?>[] {int.class, String.class}, Integer.valueOf(250), "Monday");
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameController", "saveState", NONE, null);
			// the boot's step that loads the strings, as at the next start
			MidletHarness.set("GameCore", "screenState", Integer.valueOf(5));
		}
		// Screen 40 is the sound prompt that follows the strings' load, and the saved 250 must
		// still head the table.
		assertTrue("on to the sound prompt", MidletHarness.reach(40, 0, 10000));
		assertEquals(250, ((int[]) MidletHarness.get("GameCore", "highScores"))[0]);
	}
}
