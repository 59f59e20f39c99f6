/*
 * Opens a URL and then ends the MIDlet, for use as a Runnable on its own thread. It asks the
 * BlackBerry browser API for the default session and falls back to the MIDlet's platform request
 * when that session is null.
 */
import javax.microedition.midlet.MIDlet;

import net.rim.blackberry.api.browser.Browser;
import net.rim.blackberry.api.browser.BrowserSession;

class BrowserLauncher implements Runnable
{
    private final MIDlet midlet;
    private final String url;

    BrowserLauncher(final MIDlet midlet, final String url)
    {
        this.midlet = midlet;
        this.url = url;
    }

    @Override
    public void run()
    {
        try
        {
            // The BlackBerry session is preferred; platformRequest is used only when no default
            // session is returned.
            final BrowserSession s =
                    Browser.getDefaultSession();
            if (s == null)
            {
                //no Browser available
                midlet.platformRequest(url);
            }
            else
            {
                s.displayPage(url);
                s.showBrowser();
            }
        }
        catch (Exception e)
        {
            // launch failures are ignored; the midlet exits either way
        }
        // Runs after both the success and the failure paths, so the MIDlet is destroyed whether or
        // not the page opened.
        midlet.notifyDestroyed();
    }
}
