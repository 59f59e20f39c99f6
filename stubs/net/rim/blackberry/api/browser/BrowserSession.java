/*
 * Stand-in for the BlackBerry browser API class net.rim.blackberry.api.browser.BrowserSession,
 * which is no part of MIDP. This host has no device browser, so no session is ever handed out.
 */
package net.rim.blackberry.api.browser;

public class BrowserSession {
	public void displayPage(String url) {
	}

	public void showBrowser() {
	}
}
