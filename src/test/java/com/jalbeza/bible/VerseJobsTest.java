/*
 * Tests the verse jobs that the page triggers through VerseManager: clickBookmark, clickEdit (the
 * note dialog) and clickShare. It also tests BookmarksActivity, which opens a bookmarked verse or
 * deletes one with a swipe. The checks read the page html through row, the note dialog through
 * noteField, and the started intents. The last test shows that with two bibles, bookmarks and
 * notes stay on the row of the bible they were made on.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** Verse jobs started from the page's bar: bookmark, note, share; and the per-bible bookmark/note queries. */
public class VerseJobsTest extends AppTestBase {

	/**
	 * Same builder as ReadingTest.start. SearchActivityTest uses this one.
	 */
	static MainNewActivity start() {
		return Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The opening tag of the page's row for verse n (single bible). */
	static String row(MainNewActivity main, int verse) {
		String html = StartTest.page(main);
		// Precondition: verse n is on the page. Otherwise indexOf returns -1 and the substring
		// fails.
		int i = html.indexOf("<span>" + verse + "</span>");
		// The slice runs from the last "<p" before the verse number up to the span. For example,
		// it gives "<p class='underline sync' bc='NLT2004'>".
		return html.substring(html.lastIndexOf("<p", i), i);
	}

	static String text(RecyclerView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.bookmark_text_view)).getText().toString();
	}

	/** A finger drags the row from its right edge to the left edge. */
	static void swipeLeft(RecyclerView list, View item) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px in from the right edge, at the row's vertical middle.
		float y = item.getTop() + item.getHeight() / 2f, x = item.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, each a tenth of x further left, with one 16 ms frame between them, look like
		// a real drag to the swipe handler.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 0, y, 0));
		// The last 2 s let the swipe-away animation and the row removal finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The note dialog's text field, after checking the dialog's title. */
	static EditText noteField(String title) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// The dialog's custom view holds the note's EditText as its first child.
		return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
	}

	/** Types the note into the open dialog and presses Save; the "note" broadcast is delivered. */
	static void saveNote(String title, String note) {
		noteField(title).setText(note);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void bookmarkJob() {
		MainNewActivity main = start();
		VerseManager vm = main.verseManager;
		WebView web = main.findViewById(R.id.verse_web_view);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// Index "2" is the third verse, Genesis 1:3. With "false", a bookmark is added, and with
		// "true", it is removed.
		vm.clickBookmark("2", "false");
		vm.reloadVerse();
		// After a reload, the bookmarked verse's row tag carries the class "bookmark".
		assertTrue(row(main, 3).contains("bookmark"));
		vm.selectChapter(43, 3);
		vm.clickBookmark("15", "false");
		vm.selectChapter(1, 1);

		shadowOf(main).clickMenuItem(R.id.action_bookmarks);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, request.intent).setup().get();
		RecyclerView list = bookmarks.findViewById(R.id.bookmark_recyclerview);
		assertEquals(2, list.getChildCount());
		// The list shows John 3:16 before Genesis 1:3, each as a reference, a blank line and the
		// verse text.
		assertTrue(text(list, 0).startsWith("John 3:16\n\nFor God so loved the world"));
		assertTrue(text(list, 1).startsWith("Genesis 1:3\n\nGod said"));
		list.getChildAt(0).performClick();
		assertTrue(bookmarks.isFinishing());
		// A tapped bookmark finishes the list with result code 100. receiveResult hands that
		// result back to the main screen.
		assertEquals(100, shadowOf(bookmarks).getResultCode());
		shadowOf(main).receiveResult(request.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
		idle();
		assertEquals("John 3", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
		// Like search, the main screen opens the chapter and scrolls to the verse's zero-based
		// row.
		assertEquals("javascript:scrollToRow(15)", shadowOf(web).getLastLoadedUrl());

		bookmarks = Robolectric.buildActivity(BookmarksActivity.class, request.intent).setup().get();
		list = bookmarks.findViewById(R.id.bookmark_recyclerview);
		swipeLeft(list, list.getChildAt(0));
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(text(list, 0).startsWith("Genesis 1:3"));
		// The swipe deleted the John bookmark from storage, not only from the list.
		assertEquals(0, BookmarksActivity.getBookmarkList(main, 43, 3, Arrays.asList("NLT2004")).size());

		vm.selectChapter(1, 1);
		assertTrue(row(main, 3).contains("bookmark"));
		vm.clickBookmark("2", "true");
		vm.reloadVerse();
		assertFalse(row(main, 3).contains("bookmark"));
	}

	@Test
	public void noteJob() {
		MainNewActivity main = start();
		VerseManager vm = main.verseManager;
		WebView web = main.findViewById(R.id.verse_web_view);
		vm.clickEdit("1");
		// With no note yet, the dialog's field starts with the verse reference.
		assertEquals("Genesis 1:2", noteField("Genesis 1:2").getText().toString());
		saveNote("Genesis 1:2", "Spirit over the waters");
		// Saving runs setNoteImage on the page for that row, without a reload.
		assertEquals("javascript:setNoteImage(1)", shadowOf(web).getLastLoadedUrl());
		vm.clickEdit("1");
		assertEquals("Spirit over the waters", noteField("Genesis 1:2").getText().toString());
		vm.reloadVerse();
		// A verse with a note gets the class "underline". Verse 1 has none.
		assertTrue(row(main, 2).contains("underline"));
		assertFalse(row(main, 1).contains("underline"));
		vm.clickEdit("1");
		assertEquals("Spirit over the waters", noteField("Genesis 1:2").getText().toString());
	}

	@Test
	public void shareJob() {
		MainNewActivity main = start();
		// Index "1" is Genesis 1:2.
		main.verseManager.clickShare("1");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the reference, a newline and the verse text, with the footnote marker
		// [a] still in place.
		assertEquals("Genesis 1:2 \nThe earth was formless and empty. Darkness was on the surface of the deep and God's Spirit[a]"
				+ " was hovering over the surface of the waters.", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** With two bibles, a verse's bookmark and note belong to that bible's row only, in both queries. */
	@Test
	public void bookmarksAndNotesKeepToTheirBible() {
		MainNewActivity main = start();
		SharedPreferences sp = main.getSharedPreferences("BIBLE", 0);
		sp.edit().putString("second_bible_code", "NLT1996").commit();
		VerseManager vm = main.verseManager;
		vm.reloadVerse();
		// In the interleaved page, index "0" is the NLT2004 verse 1 and index "1" is the NLT1996
		// verse 1.
		vm.clickBookmark("1", "false");
		vm.clickEdit("1");
		saveNote("Genesis 1:1", "old text");
		vm.clickEdit("0");
		saveNote("Genesis 1:1", "new text");
		// "true" asks to remove a bookmark from the NLT2004 row, which has none. This must not
		// touch the NLT1996 bookmark.
		vm.clickBookmark("0", "true");
		vm.reloadVerse();
		String html = StartTest.page(main);
		assertTrue(html.contains("<p class='underline sync' bc='NLT2004'><span>1</span>"));
		assertTrue(html.contains("<p class='bookmark underline second' bc='NLT1996'><span>1</span>"));
		vm.clickEdit("1");
		// Verse 1 in NLT1996 still shows its own note, so the note saved on index "0" went to the
		// NLT2004 row only.
		assertEquals("old text", noteField("Genesis 1:1").getText().toString());

		sp.edit().remove("second_bible_code").commit();
		vm.reloadVerse();
		// Back on one bible, the NLT2004 row keeps only its note, and the NLT1996 bookmark does
		// not carry over.
		assertEquals("<p class='underline sync' bc='NLT2004'>", row(main, 1));
	}
}
