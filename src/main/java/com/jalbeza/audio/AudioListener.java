package com.jalbeza.audio;

/** Told by AudioPlayer when a chapter's audio has played to its end. */
public interface AudioListener {
	void onAudioCompletion();
}
