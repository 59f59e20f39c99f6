/*
 * Stand-in for the BlackBerry device API interface net.rim.device.api.system.GlobalEventListener,
 * which is no part of MIDP: the device's system events. No event fires on this host.
 */
package net.rim.device.api.system;

public interface GlobalEventListener {
	void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
