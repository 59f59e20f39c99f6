/*
 * Stand-in for the BlackBerry device API class net.rim.device.api.ui.UiApplication, which is no
 * part of MIDP: the one running application.
 */
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {
	private static final UiApplication application = new UiApplication();

	public static UiApplication getUiApplication() {
		return application;
	}
}
