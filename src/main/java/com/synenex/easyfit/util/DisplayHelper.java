package com.synenex.easyfit.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.synenex.easyfit.lib.debug.DebugLog;

/**
 * Utility methods for working with display characteristics.
 * 
 */
public final class DisplayHelper {	
	
	/**
     * Check whether the default display of the given activity is narrower than it is high.
     * @param activity is the {@code Activity} to check
     * @return true if the display width is less than its height, false otherwise
     */
	public static boolean isPortrait(Activity activity){
		
		boolean value = false;
				
		// A null activity, window manager or display is caught here and yields false.
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			// A square display counts as not portrait.
			if (display.getWidth() < display.getHeight()) {
				value = true;
			}
		} catch (NullPointerException ne) {
			DebugLog.log("Visuals.isPortrait() NullPointerException");
		}
		
		return value;
	}

	/**
	 * Set the given activity into full screen mode by indicating the respective window flag.
	 * @param activity activity to affect
	 * @param enable set true to establish full screen mode.
	 */
	public static void setFullScreen(Activity activity, boolean enable) {
		
    	 final Window win = activity.getWindow();
    	 final WindowManager.LayoutParams winParams = win.getAttributes();
    	 
    	 if (enable) {
    		 // Only the fullscreen bit changes. The other window flags are kept.
    		 winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    	 } else {
    		 winParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	 }
    	 
    	 // The changed flags take effect only once the parameters are set back on the window.
    	 win.setAttributes(winParams);
	}
	
	/**
     * Convert a Bitmap to grayscale.
     * @param bmpOriginal Bitmap to convert
     * @return grayscale Bitmap
     */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		
		int width, height;
		Bitmap bmpGrayscale;
		Canvas c;
		Paint paint;
		ColorMatrix cm;
		     
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();    

		// The output is always ARGB_8888, whatever the source config is. The original bitmap is
		// not modified.
		bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		c = new Canvas(bmpGrayscale);
		// With DENSITY_NONE the source is drawn pixel for pixel, without density scaling.
		c.setDensity(Bitmap.DENSITY_NONE);
		paint = new Paint();
		cm = new ColorMatrix();
		// Saturation 0 maps each pixel to gray and leaves alpha as it was.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}
	
}
