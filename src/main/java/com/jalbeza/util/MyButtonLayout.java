/*
 * Custom FrameLayout that draws its own button graphics. On construction it works out a side
 * length from the screen area, paints a blue ring outline and a filled blue square into two
 * bitmaps of that size, and stacks them as image views. Clicking the layout only writes a log
 * line.
 */
package com.jalbeza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbeza.audio.CusImage;

public class  MyButtonLayout extends FrameLayout implements View.OnClickListener  {

	private ImageView buttonimage;
	private ImageView full_circle_image;
	/**
	 * Side length in pixels of both bitmaps: the square root of the screen's pixel area times
	 * CusImage.SCALE_FACTOR.
	 */
	public int pix=0;
	
	public MyButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // Must run before init, because init sizes its bitmaps from pix; with pix still 0
        // Bitmap.createBitmap would throw.
        displayMetrics();
        init();
    } 
	
	private void displayMetrics(){
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();


		pix=(int) Math.sqrt(metrics.widthPixels*metrics.heightPixels*CusImage.SCALE_FACTOR);
	}
	
	
	public void init() {

		full_circle_image=new ImageView(getContext());
		buttonimage=new ImageView(getContext());
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0,161,234));
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);

		Bitmap bitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The ring is inset 5% on each side, e.g. pix 200 gives bounds 10 to 190, so the 3 px
		// stroke is not clipped.
		canvas.drawArc(new RectF((float)(pix*0.05),(float)(pix*0.05),(float)(pix*0.95),(float)(pix*0.95)), 0, 360, false, paint);
		full_circle_image.setImageBitmap(bitmap);
		
		
		
		
		Path path = new Path();
		// Integer math multiplies before dividing, e.g. pix 200 gives a square from 60 to 140, the
		// middle 40% of the bitmap.
		path.moveTo(pix*30/100,pix*30/100);
		path.lineTo(pix*70/100,pix*30/100);
		path.lineTo(pix*70/100,pix*70/100);
		path.lineTo(pix*30/100,pix*70/100);
		path.close();
		
		Bitmap squareBitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
		Canvas squareCanvas = new Canvas(squareBitmap);
		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0,161,234));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
		squareCanvas.drawPath(path,paint);
		buttonimage.setImageBitmap(squareBitmap);
				
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(2,2,2,2);
				
	
		// With no gravity set, both views sit at the top-left with 2 px margins; the square view
		// is added last, so it draws over the ring.
		addView(full_circle_image,params);
		addView(buttonimage,params);
		
	}
					
	
	
    public void onClick(View v){	
		Log.e(MyButtonLayout.class.getName(), "onClick......");
		
	}
}
