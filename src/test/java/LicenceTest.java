/*
 * Starts a local licence server and boots the game from a copy of the JAD without its demo-enabled
 * lines. It then checks that the refused licence shows an Access Denied form whose OK command ends
 * the midlet. The server is stopped in finally, whatever the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LicenceTest {
	@Test
	public void aRefusedLicenceWithoutTheTrialShowsAccessDeniedWhoseOkEndsTheMidlet() throws Exception {
		HttpServer server = LicenseServer.start(18080);
		try {
			// the shipped JAD without its trial
			File jad = new File("target/no-trial.jad");
			try (FileWriter w = new FileWriter(jad)) {
				for (String line : Files.readAllLines(Paths.get("PAPERBOY.jad"))) {
					if (!line.startsWith("Glu-Demo-Enabled")) {
						w.write(line + "\n");
					}
				}
			}
			MidletHarness.start(jad.getPath());
			Displayable shown = null;
			// Polls the display up to 100 times, 100 ms apart (about 10 seconds), for the first
			// Form.
			for (int i = 0; i < 100 && !((shown = Display.getDisplay(MidletHarness.midlet).getCurrent()) instanceof Form); i++) {
				Thread.sleep(100);
			}
			assertTrue("a form", shown instanceof Form);
			assertEquals("Access Denied", shown.getTitle());
			assertEquals("the game did not start", Boolean.TRUE, MidletHarness.get("PAPERBOY", "debugMode"));
			// The form's commands and listener are private to the emulator's Displayable, so
			// reflection fetches the first command and fires it as a press of OK would.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Command ok = (Command) ((java.util.Vector) commands.invoke(shown)).elementAt(0);
			Field listener = Displayable.class.getDeclaredField("listener");
			listener.setAccessible(true);
			((CommandListener) listener.get(shown)).commandAction(ok, shown);
			assertTrue("ended: the emulator is back at its launcher", org.microemu.MIDletBridge.getCurrentMIDlet() != MidletHarness.midlet);
		} finally {
			server.stop(0);
		}
	}
}
