/*
 * Displays one week of progress from the shared ProgressSummary cache: a burn bar with its
 * percentage and summary sentence, seven day bars with level icons and, in the full app, five rows
 * of day labels and hints. refresh redraws everything from the cache's current week and clears
 * needsRefresh. navigate shifts that week from the arrow buttons or a horizontal fling and redraws
 * when the cache reports a change. Touches pass through a GestureDetector first so flings are seen
 * over child views, and in the lite app onCreate recolours headers, rows and separators instead of
 * hiding the lite-only images.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import com.synenex.easyfit.lib.ColorRes;
import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.BarLevelIndex;
import com.synenex.easyfit.util.NumberFormatter;

public class WeekActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener {
    
    private GestureDetector gestureDetector;
    /**
     * Shared data source. Its current week is what every display method reads, and navigate moves
     * it.
     */
    private ProgressSummary cache;
    
    /**
     * Seven-bar helper that turns each day's energy and thresholds into a bar value, a level index
     * and margin offsets.
     */
    private BarLevelIndex barChart;
    
    /**
     * When true, the next showWeekTitle rewrites the title even if the week number is unchanged.
     * onCreate and markDirty set it, and the end of refresh clears it.
     */
    private boolean needsRefresh;
    /**
     * Week of the year currently shown in the title; 0 until the first refresh.
     */
    private int shownWeek;
    private String thisWeekLabel;
    private String weekPrefix;
    
    private Drawable leftActiveBackground, leftInactiveBackground, rightActiveBackground, rightInactiveBackground;
    
    private TextView weekTitleText, percentText, summaryText;
    private Button leftButton, rightButton;
    private ImageView burnBar;
    /**
     * Indexed by day 0 to 6, matching the bar chart slots and the cache's per-day arrays.
     */
    private ImageView[] dayBars = new ImageView[7];
    private ImageView[] dayIcons = new ImageView[7];
    /**
     * Only five text rows exist; updateDayTexts reads the first five entries of the cache's label
     * and hint arrays.
     */
    private TextView[] dayLabels = new TextView[5];
    private TextView[] dayValues = new TextView[5];

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set reference
        MainApp.instance.setWeekActivity(this);

        // Create view
        setContentView(LayoutIds.weekScreen);
        
        // Initialize gesture detector
        gestureDetector = new GestureDetector(this, this);
        
        // Create fields
        cache = MainApp.instance.getCacheData();
        // Seven bars, one per day; the size argument goes through NumberFormatter.applyScale, like
        // the burn bar width in refresh.
        barChart = new BarLevelIndex(7, NumberFormatter.applyScale(96));
        
        // A pending refresh forces the first showWeekTitle to set the title even when the week number
        // equals the initial 0.
        needsRefresh = true;
        shownWeek = 0;
        thisWeekLabel = getString(StringIds.thisWeek);
        weekPrefix = getString(StringIds.weekPrefix);
        
        // Both states of each arrow are loaded once, so updateLeftButton and updateRightButton
        // only swap drawables.
        leftActiveBackground = getResources().getDrawable(DrawableIds.arrowLeftActive);
        leftInactiveBackground = getResources().getDrawable(DrawableIds.arrowLeftInactive);
        rightActiveBackground = getResources().getDrawable(DrawableIds.arrowRightActive);
        rightInactiveBackground = getResources().getDrawable(DrawableIds.arrowRightInactive);
        
        // Retrieve Views
        weekTitleText = (TextView)findViewById(ViewIds.weekTitle);
        leftButton = (Button)findViewById(ViewIds.weekPrevButton);
        rightButton = (Button)findViewById(ViewIds.weekNextButton);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        burnBar = (ImageView)findViewById(ViewIds.burnBar);
        percentText = (TextView)findViewById(ViewIds.burnPercent);
        summaryText = (TextView)findViewById(ViewIds.burnSummary);
        
        dayBars[0] = (ImageView)findViewById(ViewIds.dayBar0);
        dayBars[1] = (ImageView)findViewById(ViewIds.dayBar1);
        dayBars[2] = (ImageView)findViewById(ViewIds.dayBar2);
        dayBars[3] = (ImageView)findViewById(ViewIds.dayBar3);
        dayBars[4] = (ImageView)findViewById(ViewIds.dayBar4);
        dayBars[5] = (ImageView)findViewById(ViewIds.dayBar5);
        dayBars[6] = (ImageView)findViewById(ViewIds.dayBar6);
        
        dayIcons[0] = (ImageView)findViewById(ViewIds.dayIcon0);
        dayIcons[1] = (ImageView)findViewById(ViewIds.dayIcon1);
        dayIcons[2] = (ImageView)findViewById(ViewIds.dayIcon2);
        dayIcons[3] = (ImageView)findViewById(ViewIds.dayIcon3);
        dayIcons[4] = (ImageView)findViewById(ViewIds.dayIcon4);
        dayIcons[5] = (ImageView)findViewById(ViewIds.dayIcon5);
        dayIcons[6] = (ImageView)findViewById(ViewIds.dayIcon6);
        
        dayLabels[0] = (TextView)findViewById(ViewIds.dayLabel0);
        dayLabels[1] = (TextView)findViewById(ViewIds.dayLabel1);
        dayLabels[2] = (TextView)findViewById(ViewIds.dayLabel2);
        dayLabels[3] = (TextView)findViewById(ViewIds.dayLabel3);
        dayLabels[4] = (TextView)findViewById(ViewIds.dayLabel4);
        
        dayValues[0] = (TextView)findViewById(ViewIds.dayValue0);
        dayValues[1] = (TextView)findViewById(ViewIds.dayValue1);
        dayValues[2] = (TextView)findViewById(ViewIds.dayValue2);
        dayValues[3] = (TextView)findViewById(ViewIds.dayValue3);
        dayValues[4] = (TextView)findViewById(ViewIds.dayValue4);
        
        // Hide unavailable items
        if (MainApp.instance.isFullApp()) {
            // In the full app, the four lite-only images are removed from the layout.
            ImageView discrete = (ImageView)findViewById(ViewIds.liteOnlyImage0);
            discrete.setVisibility(View.GONE);

            discrete = (ImageView)findViewById(ViewIds.liteOnlyImage1);
            discrete.setVisibility(View.GONE);
            discrete = (ImageView)findViewById(ViewIds.liteOnlyImage2);
            discrete.setVisibility(View.GONE);
            discrete = (ImageView)findViewById(ViewIds.liteOnlyImage3);
            discrete.setVisibility(View.GONE);
        } else {
            // Use the lite color for labels and separators
            TextView label = (TextView)findViewById(ViewIds.headerLabel0);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.headerLabel1);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.headerLabel2);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.headerLabel3);
            label.setTextColor(ColorRes.liteColor);
            
            ImageView split = (ImageView)findViewById(ViewIds.separator0);
            split.setBackgroundColor(ColorRes.liteColor);
            
            // Each row label is paired with the day label and value of the opposite index: row 0
            // with index 4, down to row 4 with index 0.
            label = (TextView)findViewById(ViewIds.rowLabel0);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayLabel4);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayValue4);
            label.setTextColor(ColorRes.liteColor);

            split = (ImageView)findViewById(ViewIds.separator1);
            split.setBackgroundColor(ColorRes.liteColor);
            
            label = (TextView)findViewById(ViewIds.rowLabel1);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayLabel3);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayValue3);
            label.setTextColor(ColorRes.liteColor);

            split = (ImageView)findViewById(ViewIds.separator2);
            split.setBackgroundColor(ColorRes.liteColor);
            
            label = (TextView)findViewById(ViewIds.rowLabel2);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayLabel2);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayValue2);
            label.setTextColor(ColorRes.liteColor);

            split = (ImageView)findViewById(ViewIds.separator3);
            split.setBackgroundColor(ColorRes.liteColor);
            
            label = (TextView)findViewById(ViewIds.rowLabel3);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayLabel1);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayValue1);
            label.setTextColor(ColorRes.liteColor);

            split = (ImageView)findViewById(ViewIds.separator4);
            split.setBackgroundColor(ColorRes.liteColor);
            
            label = (TextView)findViewById(ViewIds.rowLabel4);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayLabel0);
            label.setTextColor(ColorRes.liteColor);
            label = (TextView)findViewById(ViewIds.dayValue0);
            label.setTextColor(ColorRes.liteColor);
        }
    }

    @Override
    protected void onResume() {
        // Flag 2 is set while resumed and cleared in onPause, onStop and onDestroy. Once the app
        // is loaded, the screen is redrawn on each resume.
        MainApp.instance.setFlag(2, true);
        super.onResume();
        if (MainApp.instance.isLoaded()) {
            refresh();
        }
    }
    
    @Override
    public void onPause() {
        MainApp.instance.setFlag(2, false);
        super.onPause();
    }
    
    @Override
    public void onStop() {
        MainApp.instance.setFlag(2, false);
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        MainApp.instance.setFlag(2, false);
        MainApp.instance.setWeekActivity(null);
        super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself also go to the detector.
        return gestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is fed to the detector before normal dispatch, so a fling that starts on a
        // button or another child still navigates. Returning true reports each event as consumed.
        gestureDetector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Accept all gestures
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 1 shows the next week and 2 the previous one. Any other value is ignored.
        // Swipes, like taps, are ignored until the app is loaded.
        int swipe = MainApp.instance.isLoaded() ? DebugLog.detectSwipeDirection(e1, e2, velocityX) : 0;
        // navigate performs the same step as pressing the arrow button, including the no-more-data
        // toast.
        if (swipe == 1) {
            // Show next week
            navigate(rightButton);
        } else if (swipe == 2) {
            // Show previous week
            navigate(leftButton);
        }
        
        // The fling is never reported as consumed.
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        // Ignore long presses
    }
    
    @Override
    public boolean onScroll(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY) {
        // Ignore scroll events
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
        // Ignore tap events
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Ignore tap events
        return false;
    }

    @Override
    public void onClick(View v) {
        // Arrow presses are ignored until the app is loaded; any other view using this listener
        // does nothing.
        if (MainApp.instance.isLoaded()) {
            if ((v == leftButton) || (v == rightButton)) {
                navigate(v);
            }
        }
    }
    
    /**
     * Lets other code force the next refresh to rewrite the title even when the shown week number
     * stays the same.
     */
    public final void markDirty() {
        needsRefresh = true;
    }

    /**
     * Redraws the whole screen from the cache's current week. Before scaling, the bar width is 90
     * percent of the week percentage: 100% gives 90, and 37% gives round(33.3) = 33. The summary
     * replaces the BURN and TARGET placeholders with the total energy and the goal, then renders
     * the result as HTML. The texts under the bars are refreshed only in the full app.
     */
    public final void refresh() {
        // Compute scaling values
        int value = cache.getWeekPercent();
        int burn = (int)Math.round(value * 0.9);
        ((FrameLayout.LayoutParams)burnBar.getLayoutParams()).width = NumberFormatter.applyScale(burn);
        burnBar.requestLayout();
        percentText.setText(Integer.toString(value) + "%");
        summaryText.setText(Html.fromHtml(getString(StringIds.weekSummary).replace("BURN", Integer.toString(cache.getTotalEnergy()))
                .replace("TARGET", Integer.toString(cache.getGoalValue()))));
        
        // Show individual entries
        updateDayBars();
        
        // Update navigation buttons
        updateLeftButton(cache.canShiftWeek(-1));
        // Each arrow's look follows whether the cache can move one week back or forward. The title
        // update that follows still sees needsRefresh, which is cleared only after it.
        updateRightButton(cache.canShiftWeek(1));
        
        // Show value message
        showWeekTitle(cache.getCurrentDate().get(Calendar.WEEK_OF_YEAR));
        
        // Show dynamic texts
        if (MainApp.instance.isFullApp()) {
            updateDayTexts();
        }
        
        // Finish update
        needsRefresh = false;
    }
    
    /**
     * For each day, loads the thresholds and energy into the bar chart, then sets the partial bar
     * and the level icon. Bars stay hidden for the leading days until the first valid record; from
     * that day on, every bar is shown, even for later invalid records.
     */
    private void updateDayBars() {
        // Retrieve week data
        Rank[] displayedRank = cache.getDayRecords();
        int[] status = cache.getDayStates();
        double[][] limits = cache.getWeekMatrix();
        double[] scores = cache.computeEnergies();

        // Update individual entries
        boolean remainingFuture = true;
        for (int i=0; i<7; i++) {
            // Update bar chart instance
            barChart.setBarThresholds(i, limits[i]);
            barChart.updateBar(i, scores[i]);
            
            // Show bars from the first valid record on
            if (displayedRank[i].isValid()) {
                remainingFuture = false;
            }
            
            // Update partial Rank bar
            if (!remainingFuture) {
                // The bar's bottom margin is the chart offset for the day's state minus the
                // chart's smoothing, e.g. an offset of 40 with a smoothing of 4 gives 36.
                int offset = barChart.levelToOffset(status[i]);
                int lowerMargin = offset - barChart.getSmoothing();
                dayBars[i].setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams)dayBars[i].getLayoutParams()).bottomMargin = lowerMargin;
            } else {
                dayBars[i].setVisibility(View.GONE);
            }
            
            // Update indicator icon
            int newSize = barChart.getBarValue(i);
            int id = barChart.getLevelIndex(i);
            if (id <= 1) {
                // First grade indicator
                dayIcons[i].setImageResource(DrawableIds.levelBar1);
            } else if (id == 2) {
                // Second grade indicator
                dayIcons[i].setImageResource(DrawableIds.levelBar2);
            } else if (id == 3) {
                // Third grade indicator
                dayIcons[i].setImageResource(DrawableIds.levelBar3);
            } else if (id == 4) {
                // Fourth grade indicator
                dayIcons[i].setImageResource(DrawableIds.levelBar4);
            } else {
                // Fifth grade indicator
                dayIcons[i].setImageResource(DrawableIds.levelBar5);
            }
            ((LinearLayout.LayoutParams)dayIcons[i].getLayoutParams()).height = newSize;
        }
    }
    
    private void updateDayTexts() {
        // Show individual entries
        String[] weekDays = cache.getWeekLabels();
        String[] dayComments = cache.getWeekHints();
        // Both arrays from the cache must hold at least five entries.
        for (int i=0; i<5; i++) {
            dayLabels[i].setText(weekDays[i]);
            dayValues[i].setText(dayComments[i]);
        }
    }
    
    /**
     * Moves the cache one week forward for the right button and one week back otherwise. A refused
     * move shows the no-more-data toast, and the screen is redrawn only when the cache reports
     * that the week changed.
     */
    private void navigate(View button) {
        if ((button == leftButton) || (button == rightButton)) {
            // Move to navigation direction
            boolean moved = true;
            if (button == rightButton) {
                moved = cache.shiftWeek(1);
            } else {
                moved = cache.shiftWeek(-1);
            }
            if (!moved) {
                Toast.makeText(this, StringIds.noMoreData, Toast.LENGTH_SHORT).show();
            }
            if (cache.hasWeekChanged()) {
                // Update navigation buttons
                boolean older = cache.canShiftWeek(-1);
                boolean newer = cache.canShiftWeek(1);
                updateLeftButton(older);
                updateRightButton(newer);
                
                // Show value message
                showWeekTitle(cache.getCurrentDate().get(Calendar.WEEK_OF_YEAR));
                
                // Update display texts
                refresh();
            }
        }
    }
    
    /**
     * Rewrites the title only for a new week or a pending refresh. The newest day's week shows the
     * this-week label, and any other week shows the prefix followed by its number, e.g. the prefix
     * and 12 for week 12.
     */
    private void showWeekTitle(int week) {
        // Check if message is already up-to-date
        if ((week != shownWeek) || needsRefresh) {
            // Update selection label
            shownWeek = week;
            if (shownWeek == cache.getNewestDay().getWeek()) {
                weekTitleText.setText(thisWeekLabel);
            } else {
                final StringBuilder message = new StringBuilder().append(weekPrefix).append(Integer.toString(shownWeek));
                weekTitleText.setText(message);
            }
        }
    }
    
    /**
     * Only the arrow's background changes; the button stays clickable either way, and navigate
     * handles a refused move.
     */
    private void updateLeftButton(boolean active) {
        if (active) {
            leftButton.setBackgroundDrawable(leftActiveBackground);
        } else {
            leftButton.setBackgroundDrawable(leftInactiveBackground);
        }
    }
    
    /**
     * Same as the left arrow, using the right-arrow drawables.
     */
    private void updateRightButton(boolean active) {
        if (active) {
            rightButton.setBackgroundDrawable(rightActiveBackground);
        } else {
            rightButton.setBackgroundDrawable(rightInactiveBackground);
        }
    }

}
