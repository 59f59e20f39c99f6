/*
 * Drives one live street: ride boots into play once, and the tests then run in name order on that
 * same street, each starting from what the one before left. Fields are read and set through
 * MidletHarness reflection, and program methods that change screens or the objects array are
 * called while holding the MIDlet's monitor. Test b counts on the delivery from a, c on the ride b
 * lets go on, e on the street d ended, and f puts back the objects it moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rides the first classic street ("1+ 2- 1+ 3+ 1- 4") through the program's own play code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Parameter types of Vehicle.launch: seven ints, matching the seven values throwAt passes.
	 */
	static final Class<?>[] LAUNCH = {int.class, int.class, int.class, int.class, int.class, int.class, int.class};

	@BeforeClass
	public static void ride() throws Exception {
		MidletHarness.toMainMenu();
		assertTrue("play", MidletHarness.toPlay());
	}

	/** The map object of the given segment whose attribute 7 (what it is) has the given value. */
	static Object object(int segment, int what) throws Exception {
		// Null slots are skipped; the first object whose type equals the segment and whose
		// attribute 7 matches is returned, or null if none does.
		for (Object wp : (Object[]) MidletHarness.get("GameCore", "objects")) {
			if (wp != null && ((Integer) MidletHarness.field(wp, "GameObject", "type")).intValue() == segment
					&& ((Integer) MidletHarness.call("WaypointObject", "getObjectAttribute", new Class<?>[] {int.class}, wp, 7)).intValue() == what) {
				return wp;
			}
		}
		return null;
	}

	/** Throws a paper that lands on the object. */
	static void throwAt(Object target) throws Exception {
		// Actor 1 is the one thrown; the target's x and y are its first two arguments, and the
		// other five values are passed as they stand.
		Object paper = ((Object[]) MidletHarness.get("GameCore", "actors"))[1];
		MidletHarness.call("Vehicle", "launch", LAUNCH, paper, MidletHarness.field(target, "GameObject", "x"),
				MidletHarness.field(target, "GameObject", "y"), 2048, -1, -1, -1, 56320);
	}

	/**
	 * Polls every 20 ms until the field equals the value or the deadline passes, then checks once
	 * more, so a value reached right at the deadline still counts.
	 */
	static boolean waitFor(String field, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (MidletHarness.getInt(field) != value && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return MidletHarness.getInt(field) == value;
	}

	@Test
	public void a_aPaperThatReachesASubscribersMailboxCountsADelivery() throws Exception {
		Object mailbox = object(0, 3);
		assertNotNull(mailbox);
		throwAt(mailbox);
		assertTrue("one delivery", waitFor("deliveryCount", 1, 3000));
	}

	@Test
	public void b_aPaperThatBreaksANonSubscribersWindowScores() throws Exception {
		// Waiting for the camera to reach segment 1 puts the second house's window, attribute
		// value 2, among the objects; the score must rise by exactly 250 while the one delivery
		// from the first test stays 1.
		assertTrue("the second house", waitFor("cameraSegment", 1, 15000));
		int score = MidletHarness.getInt("streetScore");
		throwAt(object(1, 2));
		assertTrue("the window's points", waitFor("streetScore", score + 250, 3000));
		assertEquals("still one delivery", 1, MidletHarness.getInt("deliveryCount"));
	}

	@Test
	public void c_ridingIntoAnObstacleCostsALife() throws Exception {
		int lives = MidletHarness.getInt("livesLeft");
		// Nothing is pressed: the ride goes on until the second house's obstacle takes one life,
		// and playState must still be 101.
		assertTrue("a life lost on the second house's obstacle", waitFor("livesLeft", lives - 1, 15000));
		assertEquals("still playing", 101, MidletHarness.getInt("playState"));
	}

	@Test
	public void d_runningOutOfLivesEndsTheStreetLost() throws Exception {
		// With livesLeft forced to 0 the loop ends the street: playState 103, and endState 2 for
		// lost.
		MidletHarness.set("GameCore", "livesLeft", Integer.valueOf(0));
		assertTrue("the street ends", waitFor("playState", 103, 15000));
		assertEquals("lost", 2, MidletHarness.getInt("endState"));
	}

	static int queued() throws Exception {
		int n = 0;
		for (int entry : (int[]) MidletHarness.get("GameCore", "menuEntries")) {
			n += entry != -1 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void e_thePauseMenuOfALostStreetQueuesItsMessageOnce() throws Exception {
		int before = queued();
		synchronized (MidletHarness.midlet) {
			// Showing screen 39 on the lost street must add exactly one entry that isn't -1 to
			// menuEntries.
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(39));
		}
		assertEquals(before + 1, queued());
	}

	static int count(Object[] objects, int segment) throws Exception {
		int n = 0;
		for (Object wp : objects) {
			n += wp != null && ((Integer) MidletHarness.field(wp, "GameObject", "type")).intValue() == segment ? 1 : 0;
		}
		return n;
	}

	@Test
	public void f_aSegmentLoadedAgainPastAHoleOrIntoFullSlotsMakesNoObject() throws Exception {
		Object[] objects = (Object[]) MidletHarness.get("GameCore", "objects");
		Object[] saved = objects.clone();
		Class<?>[] seg = {int.class};
		synchronized (MidletHarness.midlet) {
			Integer last = (Integer) MidletHarness.call("GameCore", "findLastVisibleSegment", new Class<?>[0], null);
			int n = count(objects, last.intValue());
			// a hole in front of the segment's objects, as removeObjects leaves
			int first = 0, hole = 0;
			// When the first free slot lies past the segment's first object, that object moves
			// into it, leaving a null in front; the reload must still leave n objects of the
			// segment.
			while (objects[first] == null || ((Integer) MidletHarness.field(objects[first], "GameObject", "type")).intValue() != last.intValue()) {
				first++;
			}
			while (objects[hole] != null) {
				hole++;
			}
			if (hole > first) {
				objects[hole] = objects[first];
				objects[first] = null;
			}
			MidletHarness.call("GameCore", "loadObjectsForSegment", seg, null, last);
			assertEquals("no duplicates", n, count(objects, last.intValue()));
			// every slot taken, by one of the segment's objects
			java.util.Arrays.fill(objects, saved[first]);
			MidletHarness.call("GameCore", "loadObjectsForSegment", seg, null, last);
			System.arraycopy(saved, 0, objects, 0, objects.length);
		}
	}
}
