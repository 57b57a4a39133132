/*
 * A round download control built as a FrameLayout of stacked ImageViews: an outline circle, a
 * rotating arc, a filled circle, an icon, and a CusImage progress view added last so it draws on
 * top. The constructors fix the paints, the rotation, the side length pix (taken from screen
 * area), and icon paths scaled to pix. Then init draws each shape once into its own pix×pix
 * bitmap, so setpaint, displayMetrics and iconCreate must run before init. The public state
 * methods only swap visibility, bitmaps and the animation between the download, spinning,
 * progress, success and reset looks.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Draw the following different views on a single container
 *  - Initial download view with a download icon
 *  - Spinning arc while waiting
 *  - Progress view with a stop icon
 *  - Successful download view with a tick icon
 */

public class DownloadButton extends FrameLayout {
	// Common variables
	private Paint stroke_color, fill_color, icon_color, final_icon_color;
	private ImageView buttonImageView, fullCircleImageView, arcImageView, fillCircleImageView;
	public CusImage progressImageView;
	/**
	 * Written by AudioView with its own view id when it starts a batch download task.
	 */
	public int tag;
	public RectF rect;
	private Bitmap downloadIconBmp, stopIconBmp, tickIconBmp;
	private RotateAnimation arcRotation;
	private Path tick, download_rectangle, download_triangle, play, stop;
	/**
	 * Side length in pixels of every bitmap and the unit for all icon coordinates. It stays 0
	 * until displayMetrics runs.
	 */
	public int pix = 0;

	public DownloadButton(Context context) {
		super(context);
		// Only the code-built constructor paints a cyan background. The XML constructor leaves the
		// background to attributes.
		setBackgroundColor(Color.CYAN);
		initialise();
		setpaint();
		setAnimation();
		displayMetrics();
		iconCreate();
		init();
	}

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
		setpaint();
		setAnimation();
		displayMetrics();
		iconCreate();
		init();
	}

	private void initialise() {
		progressImageView = new CusImage(getContext(), this);
		buttonImageView = new ImageView(getContext());
		fullCircleImageView = new ImageView(getContext());
		arcImageView = new ImageView(getContext());
		fillCircleImageView = new ImageView(getContext());
		progressImageView.setClickable(false);
		buttonImageView.setClickable(false);
		fullCircleImageView.setClickable(false);
		arcImageView.setClickable(false);
		progressImageView.setClickable(false);
		// Only the container is clickable, so taps on any child reach the FrameLayout's click
		// listener.
		this.setClickable(true);
		fillCircleImageView.setClickable(false);
	}

	private void setpaint() {
		stroke_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke_color.setAntiAlias(true);
		stroke_color.setColor(Color.rgb(0, 161, 234));
		stroke_color.setStrokeWidth(3);
		stroke_color.setStyle(Style.STROKE);
		icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		icon_color.setColor(Color.rgb(0, 161, 234));
		icon_color.setStyle(Style.FILL_AND_STROKE);
		icon_color.setAntiAlias(true);
		final_icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		final_icon_color.setColor(Color.WHITE);
		final_icon_color.setStrokeWidth(12);
		final_icon_color.setStyle(Style.STROKE);
		final_icon_color.setAntiAlias(true);
		fill_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill_color.setColor(Color.rgb(0, 161, 234));
		fill_color.setStyle(Style.FILL_AND_STROKE);
		fill_color.setAntiAlias(true);
	}

	private void setAnimation() {
		// A full turn about the view's own centre every 2000 ms, repeating forever. The linear
		// interpolator keeps the speed constant.
		arcRotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arcRotation.setRepeatCount(Animation.INFINITE);
		arcRotation.setRepeatMode(Animation.RESTART);
		arcRotation.setStartTime(Animation.START_ON_FIRST_FRAME);
		arcRotation.setDuration(2000);
		arcRotation.setFillAfter(true);
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		arcRotation.setInterpolator(linearInterpolator);
	}

	private void displayMetrics() {
		DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
		// The square root of the scaled screen area. For a 1080×1920 screen this is 1440 times the
		// square root of SCALE_FACTOR.
		pix = (int)Math.sqrt(metrics.widthPixels * metrics.heightPixels * CusImage.SCALE_FACTOR);

	}

	/**
	 * Coordinates are fractions of pix in integer arithmetic, multiplied before dividing to keep
	 * precision. With pix 100, the play triangle is (40,36), (40,63), (69,50), and the tick is an
	 * open polyline (30,50) → (45,62) → (65,35).
	 */
	private void iconCreate() {

		play = new Path();
		play.moveTo(40 * pix / 100, 36 * pix / 100);
		play.lineTo(40 * pix / 100, 63 * pix / 100);
		play.lineTo(69 * pix / 100, 50 * pix / 100);
		play.close();

		stop = new Path();
		stop.moveTo(38 * pix / 100, 38 * pix / 100);
		stop.lineTo(62 * pix / 100, 38 * pix / 100);
		stop.lineTo(62 * pix / 100, 62 * pix / 100);
		stop.lineTo(38 * pix / 100, 62 * pix / 100);
		stop.close();

		download_triangle = new Path();
		// With pix 1000, the triangle's top edge lies at y 532 from x 375 to 625, and its apex is
		// at (500,657). The rectangle below spans x 437–562 from y 407 to 532, which forms a
		// down-pointing arrow.
		download_triangle.moveTo(375 * pix / 1000, pix / 2 + 625 * pix / 10000 - 3 * pix / 100);
		download_triangle.lineTo(pix / 2, 625 * pix / 1000 + 625 * pix / 10000 - 3 * pix / 100);
		download_triangle.lineTo(625 * pix / 1000, pix / 2 + 625 * pix / 10000 - 3 * pix / 100);
		download_triangle.close();

		download_rectangle = new Path();
		download_rectangle.moveTo(4375 * pix / 10000, pix / 2 + 625 * pix / 10000 - 3 * pix / 100);
		download_rectangle.lineTo(5625 * pix / 10000, pix / 2 + 625 * pix / 10000 - 3 * pix / 100);
		download_rectangle.lineTo(5625 * pix / 10000, 375 * pix / 1000 + 625 * pix / 10000 - 3 * pix / 100);
		download_rectangle.lineTo(4375 * pix / 10000, 375 * pix / 1000 + 625 * pix / 10000 - 3 * pix / 100);
		download_rectangle.close();

		tick = new Path();
		tick.moveTo(30 * pix / 100, 50 * pix / 100);
		tick.lineTo(45 * pix / 100, 625 * pix / 1000);
		tick.lineTo(65 * pix / 100, 350 * pix / 1000);
	}

	public void init() {

		LayoutParams Image_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Image_params.setMargins(2, 2, 2, 2);

		// The filled circle stays hidden until setDownloadSuccess shows it behind the white tick.
		fillCircleImageView.setVisibility(View.GONE);

		Config conf = Bitmap.Config.ARGB_8888;

		Bitmap full_circleBmp = Bitmap.createBitmap(pix, pix, conf);

		Bitmap arcBmp = Bitmap.createBitmap(pix, pix, conf);

		Bitmap fill_circleBmp = Bitmap.createBitmap(pix, pix, conf);

		downloadIconBmp = Bitmap.createBitmap(pix, pix, conf);

		stopIconBmp = Bitmap.createBitmap(pix, pix, conf);

		tickIconBmp = Bitmap.createBitmap(pix, pix, conf);

		Canvas downloadIconCanvas = new Canvas(downloadIconBmp);

		Canvas stopIconCanvas = new Canvas(stopIconBmp);

		Canvas tickIconCanvas = new Canvas(tickIconBmp);

		Canvas fill_circleCanvas = new Canvas(fill_circleBmp);

		Canvas full_circleCanvas = new Canvas(full_circleBmp);

		Canvas arcCanvas = new Canvas(arcBmp);

		// A 5% inset on each side keeps the 3-pixel stroke inside the bitmap edges.
		rect = new RectF((float)(pix * 0.05), (float)(pix * 0.05), (float)(pix * 0.95), (float)(pix * 0.95));

		downloadIconCanvas.drawPath(download_triangle, fill_color);
		downloadIconCanvas.drawPath(download_rectangle, fill_color);
		stopIconCanvas.drawPath(stop, icon_color);

		tickIconCanvas.drawPath(tick, final_icon_color);

		full_circleCanvas.drawArc(rect, 0, 360, false, stroke_color);
		fill_circleCanvas.drawArc(rect, 0, 360, false, fill_color);
		// The arc starts at −80° and sweeps 340°, leaving a 20° gap that makes the rotation
		// visible.
		arcCanvas.drawArc(rect, -80, 340, false, stroke_color);

		buttonImageView.setImageBitmap(downloadIconBmp);
		fillCircleImageView.setImageBitmap(fill_circleBmp);
		fullCircleImageView.setImageBitmap(full_circleBmp);
		arcImageView.setImageBitmap(arcBmp);
		progressImageView.setVisibility(View.GONE);

		// Add order sets the z-order. The icon lies above the circles, and the progress view lies
		// above everything.
		addView(fullCircleImageView, Image_params);
		addView(arcImageView, Image_params);
		addView(fillCircleImageView, Image_params);
		addView(buttonImageView, Image_params);
		addView(progressImageView, Image_params);

	}

	public void startSpin() {
		fullCircleImageView.setVisibility(View.GONE);
		arcImageView.setVisibility(View.VISIBLE);
		// The animation is restarted only when it is not already running, so repeated calls don't
		// snap the arc back to 0°.
		if (!arcRotation.hasStarted() || arcRotation.hasEnded()) {
			arcImageView.startAnimation(arcRotation);
		}
	}

	public void stopSpin() {
		arcRotation.cancel();
		arcImageView.setVisibility(View.GONE);
		fullCircleImageView.setVisibility(View.VISIBLE);
	}

	public void startDownload() {
		buttonImageView.setImageBitmap(stopIconBmp);
		buttonImageView.setVisibility(View.VISIBLE);
		progressImageView.setVisibility(View.VISIBLE);
	}

	public void setDownloadProgress(int progress) {
		// The first progress update replaces the spinning arc with the static outline.
		stopSpin();
		progressImageView.setVisibility(View.VISIBLE);
		progressImageView.setupprogress(progress);
	}

	public void setDownloadSuccess() {
		progressImageView.setVisibility(View.GONE);
		fillCircleImageView.setVisibility(View.VISIBLE);
		arcRotation.cancel();
		// Cancelling alone keeps the fill-after rotation attached, so clearAnimation detaches it
		// before the arc is hidden.
		arcImageView.clearAnimation();
		arcImageView.setVisibility(View.GONE);
		buttonImageView.setVisibility(View.VISIBLE);
		buttonImageView.setImageBitmap(tickIconBmp);
	}

	public void reset() {
		// Returns to the initial look: outline circle and download icon, with progress, fill and
		// arc hidden.
		progressImageView.reset();
		progressImageView.setVisibility(View.GONE);
		fillCircleImageView.setVisibility(View.GONE);
		arcRotation.cancel();
		arcImageView.clearAnimation();
		arcImageView.setVisibility(View.GONE);
		fullCircleImageView.setVisibility(View.VISIBLE);
		buttonImageView.setImageBitmap(downloadIconBmp);
	}
}
