/*
 * Stand-in for the Sprint handset API class com.sprintpcs.media.Player, which is no part of MIDP:
 * one audio channel, played through an MMAPI (javax.microedition.media) player.
 */
package com.sprintpcs.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public class Player {
	private static javax.microedition.media.Player current;

	/** Plays the clip on the single channel; a repeat of -1 loops, 0 plays it once. */
	public static void play(Clip clip, int repeat) {
		stop();
		try {
			current = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.type);
			current.setLoopCount(repeat < 0 ? -1 : repeat + 1);
			current.start();
		} catch (Exception e) {
			current = null;
		}
	}

	public static void stop() {
		if (current != null) {
			current.close();
			current = null;
		}
	}
}
