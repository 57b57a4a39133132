/*
 * Checks how SpeakPlayService turns stored preferences into text-to-speech settings, and how it
 * handles a speak request that arrives before the engine is ready. Each test builds the service
 * under Robolectric, drives it through startCommand, and reads the result straight from the
 * engine's TextToSpeech object. The second test also listens for the service's local broadcasts to
 * confirm that the end of an utterance is reported.
 */
package com.jalbeza.audio;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeakPlayServiceTest extends AppTestBase {

	/** tts_speed/tts_pitch (0..100, 0 = unset) to the engine's rate and pitch in hundredths. */
	@Test
	public void speedAndPitchMapping() {
		// The service is created once with the "init" action, and each startCommand below
		// reapplies whatever the preferences hold at that moment.
		ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class, new Intent("init")).create();
		// Each row is speed, pitch, expected rate, expected pitch; for example, speed 25 gives
		// rate 50, speed 100 gives 300, and pitch 25 gives 50.
		int[][] cases = {{0, 0, 100, 100}, {25, 75, 50, 150}, {50, 50, 100, 100}, {75, 100, 200, 200}, {100, 25, 300, 50}};
		for (int[] c : cases) {
			// commit() writes the values before the next startCommand reads them, so each case
			// sees only its own settings.
			service.get().getSharedPreferences("BIBLE", 0).edit().putInt("tts_speed", c[0]).putInt("tts_pitch", c[1]).commit();
			service.startCommand(0, 1);
			// The engine's private parameter bundle is read by reflection, because that is where
			// the applied rate and pitch are stored.
			Bundle engine = ReflectionHelpers.getField(service.get().textToSpeech, "mParams");
			assertEquals("speed " + c[0], c[2], engine.getInt("rate"));
			assertEquals("pitch " + c[1], c[3], engine.getInt("pitch"));
		}
	}

	/** The first speak reaches an engine still starting: it is spoken once the engine is ready, and its end is told. */
	@Test
	public void firstSpeakWaitsForEngine() {
		// Making US English available lets the service's language setup succeed once the engine
		// starts.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class,
				new Intent("speak").putExtra("verse", "In the beginning").putExtra("utteranceId", "v1")).create();
		final List<String> events = new ArrayList<>();
		// The receiver is registered before startCommand so that the finish broadcast sent during
		// the run is not missed.
		LocalBroadcastManager.getInstance(service.get()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getStringExtra("status") + " " + intent.getStringExtra("utteranceId"));
			}
		}, new IntentFilter("com.jalbeza.audio"));
		service.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowTextToSpeech tts = shadowOf(service.get().textToSpeech);
		// The shadow engine never reports that it is ready by itself, so onInit is called by hand
		// to simulate startup finishing after the speak request was queued.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Idling the main looper runs the speak call that was deferred until the engine was ready.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("In the beginning", tts.getLastSpokenText());
		assertEquals("[onSpeakVerseFinished v1]", events.toString());
		// Destroying the service ends its lifecycle so the engine does not outlive the test.
		service.destroy();
	}
}
