/*
 * Drives the AudioSettingView panel that sits inside audioLayout once chapter audio plays, with
 * PlaybackParamsShadow installed through @Config so the speed can be read back from the
 * MediaPlayer. The single test starts through AudioPlayTest's helpers, presses play and runs the
 * service. It then goes through speed, sleep timer, repeat, verse grid and hide in that order on
 * the same player and panel. Each setting is checked both in the "BIBLE" preferences and on
 * screen.
 */
package com.jalbeza.setting;

import com.jalbeza.AppTestBase;
import static com.jalbeza.audio.AudioPlayTest.audioView;
import static com.jalbeza.audio.AudioPlayTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import com.jalbeza.audio.AudioPlayTest;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio panel under the audio view: speed, sleep timer, repeat, jump to a verse, hide. */
@Config(shadows = AudioSettingViewTest.PlaybackParamsShadow.class)
public class AudioSettingViewTest extends AppTestBase {

	/** A device's MediaPlayer keeps its playback params; Robolectric's answers null. */
	@Implements(MediaPlayer.class)
	public static class PlaybackParamsShadow extends ShadowMediaPlayer {
		/**
		 * Starts as a fresh PlaybackParams, so a read before any set returns an object rather than
		 * null.
		 */
		PlaybackParams params = new PlaybackParams();

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			// Keeps the very object the app passes, so getPlaybackParams hands back the speed it
			// set.
			this.params = params;
		}
	}

	@Test
	public void panelSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		// Set before the activity starts, so the repeat button is expected to open in its on
		// state.
		sp.edit().putBoolean("audio_repeat", true).commit(); // repeat left on from an earlier run
		MainNewActivity activity = AudioPlayTest.start(240000);
		audioView(activity).findViewById(R.id.audioPlay).performClick();
		AudioPlayTest.runService();
		AudioPlayer player = AudioPlayer.getInstance();
		// The panel is found by its "AudioSettingView" tag inside audioLayout.
		AudioSettingView panel = activity.findViewById(R.id.audioLayout).findViewWithTag("AudioSettingView");

		panel.findViewById(R.id.btn_speed).performClick();
		// Item 3 of the speed list is stored as "1.5X", and the same 1.5 reaches the player's
		// params.
		shadowOf(app).getLatestListPopupWindow().performItemClick(3);
		assertEquals("1.5X", sp.getString("audio_speed_key", null));
		assertEquals(1.5f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0);

		Button timer = panel.findViewById(R.id.btn_sleep_timer);
		timer.performClick();
		shadowOf(app).getLatestListPopupWindow().performItemClick(1);
		// Item 1 of the timer list stores -1, and the button shows "1 Chapter".
		assertEquals(-1, sp.getInt("sleep_timer", 0));
		assertEquals("1 Chapter", timer.getText().toString());
		timer.performClick();
		shadowOf(app).getLatestListPopupWindow().performItemClick(3);
		// Item 3 removes the sleep_timer key and starts a countdown labelled "5 minutes". The loop
		// waits up to 100 rounds of 20 ms, about 2 s, for a tick, after which the label reads
		// 04:5x.
		assertFalse(sp.contains("sleep_timer"));
		for (int i = 0; i < 100 && timer.getText().toString().equals("5 minutes"); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("04:5\\d"));
		panel.startTimer(activity, 0, timer); // the last second of a countdown
		// Waits the same way for the label to fall back to "Timer", after which the player must be
		// paused.
		for (int i = 0; i < 100 && !timer.getText().toString().equals("Timer"); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertEquals("Timer", timer.getText().toString());
		assertTrue(player.isPaused());

		View repeat = panel.findViewById(R.id.btn_repeat);
		// repeat_1 marks repeat on, as stored at the start, and each click flips both the stored
		// flag and the icon.
		assertEquals(R.drawable.repeat_1, shadowOf(repeat.getBackground()).getCreatedFromResId());
		repeat.performClick();
		assertFalse(sp.getBoolean("audio_repeat", true));
		assertEquals(R.drawable.repeat, shadowOf(repeat.getBackground()).getCreatedFromResId());
		repeat.performClick();
		assertTrue(sp.getBoolean("audio_repeat", false));
		assertEquals(R.drawable.repeat_1, shadowOf(repeat.getBackground()).getCreatedFromResId());

		panel.findViewById(R.id.btn_verse).performClick();
		PopupWindow grid = shadowOf(app).getLatestPopupWindow();
		ViewGroup rows = (ViewGroup) grid.getContentView();
		assertEquals(8, rows.getChildCount()); // Genesis 1 has 31 verses, 4 a row
		// The last row holds the 3 remaining verses, since 31 = 7 × 4 + 3.
		assertEquals(3, ((ViewGroup) rows.getChildAt(7)).getChildCount());
		((ViewGroup) rows.getChildAt(1)).getChildAt(2).performClick(); // verse 7
		idle(0);
		assertFalse(grid.isShowing());
		WebView page = activity.findViewById(R.id.verse_web_view);
		// Row 1, cell 2 is index 4 + 2 = 6, so verse 7 maps to zero-based row 6, and the grid
		// popup has closed.
		assertEquals("javascript:scrollToRow(6)", shadowOf(page).getLastLoadedUrl());

		View layout = activity.findViewById(R.id.audioLayout), fab = activity.findViewById(R.id.fab_audio_view);
		// Hide swaps the panel for the floating button, and clicking that button swaps them back.
		panel.findViewById(R.id.btn_hide).performClick();
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.performClick();
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(View.GONE, fab.getVisibility());
	}
}
