/*
 * Tests of SearchActivity as opened from the main screen's menu. open clicks the search item,
 * checks the request code and builds SearchActivity from the intent that was started for a result.
 * search then types the word, triggers the search and waits for the progress dialog to close.
 * Results are read from the list adapter. SearchActivity keeps its adapter, keyword and spinner
 * index in static fields, so these are cleared before each test to stop one test's search from
 * leaking into the next.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.dto.VerseInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Search from the main menu: results, a tap back to the verse, no result, the bible spinner, FTS and LIKE. */
public class SearchActivityTest extends AppTestBase {

	@Before
	public void resetStatics() {
		// Static fields survive from one activity instance and test to the next within the same
		// run.
		SearchActivity.verseAdapter = null;
		SearchActivity.keyword = null;
		SearchActivity.spinnerSelectedIndex = 0;
	}

	static ListView search(SearchActivity activity, String word) throws InterruptedException {
		return search(activity, word, false);
	}

	/** Types the word, presses the search button or the keyboard's search key and waits until the search thread has answered. */
	static ListView search(SearchActivity activity, String word, boolean keyboard) throws InterruptedException {
		EditText field = activity.findViewById(R.id.searchEdit);
		field.setText(word);
		if (keyboard) field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else activity.findViewById(R.id.searchButton).performClick();
		// The latest dialog is taken to be the progress dialog shown when the search starts. Its
		// closing marks the end of the background search.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The wait is capped at 500 rounds of 20 ms, about 10 s. The assertion below fails the
		// test if the dialog is still up.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return activity.findViewById(R.id.search_result_list);
	}

	static String item(ListView list, int i) {
		// Passing a null convertView makes the adapter build a fresh row view for item i.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString();
	}

	static SearchActivity open(MainNewActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_search);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The result must come back under REQUEST_SEARCH for the main screen's onActivityResult to
		// treat it as a search hit.
		assertEquals(MainNewActivity.REQUEST_SEARCH, request.requestCode);
		return Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
	}

	@Test
	public void searchJob() throws Exception {
		MainNewActivity main = VerseJobsTest.start();
		SearchActivity activity = open(main);
		ListView list = search(activity, "Nicodemus", true);
		assertEquals(3, list.getAdapter().getCount());
		// The row title is the book name, a newline, then chapter:verse and the verse text cut
		// short with "...".
		assertEquals("John\n3:4 Nicodemus said to him, \"How can a man be born when he is old? Can...", item(list, 1));
		// The item's content wraps each hit of the keyword in a red font tag.
		assertTrue(((VerseInfo) list.getAdapter().getItem(1)).content.startsWith("<font color=red>Nicodemus</font> said"));
		list.performItemClick(null, 1, 0);
		assertTrue(activity.isFinishing());
		WebView web = main.findViewById(R.id.verse_web_view);
		// The page is marked as loaded first, so the scroll script issued after the result is
		// loaded into the web view.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// Robolectric does not route the result back on its own, so the finished activity's result
		// code and intent are passed by hand.
		main.onActivityResult(MainNewActivity.REQUEST_SEARCH, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("John 3", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
		// John 3:4 scrolls to row 3, because page rows count verses from 0.
		assertEquals("javascript:scrollToRow(3)", shadowOf(web).getLastLoadedUrl());

		activity = open(main);
		assertEquals(0, search(activity, "Zaphnath").getAdapter().getCount());
		assertEquals("Found no result!", ShadowToast.getTextOfLatestToast());
		// The toast shadow is cleared, so the next assertion can only pass if the empty search
		// shows its own toast.
		ShadowToast.reset();
		assertEquals(0, search(activity, "").getAdapter().getCount());
		assertEquals("Found no result!", ShadowToast.getTextOfLatestToast());
	}

	/** The toolbar spinner picks the bible; FTS bibles match words, a downloaded LIKE bible (KJV) substrings. */
	@Test
	public void spinnerPicksBibleAndItsSearchSql() throws Exception {
		MainNewActivity main = VerseJobsTest.start();
		// The file kjv.db in the files folder, with a verse_kjv table, is what makes KJV usable as
		// a downloaded bible.
		SQLiteDatabase kjv = SQLiteDatabase.openOrCreateDatabase(new File(main.getFilesDir(), "kjv.db"), null);
		kjv.execSQL("create table verse_kjv(book_id integer, chapter_id integer, verse_id integer, content text)");
		// The doubled quote in man''s is SQL escaping, so the stored text reads "man's".
		kjv.execSQL("insert into verse_kjv values(43,3,0,'Christ and Nicodemus'),(43,3,1,'a man of the Pharisees, named Nicodemus'),"
				+ "(43,3,13,'even the Son of man which is in heaven'),(43,3,14,'even so must the Son of man''s glory be lifted up')");
		kjv.close();
		main.getSharedPreferences("BIBLE", 0).edit().putString("second_bible_code", "KJV").commit();
		SearchActivity activity = open(main);
		// The bible spinner is the action view of a toolbar menu item. It lists the first bible's
		// display name, then the second bible code.
		Spinner spinner = (Spinner) activity.actionBarMenu.findItem(R.id.menu_searchversion).getActionView();
		assertEquals("NLT 2004", spinner.getItemAtPosition(0));
		assertEquals("KJV", spinner.getItemAtPosition(1));

		spinner.setSelection(1);
		ListView list = search(activity, "nicodem");
		// KJV matches the fragment "nicodem" inside a word. Of the two rows containing it, only
		// the verse_id 1 row is returned, and the verse_id 0 row is not.
		assertEquals(1, list.getAdapter().getCount());
		VerseInfo v = (VerseInfo) list.getAdapter().getItem(0);
		assertEquals("KJV 43 3 1 a man of the Pharisees, named Nicodemus", v.bibleCode + " " + v.bookId + " " + v.chapterId + " " + v.verseId + " " + v.content);
		// "man's" is found only in verse 14, and "Son of man" is found in both verses 13 and 14.
		assertEquals(1, search(activity, "man's").getAdapter().getCount());
		assertEquals(2, search(activity, "Son of man").getAdapter().getCount());

		spinner.setSelection(0);
		// The NLT2004 search matches whole words, so the fragment finds nothing and the full word
		// finds 3 verses.
		assertEquals(0, search(activity, "nicodem").getAdapter().getCount());
		list = search(activity, "Nicodemus");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("NLT2004", ((VerseInfo) list.getAdapter().getItem(0)).bibleCode);
	}
}
