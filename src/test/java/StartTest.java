/*
 * Starts the MIDlet, or takes the one another test class started, checks its class, its canvas and
 * the JAD-set flag, then samples totalTime 500 ms apart to see the game loop advance it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsAndItsLoopRuns() throws Exception {
		assertEquals("PAPERBOY", MidletHarness.start().getClass().getName());
		assertNotNull(MidletHarness.get("GameController", "canvas"));
		assertTrue("the JAD is read", ((boolean[]) MidletHarness.get("GameController", "featureFlags"))[2]);
		long before = ((Long) MidletHarness.get("GameController", "totalTime")).longValue();
		Thread.sleep(500);
		long after = ((Long) MidletHarness.get("GameController", "totalTime")).longValue();
		assertTrue("frame time advances: " + before + " -> " + after, after > before);
	}
}
