package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.util.Util;

/**
 * Per-edition audio and text helpers. Callers look most of them up by reflection and fall back to
 * their own defaults when absent; this edition needs only the chapter counts.
 */
public class AudioUtil {

	/** Chapters per book of this edition's canon (the Protestant one). */
	public static int[] getChapterCountArray(Context context) {
		return Util.PROTESTANT_CHAPTER_COUNT_ARRAY;
	}
}
