package com.jalbeza.dto;

/** Where a verse is read in a chapter's audio, in seconds. */
public class TimingInfo {
	public int verseId;
	public float start;
	public float end;

	public TimingInfo(int verseId, float start, float end) {
		this.verseId = verseId;
		this.start = start;
		this.end = end;
	}
}
