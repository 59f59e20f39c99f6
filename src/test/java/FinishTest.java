import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {
	@Test
	public void reachingTheFinishEndsTheStreetFinished() throws Exception {
		MidletHarness.toMainMenu();
		assertTrue("play", MidletHarness.toPlay());
		// ride on from the last segment's start, past the bonus course to the finish line
		Object rider = ((Object[]) MidletHarness.get("GameCore", "actors"))[0];
		MidletHarness.call("PlayerController", "initialize", new Class<?>[] {int.class}, rider, Integer.valueOf(5));
		long end = System.currentTimeMillis() + 20000;
		while (MidletHarness.getInt("endState") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("finished", 1, MidletHarness.getInt("endState"));
	}
}
