/*
 * Opens the display settings from the main menu, changes background, font-size bar and
 * toolbar-scroll box, then backs out. The main activity gets RESULT_CANCELED, and once the looper
 * idles the page still shows the stored values: font size, toolbar-scroll flag and a tiled
 * background bitmap. A second settings screen built from an empty Intent shows the same values, so
 * they come from storage, not from the intent.
 */
package com.jalbeza.setting;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.NestedScrollWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Display settings: stored on the settings screen, applied by the page when it is shown again. */
public class FontColorSettingTest extends AppTestBase {

	@Test
	public void settingsAreStoredAndAppliedToThePage() {
		MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_font_color);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FontColorSettingActivity.class.getName(), started.intent.getComponent().getClassName());
		FontColorSettingActivity settings = Robolectric.buildActivity(FontColorSettingActivity.class, started.intent).setup().get();
		assertTrue(((RadioButton) settings.findViewById(R.id.background1)).isChecked());
		SeekBar seekBar = settings.findViewById(R.id.sb_font_size);
		// The bar starts at 8, and setting it to 14 gives the page a default font size of 24, an
		// offset of 10 for this pair.
		assertEquals(8, seekBar.getProgress());
		CheckBox toolbarScroll = settings.findViewById(R.id.toobar_scroll);
		assertTrue(toolbarScroll.isChecked());

		settings.findViewById(R.id.background3).performClick();
		seekBar.setProgress(14);
		// The box starts checked, so one click turns toolbar scrolling off.
		toolbarScroll.performClick();
		shadowOf(settings).clickMenuItem(R.id.back);
		assertTrue(settings.isFinishing());
		// Even a cancelled result makes the page take up the new settings after the looper idles.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		NestedScrollWebView webView = main.findViewById(R.id.verse_web_view);
		assertEquals(24, webView.getSettings().getDefaultFontSize());
		assertFalse(webView.toolbarScroll);
		BitmapDrawable background = (BitmapDrawable) webView.getBackground();
		// The background is checked as a BitmapDrawable that repeats across and comes from the
		// background3 resource chosen above.
		assertEquals(Shader.TileMode.REPEAT, background.getTileModeX());
		assertEquals(R.drawable.background3, shadowOf(background.getBitmap()).getCreatedFromResId());

		// the screen opened again shows what was stored
		settings = Robolectric.buildActivity(FontColorSettingActivity.class, new Intent()).setup().get();
		assertTrue(((RadioButton) settings.findViewById(R.id.background3)).isChecked());
		assertEquals(14, ((SeekBar) settings.findViewById(R.id.sb_font_size)).getProgress());
		assertFalse(((CheckBox) settings.findViewById(R.id.toobar_scroll)).isChecked());
	}
}
