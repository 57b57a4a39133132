/*
 * Tests the main screen on first start: Genesis 1 of the first bible is on the page and in the
 * toolbar, with no subtitle. page is also used by the other tests to read the html the web view
 * loaded last.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: first start installs the bundled database and shows book 1, chapter 1 of the first bible. */
public class StartTest extends AppTestBase {

	/** The page html the main screen loaded last. */
	static String page(MainNewActivity activity) {
		// Idling first runs posted work, so the page load has happened before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = activity.findViewById(R.id.verse_web_view);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void firstStartShowsGenesisOne() {
		MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		String html = page(activity);
		assertTrue(html, html.contains("<h3 class='title'>Genesis 1</h3>"));
		assertTrue(html.contains("<span>1</span>&nbsp;In the beginning"));
		// Genesis 1 has 31 verses, so the last one must be on the page.
		assertTrue(html.contains("<span>31</span>"));
		Toolbar toolbar = activity.findViewById(R.id.toolBar);
		assertEquals("Gen 1", toolbar.getTitle().toString());
		assertNull(toolbar.getSubtitle());
	}
}
