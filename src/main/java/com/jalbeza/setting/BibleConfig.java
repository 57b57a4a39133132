/*
 * Static int codes for real-audio kinds and for real versus TTS audio.
 */
package com.jalbeza.setting;

public class BibleConfig {

	public static int REAL_AUDIO_DRAMA = 0;
	public static int REAL_AUDIO_NONDRAMA = 1;
	
	public static int AUDIO_TYPE_REAL = 0;
	public static int AUDIO_TYPE_TTS = 1;
}
