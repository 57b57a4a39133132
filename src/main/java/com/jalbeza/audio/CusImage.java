package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * DownloadButton's progress ring: an arc from the top, clockwise, over percent of the circle,
 * drawn on the button's rect.
 */
public class CusImage extends ImageView {

	public static float SCALE_FACTOR = 0.005F;
	private final DownloadButton button;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;

	public CusImage(Context context, DownloadButton button) {
		super(context);
		this.button = button;
		paint.setColor(Color.rgb(0, 161, 234));
		paint.setStrokeWidth(6);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setupprogress(int percent) {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(button.pix, button.pix, Bitmap.Config.ARGB_8888);
		}
		bitmap.eraseColor(Color.TRANSPARENT);
		new Canvas(bitmap).drawArc(button.rect, -90, percent * 360 / 100f, false, paint);
		setImageBitmap(bitmap);
	}

	public void reset() {
		setImageDrawable(null);
	}
}
