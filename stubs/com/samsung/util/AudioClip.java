/*
 * Stand-in for the Samsung handset API class com.samsung.util.AudioClip, which is no part of
 * MIDP. The clip's bytes are played through an MMAPI (javax.microedition.media) player.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip {
	public static final int TYPE_MMF = 1;
	public static final int TYPE_MP3 = 2;
	public static final int TYPE_MIDI = 3;

	private final byte[] data;
	private final String mimeType;
	private Player player;

	public AudioClip(int type, byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
		mimeType = type == TYPE_MIDI ? "audio/midi" : type == TYPE_MP3 ? "audio/mpeg" : "application/vnd.smaf";
	}

	/** Plays the clip loop times (255 repeats it); volume runs from 0 to 5. */
	public void play(int loop, int volume) {
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
			player.setLoopCount(loop == 255 ? -1 : loop);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
