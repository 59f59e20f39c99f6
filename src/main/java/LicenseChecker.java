/*
 * Runs a license check and, depending on its result code and featureFlags[2], either starts the
 * game on the main canvas or shows an access-denied form whose OK command ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

final class LicenseChecker
    implements Runnable, CommandListener
{

    public LicenseChecker(PAPERBOY midlet) {
	this.midlet = midlet;
    }

    public final void run()
    {
    	PAPERBOY.debugMode = true;

		int i;
		// Codes 1 and -1 take the denial branch; any other code clears featureFlags[2] and starts
		// the game.
		if ((i = new LicenseCanvas(GameController.mrcServer, GameController.mrcGameId, GameController.carrierId, GameController.carrierDeviceId, GameController.gameVersionString, midlet).validate()) == 1 ||
	    	i == -1)
		{
	    	// When set, this flag overrides a denial.
	    	if(GameController.featureFlags[2])
	    	{
				PAPERBOY.debugMode = false;
	
				PAPERBOY.setDisplayable(PAPERBOY.mainCanvas);
			    GameController.startGame();
			    return;
	    	}

	    	form = new Form("Access Denied");
	    	form.append("License expired");
	    	okCommand = new Command("OK", 1, 1);
	    	((Displayable) (form)).addCommand(okCommand);
	    	((Displayable) (form)).setCommandListener(this);
	    	Display.getDisplay(midlet).setCurrent(form);
	    	return;
		}
		else
		{
			GameController.featureFlags[2] = false;
		}
		
		// debugMode stays true for the whole check and is cleared before either path that starts
		// the game.
		PAPERBOY.debugMode = false;
	
		PAPERBOY.setDisplayable(PAPERBOY.mainCanvas);
	    GameController.startGame();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
		// okCommand is created only when the denial form is shown.
		if(command == okCommand) {
	    	((MIDlet) (midlet)).notifyDestroyed();
		}
    }

    private PAPERBOY midlet = null;
    private Form form;
    private Command okCommand;
}
