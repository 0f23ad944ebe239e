package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.synenex.easyfit.lib.ColorRes;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.calibration.CalibrationManager;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.DisplayHelper;
import com.synenex.easyfit.util.NumberFormatter;

/**
 * Editor for the manufacturer and model choice and for four per-sensor level bars. Every change is
 * written back through CalibrationManager as saved manufacturer, model and limits.
 */
public class CalibrationActivity
	extends Activity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{
	// when set, the selection and the levels stay editable:
	public static boolean isLocked = false;
	
	// simplified access to settings:
	CalibrationManager settings;
	
    // widget references:
    private TextView titleView;
    private TextView manufacturerView;
    private TextView modelView;
    private TextView versionView;
    private Button applyButton;
    private Spinner[] spinners;
    private SeekBar[] seekBars;
    private ImageView[][] dotImages;
    private TextView[] levelLabels;
    
    // parsed limit values:
    private double[] readings;
    
    // flags for enabling the spinners:
    private boolean manufacturerEditable;
    private boolean modelEditable;
    
    // color for disabled rows and texts:
    private int disabledColor;
    
    // level definitions, one row per sensor:
    private final int levelCount = 5;
    /**
     * One row per sensor and five levels per row. A bar's progress, 0 to 4, is the column index
     * into its row.
     */
    private final double[][] levelTable = {
            { 0.05, 0.1, 0.15, 0.2, 0.25 },
            { 0.5, 0.7, 0.9, 1.1, 1.3 },
            { 3.2, 3.5, 3.8, 4.1, 4.4 },
            { 6.0, 6.5, 7.0, 7.5, 8.0 }
    	};
    
    // tolerances for filling seek bars from limit strings:
    private final double[] tolerances = { 0.025, 0.1, 0.15, 0.25 };
    
    // shortcuts for the counters:
    private final int spinnerCount = 2;
    private final int sensorCount = 4;
    private final int dotCount = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // register the activity:
        MainApp.instance.setCalibrationActivity(this); 
        
        // full screen & layout:
        DisplayHelper.setFullScreen(this, !DisplayHelper.isPortrait(this));
        this.setContentView(LayoutIds.calibration_activity);
        
        // shortcut to settings:
        settings = MainApp.instance.getCalibrationManager();
            
        // temporary lists:
        readings = new double[sensorCount];

       	// test spinner enabling flags:
        manufacturerEditable = (settings.getManufacturerKey().length() == 0);
		// Each spinner stays editable only while its key in settings is empty. A stored key
		// freezes that choice.
		modelEditable = (settings.getModelKey().length() == 0);
		
		// shortcut to highlight color:
		disabledColor = getResources().getColor(ColorRes.disabled_text);
		
		// header and labels:
		titleView = (TextView)findViewById(ViewIds.calibration_title);
		manufacturerView = (TextView)findViewById(ViewIds.calibration_manufacturer);
		modelView = (TextView)findViewById(ViewIds.calibration_model);
		versionView = (TextView)findViewById(ViewIds.calibration_version);
		updateLabels(
				settings.getSavedManufacturer(),
				settings.getSavedModel(),
				settings.getSavedVersion()
			);
		
		// apply button:
		applyButton = (Button)findViewById(ViewIds.apply_button);
		applyButton.setOnClickListener(this);
		// Apply is only enabled while the settings report a difference.
		applyButton.setEnabled(!settings.isUnchanged());
		
		// saved manufacturer, needed for filling the second spinner:
		String manufacturer = settings.getSavedManufacturer();
		
		// instantiate the spinners and their adapters:
		spinners = new Spinner[spinnerCount];
		
		spinners[0] = (Spinner)findViewById(ViewIds.manufacturer_spinner);
		spinners[0].setEnabled(manufacturerEditable);
		spinners[0].setAdapter(createAdapter(manufacturerEditable));
		fillSpinner(spinners[0], settings.getManufacturers());
		// The selection index must be set after fillSpinner, because fillSpinner clears the
		// adapter first.
		spinners[0].setSelection(settings.indexOfSavedManufacturer());

		spinners[1] = (Spinner)findViewById(ViewIds.model_spinner);
		spinners[1].setEnabled(modelEditable);
		spinners[1].setAdapter(createAdapter(modelEditable));
		// The model list depends on the saved manufacturer, so it is filled before its index is
		// selected.
		fillSpinner(spinners[1], settings.getModels(manufacturer));
		spinners[1].setSelection(settings.indexOfSavedModel(manufacturer));
		
		if (!manufacturerEditable)
		{
			((TextView)findViewById(ViewIds.manufacturer_label)).setTextColor(disabledColor);
		}
		
		if (!modelEditable)
		{
			((TextView)findViewById(ViewIds.model_heading)).setTextColor(disabledColor);
			((TextView)findViewById(ViewIds.model_description)).setTextColor(disabledColor);
			((TextView)findViewById(ViewIds.model_label)).setTextColor(disabledColor);
		}
		
		// isLocked overrides the key-based disabling above and makes both spinners editable.
		if (isLocked)
		{
			spinners[0].setEnabled(true);
			spinners[1].setEnabled(true);
		}
		
		// setup the seek bars:
		seekBars = new SeekBar[sensorCount];
		
		seekBars[0] = (SeekBar)findViewById(ViewIds.sensor1_bar);
		seekBars[1] = (SeekBar)findViewById(ViewIds.sensor2_bar);
		seekBars[2] = (SeekBar)findViewById(ViewIds.sensor3_bar);
		seekBars[3] = (SeekBar)findViewById(ViewIds.sensor4_bar);
		
		// All four bars report to this activity, and onProgressChanged tells them apart by
		// identity.
		for (int i = 0 ; i < sensorCount ; ++i)
		{
			seekBars[i].setOnSeekBarChangeListener(this);
		}
		
		// dot images:
		dotImages = new ImageView[sensorCount][dotCount];
		
		dotImages[0][0] = (ImageView)findViewById(ViewIds.sensor1_dot1);
		dotImages[0][1] = (ImageView)findViewById(ViewIds.sensor1_dot2);
		dotImages[0][2] = (ImageView)findViewById(ViewIds.sensor1_dot3);
		dotImages[1][0] = (ImageView)findViewById(ViewIds.sensor2_dot1);
		dotImages[1][1] = (ImageView)findViewById(ViewIds.sensor2_dot2);
		dotImages[1][2] = (ImageView)findViewById(ViewIds.sensor2_dot3);
		dotImages[2][0] = (ImageView)findViewById(ViewIds.sensor3_dot1);
		dotImages[2][1] = (ImageView)findViewById(ViewIds.sensor3_dot2);
		dotImages[2][2] = (ImageView)findViewById(ViewIds.sensor3_dot3);
		dotImages[3][0] = (ImageView)findViewById(ViewIds.sensor4_dot1);
		dotImages[3][1] = (ImageView)findViewById(ViewIds.sensor4_dot2);
		dotImages[3][2] = (ImageView)findViewById(ViewIds.sensor4_dot3);
		
		// level labels:
		levelLabels = new TextView[sensorCount];
		
		levelLabels[0] = (TextView)findViewById(ViewIds.sensor1_level);
		levelLabels[1] = (TextView)findViewById(ViewIds.sensor2_level);
		levelLabels[2] = (TextView)findViewById(ViewIds.sensor3_level);
		levelLabels[3] = (TextView)findViewById(ViewIds.sensor4_level);
		
		// fill the bars with saved data:
		loadValues(settings.getSavedLimits());
		
		// A stored model key locks the bars. lockSeekBars does nothing while isLocked is set.
		if (!modelEditable) lockSeekBars();
		
		// The full app hides every lock icon. Otherwise the selection is greyed and disabled
		// unless isLocked, and the bars are locked.
		if (MainApp.instance.isFullApp())
		{
			((ImageView)findViewById(ViewIds.lock_icon)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row1)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row2)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row3)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row4)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row5)).setVisibility(View.GONE);
			((ImageView)findViewById(ViewIds.lock_icon_row6)).setVisibility(View.GONE);
		}
		else
		{
			// gray out the selection unless editable:
			if (!isLocked)
			{
				((TextView)findViewById(ViewIds.model_heading)).setTextColor(disabledColor);
				((TextView)findViewById(ViewIds.model_description)).setTextColor(disabledColor);
				((TextView)findViewById(ViewIds.manufacturer_label)).setTextColor(disabledColor);
				((TextView)findViewById(ViewIds.model_label)).setTextColor(disabledColor);
				for (int i = 0 ; i < spinnerCount ; ++i) spinners[i].setEnabled(false);
			}
			
			// lock the seek bars:
			lockSeekBars();
		}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus)
    	{
		    // Item listeners are attached here, not in onCreate, so they are only in place after
		    // the initial setSelection calls. This runs on every focus gain and re-attaches the
		    // same listener each time.
		    spinners[0].setOnItemSelectedListener(this);
		    spinners[1].setOnItemSelectedListener(this);

		    int barWidth;

		    // set dot margins - has to be done after drawing the view, so that
		    //   the seekbars aren't returning zero width:
		    
		    for (int seekBar = 0 ; seekBar < sensorCount ; ++seekBar)
		    {
		    	// The measured width is zero until the view has been laid out, which is why the
		    	// margins are set here.
		    	barWidth = seekBars[seekBar].getMeasuredWidth();
		    	
		    	for (int dot = 0 ; dot < dotCount ; ++dot)
		    	{
		    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dotImages[seekBar][dot].getLayoutParams();
		    		
		    		params.gravity = Gravity.CENTER_VERTICAL;
		    		// The dots sit at 25%, 50% and 75% of the bar width. For example, a 400 px bar
		    		// gives margins of 100, 200 and 300.
		    		params.leftMargin = (int)Math.round(barWidth * (0.25 * (dot + 1)));
		    		dotImages[seekBar][dot].setLayoutParams(params);
		    	}
		    }
    	}
    }
        
	/**
	 * Flag 512 is set while this activity is in the foreground.
	 */
	@Override
    protected void onResume()
	{
		// register activity to the app:
		MainApp.instance.setFlag(512, true);
		
		// resume the activity:
        super.onResume();
    }

    /**
     * The flag is cleared again in onStop and onDestroy, so it ends false whichever callback runs
     * last.
     */
    @Override
    public void onPause()
    {
		// clear active flag:
		MainApp.instance.setFlag(512, false);
		
		// pause the activity:
        super.onPause();
    }
    
    @Override
    public void onStop()
    {
		// clear active flag:
		MainApp.instance.setFlag(512, false);
		
		// stop the activity:
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
		// clear active flag:
		MainApp.instance.setFlag(512, false);
		
		// de-register from the app:
		MainApp.instance.setCalibrationActivity(null);	

        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The result of super is ignored. Back is swallowed, and any other key returns false.
    	super.onKeyDown(keyCode, event);

    	boolean result = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK)
		{
    		// run the task delayed:
			CalibrationRunnable task = new CalibrationRunnable(this);
			Handler handler = new Handler();
			// Back does not close directly. CalibrationRunnable runs 500 ms later on this thread's
			// looper.
			handler.postDelayed(task, 500);
			
			// swallow the event:
			result = true;
		}
    	
    	// done:
    	return result;
    }
    
    /**
     * Writes the current key values back as the saved values, then rebuilds the labels, the
     * spinners and the bars from them.
     */
    @Override
    public void onClick(View v)
    {
		String newManufacturer = settings.getManufacturerKey();
		String newModel = settings.getModelKey();
		String newLimits = settings.getLimitsKey();
		
		settings.setSavedManufacturer(newManufacturer);
		settings.setSavedModel(newModel);
		settings.setSavedLimits(newLimits);

		updateLabels(
				newManufacturer,
				newModel,
				settings.getSavedVersion()
			);
		
		// The model list must be refilled for the new manufacturer before either selection is set.
		fillSpinner(spinners[1], settings.getModels(newManufacturer));

		spinners[0].setSelection(settings.indexOfSavedManufacturer());
		spinners[1].setSelection(settings.indexOfSavedModel(newManufacturer));
		
		loadValues(newLimits);
		applyButton.setEnabled(!settings.isUnchanged());
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
    	// test which spinner changed:
    	if (parent == spinners[0])
    	{
    		// spinner 1 changed:
			String newManufacturer = (String)spinners[0].getSelectedItem();
			
    		// as the manufacturer changed, spinner 2 contents also change:
			fillSpinner(spinners[1], settings.getModels(newManufacturer));
			
			// reset to first item:
			spinners[1].setSelection(0);
			// get its value:
			String newModel = (String)spinners[1].getSelectedItem();
			// get its limits:
			String newLimits = selectedLimits();
			
			// store:
			settings.setSavedManufacturer(newManufacturer);
			// The order matters: spinner 1 is reset to position 0 before selectedLimits runs. At
			// position 0, selectedLimits reads manufacturer-wide limits from spinner 0, so the
			// saved manufacturer does not have to be stored yet.
			settings.setSavedModel(newModel);
			settings.setSavedLimits(newLimits);

			// reset the labels:
			updateLabels(
					newManufacturer,
					newModel,
					settings.getSavedVersion()
				);
			
			// set seek bars:
			loadValues(newLimits);
			
			// apply button:
			applyButton.setEnabled(!settings.isUnchanged());
    	}
    	else
    	{
    		// spinner 2 changed:
			String newManufacturer = (String)spinners[0].getSelectedItem();
    		// For any position other than 0, selectedLimits looks limits up under the already saved
    		// manufacturer.
    		String newModel = (String)spinners[1].getSelectedItem();
    		// get its limits:
			String newLimits = selectedLimits();
			
    		// store:
    		settings.setSavedModel(newModel);
			settings.setSavedLimits(newLimits);

    		// reset the labels:
			updateLabels(
					newManufacturer,
					newModel,
					settings.getSavedVersion()
				);
			
			// set seek bars:
			loadValues(newLimits);
			
			// apply button:
			applyButton.setEnabled(!settings.isUnchanged());
    	}
	}

    @Override
    public void onNothingSelected(AdapterView parent)
    {
	}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    	// get seekbar index:
    	int barIndex = 0;
    	// If the bar is not found, the loop ends at sensorCount and the code falls back to bar 0.
    	for (barIndex = 0 ; barIndex < sensorCount ; ++barIndex)
    		if (seekBar == seekBars[barIndex]) break;
    	// fall back to the first bar:
    	if (barIndex >= sensorCount) barIndex = 0;
    	// update corresponding level label:
    	levelLabels[barIndex].setText(Integer.toString(progress + 1));
    	// Bars filled by loadValues keep the limits they were filled from; only the user's moves
    	// are stored.
    	if (!fromUser) return;

    	// re-create the limit string:
		String newLimits = "";
    	// Rebuilds the whole limit string from all four bars, each value followed by ';', the last
    	// one included. For example, progress 1, 2, 2, 2 formats 0.1, 0.9, 3.8 and 7.0 from the
    	// table.
    	for (int i = 0 ; i < sensorCount ; ++i)
    	{
    		newLimits += NumberFormatter.formatTwoDecimals(levelTable[i][seekBars[i].getProgress()]);
    		newLimits += ";";
    	}

    	// store & apply:
    	settings.setSavedLimits(newLimits);
		applyButton.setEnabled(!settings.isUnchanged());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    
    /**
     * The active item layout is used only in the full app and only for an enabled spinner.
     */
    private ArrayAdapter createAdapter(boolean enabled)
    {
		ArrayAdapter result;

		if (MainApp.instance.isFullApp() && enabled)
		{
			result = new ArrayAdapter<String>(this, LayoutIds.spinner_item_active);
		}
		else
		{
			result = new ArrayAdapter<String>(this, LayoutIds.spinner_item);
		}
		
		// assign the views:
		result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// return:
		return result;
    }
    
    /**
     * Replaces the adapter contents with items. The adapter must be the ArrayAdapter set by
     * createAdapter.
     */
    private static void fillSpinner(Spinner spinner, String[] items)
    {
		ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
		
		adapter.clear();
		for (int i = 0 ; i < items.length ; ++i)
		{
			adapter.add(items[i]);
		}
    }
    
    /**
     * There are three header states. The version note appears only when both names are set and the
     * version is non-empty, and the early return keeps it visible.
     */
    private void updateLabels(String manufacturer, String model, String version)
    {
		if (manufacturer.length() == 0)
		{
			// no manufacturer yet:
			titleView.setText(getString(StringIds.calibration_title_no_manufacturer));
			manufacturerView.setText(getString(StringIds.calibration_choose_manufacturer));
			modelView.setVisibility(View.GONE);
		}    
		else if (model.length() == 0)
		{
			// no model yet:
			titleView.setText(getString(StringIds.calibration_title_no_model));
			// The manufacturer name is prefixed to the choose-model text.
			manufacturerView.setText(manufacturer + getString(StringIds.calibration_choose_model_suffix));
			modelView.setVisibility(View.GONE);
		}
		else
		{
			// both selected:
			titleView.setText(getString(StringIds.calibration_title_selected));
			manufacturerView.setText(manufacturer);
			modelView.setText(model);
			modelView.setVisibility(View.VISIBLE);

			// version exists:
			if (version.length() > 0)
			{
				versionView.setText(getString(StringIds.calibration_version_prefix) + version);
				versionView.setVisibility(View.VISIBLE);
				return;
			}
		}    
		// skip here and hide note:
		versionView.setVisibility(View.GONE);
    }
    
    /**
     * Position 0 of the model list stands for manufacturer-wide limits. Any other position gives
     * model-specific limits.
     */
    private String selectedLimits()
    {
    	String result = "";
    	
		if (spinners[1].getSelectedItemPosition() == 0)
		{
			result = settings.getManufacturerLimits((String)spinners[0].getSelectedItem());
		}
		else
		{
			result = settings.getLimits(settings.getSavedManufacturer(), (String)spinners[1].getSelectedItem());
		}
		
		// done:
		return result;
    }
    
    /**
     * For each sensor, takes the first level where reading minus level is below that sensor's
     * tolerance. The difference is not absolute, so any reading below the first level maps to
     * level 0. For example, sensor 2 with a reading of 0.9 skips 0.5 (0.4) and 0.7 (0.2) and
     * matches 0.9, giving progress 2 and label 3.
     */
    private void loadValues(String limits)
    {
    	double value;
    	boolean done;
    	
    	// parse the values:
    	CalibrationManager.parseLimits(limits, readings);
    	// update seek bars:
		for (int i = 0 ; i < sensorCount ; ++i)
		{
			// shortcut to current reading:
			value = readings[i];
			
			// find the matching level by comparing the current
			//   reading with all available levels:
			done = false;
			int level = 0;
			for (level = 0 ; level < levelCount ; ++level)
			{
				// if within reach, stop testing, otherwise continue:
				if ((value - levelTable[i][level]) < tolerances[i])
				{
					done = true;
					break;
				}
			}
			
			// use the last level, if no level matched:
			if (!done)
			{
				// With no match, the loop leaves level at levelCount, and the decrement turns it
				// into the last index, 4. For example, sensor 4 with a reading of 9.0 gives
				// progress 4.
				--level;
				if (level < 0) level = 0;
			}
			
			// update the seek bar to represent this value:
			seekBars[i].setProgress(level);
			// Labels are 1-based, showing progress plus 1.
			levelLabels[i].setText(Integer.toString(level + 1));
		}
    }
    
    /**
     * Does nothing while isLocked. Otherwise it greys the level texts, disables the bars and hides
     * their dots.
     */
    private void lockSeekBars()
	{
		if (!isLocked)
		{
	    	TextView title = (TextView)findViewById(ViewIds.levels_title);
	    	title.setTextColor(disabledColor);
	    	title = (TextView)findViewById(ViewIds.levels_subtitle);
	    	title.setTextColor(disabledColor);
	    	title = (TextView)findViewById(ViewIds.levels_caption);
	    	title.setTextColor(disabledColor);
	    	title = (TextView)findViewById(ViewIds.levels_note);
	    	title.setTextColor(disabledColor);
	    	title = (TextView)findViewById(ViewIds.levels_legend);
	    	title.setTextColor(disabledColor);
	    	title = (TextView)findViewById(ViewIds.levels_footer);
	    	title.setTextColor(disabledColor);
	    	
	    	for (int seekBar = 0 ; seekBar < sensorCount ; ++seekBar)
	    	{
	    		seekBars[seekBar].setEnabled(false);
	    		for (int dot = 0 ; dot < dotCount ; ++dot)
	    		{
	    			dotImages[seekBar][dot].setVisibility(View.GONE);
	    		}
	    	}
		}
	}
}
