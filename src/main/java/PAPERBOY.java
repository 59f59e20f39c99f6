import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Starts one shared game loop from the constructor and resumes it only when the main canvas is
 * shown again; the same object is also the Runnable for worker threads.
 */
public class PAPERBOY extends MIDlet implements Runnable {

	public static String platformRequestType;
	private static GameCanvas mainCanvas;
	private static Displayable currentDisplayable;
	private static Display display;
	public static boolean soundEnabled = false;
	public static boolean stopAllSounds = false;

	public PAPERBOY() {
		Screen.midlet = this;
		display = Display.getDisplay(this);
		currentDisplayable = mainCanvas = Screen.createCanvas();
		platformRequestType = Screen.getProperty("Glu-PlatformRequest-Type", "");
		soundEnabled = Config.isTrue(Screen.getProperty("Glu-Sound-CPET", "0"));
		stopAllSounds = Config.isTrue(Screen.getProperty("Glu-Sound-Stop-All-Sounds", "0"));
		// Must come after the canvas and the properties are set, since the loop may read them once
		// started.
		Screen.start(true);
	}

	public void destroyApp(boolean unconditional) {
		Ui.shutdown();
		Screen.instance = null;
		Screen.stop(true);
	}

	public void pauseApp() {
		Screen.stop(true);
	}

	public void startApp() {
		Displayable disp = currentDisplayable;
		if (disp != null) {
			currentDisplayable = disp;
			if (display.getCurrent() != disp) {
				display.setCurrent(disp);
			}
		}
		if (currentDisplayable == mainCanvas) {
			Screen.resume();
		}
	}

	/**
	 * The index and args go through static fields, so two calls before the first thread reads them
	 * would overwrite each other.
	 */
	public static void startThread(int index, Object[] args) {
		Screen.threadIndex = index;
		Screen.threadArgs = args;
		Screen.threads[index] = new Thread(Screen.midlet);
		Screen.threads[index].start();
	}

	public void run() {
		Screen.runLoop();
	}
}
