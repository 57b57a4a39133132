/*
 * Checks VerseManager's audio helpers against a Robolectric-built MainNewActivity and the "BIBLE"
 * preferences. The first test feeds playback positions in milliseconds to processAudioProgress. It
 * drains the main looper and then reads the WebView's last loaded URL, with "-" loaded before each
 * step to mark that no scroll happened. The second test changes stored audio types between
 * getAudioUrl calls to see which entry and file name win. The third walks chapter neighbours
 * across book ends and then asks for the next chapter's audio.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.setting.BibleConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules chapter audio rests on: verse timings, the audio entry and file name, neighbouring chapters. */
public class VerseManagerAudioTest extends AppTestBase {

	@Test
	public void processAudioProgressScrollsToTimedVerse() {
		MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		VerseManager manager = activity.verseManager; // Genesis 1, timed by sync_nlt in seconds
		WebView page = activity.findViewById(R.id.verse_web_view);
		String none = "-";
		String[] cases = {
				"2999", none, // before verse 1 (3.0 s)
				"3000", "javascript:scrollToRow(0)",
				"6359", none, // still verse 1: no scroll again
				"6360", "javascript:scrollToRow(1)", // verse 2 starts at 6.36 s
				"300000", none}; // after the last verse (233.22 s)
		// cases holds pairs of a position and the URL expected after it, and the loop steps two at
		// a time, so its length must stay even. Example: 6360 ms is 6.36 s, the start of verse 2,
		// so row 1 is scrolled to because rows count from 0.
		for (int i = 0; i < cases.length; i += 2) {
			// Loading the marker first keeps a case with no scroll from showing the URL left by
			// the previous case.
			page.loadUrl(none);
			manager.processAudioProgress(Integer.parseInt(cases[i]), "nlt2004");
			// Idling runs whatever is queued on the main looper before the URL is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(cases[i], cases[i + 1], shadowOf(page).getLastLoadedUrl());
		}
		// Row 30 is the 31st verse, the last timed one; with its end set to 0, 300 s, well past
		// its 233.22 s timing, lands on that row in the check below.
		manager.audioTimeList.get(30).end = 0; // an end before its start: open for 999 s
		manager.audioTimeList.get(0).start = 0; // the 0,0 of an untimed verse matches nothing
		manager.audioTimeList.get(0).end = 0;
		// The loop passed "nlt2004" and this passes "NLT2004", and both reach the same timings.
		manager.processAudioProgress(300000, "NLT2004");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:scrollToRow(30)", shadowOf(page).getLastLoadedUrl());
		page.loadUrl(none);
		// With row 0 zeroed, the marker staying in place shows that position 0 scrolls nowhere.
		manager.processAudioProgress(0, "NLT2004");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(none, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void getAudioUrlChoosesEntryAndFileName() {
		Context context = RuntimeEnvironment.getApplication();
		// AudioLink.initBibleConfig runs before any getAudioUrl call. Each result below is an
		// array of download URL, saved file name and entry label.
		AudioLink.initBibleConfig(context);
		SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String nlt = "http://media-host.example/bible/nlt2004/";
		// The URL name joins a two-digit book and a three-digit chapter, 01001 for book 1 chapter
		// 1 and 19023 for book 19 chapter 23, while the saved name uses plain numbers and the
		// version code.
		assertArrayEquals(new Object[]{nlt + "01001.mp3", "bible_1_1_NLT2004.mp3", "NLT 2004 Audio"},
				VerseManager.getAudioUrl(context, 1, 1, "NLT2004"));
		// With audio_type_NLT2004 set to nlt2004plain, the base URL stays the same but the file
		// name and label come from the plain entry.
		sp.edit().putString("audio_type_NLT2004", "nlt2004plain").commit();
		assertArrayEquals(new Object[]{nlt + "19023.mp3", "bible_19_23_NLT2004Plain.mp3", "NLT 2004 Audio (no verse sync)"},
				VerseManager.getAudioUrl(context, 19, 23, "NLT2004"));
		// With an unknown type stored for both versions, NLT2004, which has two entries, returns
		// null, while NLT1996 still answers.
		sp.edit().putString("audio_type_NLT2004", "other").putString("audio_type_NLT1996", "other").commit();
		assertNull(VerseManager.getAudioUrl(context, 1, 1, "NLT2004")); // no entry matches: no audio file
		// one entry: used whatever the saved type
		assertArrayEquals(new Object[]{"http://media-host.example/bible/nlt/01001.mp3", "bible_1_1_NLT1996.mp3", "NLT 1996 Audio"},
				VerseManager.getAudioUrl(context, 1, 1, "NLT1996"));
		assertNull(VerseManager.getAudioUrl(context, 1, 1, "KJV")); // no audio: text-to-speech
		// Once the general audio_type is AUDIO_TYPE_TTS, even NLT1996, which has an entry, gets
		// null.
		sp.edit().putInt("audio_type", BibleConfig.AUDIO_TYPE_TTS).commit();
		assertNull(VerseManager.getAudioUrl(context, 1, 1, "NLT1996"));
	}

	@Test
	public void neighbourChaptersAcrossBookEnds() {
		// Each array is {book, chapter}. Within a book the chapter moves by one, book 1 chapter 50
		// leads to book 2 chapter 1, and book 66 chapter 22 has no next.
		assertArrayEquals(new int[]{1, 2}, VerseManager.getNextBookChapterId(1, 1));
		assertArrayEquals(new int[]{2, 1}, VerseManager.getNextBookChapterId(1, 50));
		assertNull(VerseManager.getNextBookChapterId(66, 22));
		assertArrayEquals(new int[]{1, 50}, VerseManager.getPreviousBookChapterId(2, 1));
		// Going back from book 19 chapter 1 lands on chapter 42 of book 18, so the previous book's
		// own chapter count is used.
		assertArrayEquals(new int[]{18, 42}, VerseManager.getPreviousBookChapterId(19, 1));
		assertNull(VerseManager.getPreviousBookChapterId(1, 1));
		Context context = RuntimeEnvironment.getApplication();
		AudioLink.initBibleConfig(context);
		// getNextAudioUrl puts the next book and chapter in front of the same three values
		// getAudioUrl gives for that chapter.
		assertArrayEquals(new Object[]{2, 1, "http://media-host.example/bible/nlt2004/02001.mp3", "bible_2_1_NLT2004.mp3", "NLT 2004 Audio"},
				VerseManager.getNextAudioUrl(context, 1, 50, "NLT2004"));
	}
}
