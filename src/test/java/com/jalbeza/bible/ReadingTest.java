/*
 * Robolectric tests of the main reading screen. Each test builds a MainNewActivity with start and
 * reads the loaded page html through StartTest.page. It reads the toolbar title with title, and it
 * drives the activity's VerseManager directly through selectChapter, goNext, reloadVerse and the
 * swipe handlers. The pref helper writes bible codes into the "BIBLE" preferences before start, so
 * the activity comes up with one or two bibles. Results are checked in the html, the toolbar, the
 * latest toast and verseList.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.dto.VerseInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reading jobs: chapter page, chapter moves, drawer catalog, bilingual page. */
public class ReadingTest extends AppTestBase {

	/**
	 * setup runs the whole creation lifecycle, so the page is already requested when this returns.
	 */
	static MainNewActivity start() {
		return Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	/**
	 * The toolbar holds the short reference, for example "Gen 1", and the page heading holds the
	 * full book name.
	 */
	static String title(MainNewActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString();
	}

	/**
	 * commit writes synchronously, so an activity started right after sees the value. Passing a
	 * null value removes the key, which is how a test drops the second bible.
	 */
	static void pref(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	/** A page swipe runs on its own thread and posts the move to the UI thread: wait for it. */
	static void swipe(MainNewActivity activity, boolean left) throws InterruptedException {
		VerseManager vm = activity.verseManager;
		// The book, chapter and toast count are snapshotted first. The wait then ends as soon as
		// the chapter moves or a toast such as "No Previous Chapter!" appears.
		int book = vm.bookId, chapter = vm.chapterId, toasts = ShadowToast.shownToastCount();
		if (left) vm.onSwipeLeft(); else vm.onSwipeRight();
		// The wait is capped at 200 rounds of 10 ms, about 2 s. If nothing changes, the method
		// simply returns and the following assertions fail.
		for (int i = 0; i < 200 && book == vm.bookId && chapter == vm.chapterId
				&& toasts == ShadowToast.shownToastCount(); i++) {
			Thread.sleep(10);
			// idle runs whatever the swipe thread has posted to the main looper by now.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void chapterPageShowsHeadingsVersesNotesAndIsReopened() {
		MainNewActivity activity = start();
		// Book 43, chapter 3 is John 3. Headings appear as h4 right before the verse they precede,
		// here verses 1 and 22.
		activity.verseManager.selectChapter(43, 3);
		String html = StartTest.page(activity);
		assertTrue(html, html.contains("<h3 class='title'>John 3</h3><h4>Jesus and Nicodemus</h4><p class='sync' bc='NLT2004'><span>1</span>&nbsp;"));
		assertTrue(html.contains("</p><h4>John the Baptist Exalts Christ</h4><p class='sync' bc='NLT2004'><span>22</span>&nbsp;"));
		assertTrue(html.contains("<span>36</span>"));
		// The chapter's footnotes are collected into one div at the end of the page, each one
		// tagged with its bible code and note letter.
		assertTrue(html.contains("<div id=\"comment\"><p m='NLT2004_a'>[a] 3:3 Or, born from above.</p></div>"));
		assertEquals("John 3", title(activity));

		// A fresh activity with no selectChapter still opens John 3, so the last chosen chapter
		// outlives the activity.
		MainNewActivity again = start();
		assertTrue(StartTest.page(again).contains("<h3 class='title'>John 3</h3>"));
		assertEquals("John 3", title(again));
	}

	@Test
	public void swipesMoveWithinAndAcrossBooks() throws Exception {
		MainNewActivity activity = start();
		// A right swipe (left=false) moves forward from Gen 1 to Gen 2, and a left swipe moves
		// back.
		swipe(activity, false);
		assertEquals("Gen 2", title(activity));
		assertTrue(StartTest.page(activity).contains("<h3 class='title'>Genesis 2</h3>"));
		swipe(activity, true);
		assertEquals("Gen 1", title(activity));
		swipe(activity, true);
		// At the very first chapter, a back swipe only shows a toast and the title stays on Gen 1.
		assertEquals("No Previous Chapter!", ShadowToast.getTextOfLatestToast());
		assertEquals("Gen 1", title(activity));
		activity.verseManager.selectChapter(2, 1);
		// From Exodus 1 (book 2, chapter 1), going back crosses into the previous book's last
		// chapter, Genesis 50.
		swipe(activity, true);
		assertEquals("Gen 50", title(activity));
		assertTrue(StartTest.page(activity).contains("<h3 class='title'>Genesis 50</h3>"));
	}

	@Test
	public void chapterArithmeticAtBookAndBibleEnds() {
		MainNewActivity activity = start();
		VerseManager vm = activity.verseManager;
		vm.selectChapter(1, 50);
		// goNext returns true when it moves. From Genesis 50 it rolls over into book 2, Exodus 1.
		assertTrue(vm.goNext());
		assertEquals("Exod 1", title(activity));
		vm.selectChapter(66, 22);
		// Book 66, chapter 22 is the last chapter. goNext returns false, shows a toast and leaves
		// bookId and chapterId unchanged.
		assertFalse(vm.goNext());
		assertEquals("No Next Chapter!", ShadowToast.getTextOfLatestToast());
		assertEquals(66, vm.bookId);
		assertEquals(22, vm.chapterId);
	}

	@Test
	public void drawerChapterGridOpensChapter() {
		MainNewActivity activity = start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer);
		drawer.openDrawer(Gravity.START);
		ExpandableListView catalog = activity.findViewById(R.id.catalog_list);
		// Group 18 is zero-based, so it is the 19th book. setSelectedGroup scrolls it to the top,
		// which makes it child 0 after idle.
		catalog.expandGroup(18);
		catalog.setSelectedGroup(18);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup group = (ViewGroup) catalog.getChildAt(0);
		assertEquals("Psalms", ((TextView) group.findViewById(R.id.group_name)).getText().toString());
		assertEquals("150", ((TextView) group.findViewById(R.id.online_count)).getText().toString());
		TableLayout grid = (TableLayout) catalog.getChildAt(1);
		// Psalms has 150 chapters, laid out 5 per row in 30 rows.
		assertEquals(30, grid.getChildCount());
		TableRow row = (TableRow) grid.getChildAt(4);
		// Row 4 is the fifth row and holds chapters 21 to 25, so its child 2 is chapter 23.
		assertEquals("23", ((TextView) row.getChildAt(2)).getText().toString());
		assertTrue(row.getChildAt(4).getRight() <= catalog.getWidth()); // the drawer holds the fifth column
		// Tapping a chapter cell closes the drawer and loads that chapter.
		row.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertEquals("Ps 23", title(activity));
		assertTrue(StartTest.page(activity).contains("<h3 class='title'>Psalms 23</h3>"));
	}

	@Test
	public void bilingualPageInterleavesBothBibles() {
		// NLT1996 becomes the second bible, and the first bible stays the default NLT2004.
		pref("second_bible_code", "NLT1996");
		MainNewActivity activity = start();
		String html = StartTest.page(activity);
		// With two bibles, the heading joins both book names, and each bible's own h4 headings are
		// kept. Rows of the first bible carry class 'sync', and those of the second carry
		// 'second'.
		assertTrue(html, html.contains("<h3 class='title'>Genesis(Genesis) 1</h3><h4>The Creation</h4><p class='sync' bc='NLT2004'><span>1</span>&nbsp;In the beginning, God"));
		assertTrue(html.contains("</p><h4>The Account of Creation</h4><p class='second' bc='NLT1996'><span>1</span>&nbsp;In the beginning God"));
		assertTrue(html.contains("</p><p class='sync' bc='NLT2004'><span>2</span>&nbsp;"));
		Toolbar toolbar = activity.findViewById(R.id.toolBar);
		assertEquals("Gen 1", toolbar.getTitle().toString());
		assertEquals("Genesis", toolbar.getSubtitle().toString());
		ViewGroup audioLayout = activity.findViewById(R.id.audioLayout);
		// The audio layout has one view per bible, tagged "audio_view_" plus the bible code, in
		// first-then-second order.
		assertEquals("audio_view_NLT2004", audioLayout.getChildAt(0).getTag());
		assertEquals("audio_view_NLT1996", audioLayout.getChildAt(1).getTag());
		// Genesis 1 has 31 verses, and both bibles together give 62 entries. The last entry comes
		// from the second bible, so the lists are interleaved verse by verse.
		assertEquals(62, activity.verseManager.verseList.size());
		assertEquals("NLT1996", activity.verseManager.verseList.get(61).bibleCode);
	}

	@Test
	public void interleavingGoesOnWhenOneBibleHasFewerVerses() {
		pref("first_bible_code", "NLT1996");
		pref("second_bible_code", "NLT2004");
		MainNewActivity activity = start();
		activity.verseManager.selectChapter(1, 2);
		String html = StartTest.page(activity);
		// NLT2004 is second here, yet its rows also carry 'sync'. That is because NLT1996
		// contributes no rows to Genesis 2.
		assertTrue(html, html.contains("<h3 class='title'>Genesis(Genesis) 2</h3><h4>The Seventh Day</h4><p class='sync second' bc='NLT2004'><span>1</span>"));
		assertTrue(html.contains("<h4>The Garden of Eden</h4><p class='sync second' bc='NLT2004'><span>4</span>"));
		// All 25 entries belong to NLT2004, so the chapter is still built from whichever bible has
		// verses.
		assertEquals(25, activity.verseManager.verseList.size());
		for (VerseInfo v : activity.verseManager.verseList) assertEquals("NLT2004", v.bibleCode);
		// back to a chapter both have, then without the second bible: a single page again
		activity.verseManager.selectChapter(19, 23);
		// Psalm 23 gives 6 verses from each bible, 12 in all.
		assertEquals(12, activity.verseManager.verseList.size());
		pref("second_bible_code", null);
		activity.verseManager.reloadVerse();
		// Once the preference is removed, reloadVerse rebuilds from the first bible only: 6 verses
		// and no subtitle.
		assertEquals(6, activity.verseManager.verseList.size());
		assertNull(((Toolbar) activity.findViewById(R.id.toolBar)).getSubtitle());
		ViewGroup audioLayout = activity.findViewById(R.id.audioLayout);
		// With one bible, the second audio slot is the settings view tagged "AudioSettingView".
		assertEquals(2, audioLayout.getChildCount());
		assertEquals("AudioSettingView", audioLayout.getChildAt(1).getTag());
	}
}
