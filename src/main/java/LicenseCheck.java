/*
 * Runs a license validation and then either starts the game or shows a blocking error form whose
 * single command destroys the MIDlet. validate() is called with server, game, carrier and version
 * values read from GameController. featureFlags[2] decides the outcome. debugMode is raised for
 * the whole check and lowered again on every path that starts the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class LicenseCheck implements Runnable, CommandListener
{
	Form errorForm;
	PAPERBOY midlet;
	Command exitCommand;
	private final PAPERBOY owner;

	public LicenseCheck(PAPERBOY theMidlet, PAPERBOY midlet)
	{
		owner = theMidlet;
		this.midlet = null;
		this.midlet = midlet;
	}

	public void run()
	{
		PAPERBOY.debugMode = true;
		// validate() blocks this thread until it returns a status code; only 1 and -1 are singled
		// out below.
		int theLicense = new LicenseCanvas(GameController.mrcServer, GameController.mrcGameId, GameController.carrierId,
				GameController.carrierDeviceId, GameController.gameVersionString, this.midlet).validate();
		// A result other than 1 or -1 clears featureFlags[2] and starts the game at once. Results
		// 1 and -1 fall through to the flag test below.
		if (theLicense != 1)
		{
			if (theLicense == -1)
			{
				;
			}
			else
			{
				GameController.featureFlags[2] = false;
				PAPERBOY.debugMode = false;
				PAPERBOY.setDisplayable(PAPERBOY.mainCanvas);
				GameController.startGame();
				return;
			}
		}
		// With the flag still set, the game starts just as in the early-return branch. Otherwise
		// the error form replaces the current screen and the game is not started.
		if (GameController.featureFlags[2])
		{
			PAPERBOY.debugMode = false;
			PAPERBOY.setDisplayable(PAPERBOY.mainCanvas);
			GameController.startGame();
		}
		else
		{
			errorForm = new Form("Access Denied");
			errorForm.append("License expired");
			exitCommand = new Command("", Command.SCREEN, 1);
			errorForm.addCommand(exitCommand);
			errorForm.setCommandListener(this);
			Display.getDisplay(this.midlet).setCurrent(errorForm);
		}
	}

	/**
	 * Only the form's own exit command is acted on; any other command is ignored.
	 */
	public void commandAction(Command c, Displayable s)
	{
		if (c == exitCommand)
		{
			midlet.notifyDestroyed();
		}
	}
}
