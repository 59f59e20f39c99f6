/*
 * Serves as the MIDlet entry point. The constructor registers itself with GameController, builds
 * the main canvas, reads platform and sound options from app properties and then loads saved
 * settings. startApp shows the current screen; for the main canvas it either starts the game or,
 * on the first start with feature flag 1 set, runs a LicenseChecker on a new thread. Pausing and
 * destroying both pause the game, and destroy first stops sounds and clears the game thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PAPERBOY extends MIDlet implements Runnable {

	public static String platformRequestType;
	static GameCanvas mainCanvas;
	private static Displayable currentDisplayable;
	private static Display display;
	public static boolean createPlayerEachTime = false;
	public static boolean stopAllSounds = false;
	/** Set while the licence check runs, so that a pause exits. */
	public static boolean debugMode = false;
	private static boolean licenseCheckStarted = false;

	public PAPERBOY() {
		GameController.midlet = this;
		display = Display.getDisplay(this);
		currentDisplayable = mainCanvas = GameController.createCanvas();
		platformRequestType = GameController.getProperty("Glu-PlatformRequest-Type", "");
		createPlayerEachTime = GameCore.parseBoolean(GameController.getProperty("Glu-Sound-CPET", "0"));
		stopAllSounds = GameCore.parseBoolean(GameController.getProperty("Glu-Sound-Stop-All-Sounds", "0"));
		GameController.loadSettings(true);
	}

	public void destroyApp(boolean unconditional) {
		AbstractSound.stopAll();
		GameController.gameThread = null;
		GameController.pauseGame(true);
	}

	public void pauseApp() {
		GameController.pauseGame(true);
	}

	public void startApp() {
		setDisplayable(currentDisplayable);
		if (currentDisplayable == mainCanvas) {
			// With Glu-Mrc-Enabled the first start runs the licence check, which starts the
			// game itself.
			if (GameController.featureFlags[1] && !licenseCheckStarted) {
				licenseCheckStarted = true;
				new Thread(new LicenseChecker(this)).start();
			} else {
				GameController.startGame();
			}
		}
	}

	public static void setDisplayable(Displayable disp) {
		if (disp != null) {
			currentDisplayable = disp;
			if (display.getCurrent() != disp) {
				display.setCurrent(disp);
			}
		}
	}

	/**
	 * The action index and arguments are kept in shared GameController fields that run reads back,
	 * so a second call made before a thread runs replaces what the first thread will see.
	 */
	public static void startThread(int index, Object[] args) {
		GameController.pendingAction = index;
		GameController.actionArgs = args;
		GameController.threads[index] = new Thread(GameController.midlet);
		GameController.threads[index].start();
	}

	public void run() {
		GameController.runPendingAction();
	}
}
