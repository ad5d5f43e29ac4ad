package com.zayan.sip.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Switches the audio mode for a call and puts the earlier mode back afterwards.
 */
public class AudioControl {
	private static AudioManager audioManager;
	private static int savedMode=AudioManager.MODE_NORMAL;

	public static void init(Context context) {
		audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	public static void setCallMode() {
		savedMode=audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
	public static void restoreAudioState() {
		audioManager.setMode(savedMode);
	}
}
