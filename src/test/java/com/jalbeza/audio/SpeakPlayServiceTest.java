package com.jalbeza.audio;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class SpeakPlayServiceTest extends AppTestBase {

	/** tts_speed/tts_pitch (0..100, 0 = unset) to the engine's rate and pitch in hundredths. */
	@Test
	public void speedAndPitchMapping() {
		ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class, new Intent("init")).create();
		int[][] cases = {{0, 0, 100, 100}, {25, 75, 50, 150}, {50, 50, 100, 100}, {75, 100, 200, 200}, {100, 25, 300, 50}};
		for (int[] c : cases) {
			service.get().getSharedPreferences("BIBLE", 0).edit().putInt("tts_speed", c[0]).putInt("tts_pitch", c[1]).commit();
			service.startCommand(0, 1);
			Bundle engine = ReflectionHelpers.getField(service.get().textToSpeech, "mParams");
			assertEquals("speed " + c[0], c[2], engine.getInt("rate"));
			assertEquals("pitch " + c[1], c[3], engine.getInt("pitch"));
		}
	}
}
