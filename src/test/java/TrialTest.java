/*
 * Runs the trial with LicenseServer on port 18080, which answers every licence and upgrade request
 * with '1', and the tests run in name order on the one MIDlet. Plays left live in
 * GameCore.cursorX, and several tests set fields and call showScreen, holding the MIDlet's
 * monitor, to put the program where a later start would be. The server is stopped after the last
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The shipped trial, with the licence check answered by the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
	static HttpServer server;

	@BeforeClass
	public static void boot() throws Exception {
		server = LicenseServer.start(18080);
		MidletHarness.toMainMenu();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void a_theRefusedLicenceKeepsTheTrial() throws Exception {
		// a refusal ('1') asks again at the next start; no answer would have counted as offline
		assertEquals(11, ((Integer) MidletHarness.get("LicenseCanvas", "REC_DEF_RUNS")).intValue());
		// The licence flag stays false and featureFlags[2] marks the trial, with the main menu,
		// 18, shown.
		assertEquals(Boolean.FALSE, MidletHarness.get("LicenseCanvas", "REC_DEF_LFLAG"));
		assertTrue("the trial", ((boolean[]) MidletHarness.get("GameController", "featureFlags"))[2]);
		assertEquals("the main menu", 18, MidletHarness.getInt("screenState"));
	}

	@Test
	public void b_aStreetPastTheFirstIsUnavailable() throws Exception {
		// From the street select, 23, key -4 then SELECT must reach the unavailable screen, 44,
		// and BACK, pressed until it gets there, returns to 18.
		MidletHarness.choose("Play trial");
		MidletHarness.press(-6);
		assertTrue("the street select", MidletHarness.reach(23, 0, 3000));
		MidletHarness.press(-4);
		MidletHarness.press(-6);
		assertTrue("unavailable", MidletHarness.reach(44, 0, 3000));
		MidletHarness.press(-7);
		assertTrue("back", MidletHarness.reach(18, -7, 3000));
	}

	@Test
	public void c_aPlayUsesOneOfThePlaysLeftAndTheLastLeadsToExpiry() throws Exception {
		// Three plays at start; SELECT passes the trial's info, 41, and the preview, 20, taking
		// one play and leaving 2.
		assertEquals("three plays", 3, MidletHarness.getInt("cursorX"));
		MidletHarness.press(-6);
		assertTrue("the trial's info", MidletHarness.reach(41, -6, 5000));
		assertTrue("the preview", MidletHarness.reach(20, -6, 5000));
		assertEquals("one play used", 2, MidletHarness.getInt("cursorX"));
		// a later start with no play left
		MidletHarness.set("GameCore", "cursorX", Integer.valueOf(0));
		MidletHarness.set("GameCore", "isPaused", Boolean.FALSE);
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(23));
		}
		assertTrue("the street select", MidletHarness.reach(23, 0, 3000));
		MidletHarness.press(-6);
		// the expiry (43) asks through the confirm whether to buy the full game
		assertTrue("expired", MidletHarness.reach(40, 0, 5000));
		assertEquals("No plays left", ((String[]) MidletHarness.get("GameCore", "menuItems1"))[1]);
		assertEquals(Boolean.TRUE, MidletHarness.get("GameCore", "isTextBoxShown"));
	}

	@Test
	public void d_theTimeLimitEndsPlayAndThePhoneUpgradeTakesTenDigits() throws Exception {
		// a new start of the trial, with its plays back
		MidletHarness.set("GameCore", "cursorX", Integer.valueOf(3));
		MidletHarness.set("GameCore", "isEasyMode", Boolean.FALSE);
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(18));
		}
		assertTrue(MidletHarness.reach(18, 0, 3000));
		MidletHarness.choose("Play trial");
		assertTrue("play", MidletHarness.toPlay());
		// the trial's time is used up
		MidletHarness.set("GameCore", "idleTicks", MidletHarness.get("GameCore", "frameCount"));
		assertTrue("the time-expired prompt", MidletHarness.reach(40, 0, 3000));
		assertEquals("Trial time is up. Buy the full game?", MidletHarness.get("GameCore", "menuTitle"));
		MidletHarness.choose("Yes");
		MidletHarness.press(-6);
		assertTrue("the phone number", MidletHarness.reach(52, 0, 3000));
		// Each char is pressed as its own key code: "13790" then '*' leaves "1379", too short, so
		// SELECT shows the error, 54; "013791" then makes "1379013791", ten digits, and SELECT
		// sends, 53, with musicOn false for the unpaid '1'.
		for (char digit : "13790".toCharArray()) {
			MidletHarness.press(digit);
		}
		MidletHarness.press('*');
		assertEquals("* erases", "1379", new String((char[]) MidletHarness.get("GameController", "charBuffer")).trim());
		MidletHarness.press(-6);
		assertTrue("too few digits: the error", MidletHarness.reach(54, 0, 3000));
		MidletHarness.press(-7);
		assertTrue("back to the number", MidletHarness.reach(52, 0, 3000));
		for (char digit : "013791".toCharArray()) {
			MidletHarness.press(digit);
		}
		MidletHarness.press(-6);
		assertTrue("sent", MidletHarness.reach(53, 0, 5000));
		assertEquals("unpaid", Boolean.FALSE, MidletHarness.get("GameCore", "musicOn"));
	}

	@Test
	public void e_theFiveKeyTypesItsDigitInThePhoneNumber() throws Exception {
		synchronized (MidletHarness.midlet) {
			// The buffer survives showing 52 again: '*' drops the last 1 and '5' types its digit,
			// giving "1379013795", while the screen stays 52 instead of sending.
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(52));
		}
		assertTrue(MidletHarness.reach(52, 0, 3000));
		MidletHarness.press('*');
		MidletHarness.press('5');
		assertEquals("no send", 52, MidletHarness.getInt("screenState"));
		assertEquals("1379013795", new String((char[]) MidletHarness.get("GameController", "charBuffer")));
	}

	@Test
	public void f_thePromptAndTheTenDigitsFitOnTheScreen() throws Exception {
		// With ten digits in the buffer, the text box's line count must equal its visible lines,
		// so nothing is cut off.
		MidletHarness.set("GameController", "charBuffer", "1379013795".toCharArray());
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(52));
		}
		assertEquals(MidletHarness.getInt("textBoxLineCount"), MidletHarness.getInt("textBoxVisibleLines"));
	}

	@Test
	public void g_theUpsellReachesTheBrowserExitWithTheJadsUrl() throws Exception {
		synchronized (MidletHarness.midlet) {
			MidletHarness.call("GameCore", "showScreen", new Class<?>[] {int.class}, null, Integer.valueOf(18));
		}
		assertTrue(MidletHarness.reach(18, 0, 3000));
		// Get more games asks through the confirm, 40; Yes leads to the exit, 49, with nextScreen
		// holding the URL the JAD gives, on the server's port.
		MidletHarness.choose("Get more games");
		MidletHarness.press(-6);
		assertTrue("leave the game?", MidletHarness.reach(40, 0, 3000));
		MidletHarness.choose("Yes");
		MidletHarness.press(-6);
		assertTrue("the exit", MidletHarness.reach(49, 0, 3000));
		assertEquals("http://127.0.0.1:18080/more", MidletHarness.get("GameController", "nextScreen"));
	}
}
