/*
 * Boots the game and walks it by key presses through the sound prompt, logo and splash to the main
 * menu, then checks that BACK there opens the exit confirm whose yes leads to state 49.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	static final int SELECT = -6, BACK = -7, DOWN = -2;

	@Test
	public void bootsThroughTheSoundPromptLogoAndSplashToTheMainMenuWhoseBackAsksToExit() throws Exception {
		MidletHarness.start();
		assertTrue("the sound prompt", MidletHarness.reach(40, 0, 10000));
		assertEquals("Enable sound?", MidletHarness.get("GameCore", "menuTitle"));
		// As in the other confirms, DOWN moves to the second choice before SELECT takes it.
		MidletHarness.press(DOWN);
		MidletHarness.press(SELECT);
		assertTrue("the logo", MidletHarness.reach(9, 0, 5000));
		assertTrue("the splash", MidletHarness.reach(14, SELECT, 10000));
		assertTrue("the main menu", MidletHarness.reach(18, SELECT, 10000));
		assertEquals("Main menu", MidletHarness.get("GameCore", "menuTitle"));
		MidletHarness.press(BACK);
		assertTrue("the exit confirm", MidletHarness.reach(40, 0, 3000));
		assertEquals("Exit the game?", MidletHarness.get("GameCore", "menuTitle"));
		assertEquals("yes exits", 49, ((Integer) MidletHarness.get("GameCore", "confirmYesState")).intValue());
	}
}
