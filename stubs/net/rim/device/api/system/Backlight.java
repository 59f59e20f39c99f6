/*
 * Stand-in for the BlackBerry device API class net.rim.device.api.system.Backlight, which is no
 * part of MIDP. The host's screen is always lit.
 */
package net.rim.device.api.system;

public class Backlight {
	public static boolean isEnabled() {
		return true;
	}
}
