package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.jalbeza.audio.DownloadButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The download-button test screen: its buttons drive the DownloadButton; real drawing shows the progress ring. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActivityTest {

	/** Alpha of the ring bitmap at the given angle (0 = three o'clock, clockwise) on the button's circle. */
	static int ringAt(ImageView view, DownloadButton button, double degrees) {
		Bitmap ring = ((BitmapDrawable) view.getDrawable()).getBitmap();
		double r = (button.rect.right - button.rect.left) / 2, rad = Math.toRadians(degrees);
		return Color.alpha(ring.getPixel((int) Math.round(button.rect.centerX() + r * Math.cos(rad)),
				(int) Math.round(button.rect.centerY() + r * Math.sin(rad))));
	}

	@Test
	public void buttonsDriveSpinStopProgressAndSuccess() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		DownloadButton button = activity.findViewById(R.id.audioDownload);
		View fullRing = button.getChildAt(0), arc = button.getChildAt(1), filled = button.getChildAt(2);
		ImageView icon = (ImageView) button.getChildAt(3);

		activity.findViewById(R.id.startButton).performClick();
		assertEquals(View.VISIBLE, arc.getVisibility());
		assertEquals(View.GONE, fullRing.getVisibility());
		assertTrue(arc.getAnimation() instanceof RotateAnimation);
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals(View.GONE, arc.getVisibility());
		assertEquals(View.VISIBLE, fullRing.getVisibility());

		View progress = activity.findViewById(R.id.progressButton);
		progress.performClick();
		assertEquals(View.VISIBLE, button.progressImageView.getVisibility());
		assertNotEquals(0, ringAt(button.progressImageView, button, -80));
		assertEquals(0, ringAt(button.progressImageView, button, 0));
		for (int i = 0; i < 9; i++) progress.performClick();
		assertNotEquals(0, ringAt(button.progressImageView, button, 0));
		assertNotEquals(0, ringAt(button.progressImageView, button, 260));
		progress.performClick();
		assertEquals(0, ringAt(button.progressImageView, button, -80));

		activity.findViewById(R.id.sucessButton).performClick();
		assertEquals(View.GONE, button.progressImageView.getVisibility());
		assertEquals(View.VISIBLE, filled.getVisibility());
		Bitmap tick = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertEquals(Color.WHITE, tick.getPixel(tick.getWidth() * 45 / 100, tick.getHeight() * 62 / 100));
	}
}
