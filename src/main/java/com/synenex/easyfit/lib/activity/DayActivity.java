package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.popup.SampleGridPopup;
import com.synenex.easyfit.util.NumberFormatter;
import com.synenex.easyfit.util.StringHelper;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Shows one day of the cached ProgressSummary: a gauge, a needle, labels, navigation to the
 * previous or next day by button or swipe, and a category popup.
 */
public class DayActivity
extends Activity
implements DialogInterface.OnDismissListener, GestureDetector.OnGestureListener, View.OnClickListener
{	
	// data and state:
	private ProgressSummary data;
	/**
	 * When true, the next refresh redraws the parts it normally skips while their values are
	 * unchanged, and the date label too.
	 */
	private boolean needsRefresh;
	private StringBuilder textBuilder;
	private String kcalLabel;
	private String kcalNoDataLabel;
	private String pointsLabel;
	private String pointsNoDataLabel;
	private GestureDetector gestureDetector;
	private SampleGridPopup popup;
	
    // internal dialog references:
    private Dialog dialog;

	// view references:
    private ViewGroup rootView;
	private int lastPercent;
	private ImageView gauge;
	private TextView dateLabel;
	private Button prevButton;
	private TextView percentLabel;
	private TextView caloriesView;
	private ImageView needleView;
	private TextView needlePercent;
	private TextView targetView;
	private TextView summaryView;
	private ImageButton menuButton;
	private Button nextButton;
	private Bitmap needleBitmap;
	private int lastTarget;
	private Matrix rotation;
	private int lastDayOfYear;
	// label contents:
	private String todayText;
	private String yesterdayText;
	
	// background images:
	private Drawable prevActiveDrawable;
	private Drawable prevInactiveDrawable;
	private Drawable nextActiveDrawable;
	private Drawable nextInactiveDrawable;

	// label extensions:
	private final String percentSuffix = "%";
	private final String caloriesKey = "CALORIES";
	private final String targetCalKey = "TARGETCAL";
	private final String targetValKey = "TARGETVAL";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // standard stuff:
        super.onCreate(savedInstanceState);

        // register the activity:
        MainApp.instance.setDayActivity(this);     
        
        // internals:
        textBuilder = new StringBuilder();
        
        // get labels:
        kcalLabel = getString(StringIds.day_calories_label);
        kcalNoDataLabel = getString(StringIds.day_calories_label_no_data);
        pointsLabel = getString(StringIds.day_target_label);
        pointsNoDataLabel = getString(StringIds.day_target_label_no_data);
        
        // instantiate gesture detector:
        gestureDetector = new GestureDetector(this, this);
        // save momentary cache:
        data = MainApp.instance.getCacheData();
        // no popup yet:
        popup = null;
        // force a full refresh initially:
        needsRefresh = true;
        
		// inflate and set the view layout:
        rootView = (ViewGroup)getLayoutInflater().inflate(LayoutIds.day_activity, null);
        this.setContentView(rootView);

        // percentage labels will be regenerated on change:
    	lastPercent = -500;
    	// needsRefresh starts true, so the first refresh draws everything regardless of these
    	// start values.
    	lastTarget = -500;
        lastDayOfYear = 0;
    	// rotation needed for showing the needle:
    	rotation = new Matrix();
    	// date label texts:
        todayText = getString(StringIds.day_date_empty);
    	yesterdayText = getString(StringIds.day_date_partial);

    	// load background images:
        prevActiveDrawable = this.getResources().getDrawable(DrawableIds.prev_button_active);
        prevInactiveDrawable = this.getResources().getDrawable(DrawableIds.prev_button_inactive);
        nextActiveDrawable = this.getResources().getDrawable(DrawableIds.next_button_active);
        nextInactiveDrawable = this.getResources().getDrawable(DrawableIds.next_button_inactive);
        
        // date label:
        dateLabel = (TextView)findViewById(ViewIds.day_date);
        // previous and next buttons:
    	prevButton = (Button)findViewById(ViewIds.prev_button);
    	nextButton = (Button)findViewById(ViewIds.next_button);
    	// prepare the buttons:
    	prevButton.setOnClickListener(this);
    	nextButton.setOnClickListener(this);
    	
    	// gauge bar:
    	gauge = (ImageView)findViewById(ViewIds.day_gauge);
    	// gauge label:
    	percentLabel = (TextView)findViewById(ViewIds.day_gauge_percent);

    	// header labels:
    	caloriesView = (TextView)findViewById(ViewIds.day_calories);
    	    	
		// menu button:
        menuButton = (ImageButton)findViewById(ViewIds.day_menu_button);
        menuButton.setOnClickListener(this);
        
        // load the needle bitmap:
        needleBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.needle);
    	// needle view:
        needleView = (ImageView)findViewById(ViewIds.day_needle);
        // needle label:
        needlePercent = (TextView)findViewById(ViewIds.day_needle_percent);
        // target label:
        targetView = (TextView)findViewById(ViewIds.day_target);

        // summary label:
    	summaryView = (TextView)findViewById(ViewIds.day_summary);
    }
    
    /**
     * The popup's bounds come from the screen size when it is created, so after a configuration
     * change it is dropped and rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// register new orientation:
    	super.onConfigurationChanged(newConfig);
    	// rebuild the popup, if shown:
    	if (popup != null)
    	{
    		// drop previous popup:
    		popup.dismiss();
    		popup = null;
    		// repeat:
    		showPopup();
    	}
    }
    
	/**
	 * Flag 1 marks this activity as active. Refresh runs only once the app data has loaded.
	 */
	@Override
    protected void onResume()
	{
		// register activity to the app:
		MainApp.instance.setFlag(1, true);
		// resume the activity:
        super.onResume();
    	// rebuild:
        if (MainApp.instance.isLoaded()) refresh();
    }

    /**
     * The popup is released on pause, so it never outlives the foreground state.
     */
    @Override
    public void onPause()
    {
    	// release popup (if any):
    	releasePopup();
    	// clear active flag:
		MainApp.instance.setFlag(1, false);
        // pause the activity:
        super.onPause();
    }
    
    @Override
    public void onStop()
    {
		// clear active flag:
		MainApp.instance.setFlag(1, false);
        // stop the activity:
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        // release dialog (if any):
        dismissDialog();
		// clear active flag and reference:
		MainApp.instance.setFlag(1, false);
		MainApp.instance.setDayActivity(null);
		// and so long:
        super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
	{
    	// pass this action to the gesture detector:
		return this.gestureDetector.onTouchEvent(event);
	}
    
    /**
     * Every event goes to the gesture detector before the views get it, so swipes work even over
     * the buttons. Returning true consumes all events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
	{
    	// pass this action to the gesture detector:
		this.gestureDetector.onTouchEvent(event);
		// and pass to the queue:
        super.dispatchTouchEvent(event);
		// swallow the event:
		return true;
	}
    
    @Override
    public boolean onDown(MotionEvent e)
	{
		// Returning true here lets the detector keep tracking the gesture so that onFling is
		// delivered.
		return true;
	}
    
    // swipes switch to the next or previous day:
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
    {
    	// Direction 1 moves to the next day and 2 to the previous one. Any other value is ignored.
    	// Swipes, like clicks, are ignored until the app is loaded.
    	int result = MainApp.instance.isLoaded() ? DebugLog.detectSwipeDirection(e1, e2, velocityX) : 0;
    	// handle swipes:
    	if (result == 1)
    	{
    		handleNavClick(nextButton);
    	}
    	else if (result == 2)
    	{
    		handleNavClick(prevButton);
    	}
    	// done:
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e)
	{
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e)
	{
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e)
	{
        return false;
    }
    
    // react to button clicks:
    @Override
	public void onClick(View v)
	{
		// Clicks are ignored until the app exists and has loaded. Any click source other than the
		// two navigation buttons, such as the menu button, opens the popup.
		if (MainApp.instance != null)
		{
			if (MainApp.instance.isLoaded())
			{
				if ((v == prevButton) || (v == nextButton))
				{
					handleNavClick(v);
				}
				else
				{
					showPopup();
				}
			}
		}
	}
	
	// react to dialogs being dismissed (or cancelled):
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		dismissDialog();
	}
	
    // schedule a full refresh:
	public final void markDirty()
	{
		needsRefresh = true;
	}
 
	// refresh the contents:
	public final void refresh()
    {
		// temporary storage:
		boolean pointsDirty = false;
		
    	// current gauge status (not redrawn if unchanged):
		int level = data.getDisplayedLevel();
		if (level != lastPercent || needsRefresh)
		{
			// set the pixel width for gauge bar, according to its current range:
			lastPercent = level;
			// The gauge width is the level times 0.9 before scaling. For example, 100 gives 90 and
			// 50 gives 45.
			int width = (int)Math.round(lastPercent * 0.9);

			// re-format and apply the layout parameters:
			((FrameLayout.LayoutParams)gauge.getLayoutParams()).width = NumberFormatter.applyScale(width);
			gauge.requestLayout();
			
			// redraw the percentage label:
			textBuilder.setLength(0);
			textBuilder.append(Integer.toString(lastPercent));
			textBuilder.append(percentSuffix);

			// repaint the label:
			percentLabel.setText(textBuilder.toString());
		}
		
		// current top labels:
	    textBuilder.setLength(0);
	    if (data.showsNewestDay())
	    {
			textBuilder.append(kcalLabel);
	    }
	    else
	    {
			textBuilder.append(kcalNoDataLabel);
	    }
	    
	    // calorie labels:
	    StringHelper.replaceFirst(textBuilder, caloriesKey, Integer.toString(data.getDisplayedDayCalories()));
	    // The template is rebuilt on every refresh, and each placeholder is replaced once.
	    StringHelper.replaceFirst(textBuilder, targetCalKey, Integer.toString(data.getDisplayedTarget()));
	    caloriesView.setText(Html.fromHtml(textBuilder.toString()));
	
	    // current needle status:
	    level = data.getDisplayedPoints();
	    if (level != lastTarget || needsRefresh)
		{
	    	pointsDirty = true;
			
			// set the target label and rotate the needle:
			lastTarget = level;
	    
			// get the needle angle:
			int angle = data.getCappedDisplayedPoints();
	    			
			// create a rotated Bitmap from the original one:
			rotation.reset();
			// The needle is offset by 85 degrees. A capped bonus of 85 draws the bitmap unrotated,
			// and 0 turns it 85 degrees counter-clockwise. A new bitmap is created on each change.
			rotation.postRotate(angle - 85);
			Bitmap rotateMe = Bitmap.createBitmap(needleBitmap, 0, 0,
			       needleBitmap.getWidth(), needleBitmap.getHeight(), rotation, true);
	    			
			// apply the bitmap to the image view:
			needleView.setImageBitmap(rotateMe);
			// repaint the label:
			textBuilder.setLength(0);
			textBuilder.append(Integer.toString(lastTarget));
			textBuilder.append(percentSuffix);
			needlePercent.setText(textBuilder.toString());
		}
	    		
	    // The target label is only rebuilt when the bonus changed or a full refresh was requested.
	    if (pointsDirty)
	    {
	    	// current score:
		    textBuilder.setLength(0);
		    if (data.showsNewestDay())
		    {
				textBuilder.append(pointsLabel);
		    }
		    else
		    {
				textBuilder.append(pointsNoDataLabel);
		    }
	    	// repaint the points label:
	    	StringHelper.replaceFirst(textBuilder, targetValKey, Integer.toString(data.getDisplayedPoints()));
	    	targetView.setText(Html.fromHtml(textBuilder.toString()));
    	}
	    			
		// summaries:
	    summaryView.setText(Html.fromHtml(data.buildStatusText()));
    	
    	// Popup data is only re-sent while the popup exists.
    	if (popup != null)
    	{
    		// resubmit colors:
			int[] colors = data.computeDayColors();
			// category names and values:
    		String[] categories = data.getCategoryNames();
    		String[] values = data.getCategoryValues();
			// submit all data:
			popup.setData(colors, categories, values);
    	}
    	
    	// this checks if shiftable and sets the buttons accordingly:
		boolean canPrev = data.canShiftDay(-1);
		// The button backgrounds reflect whether a shift by one day is possible in each direction.
		boolean canNext = data.canShiftDay(1);
		setPrevBackground(canPrev);
		setNextBackground(canNext);

		// update date string:
    	updateDateLabel(data.getDisplayedDay().getDayOfYear());
    	
    	// clean state:
		this.needsRefresh = false;
    }

	// release popup (if present):
	public final void releasePopup()
    {
    	if (popup != null) popup.dismiss();
    	popup = null;
    }
    
	// button handler:
    private void handleNavClick(View v)
    {
		// A failed shift shows a toast. The view only updates when the summary reports a changed
		// date.
		if ((v == prevButton) || (v == nextButton))
		{
			boolean result = false;
			if (v == nextButton)
			{
				result = data.shiftDay(1);
			}
			else if (v == prevButton)
			{
				result = data.shiftDay(-1);
			}    
			// didn't shift:
			if (!result)
			{
				Toast.makeText(this, StringIds.day_shift_failed, Toast.LENGTH_SHORT).show();
			}
			// get new date:
			if (data.hasDateChanged())
			{
				// this checks if shiftable and sets the buttons accordingly:
				boolean canPrev = data.canShiftDay(-1);
				boolean canNext = data.canShiftDay(1);
				setPrevBackground(canPrev);
				setNextBackground(canNext);

				// set current date, refresh happens anyway to update the needle:
				updateDateLabel(data.getDisplayedDay().getDayOfYear());
				// update the state:
				refresh();
			}
		}
    }
    
    private void updateDateLabel(int dayOfYear)
    {
		// Only rewritten when the day of year changed or a full refresh is pending. If no shift by
		// +1 is possible, the today text is shown. If +1 works but +2 does not, the yesterday text
		// is shown. Otherwise the current date is shown in the default locale's medium format.
		if ((dayOfYear != lastDayOfYear) || needsRefresh)
		{
	    	lastDayOfYear = dayOfYear;
			
			// date string update:
			if (!data.canShiftDay(1))
			{
				// today:
				dateLabel.setText(todayText);
			}
			else if (!data.canShiftDay(2))
			{
				// yesterday:
				dateLabel.setText(yesterdayText);
			}
			else
			{
				// regular:
				dateLabel.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(data.getCurrentDate().getTime()));
			}
		}
    }
    
	// backgrounds from default style:
	private void setPrevBackground(boolean enabled)
	{
		// test state:
		if (enabled)
		{
	        // set background image:
			prevButton.setBackgroundDrawable(prevActiveDrawable);
		}
		else
		{
	        // set background image:
			prevButton.setBackgroundDrawable(prevInactiveDrawable);
		}
	}

	private void setNextBackground(boolean enabled)
	{
		// test state:
		if (enabled)
		{
	        // set background image:
			nextButton.setBackgroundDrawable(nextActiveDrawable);
		}
		else
		{
	        // set background image:
			nextButton.setBackgroundDrawable(nextInactiveDrawable);
		}
	}

    /**
     * The popup is created once, with the screen bounds at that moment. Its data is re-sent on
     * every call.
     */
    private void showPopup()
    {
	    // create the popup on first use:
		if (popup == null)
		{
			// screen bounds:
		    DisplayMetrics dm = MainApp.instance.getResources().getDisplayMetrics();
		    Rect margins = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
		    
			popup = new SampleGridPopup(this, rootView, margins);
		}
		
		// submit colors:
		int[] colors = data.computeDayColors();
		// category names and values:
		String[] categories = data.getCategoryNames();
		String[] values = data.getCategoryValues();
		// submit all data:
		popup.setData(colors, categories, values);
		// display the popup window over the root view:
		popup.showAt(rootView);
    }
    
    // release dialog (if it exists):
    private void dismissDialog()
    {
       	if (dialog != null)
	    {
       		dialog.dismiss();
       		dialog = null;
       	}
    }
}
