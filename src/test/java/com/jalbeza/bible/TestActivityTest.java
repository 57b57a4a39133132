/*
 * Tests that the buttons of TestActivity walk a DownloadButton through its states: spinning arc,
 * stopped ring, progress image and filled success view. The button's first three children are read
 * by index, and the activity's private progress counter is read by reflection.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.RotateAnimation;

import com.jalbeza.AppTestBase;
import com.jalbeza.audio.DownloadButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The download-button test screen: its buttons drive the DownloadButton through each state. */
public class TestActivityTest extends AppTestBase {

	@Test
	public void buttonsDriveSpinStopProgressAndSuccess() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		DownloadButton button = activity.findViewById(R.id.audioDownload);
		// Child 0 is the full ring, 1 the spinning arc and 2 the filled circle shown on success.
		View fullRing = button.getChildAt(0), arc = button.getChildAt(1), filled = button.getChildAt(2);

		activity.findViewById(R.id.startButton).performClick();
		assertEquals(View.VISIBLE, arc.getVisibility());
		assertEquals(View.GONE, fullRing.getVisibility());
		// While spinning, the arc carries a RotateAnimation and the ring is hidden.
		assertTrue(arc.getAnimation() instanceof RotateAnimation);
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals(View.GONE, arc.getVisibility());
		assertEquals(View.VISIBLE, fullRing.getVisibility());

		View progress = activity.findViewById(R.id.progressButton);
		progress.performClick();
		assertEquals(View.VISIBLE, button.progressImageView.getVisibility());
		assertNotNull(button.progressImageView.getDrawable());
		// Each progress click adds 10. Ten more clicks, eleven in all, bring it back to 0.
		assertEquals(10, (int) ReflectionHelpers.getField(activity, "progress"));
		for (int i = 0; i < 10; i++) progress.performClick();
		assertEquals(0, (int) ReflectionHelpers.getField(activity, "progress"));

		// The id keeps its spelling "sucessButton".
		activity.findViewById(R.id.sucessButton).performClick();
		assertEquals(View.GONE, button.progressImageView.getVisibility());
		assertEquals(View.VISIBLE, filled.getVisibility());
	}
}
