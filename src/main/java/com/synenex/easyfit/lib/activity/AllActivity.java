/*
 * Builds a progress screen from MainApp's cached ProgressSummary: a level title and icon, a streak
 * icon, a points line, and 24 bars with 12 week labels. onCreate finds the views and sets every
 * bar to height 0. It then either hides four backdrop views (full app) or calls loadBitmaps.
 * onResume raises MainApp flag 4 and calls refreshView once MainApp reports the data loaded;
 * pause, stop and destroy clear that flag. refreshView fills the header fields, then either draws
 * weekly data through the BarLevelIndex chart model and labels or reloads the grayscale backdrops.
 * Every change to a bar's image and height goes through setWeekBar.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenex.easyfit.lib.ColorRes;
import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.BarLevelIndex;
import com.synenex.easyfit.util.DisplayHelper;
import com.synenex.easyfit.util.NumberFormatter;

import java.util.GregorianCalendar;

/**
 * Shows the newest level, streak, total points and a 24-bar chart. The full app fills the bars
 * with weekly data; otherwise the bars get fixed grayscale backdrops.
 */
public class AllActivity extends Activity
{
	/**
	 * Fetched once in onCreate; refreshView and the chart methods read this reference instead of
	 * asking MainApp again.
	 */
	private ProgressSummary statistics;
	/**
	 * Chart model for the 24 bars: showWeeklyData feeds it per-week thresholds and values, then
	 * reads back each bar's height and level index.
	 */
	private BarLevelIndex chartModel;

	private ImageView levelIconView;
	private TextView titleView;
	private ImageView streakIconView;
	private TextView pointsView;
	/**
	 * 24 bar views indexed like the weekly series; the 12 labels cover every second bar.
	 */
	private ImageView[] weekBars;
	private TextView[] weekLabels;
	/**
	 * Grayscale bitmaps made in loadBitmaps; emptyBitmap fills any bar given a negative level
	 * index.
	 */
	private Bitmap[] levelBitmaps;
	private Bitmap emptyBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Register ourself with MainApp
		MainApp.instance.setAllActivity(this);

		// Create view
		setContentView(LayoutIds.allActivity);

		// Resources
		statistics = MainApp.instance.getCacheData();
		// The bar count of 24 must match the weekBars array and the loops below.
		chartModel = new BarLevelIndex(24, NumberFormatter.applyScale(192));

		// Init
		levelIconView = (ImageView)findViewById(ViewIds.levelIcon);
		titleView = (TextView)findViewById(ViewIds.levelTitle);
		streakIconView = (ImageView)findViewById(ViewIds.streakIcon);
		pointsView = (TextView)findViewById(ViewIds.pointsText);

		// Add week bars
		weekBars = new ImageView[24];
		for (int i = 0; i < 24; i++)
		{
			// Relies on the 24 bar view ids being consecutive, so bar i has id firstHourBar + i.
			weekBars[i] = (ImageView)findViewById(ViewIds.firstHourBar + i);
			// Level index 0 picks hourBar1 and height 0 collapses the bar; this avoids
			// emptyBitmap, which is still null at this point.
			setWeekBar(i, 0, 0);
		}

		// Add week labels
		weekLabels = new TextView[12];
		// Twelve labels, one per pair of bars; showWeekLabels fills them, while loadBitmaps only
		// recolors them.
		weekLabels[0] = (TextView)findViewById(ViewIds.hourLabel1);
		weekLabels[1] = (TextView)findViewById(ViewIds.hourLabel2);
		weekLabels[2] = (TextView)findViewById(ViewIds.hourLabel3);
		weekLabels[3] = (TextView)findViewById(ViewIds.hourLabel4);
		weekLabels[4] = (TextView)findViewById(ViewIds.hourLabel5);
		weekLabels[5] = (TextView)findViewById(ViewIds.hourLabel6);
		weekLabels[6] = (TextView)findViewById(ViewIds.hourLabel7);
		weekLabels[7] = (TextView)findViewById(ViewIds.hourLabel8);
		weekLabels[8] = (TextView)findViewById(ViewIds.hourLabel9);
		weekLabels[9] = (TextView)findViewById(ViewIds.hourLabel10);
		weekLabels[10] = (TextView)findViewById(ViewIds.hourLabel11);
		weekLabels[11] = (TextView)findViewById(ViewIds.hourLabel12);

		// Hide/Colorize
		if (MainApp.instance.isFullApp())
		{
			// Hide backdrop images
			ImageView lineA = (ImageView)findViewById(ViewIds.backdrop1);
			// Full app only: the four backdrop views are hidden once here. refreshView checks
			// isFullApp again on each refresh.
			lineA.setVisibility(View.GONE);
			ImageView lineB = (ImageView)findViewById(ViewIds.backdrop2);
			lineB.setVisibility(View.GONE);
			ImageView lineC = (ImageView)findViewById(ViewIds.backdrop3);
			lineC.setVisibility(View.GONE);
			ImageView lineD = (ImageView)findViewById(ViewIds.backdrop4);
			lineD.setVisibility(View.GONE);
		}
		else
		{
			// Load backdrops
			loadBitmaps();
		}
	}

	@Override
	protected void onResume()
	{
		// Flag 4 is set before super.onResume and cleared again by onPause, onStop and onDestroy.
		MainApp.instance.setFlag(4, true);

		// The stats are drawn only when MainApp reports them loaded; otherwise the bars keep the
		// state set in onCreate.
		super.onResume();

		// Show stats if loaded
		if (MainApp.instance.isLoaded())
			refreshView();
	}

	@Override
	public void onPause()
	{
		MainApp.instance.setFlag(4, false);

		super.onPause();
	}

	@Override
	public void onStop()
	{
		MainApp.instance.setFlag(4, false);

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		MainApp.instance.setFlag(4, false);

		// Passes null to clear the reference set in onCreate.
		MainApp.instance.setAllActivity(null);

		super.onDestroy();
	}

	/**
	 * Needs onCreate to have run. On the full app it also needs the weekly data that
	 * showWeeklyData reads.
	 */
	public final void refreshView()
	{
		// Level
		int level = statistics.getNewestDay().getLevel();
		// Defaults to level 1, so any level other than 2 to 5, such as 0 or 6, shows level 1's
		// name and icon.
		int levelTitle = StringIds.levelName1;
		int levelIcon = DrawableIds.level1;
		if (level == 2)
		{
			levelTitle = StringIds.levelName2;
			levelIcon = DrawableIds.level2;
		}
		else if (level == 3)
		{
			levelTitle = StringIds.levelName3;
			levelIcon = DrawableIds.level3;
		}
		else if (level == 4)
		{
			levelTitle = StringIds.levelName4;
			levelIcon = DrawableIds.level4;
		}
		else if (level == 5)
		{
			levelTitle = StringIds.levelName5;
			levelIcon = DrawableIds.level5;
		}

		// Level title
		String title = getString(StringIds.levelTitle);
		// Three spaces separate the fixed title from the level name.
		title = title + "   ";
		title = title + getString(levelTitle);
		titleView.setText(title);

		// Level icon
		levelIconView.setImageResource(levelIcon);

		// Streak
		int streak = statistics.getStreakWeeks();
		// For a level outside 1 to 5 no branch runs, so the streak icon keeps whatever it showed
		// before. Within a level, a streak other than 1 to 4 shows noStreak.
		if (level == 1)
		{
			if (streak == 1)
				streakIconView.setImageResource(DrawableIds.level1Streak1);
			else if (streak == 2)
				streakIconView.setImageResource(DrawableIds.level1Streak2);
			else if (streak == 3)
				streakIconView.setImageResource(DrawableIds.level1Streak3);
			else if (streak == 4)
				streakIconView.setImageResource(DrawableIds.level1Streak4);
			else
				streakIconView.setImageResource(DrawableIds.noStreak);

		}
		else if (level == 2)
		{
			if (streak == 1)
				streakIconView.setImageResource(DrawableIds.level2Streak1);
			else if (streak == 2)
				streakIconView.setImageResource(DrawableIds.level2Streak2);
			else if (streak == 3)
				streakIconView.setImageResource(DrawableIds.level2Streak3);
			else if (streak == 4)
				streakIconView.setImageResource(DrawableIds.level2Streak4);
			else
				streakIconView.setImageResource(DrawableIds.noStreak);
		}
		else if (level == 3)
		{
			if (streak == 1)
				streakIconView.setImageResource(DrawableIds.level3Streak1);
			else if (streak == 2)
				streakIconView.setImageResource(DrawableIds.level3Streak2);
			else if (streak == 3)
				streakIconView.setImageResource(DrawableIds.level3Streak3);
			else if (streak == 4)
				streakIconView.setImageResource(DrawableIds.level3Streak4);
			else
				streakIconView.setImageResource(DrawableIds.noStreak);
		}
		else if (level == 4)
		{
			if (streak == 1)
				streakIconView.setImageResource(DrawableIds.level4Streak1);
			else if (streak == 2)
				streakIconView.setImageResource(DrawableIds.level4Streak2);
			else if (streak == 3)
				streakIconView.setImageResource(DrawableIds.level4Streak3);
			else if (streak == 4)
				streakIconView.setImageResource(DrawableIds.level4Streak4);
			else
				streakIconView.setImageResource(DrawableIds.noStreak);
		}
		else if (level == 5)
		{
			if (streak == 1)
				streakIconView.setImageResource(DrawableIds.level5Streak1);
			else if (streak == 2)
				streakIconView.setImageResource(DrawableIds.level5Streak2);
			else if (streak == 3)
				streakIconView.setImageResource(DrawableIds.level5Streak3);
			else if (streak == 4)
				streakIconView.setImageResource(DrawableIds.level5Streak4);
			else
				streakIconView.setImageResource(DrawableIds.noStreak);
		}

		// Points label
		String points = getString(StringIds.pointsFormat);
		int pointsCount = statistics.getTotalCount();
		// Only positive counts get a plus sign. For 12, SIGN becomes "+" and PTS becomes "12".
		// Zero shows "0", and a negative count carries its own minus sign from Integer.toString.
		if (pointsCount > 0)
			points = points.replace("SIGN", "+");
		else
			points = points.replace("SIGN", "");
		points = points.replace("PTS", Integer.toString(pointsCount));
		pointsView.setText(points);

		// The full app draws the bars first and then the labels; otherwise loadBitmaps runs again,
		// decoding and converting all six bitmaps on each refresh.
		if (MainApp.instance.isFullApp())
		{
			showWeeklyData();
			showWeekLabels();
		}
		else
			loadBitmaps();
	}

	public static void placeholder()
	{
	}

	/**
	 * Decodes each level backdrop, converts it to grayscale and shows it. emptyBitmap must exist
	 * before the setWeekBar calls below, because levelIndex -1 selects it.
	 */
	private void loadBitmaps()
	{
		// Header
		TextView headerView = (TextView)findViewById(ViewIds.headerText);
		headerView.setTextColor(getResources().getColor(ColorRes.textColor));

		// Level graphics
		levelBitmaps = new Bitmap[5];
		// Each backdrop is decoded, replaced by the result of DisplayHelper.toGrayscale, and then
		// shown.
		levelBitmaps[0] = BitmapFactory.decodeResource(getResources(), DrawableIds.levelBackdrop1);
		levelBitmaps[0] = DisplayHelper.toGrayscale(levelBitmaps[0]);
		ImageView icon1 = (ImageView)findViewById(ViewIds.levelImage1);
		icon1.setImageBitmap(levelBitmaps[0]);

		levelBitmaps[1] = BitmapFactory.decodeResource(getResources(), DrawableIds.levelBackdrop2);
		levelBitmaps[1] = DisplayHelper.toGrayscale(levelBitmaps[1]);
		ImageView icon2 = (ImageView)findViewById(ViewIds.levelImage2);
		icon2.setImageBitmap(levelBitmaps[1]);

		levelBitmaps[2] = BitmapFactory.decodeResource(getResources(), DrawableIds.levelBackdrop3);
		levelBitmaps[2] = DisplayHelper.toGrayscale(levelBitmaps[2]);
		ImageView icon3 = (ImageView)findViewById(ViewIds.levelImage3);
		icon3.setImageBitmap(levelBitmaps[2]);

		levelBitmaps[3] = BitmapFactory.decodeResource(getResources(), DrawableIds.levelBackdrop4);
		levelBitmaps[3] = DisplayHelper.toGrayscale(levelBitmaps[3]);
		ImageView icon4 = (ImageView)findViewById(ViewIds.levelImage4);
		icon4.setImageBitmap(levelBitmaps[3]);

		levelBitmaps[4] = BitmapFactory.decodeResource(getResources(), DrawableIds.levelBackdrop5);
		levelBitmaps[4] = DisplayHelper.toGrayscale(levelBitmaps[4]);
		ImageView icon5 = (ImageView)findViewById(ViewIds.levelImage5);
		icon5.setImageBitmap(levelBitmaps[4]);

		// Week graphics
		emptyBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.hourBar2);
		// The grayscale hourBar2 becomes the image for every placeholder bar.
		emptyBitmap = DisplayHelper.toGrayscale(emptyBitmap);

		// Fixed heights for all 24 bars, written in three groups of eight.
		setWeekBar(0, 80, -1);
		setWeekBar(1, 87, -1);
		setWeekBar(2, 105, -1);
		setWeekBar(3, 98, -1);
		setWeekBar(4, 79, -1);
		setWeekBar(5, 88, -1);
		setWeekBar(6, 92, -1);
		setWeekBar(7, 104, -1);

		setWeekBar(8, 102, -1);
		setWeekBar(9, 134, -1);
		setWeekBar(10, 105, -1);
		setWeekBar(11, 137, -1);
		setWeekBar(12, 134, -1);
		setWeekBar(13, 86, -1);
		setWeekBar(14, 116, -1);
		setWeekBar(15, 124, -1);

		setWeekBar(16, 148, -1);
		setWeekBar(17, 150, -1);
		setWeekBar(18, 118, -1);
		setWeekBar(19, 154, -1);
		setWeekBar(20, 151, -1);
		setWeekBar(21, 176, -1);
		setWeekBar(22, 225, -1);
		setWeekBar(23, 170, -1);

		// Week labels
		for (int i = 0; i < 12; i++)
			weekLabels[i].setTextColor(getResources().getColor(ColorRes.textColor));
	}

	/**
	 * Fills bars from index 0 and stops at the first week whose series value is below 1. Later
	 * bars keep their previous image and height even if later weeks hold data. history needs 24
	 * entries unless an earlier value ends the loop, and activity needs a row for each drawn
	 * index.
	 */
	private void showWeeklyData()
	{
		// Collect until there is no more data
		double[][] activity = statistics.getWeeklyMatrix();
		// history holds one value per week; activity holds one threshold row per week for the
		// chart model.
		double[] history = statistics.getWeeklySeries();
		int historyIndex = 0;
		while (historyIndex < 24)
		{
			// Stop at the first entry below 1
			if (history[historyIndex] < 1)
				break;

			// Draw
			chartModel.setBarThresholds(historyIndex, activity[historyIndex]);
			// A week's thresholds go in before its value, and the model's computed height and
			// level index are then read back. Example: with history {4, 2, 0.5, ...}, bars 0 and 1
			// are drawn and the loop stops at index 2, since 0.5 < 1.
			chartModel.updateBar(historyIndex, history[historyIndex]);

			// Update icon
			setWeekBar(historyIndex, chartModel.getBarValue(historyIndex), chartModel.getLevelIndex(historyIndex));

			// Next index
			historyIndex = historyIndex + 1;
		}
	}

	/**
	 * A level index below 0 shows emptyBitmap; 0 and 1 show hourBar1, 2 to 4 show their matching
	 * image, and 5 or more shows hourBar5. The size is written into the bar's existing params,
	 * which must be LinearLayout.LayoutParams or the cast throws.
	 */
	private void setWeekBar(int index, int size, int levelIndex)
	{
		// Check level index for empty bitmap
		if (levelIndex < 0)
		{
			// Indicate missing values
			weekBars[index].setImageBitmap(emptyBitmap);
		}
		else
		{
			if (levelIndex <= 1)
				weekBars[index].setImageResource(DrawableIds.hourBar1);
			else if (levelIndex == 2)
				weekBars[index].setImageResource(DrawableIds.hourBar2);
			else if (levelIndex == 3)
				weekBars[index].setImageResource(DrawableIds.hourBar3);
			else if (levelIndex == 4)
				weekBars[index].setImageResource(DrawableIds.hourBar4);
			else
				weekBars[index].setImageResource(DrawableIds.hourBar5);
		}

		// Update size
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)weekBars[index].getLayoutParams();
		params.height = size;
	}

	/**
	 * Labels bars 0, 2, ..., 22 with two-digit week numbers, starting from the first day's week
	 * and adding one week per bar. Example: if the first day falls in week 7, the labels read 07,
	 * 09, 11 and so on.
	 */
	private void showWeekLabels()
	{
		// Get start date
		GregorianCalendar date = statistics.getFirstDay().getCalendar();

		// Label every second week
		int labelIndex = 0;
		for (int i = 0; i < 24; i++)
		{
			if (i % 2 == 0)
			{
				// WEEK_OF_YEAR follows the calendar's first-day and minimal-days settings, so the
				// labels can wrap from a year's last week to 01.
				String week = Integer.toString(date.get(GregorianCalendar.WEEK_OF_YEAR));
				if (week.length() == 1)
					week = "0" + week;
				weekLabels[labelIndex].setText(week);
				labelIndex = labelIndex + 1;
			}

			// Next week
			date.add(GregorianCalendar.WEEK_OF_YEAR, 1);
		}
	}
}
