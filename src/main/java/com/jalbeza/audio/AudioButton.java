/*
 * Builds an audio control button in code as four same-size square bitmaps stacked in a FrameLayout
 * and switched by visibility. They are a full ring, a play triangle or stop square, a ring with a
 * gap that can rotate, and a pause glyph. The side length pix comes from the screen area and must
 * be computed before init draws anything. startSpin swaps the full ring for the rotating gapped
 * arc and stopSpin swaps it back. showPlay and showPause both stop the spin, then choose which
 * glyph is visible.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import com.jalbeza.bible.R;

public class AudioButton extends FrameLayout {
    /**
     * This is public and mutable, so a change affects pix only for buttons constructed afterwards.
     */
    public static float SCALE_FACTOR = 0.005F;
    public RotateAnimation arcRotation;
    public ImageView arc_image;
    public ImageView buttonimage;
    public ImageView full_circle_image;
    public ImageView pauseImageView;
    /**
     * Side length in pixels of every bitmap. It must be positive, because Bitmap.createBitmap
     * rejects a zero size.
     */
    public int pix = 0;
    private Paint stroke_color;


    public AudioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Must come before init, because every bitmap and path coordinate is derived from pix.
        displayMetrics();
        init();
    }

    private void displayMetrics() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Example: 1080×1920 is 2073600 pixels; times 0.005 gives 10368, whose square root 101.8
        // truncates to 101.
        this.pix = (int) Math.sqrt(metrics.widthPixels * metrics.heightPixels * SCALE_FACTOR);
    }

    public void init() {
        this.full_circle_image = new ImageView(getContext());
        this.buttonimage = new ImageView(getContext());
        this.arc_image = new ImageView(getContext());
        this.arc_image.setClickable(false);
        this.pauseImageView = new ImageView(getContext());
        this.stroke_color = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.stroke_color.setAntiAlias(true);
        this.stroke_color.setColor(Color.rgb(0, 161, 234));
        this.stroke_color.setStrokeWidth(3.0f);
        this.stroke_color.setStyle(Paint.Style.STROKE);
        Bitmap ringBitmap = Bitmap.createBitmap(this.pix, this.pix, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ringBitmap);
        // Insets the circle by 5% on each side so the 3 px stroke is not clipped at the bitmap
        // edge. With pix 101 the rect runs from 5.05 to 95.95.
        RectF rectF = new RectF((float) (this.pix * 0.05d), (float) (this.pix * 0.05d), (float) (this.pix * 0.95d), (float) (this.pix * 0.95d));
        canvas.drawArc(rectF, 0.0f, 360.0f, false, this.stroke_color);
        this.full_circle_image.setImageBitmap(ringBitmap);
        Path path = new Path();
        // The AttributeSet constructor has already read android:id from the layout. A button with
        // id audioStop gets a filled square spanning 30–70% of the side; any other id gets a
        // right-pointing triangle.
        if (getId() == R.id.audioStop) {
            // Integer math truncates: with pix 101, 101*30/100 is 3030/100, which is 30.
            path.moveTo(this.pix * 30 / 100, this.pix * 30 / 100);
            path.lineTo(this.pix * 70 / 100, this.pix * 30 / 100);
            path.lineTo(this.pix * 70 / 100, this.pix * 70 / 100);
            path.lineTo(this.pix * 30 / 100, this.pix * 70 / 100);
        } else {
            // The triangle's corners are at (40%, 36%), (40%, 63%) and (69%, 50%), so it points
            // right.
            path.moveTo(this.pix * 40 / 100, this.pix * 36 / 100);
            path.lineTo(this.pix * 40 / 100, this.pix * 63 / 100);
            path.lineTo(this.pix * 69 / 100, this.pix * 50 / 100);
        }
        path.close();
        Bitmap glyphBitmap = Bitmap.createBitmap(this.pix, this.pix, Bitmap.Config.ARGB_8888);
        Canvas glyphCanvas = new Canvas(glyphBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0, 161, 234));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        glyphCanvas.drawPath(path, paint);
        this.buttonimage.setImageBitmap(glyphBitmap);
        Bitmap arcBitmap = Bitmap.createBitmap(this.pix, this.pix, Bitmap.Config.ARGB_8888);
        // Starts at -80° and sweeps 340°, leaving a 20° gap that makes the rotation visible.
        new Canvas(arcBitmap).drawArc(rectF, -80.0f, 340.0f, false, this.stroke_color);
        this.arc_image.setImageBitmap(arcBitmap);
        initRotation();
        // Two bars 15% wide, at 30–45% and 55–70% across and 30–70% down, filled with the same
        // paint as the play glyph.
        Path leftBar = new Path();
        leftBar.moveTo(this.pix * 30 / 100, this.pix * 30 / 100);
        leftBar.lineTo(this.pix * 30 / 100, this.pix * 70 / 100);
        leftBar.lineTo(this.pix * 45 / 100, this.pix * 70 / 100);
        leftBar.lineTo(this.pix * 45 / 100, this.pix * 30 / 100);
        leftBar.close();
        Path rightBar = new Path();
        rightBar.moveTo(this.pix * 70 / 100, this.pix * 30 / 100);
        rightBar.lineTo(this.pix * 70 / 100, this.pix * 70 / 100);
        rightBar.lineTo(this.pix * 55 / 100, this.pix * 70 / 100);
        rightBar.lineTo(this.pix * 55 / 100, this.pix * 30 / 100);
        rightBar.close();
        Bitmap pauseBitmap = Bitmap.createBitmap(this.pix, this.pix, Bitmap.Config.ARGB_8888);
        Canvas pauseCanvas = new Canvas(pauseBitmap);
        pauseCanvas.drawPath(leftBar, paint);
        pauseCanvas.drawPath(rightBar, paint);
        this.pauseImageView.setImageBitmap(pauseBitmap);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(2, 2, 2, 2);
        this.pauseImageView.setVisibility(View.GONE);
        // Children are drawn in the order they are added, so later images sit on top of earlier
        // ones.
        addView(this.full_circle_image, layoutParams);
        addView(this.buttonimage, layoutParams);
        addView(this.arc_image, layoutParams);
        addView(this.pauseImageView, layoutParams);
    }

    void initRotation() {
        // Turns the arc image about its own centre once every 2000 ms at constant speed, repeating
        // forever.
        this.arcRotation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.arcRotation.setRepeatCount(Animation.INFINITE);
        this.arcRotation.setRepeatMode(Animation.RESTART);
        this.arcRotation.setStartTime(Animation.START_ON_FIRST_FRAME);
        this.arcRotation.setDuration(2000);
        this.arcRotation.setFillAfter(true);
        this.arcRotation.setInterpolator(new LinearInterpolator());
    }

    public void startSpin() {
        this.arc_image.startAnimation(this.arcRotation);
        // Hides the full ring so that only the gapped, rotating arc shows while spinning.
        this.full_circle_image.setVisibility(View.GONE);
        this.arc_image.setVisibility(View.VISIBLE);
        if (!this.arcRotation.hasStarted() || this.arcRotation.hasEnded()) {
            this.arc_image.startAnimation(this.arcRotation);
        }
    }

    public void stopSpin() {
        // Cancelling ends the rotation, and the full ring replaces the arc.
        this.arcRotation.cancel();
        this.arc_image.setVisibility(View.GONE);
        this.full_circle_image.setVisibility(View.VISIBLE);
    }

    public void showPlay() {
        // Stopping the spin first means choosing a glyph always returns the button to its still
        // ring.
        stopSpin();
        this.buttonimage.setVisibility(View.VISIBLE);
        this.pauseImageView.setVisibility(View.GONE);
    }

    public void showPause() {
        stopSpin();
        this.buttonimage.setVisibility(View.GONE);
        this.pauseImageView.setVisibility(View.VISIBLE);
    }
}
