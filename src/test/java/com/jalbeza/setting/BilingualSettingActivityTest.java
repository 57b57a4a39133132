/*
 * Opens the Bible settings screen with the intent MainNewActivity started for a result, and checks
 * the choices it shows first. Picking NLT 1996 is stored at once as first_bible_code. The
 * paid-version button starts a view intent for the store listing, and the back item finishes the
 * screen. Returning its result to the main activity reloads the page, which is read from the HTML
 * last loaded into the WebView.
 */
package com.jalbeza.setting;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Bible settings from the main menu: the NLT 2004/1996 choice and the paid-version button. */
public class BilingualSettingActivityTest extends AppTestBase {

	@Test
	public void chooseNlt1996AndOpenPaidVersionPage() {
		MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_bible_setting);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		BilingualSettingActivity activity = Robolectric.buildActivity(BilingualSettingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// This flavour needs no English version: only the fragment's choice shows.
		assertEquals(View.GONE, activity.findViewById(R.id.bilingualVersionLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.englishVersionLayout).getVisibility());
		// NLT 2004 is the checked radio before any choice is made.
		assertTrue(((RadioButton) activity.findViewById(R.id.nlt_2004_radio_button)).isChecked());

		activity.findViewById(R.id.nlt_1996_radio_button).performClick();
		assertEquals("NLT1996", main.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("first_bible_code", null));

		activity.findViewById(R.id.btn_paid_version).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jalbeza.bible.nlt.paid", store.getDataString());

		shadowOf(activity).clickMenuItem(R.id.back);
		assertTrue(activity.isFinishing());
		// The same request intent and the settings screen's own result code are handed to main,
		// and idling lets the reload finish before the HTML is read.
		shadowOf(main).receiveResult(intent, shadowOf(activity).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		String html = shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
		// The page HTML is the failure message, so a mismatch shows what was loaded.
		assertTrue(html, html.contains("<span>1</span>&nbsp;In the beginning God created the heaven and the earth."));
	}
}
