/*
 * Resets speech state, starts MainNewActivity on KJV through SpeakReadingTest's helpers, opens the
 * voice settings from the menu and moves both bars. Each bar change is stored as soon as it
 * happens, before the screen closes, and the speed label follows the bar. After the result
 * returns, pressing play and delivering a created SpeakPlayService leads to a TextToSpeech whose
 * parameters are read by reflection.
 */
package com.jalbeza.setting;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.SpeakReadingTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Voice settings from the main menu: the bars store tts_speed and tts_pitch, and speech uses them. */
public class VoiceSettingActivityTest extends AppTestBase {

	@Test
	public void barsStoreSpeedAndPitchThatTheReadingUses() {
		SpeakReadingTest.resetSpeech();
		MainNewActivity main = SpeakReadingTest.startWithKjv("KJV", null);
		shadowOf(main).clickMenuItem(R.id.action_voice);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		VoiceSettingActivity voice = Robolectric.buildActivity(VoiceSettingActivity.class, intent).setup().get();
		SeekBar speed = voice.findViewById(R.id.sb_tts_speed);
		SeekBar pitch = voice.findViewById(R.id.sb_tts_pitch);
		// Both bars open at 50 when nothing has been stored.
		assertEquals(50, speed.getProgress());
		assertEquals(50, pitch.getProgress());
		speed.setProgress(75);
		pitch.setProgress(100);
		SharedPreferences sp = main.getSharedPreferences("BIBLE", 0);
		// The values are already in the preferences while the screen is still open.
		assertEquals(75, sp.getInt("tts_speed", 0));
		assertEquals(100, sp.getInt("tts_pitch", 0));
		assertEquals("75", ((TextView) voice.findViewById(R.id.tv_tts_speed)).getText().toString());
		shadowOf(voice).clickMenuItem(R.id.back);
		assertTrue(voice.isFinishing());
		shadowOf(main).receiveResult(intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());

		SpeakReadingTest.button(main, "KJV", R.id.audioPlay).performClick();
		SpeakReadingTest.deliver(Robolectric.buildService(SpeakPlayService.class).create().get());
		// The parameters are read from the last TextToSpeech instance's "mParams" field by name.
		Bundle engine = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		// Bar values 75 for speed and 100 for pitch both arrive as 200 in the engine.
		assertEquals(200, engine.getInt("rate"));
		assertEquals(200, engine.getInt("pitch"));
	}
}
