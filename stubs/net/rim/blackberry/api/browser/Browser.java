/*
 * Stand-in for the BlackBerry browser API class net.rim.blackberry.api.browser.Browser, which is
 * no part of MIDP. There is no device browser here: callers fall back to MIDlet.platformRequest.
 */
package net.rim.blackberry.api.browser;

public class Browser {
	public static BrowserSession getDefaultSession() {
		return null;
	}
}
