/*
 * Stand-in for the Sprint handset API class com.sprintpcs.media.Clip, which is no part of MIDP.
 * It holds the clip's bytes and type; Player hands them on to MMAPI (javax.microedition.media).
 */
package com.sprintpcs.media;

public class Clip {
	final byte[] data;
	final String type;

	public Clip(byte[] data, String type, int priority, int vibration) {
		this.data = data;
		this.type = type;
	}
}
