package com.elmetia.tools;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the SDK's notification sounds while SoundSettings has sound on. sound names the event (2:
 * a chat message came in); each event sounds as one short beep on the notification stream.
 */
public class SoundPlayer {

	private static ToneGenerator tones;

	public static void play(int sound) {
		// Checked on every play, so switching sound off takes effect at the next event and no
		// generator is made while it is off.
		if (!SoundSettings.isEnabled()) {
			return;
		}
		if (tones == null) {
			tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
		}
		// The sound argument does not change the tone: every event gives the same 150 ms beep.
		tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}
}
