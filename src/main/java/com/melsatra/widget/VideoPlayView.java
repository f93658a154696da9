/*
 * Draws video frames that a player hands in through a callback, and saves each given frame as a
 * small square thumbnail plus a screenshot in the app's private storage. videoFrameUpdate keeps
 * the newest bitmap and schedules a redraw, and onDraw stretches that bitmap to the current width
 * and height. resizeViewScale changes the height to match the decoder's aspect ratio. The port
 * fields keep the size set at construction so that resizeView() can restore it.
 */
package com.melsatra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.melsatra.android.media.PlayerCallbackInterf;

import java.io.FileOutputStream;

public class VideoPlayView extends View implements PlayerCallbackInterf{
	private Bitmap VideoBit = null;
	private int width = 320;
    private int height = 240;
    private int thumbSize = 73;
    private int left = 0;
    private int top = 0;
    
    /**
     * Size and offset from the constructor, kept so resizeView() can return to them after a
     * temporary resize.
     */
    public int portWidth;
    public int portHeight;
    public int portLeft;
    public int portTop;
    
    private Context parentContext;
    private String thumbPath;
    private String screenshotPath;
    
    public VideoPlayView(Context context) {
        super(context);
	}
    
    public VideoPlayView(Context context, int w, int h, int thumbSize, String thumbPath, String screenShotPath) {
        super(context);
        parentContext = context;
        width = w;
    	height = h;
    	this.thumbSize = thumbSize;
    	this.thumbPath = thumbPath;
    	this.screenshotPath = screenShotPath;
    	
    	top = (h - height)/2;
    	if (top < 0) {
			top = 0;
		}
    	
    	portWidth = width;
    	portHeight = height;
    	portLeft = left;
    	portTop = top;
    	setDrawingCacheEnabled(true);
    }
    
    public void resizeView(int w, int h){
    	width = w;
    	height = h;
    	left = 0;
    	top = 0;
    }
    
    public void resizeView(){

    	width = portWidth;
    	height = portHeight;
    	left = 0;
    	top = 0;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(VideoBit != null){
			canvas.drawColor(Color.BLACK);
			canvas.drawARGB(255, 132, 130, 132);
			// With width 320 and a 160-pixel-wide frame, sx is 2.0; the canvas is scaled, so left
			// and top are scaled too.
			float sx = (float)width/(float)VideoBit.getWidth();
			float sy = (float)height/(float)VideoBit.getHeight();
			canvas.scale(sx, sy);
			canvas.drawBitmap(VideoBit, left, top, null);
		}	
	}

	@Override
	public void resizeViewScale(int videoWidthFromDecoder, int videoHeightFromDecoder){
		// Multiplying before dividing keeps integer precision: width 320 and a 640x360 decoder
		// frame give 320*360/640 = 180. A zero decoder width throws ArithmeticException.
		this.height = this.width * videoHeightFromDecoder/videoWidthFromDecoder;
	}

	@Override
	public void videoFrameUpdate(Bitmap decodeBmp) {
		VideoBit = decodeBmp;
		// postInvalidate can be called off the UI thread, so frames may come from a decoder
		// thread.
		postInvalidate();
	}
	
	@Override
	public void saveThumb(Bitmap decodeBmp){
		if(decodeBmp != null){
			try {
				// Squashed to a thumbSize square with filtering, so the frame's aspect ratio is
				// not kept.
				Bitmap iconBitmap = Bitmap.createScaledBitmap(decodeBmp, 
						thumbSize, thumbSize, true);
			
				FileOutputStream fout = parentContext.openFileOutput(thumbPath, Context.MODE_PRIVATE);
				try {
					iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
				} finally {
					// Closing in finally releases the file even when compress throws; the outer
					// catch then logs the error and the screenshot is still attempted.
					fout.close();
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			try {
				// Uses the current width and height, so any earlier resizeViewScale change is
				// reflected; the scaling is unfiltered.
				Bitmap oriBmp = Bitmap.createScaledBitmap(decodeBmp, width, height, false);
				FileOutputStream fout = parentContext.openFileOutput(screenshotPath, Context.MODE_PRIVATE);
				try {
					oriBmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
				} finally {
					fout.close();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
