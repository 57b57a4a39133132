/*
 * Tests of reading aloud a bible that has no audio, here KJV built as kjv.db in the files folder.
 * Pressing play sends an intent to SpeakPlayService. The tests build the service by hand and use
 * deliver to pass it each intent the system would, with each delivery standing for the next step,
 * such as an utterance finishing. The service asks VerseManager for each verse through
 * getCurrentSpeakVerse. That call scrolls the page, moves to the next chapter at the end of one,
 * and returns null after the last chapter. Speaking flags and the shared AudioPlayer are static,
 * so they are reset before each test.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

/** Reading aloud a bible without audio (KJV, downloaded): the speech panel, SpeakPlayService and VerseManager. */
public class SpeakReadingTest extends AppTestBase {
	/**
	 * This is verse 1:1 as spoken. Tags and the bracketed note are dropped, letters are lowercased
	 * and the apostrophe removed, and the blanks left behind stay in the text.
	 */
	static final String VERSE1 = "in the beginning   gods word  light";

	@Before
	public void resetStatics() {
		resetSpeech();
	}

	/** Statics that outlive a test: the speaking flag and the player. */
	public static void resetSpeech() {
		SpeakPlayService.isSpeaking = false;
		// globalPlayer is private, so reflection clears it. The next getInstance then starts from
		// a new player.
		ReflectionHelpers.setStaticField(AudioPlayer.class, "globalPlayer", null);
		AudioPlayer.paramMap.clear();
		// The shadow speech engine is told that US English is available.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
	}

	/** Puts the downloaded KJV (kjv.db in the files folder) in place, chooses the bibles, starts the main screen. */
	public static MainNewActivity startWithKjv(String first, String second) {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getFilesDir(), "kjv.db"), null);
		// The table holds two verses of Genesis 1, one of Genesis 2 and one of Revelation 22. That
		// is just enough to reach a chapter change and the end of the bible.
		db.execSQL("create table verse_kjv(book_id int, chapter_id int, verse_id int, content text)");
		db.execSQL("insert into verse_kjv values(1,1,1,'In the <i>Beginning</i> [1:1 Or, first] God''s word: Light'),"
				+ "(1,1,2,'And it was so'),(1,2,1,'Thus the heavens'),(66,22,1,'And he shewed me')");
		db.close();
		// A null code removes the preference, which leaves the main screen with one bible.
		app.getSharedPreferences("BIBLE", 0).edit().putString("first_bible_code", first)
				.putString("second_bible_code", second).commit();
		return Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	public static AudioButton button(MainNewActivity main, String bibleCode, int id) {
		// The bible's audio view is found by its tag, then the button inside it by id.
		return main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode).findViewById(id);
	}

	/** Idles the main looper, then hands the next intent sent to SpeakPlayService to the running service, as the system would. */
	public static ShadowTextToSpeech deliver(SpeakPlayService service) {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService pops the intent queued by startService. Calling onStartCommand
		// with it plays the part the system would.
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	static String lastJs(MainNewActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadedUrl();
	}

	@Test
	public void playReadsVerseAfterVerseIntoNextChapterUntilStop() {
		MainNewActivity main = startWithKjv("KJV", null);
		AudioButton play = button(main, "KJV", R.id.audioPlay);
		play.performClick();
		// The service is created only now, after the click has queued its start intent.
		SpeakPlayService service = Robolectric.buildService(SpeakPlayService.class).create().get();
		ShadowTextToSpeech tts = deliver(service);
		// Speaking begins only after the engine reports a successful init.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(VERSE1, tts.getLastSpokenText());
		assertEquals("javascript:scrollToRow(0)", lastJs(main));
		assertEquals(View.VISIBLE, play.pauseImageView.getVisibility());

		// the engine reports each utterance done
		assertEquals("and it was so", deliver(service).getLastSpokenText());
		assertEquals("javascript:scrollToRow(1)", lastJs(main));
		// after the chapter's last verse: the next chapter is shown and read
		assertEquals("thus the heavens", deliver(service).getLastSpokenText());
		assertEquals("Gen 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
		assertTrue(shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data
				.contains("<h3 class='title'>Genesis 2</h3><p class='sync' bc='KJV'><span>1</span>&nbsp;Thus the heavens</p>"));

		// stop while the verse is spoken: the stop reaches the service before the engine's done
		button(main, "KJV", R.id.audioStop).performClick();
		// The two queued tasks are run one at a time instead of with idle, so the stop intent
		// reaches the service before anything else queued.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1);
		assertTrue(tts.isStopped());
		assertEquals(View.GONE, play.pauseImageView.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// After stopping, nothing further is queued for the service.
		assertNull(shadowOf(main.getApplication()).getNextStartedService());
	}

	@Test
	public void playPausesChapterAudioAndPlayAgainStopsThenResumesTheVerse() {
		MainNewActivity main = startWithKjv("KJV", "NLT2004");
		String url = "http://media-host.example/chapter.mp3";
		// The fake mp3 gets a 60000 ms duration and 0 ms preparation delay, so it can play at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// paramMap's bibleCode ties the playing chapter audio to the NLT2004 button, which then
		// shows pause.
		AudioPlayer.paramMap.put("bibleCode", "NLT2004");
		AudioPlayer.getInstance().playUrl(main, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AudioPlayer.getInstance().isPlaying());
		assertEquals(View.VISIBLE, button(main, "NLT2004", R.id.audioPlay).pauseImageView.getVisibility());

		AudioButton play = button(main, "KJV", R.id.audioPlay);
		play.performClick();
		SpeakPlayService service = Robolectric.buildService(SpeakPlayService.class).create().get();
		ShadowTextToSpeech tts = deliver(service);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Starting speech pauses the chapter audio and puts the NLT2004 button back to play.
		assertTrue(AudioPlayer.getInstance().isPaused());
		assertEquals(View.GONE, button(main, "NLT2004", R.id.audioPlay).pauseImageView.getVisibility());
		assertEquals(VERSE1, tts.getLastSpokenText());

		// play again while the verse is spoken: reading ends and the button shows play
		play.performClick();
		// As with stop, exactly the two queued tasks are run before the intent is handed to the
		// service.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1);
		assertFalse(SpeakPlayService.isSpeaking);
		assertTrue(tts.isStopped());
		assertEquals(View.GONE, play.pauseImageView.getVisibility());
		// play once more: the interrupted first verse is read again
		play.performClick();
		// No onInit is needed this time because the engine already exists in this service. Verse
		// 1:1 is spoken again, since its reading was cut off.
		assertEquals(VERSE1, deliver(service).getLastSpokenText());
	}

	@Test
	public void speakVerseSkipsTheOtherBibleRepeatsAndStopsAtTheLastChapter() {
		MainNewActivity main = startWithKjv("NLT2004", "KJV");
		VerseManager vm = main.verseManager;
		// The bible code is passed in lower case and still matches KJV.
		assertEquals(VERSE1, vm.getCurrentSpeakVerse(main, "kjv"));
		shadowOf(Looper.getMainLooper()).idle();
		// The scroll goes to row 1, not row 0, so only KJV rows are counted and the first bible's
		// row is passed over.
		assertEquals("javascript:scrollToRow(1)", lastJs(main));
		assertEquals("and it was so", vm.getCurrentSpeakVerse(main, "KJV"));
		assertEquals("thus the heavens", vm.getCurrentSpeakVerse(main, "KJV"));
		// The third call runs past the end of Genesis 1 and leaves the manager on chapter 2.
		assertEquals(2, vm.chapterId);
		main.getSharedPreferences("BIBLE", 0).edit().putBoolean("audio_repeat", true).commit();
		// With audio_repeat on, the end of the chapter starts the same chapter again instead of
		// going to chapter 3.
		assertEquals("thus the heavens", vm.getCurrentSpeakVerse(main, "KJV"));
		assertEquals(2, vm.chapterId);

		main.getSharedPreferences("BIBLE", 0).edit().putBoolean("audio_repeat", false).commit();
		vm.selectChapter(66, 22);
		assertEquals("and he shewed me", vm.getCurrentSpeakVerse(main, "KJV"));
		// After the last verse of the last chapter, the call returns null and shows the same toast
		// as goNext.
		assertNull(vm.getCurrentSpeakVerse(main, "KJV"));
		assertEquals("No Next Chapter!", ShadowToast.getTextOfLatestToast());
	}
}
