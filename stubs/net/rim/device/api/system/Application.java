/*
 * Stand-in for the BlackBerry device API class net.rim.device.api.system.Application, which is no
 * part of MIDP: it keeps the global event listeners, to which this host sends no event.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
	private final Vector listeners = new Vector();

	public void addGlobalEventListener(GlobalEventListener listener) {
		listeners.addElement(listener);
	}

	public void removeGlobalEventListener(GlobalEventListener listener) {
		listeners.removeElement(listener);
	}
}
