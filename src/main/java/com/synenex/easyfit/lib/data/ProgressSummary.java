package com.synenex.easyfit.lib.data;

import android.content.res.Resources;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.calc.DoseCalculator;
import com.synenex.easyfit.lib.calc.DoseLevels;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.CoefficientTable;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.sensor.SampleTracker;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Aggregates profile stats from multiple data sources (sensor buffer, recent
 * samples, database). Provides methods to refresh the data and retrieve
 * computed aggregates.
 */
public final class ProgressSummary {

	private Sample weekSummary;

	private Sample[] weekRecords;

	private Rank[] dayRecords;

	private double totalEnergy;

	private int weekPercent;

	private double[][] weekMatrix;

	private int[] dayStates;

	private double[] weeklySeries;

	private double[][] weeklyMatrix;

	private int displayedLevel;

	private int displayedPoints;

	private Rank firstDay;

	private int oldestSampleIndex;

	private int streakWeeks;

	private Rank displayedDay;

	private boolean newestIsFirstDay;

	private boolean showsNewestDay;

	private Sample[] displayedDaySamples;

	private double displayedDayCalories;

	private Tally displayedTotals;

	private Rank newestDay;

	private Sample[] newestDaySamples;

	private int newestCorrection;

	private int currentLevel;

	private int currentPoints;

	private Rank[] weekDays;

	private int totalCount;

	private double remainingCalories;

	private int newestWeekPercent;

	private boolean hasWeekChanged;

	private double newestDayCalories;

	private int weekOffset;

	private Sample[] weekHistory;

	private Sample currentWeek;

	private int[] levelStates;

	private GregorianCalendar previousDate;

	private GregorianCalendar currentDate;

	private GregorianCalendar firstDate;

	private GregorianCalendar lastDate;

	private double[][] weekMatrixCache;

	private DoseCalculator goalAccumulator;

	private DoseCalculator goalTracker;

	private String[] categoryNames;

	private double newestWeekCalories;

	private Tally categoryTotals;

	private Vector categoryLists;

	private CalorieDatabase dataSource;

	private SampleTracker sensorSource;

	private UserSettings statsSource;

	/**
	 * Loads the initial data and initializes all arrays.
	 */
	public final void initialize() {

		// Access the needed data sources.

		this.dataSource = MainApp.instance.getDatabase();
		this.statsSource = MainApp.instance.getSettings();
		this.sensorSource = MainApp.instance.getSensorData();

		this.showsNewestDay = true;

		this.newestDay = null;
		this.newestDaySamples = null;
		this.categoryTotals = new Tally();
		this.firstDay = null;

		this.categoryNames = new String[7];
		this.categoryLists = new Vector();
		this.weekHistory = new Sample[7];
		this.currentWeek = new Sample();
		this.levelStates = new int[7];

		this.goalAccumulator = new DoseCalculator();

		// Load all texts from the resources.

		Resources resources = MainApp.instance.getResources();

		this.categoryNames[0] = resources.getString(StringIds.categoryName0);
		this.categoryNames[1] = resources.getString(StringIds.categoryName1);
		this.categoryNames[2] = resources.getString(StringIds.categoryName2);
		this.categoryNames[3] = resources.getString(StringIds.categoryName3);
		this.categoryNames[4] = resources.getString(StringIds.categoryName4);
		this.categoryNames[5] = resources.getString(StringIds.categoryName5);
		this.categoryNames[6] = resources.getString(StringIds.categoryName6);

		// Five consecutive comma separated example lists.

		for (int k = 0; k < 5; k++) {
			Vector vec = new Vector();
			String[] arr = resources.getString(StringIds.exampleLists + k).split(",");

			for (String s : arr)
				vec.add(s);

			this.categoryLists.add(vec);
		}

		this.displayedDay = null;
		this.displayedDaySamples = null;

		this.displayedTotals = new Tally();
		this.goalTracker = new DoseCalculator();

		// No user date has been set yet.

		this.previousDate = null;
		this.currentDate = null;
		this.firstDate = null;
		this.lastDate = null;

		// Load all initial data.

		this.refresh(1000);
	}

	/**
	 * Release all content for garbage collections.
	 */
	public final void release() {
		if (this.categoryLists != null) {
			// The other fields keep their data. Only the lists and the source links are dropped.
			this.categoryLists.clear();
			this.categoryLists = null;
		}

		this.sensorSource = null;
		this.statsSource = null;
		this.dataSource = null;
	}

	/**
	 * Reloads the data up to the given level; levels 2 and 3 reload
	 * everything.
	 * 
	 * @param minimum
	 *            - The minimum level.
	 */
	public final void refresh(int minimum) {

		// After release the data source is null, so this call throws, and refresh returns without
		// touching any field.
		try {
			this.newestDay = this.dataSource.getNewestRank(false);
		} catch (NullPointerException npe) {
			DebugLog.log("getNewestRank NullPointerException");

			npe.printStackTrace();

			return;
		}

		// Levels 2 and 3 skip the thresholds below and force the takeover with 1000. The loads
		// must run in this order. Each one reads fields set by the ones before it: the first day,
		// then the newest week and last date, then the newest day's samples.
		if (minimum == 2 || minimum == 3) {

			// Reload everything.

			this.loadFirstDay();
			this.loadWeekData();
			this.loadStreak();
			this.loadCategories();
			this.storeState(1000);
		} else {

			// Current user day and max allowed day.

			if (minimum >= 1000)
				this.loadFirstDay();

			// Various data from the recent week.

			if (minimum >= 5)
				this.loadWeekData();

			// Weeks summary.

			if (minimum >= 4)
				this.loadStreak();

			// Sample levels and recent sample.

			if (minimum > 0)
				this.loadCategories();

			// Take over the loaded values for display.

			this.storeState(minimum);
		}
	}

	public final Rank getNewestDay() {
		return this.newestDay;
	}

	public final Rank getFirstDay() {
		return this.firstDay;
	}

	public final int getOldestSampleIndex() {
		return this.oldestSampleIndex;
	}

	public final Rank getDisplayedDay() {
		return this.displayedDay;
	}

	public final boolean isNewestFirstDay() {
		return this.newestIsFirstDay;
	}

	public final boolean showsNewestDay() {
		return this.showsNewestDay;
	}

	public final int getCurrentLevel() {
		return this.currentLevel;
	}

	public final int getCurrentPoints() {
		return this.currentPoints;
	}

	public final int getCappedPoints() {
		// Only the upper end is capped, at 200. Lower values pass unchanged.
		return (this.currentPoints <= 200 ? this.currentPoints : 200);
	}

	/**
	 * Moves the current date by the given number of days.
	 */
	public final boolean shiftDay(int direction) {

		// Remember the date for an undo of this change.

		this.previousDate = (GregorianCalendar) this.currentDate.clone();

		// Not full applications cannot go more than 14 days back.

		if (!MainApp.instance.isFullApp() && direction < 0
				&& CalendarUtils.daysBetween(this.currentDate, this.lastDate) >= 14)
			return false;

		this.currentDate.add(Calendar.DAY_OF_YEAR, direction);

		// Principle: Always clamp to inside range!

		if (CalendarUtils.compareDays(this.currentDate, this.firstDate) < 0) {
			this.currentDate = (GregorianCalendar) this.firstDate.clone();
		}

		else if (CalendarUtils.compareDays(this.currentDate, this.lastDate) > 0) {
			this.currentDate = (GregorianCalendar) this.lastDate.clone();
		}

		// The new current day might have changed.

		if (CalendarUtils.compareDays(this.currentDate, this.previousDate) != 0) {

			// If this day should now be the newest day, all other fields...

			if (CalendarUtils.compareDays(this.currentDate, this.lastDate) == 0) {

				// ...are taken over from the newest day.

				storeState(1000);
			} else {

				// Load the saved day.

				this.loadDisplayedDate();

				// Load the week summary unless it is the newest week.

				if (CalendarUtils.compareWeeks(this.currentDate, this.lastDate) != 0) {
					this.loadDisplayedWeek();
				}
			}
		}

		return true;
	}

	public final boolean hasDateChanged() {
		return CalendarUtils.compareDays(this.previousDate, this.currentDate) != 0;
	}

	public final GregorianCalendar getCurrentDate() {
		return this.currentDate;
	}

	public final boolean canShiftDay(int direction) {

		// There is no date until the first full refresh.
		if (this.currentDate == null)
			return false;

		// Perform a simulation of the shift below.

		GregorianCalendar next = (GregorianCalendar) this.currentDate.clone();
		next.add(Calendar.DAY_OF_YEAR, direction);

		// Unlike shiftDay, this neither clamps nor applies the 14-day limit for apps that are not
		// full.
		return CalendarUtils.compareDays(next, this.firstDate) >= 0
				&& CalendarUtils.compareDays(next, this.lastDate) <= 0;
	}

	public final int getDisplayedLevel() {
		return this.displayedLevel;
	}

	public final int getDisplayedDayCalories() {
		return (int) Math.round(this.displayedDayCalories);
	}

	public final int getDisplayedTarget() {
		return (int) Math.round(this.displayedDay.getTarget());
	}

	public final int getDisplayedPoints() {
		return this.displayedPoints;
	}

	public final int getCappedDisplayedPoints() {
		return (this.displayedPoints <= 200 ? this.displayedPoints : 200);
	}

	public final String buildStatusText() {
		String result;

		// First determine if we have already some real sensor data for today.

		if (this.showsNewestDay) {

			// Check if user over 100 target or below.

			if (this.currentLevel >= 100) {

				// Load text for exceeding the goal.

				result = formatStatus(
						MainApp.instance.getString(StringIds.statusGoalReached),
						this.newestDay);
			} else {

				double bmr = this.newestDay.getBmr();

				double remainingBudget = ActivityCalculator.remainingBudget(
						remainingCalories, sensorSource.getTimeSlot(),
						sensorSource.getSampleCount(), bmr);

				int level = ActivityCalculator.classifyRemaining(
						CalendarUtils.now().get(Calendar.HOUR_OF_DAY),
						remainingBudget);

				// A level above 1 with no remaining budget is shown as level 9.
				if (level > 1 && remainingBudget <= 0)
					level = 9;

				result = ActivityCalculator.getLevelName(level);

				// Only levels 2 to 8 get the time hints and examples, using groups energyLevel and
				// energyLevel + 1.
				if (level > 1 && level < 9) {

					/* Step 1: Estimated times for the two intensities. */
					int energyLevel = ActivityCalculator.levelToGroup(level);

					String s1 = ActivityCalculator.formatEstimatedTime(
							energyLevel, remainingBudget, bmr);
					String s2 = ActivityCalculator.formatEstimatedTime(
							energyLevel + 1, remainingBudget, bmr);

					String v1 = ActivityCalculator.getIntensityLabel(energyLevel);
					String v2 = ActivityCalculator
							.getIntensityLabel(energyLevel + 1);

					String hint1 = ActivityCalculator.formatTimeActivity(
							s1, v1);
					String hint2 = ActivityCalculator.formatTimeActivity(
							s2, v2);

					/* Step 2: Get strings from resources. */
					String[] examples = ActivityCalculator.pickRandomPair(
							energyLevel, energyLevel - 1, this.categoryLists);

					/* Step 3: Create output. */
					result += "<br><br>";
					result += ActivityCalculator.formatValueMessage(
							this.currentPoints, hint1, hint2);
					result += "<br><br>";
					result += ActivityCalculator.formatCompareMessage(s1, s2,
							examples);
				}
			}
		} else {

			// A past day: show whether its goal was reached.

			result = "";

			if (this.displayedLevel >= 100) {
				result += MainApp.instance.getString(StringIds.statusDayGoalReached);
			} else {
				result += MainApp.instance.getString(StringIds.statusDayGoalMissed);
			}

			result = formatStatus(result, this.displayedDay);
		}
		return result;
	}

	public final int[] computeDayColors() {
		// firstDayShown is 1 only when the displayed day is the first day in the database.
		int firstDayShown = this.displayedDay
				.compareTo(this.firstDay) == 0 ? 1 : 0;
		int length;

		if (this.displayedDaySamples[0].isValid())
			length = this.displayedDaySamples[this.displayedDaySamples.length - 1]
					.getIndex();
		else
			length = this.sensorSource.getTimeSlot() - 1;

		// One extra slot for the current day.

		int[] colors = new int[length + (this.showsNewestDay ? 1 : 0)];

		int position = 0;

		// Walks the samples in step with the 1-based slots, so the samples must be in ascending
		// slot order. For example, with samples in slots 2 and 5 and length 5, the colors are -1,
		// rated, 0, 0, rated. Before the first sample, and everywhere on the first day, an empty
		// slot is -1.
		for (int k = 0; k < length; k++) {
			if (this.displayedDaySamples[position].getIndex() == k + 1) {
				colors[k] = ActivityCalculator
						.classifyRating(this.displayedDaySamples[position]
								.getLevels(), CoefficientTable.coefficients);

				position++;
			} else {
				if (firstDayShown != 0 || position <= 0)
					colors[k] = -1;
				else
					colors[k] = 0;
			}
		}

		// Append colors for the current day.

		if (this.showsNewestDay)
			colors[length] = ActivityCalculator.classifyRating(
					this.sensorSource.getSampleBuffer().getCountsWithTotal(), CoefficientTable.coefficients);

		return colors;
	}

	public final String[] getCategoryNames() {
		return this.displayedTotals.getCountStrings();
	}

	public final String[] getCategoryValues() {
		return this.displayedTotals.getCountValues();
	}

	public final Rank[] getDayRecords() {
		return this.dayRecords;
	}

	/**
	 * Moves the current date by the given number of weeks.
	 */
	public final boolean shiftWeek(int direction) {

		// Remember the date for an undo of this change.

		this.previousDate = (GregorianCalendar) this.currentDate.clone();

		// Not full applications cannot go more than 2 weeks back.

		if (!MainApp.instance.isFullApp() && direction < 0
				&& CalendarUtils.weeksBetween(this.currentDate, this.lastDate) >= 2)
			return false;

		// Move to the first day of the week.

		GregorianCalendar start = this.currentDate;

		// start is the same object as currentDate, so this moves the current date itself to the
		// first day of its week before the shift.
		if (start.getFirstDayOfWeek() == Calendar.MONDAY)
			start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		else
			start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

		this.currentDate.add(Calendar.DAY_OF_YEAR, direction * 7);

		// Clamp to inside range.

		if (CalendarUtils.compareWeeks(this.currentDate, this.firstDate) >= 0
				&& CalendarUtils.compareDays(this.currentDate, this.firstDate) >= 0) {
			if (CalendarUtils.compareWeeks(this.currentDate, this.lastDate) >= 0)
				this.currentDate = (GregorianCalendar) this.lastDate.clone();
		} else {
			this.currentDate = (GregorianCalendar) this.firstDate.clone();
		}

		// Only a change of week loads data. A shift that lands in the same week restores the exact
		// previous day.
		if (CalendarUtils.compareWeeks(this.currentDate, this.previousDate) != 0) {

			// The newest week takes over the values of the newest day.

			if (CalendarUtils.compareWeeks(this.currentDate, this.lastDate) == 0) {
				storeState(1000);
			} else {
				this.loadDisplayedDate();
				this.loadDisplayedWeek();
			}
		} else {

			// Same week: keep the previous date.

			this.currentDate = (GregorianCalendar) this.previousDate.clone();
		}

		return true;
	}

	public final boolean hasWeekChanged() {
		return CalendarUtils.compareWeeks(this.previousDate,
				this.currentDate) != 0;
	}

	public final boolean canShiftWeek(int direction) {

		// Perform a simulation of the shift, forward from the first and
		// backward from the last day of the week.

		GregorianCalendar next = (GregorianCalendar) this.currentDate.clone();

		// A forward shift is tested from the week's first day and a backward one from its last
		// day, so any shift that reaches another week in range passes.
		if (direction > 0) {
			if (next.getFirstDayOfWeek() == Calendar.MONDAY)
				next.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			else
				next.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		} else if (next.getFirstDayOfWeek() == Calendar.MONDAY) {
			next.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		} else {
			next.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		}

		next.add(Calendar.DAY_OF_YEAR, direction * 7);

		return CalendarUtils.compareWeeks(next, this.firstDate) >= 0
				&& CalendarUtils.compareWeeks(next, this.lastDate) <= 0;
	}

	public final int getWeekPercent() {
		return this.weekPercent;
	}

	public final int getTotalEnergy() {
		return (int) Math.round(this.totalEnergy);
	}

	public final int getGoalValue() {
		return (int) Math.round(this.goalTracker.value);
	}

	public final int[] getDayStates() {
		return this.dayStates;
	}

	public final double[][] getWeekMatrix() {
		return this.weekMatrix;
	}

	public final double[] computeEnergies() {
		double[] vals = new double[7];

		for (int k = 0; k < 7; k++) {
			if (this.weekRecords[k].isValid())
				vals[k] = ActivityCalculator.sumCalories(
						this.dayRecords[k].getBmr(), this.weekRecords[k].getLevels());
			else
				vals[k] = 0.0;
		}

		return vals;
	}

	public final String[] getWeekLabels() {
		return this.weekSummary.getLevelStrings();
	}

	public final String[] getWeekHints() {
		return this.weekSummary.getLevelValues();
	}

	public final double[] getWeeklySeries() {
		return this.weeklySeries;
	}

	public final double[][] getWeeklyMatrix() {
		return this.weeklyMatrix;
	}

	public final int getTotalCount() {
		return this.totalCount;
	}

	public final int getStreakWeeks() {
		return this.streakWeeks;
	}

	private void loadFirstDay() {

		// Current user day and the first chronological day in database.

		this.firstDay = this.dataSource.getOldestRank(true);
		this.firstDate = this.firstDay.getCalendar();
		this.oldestSampleIndex = this.dataSource.getOldestSampleIndex();
	}

	/**
	 * Loads the data of the newest day and its week.
	 */
	private void loadWeekData() {

		this.newestIsFirstDay = this.newestDay.compareTo(this.firstDay) == 0;

		// Current user date

		this.currentDate = CalendarUtils.calendarForDay(this.newestDay.getYear(),
				this.newestDay.getDayOfYear());
		// This is the same object as currentDate, so both change checks report false until the
		// next shift.
		this.previousDate = this.currentDate;

		// Last day to be used in this summary.

		this.lastDate = this.newestDay.getCalendar();

		// Index of the current day.
		this.weekOffset = CalendarUtils.dayOfWeekIndex(this.currentDate);

		// Get the week ranks and samples for the week of the newest day.

		this.weekDays = this.dataSource.getWeekRanks(this.newestDay.getYear(),
				this.newestDay.getWeek());
		this.weekHistory = this.dataSource.getWeekSamples(this.newestDay.getYear(),
				this.newestDay.getWeek());

		this.weeklySeries = new double[24];

		// Up to 24 weeks onward from the first day, while samples are valid.

		Sample current = new Sample(0);
		GregorianCalendar start = firstDay.getCalendar();

		// Stops at the first week with no valid merged sample, and later slots stay 0.
		for (int k = 0; k < 24 && current.isValid(); k++) {
			Sample[] recent = this.dataSource.getWeekSamples(start.get(Calendar.YEAR),
					start.get(Calendar.WEEK_OF_YEAR));

			current.reset();
			current.merge(recent);

			this.weeklySeries[k] = current.getWeightedSum(this.statsSource.getMetabolicRate());

			start.add(Calendar.WEEK_OF_YEAR, 1);
		}

		this.newestCorrection = this.newestDay.getCorrection();

		/*
		 * Level sums per week for the last 24 weeks.
		 */
		double[][] days = new double[24][7];
		DoseLevels acc = new DoseLevels();

		// Number of weeks to access back in time.

		int weeks = CalendarUtils.weeksBetween(this.firstDate, this.lastDate);
		// Caps at 23 so that 24 slots starting this many weeks back end on the newest week. For
		// example, 5 weeks back fills slots 0 to 5 up to the newest week.
		if (weeks >= 24)
			weeks = 23;

		start = (GregorianCalendar) this.lastDate.clone();
		start.add(Calendar.WEEK_OF_YEAR, -weeks);

		double[] lastLevels = null;
		boolean empty;

		// For all the weeks in the array.

		for (int k = 0; k < 24; k++) {
			days[k] = new double[7];

			// Obtain summary for this past week.

			Rank[] week = this.dataSource.getWeekRanks(start.get(Calendar.YEAR),
					start.get(Calendar.WEEK_OF_YEAR));

			empty = true;

			// Copy all the results into the data matrix.

			for (int i = 0; i < 7; i++) {
				// Each row is one week and each column one level, summed over its days. Days
				// before the week's first valid day add nothing.
				if (week[i].isValid())
					empty = false;

				// Invalid days after the first valid one repeat the last levels.

				if (!empty) {
					if (week[i].isValid()) {
						// Only the first day in the database is filled with the max rank. All
						// others use 1.
						if (week[i].compareTo(this.firstDay) != 0)
							acc.fillLevels(week[i], false, 1);
						else
							acc.fillLevels(week[i], true, this.oldestSampleIndex);

						lastLevels = acc.levels;
					}

					days[k][0] += lastLevels[0];
					days[k][1] += lastLevels[1];
					days[k][2] += lastLevels[2];
					days[k][3] += lastLevels[3];
					days[k][4] += lastLevels[4];
					days[k][5] += lastLevels[5];
					days[k][6] += lastLevels[6];
				}
			}

			start.add(Calendar.WEEK_OF_YEAR, 1);
		}

		this.weeklyMatrix = days;

		this.weekMatrixCache = buildWeekMatrix(this.weekDays);
	}

	/**
	 * Counts the past weeks, up to four, in which the weekly goal was reached.
	 */
	private void loadStreak() {
		int recent = 4;

		// The newest day's samples are loaded here, and loadCategories depends on them.
		this.newestDaySamples = this.dataSource.getDaySamples(
				this.newestDay.getYear(), this.newestDay.getDayOfYear());

		GregorianCalendar selected = (GregorianCalendar) this.lastDate.clone();
		Sample sumLevels = new Sample();
		DoseCalculator acc = new DoseCalculator();

		this.streakWeeks = 0;

		// The streak starts with the week before the newest one. It ends at the first week below
		// 100 percent or before the first week.
		selected.add(Calendar.WEEK_OF_YEAR, -1);

		for (int k = 0; k < recent && !(CalendarUtils.compareWeeks(
				selected, this.firstDate) < 0); k++) {
			int year = selected.get(Calendar.YEAR);
			int week = selected.get(Calendar.WEEK_OF_YEAR);

			Rank[] results = this.dataSource.getWeekRanks(year, week);
			sumLevels.reset();
			sumLevels.merge(this.dataSource.getWeekSamples(year, week));

			double totalCalories = sumLevels.getWeightedSum(this.statsSource
					.getMetabolicRate());

			acc.total(results, this.firstDay);

			if (ActivityCalculator.percentOfGoal(totalCalories,
					acc.value) < 100)
				break;

			this.streakWeeks++;
			selected.add(Calendar.WEEK_OF_YEAR, -1);
		}
	}

	/**
	 * Computes the level totals and goals of the newest day and week.
	 */
	private void loadCategories() {

		// Get the sample vector of the currently registered sensor data.

		Tally buffer = this.sensorSource.getSampleBuffer();

		this.categoryTotals.clear();

		for (int k = 0; k < 5; k++) {

			// The values of the saved samples of the day.

			for (Sample e : this.newestDaySamples)
				this.categoryTotals.add(k, e.getLevel(k));

			// The values of levels categories of the current day.

			this.categoryTotals.add(k, buffer.getCount(k));
		}

		this.newestDayCalories = ActivityCalculator.sumCalories(
				this.newestDay.getBmr(), this.categoryTotals.getCounts());

		// The remaining calories to the goal.

		this.remainingCalories = ActivityCalculator.difference(this.newestDayCalories, this.newestDay.getTarget());

		// Calories in percentage of todays goal.

		this.currentLevel = ActivityCalculator.percentOfGoal(this.newestDayCalories, this.newestDay.getTarget());

		// On the current day the max rank is used.

		if (this.newestIsFirstDay) {
			this.currentPoints = ActivityCalculator.computeDailyPercent(
					this.newestDayCalories, this.newestDay.getTarget(), this.oldestSampleIndex);
		} else {
			this.currentPoints = ActivityCalculator.computeDailyPercent(
					this.newestDayCalories, this.newestDay.getTarget(), 1);
		}

		// Put the current totals into the slot of today in the week.

		this.weekHistory[this.weekOffset].reset();
		this.weekHistory[this.weekOffset].setLevels(this.categoryTotals
				.getCounts());
		this.weekHistory[this.weekOffset].setRankId(this.newestDay.getRank());
		this.weekHistory[this.weekOffset]
				.setIndex(97);
		this.weekHistory[this.weekOffset]
				.setInfo(1);
		this.weekHistory[this.weekOffset].markValid();

		/*
		 * Distribution of the data categories of the week.
		 */
		this.currentWeek.reset();
		this.currentWeek.merge(this.weekHistory);

		this.newestWeekCalories = this.currentWeek.getWeightedSum(this.statsSource
				.getMetabolicRate());

		this.goalAccumulator.total(this.weekDays,
				this.firstDay);

		this.newestWeekPercent = ActivityCalculator.percentOfGoal(
				this.newestWeekCalories, this.goalAccumulator.value);

		// The newest week is the last slot, at most 23.

		int weeks = CalendarUtils.weeksBetween(this.firstDate, this.lastDate);
		// Same cap as in loadWeekData, so this always replaces the newest week's slot in
		// weeklySeries.
		int offset = weeks >= 24 ? 23 : weeks;

		this.weeklySeries[offset] = this.newestWeekCalories;

		this.levelStates = buildDayStates(this.weekDays);

		this.totalCount = this.newestCorrection
				+ this.statsSource.getDebugSaldo();

		// Add a positive step of the newest day.

		int step = this.newestDay.getStep();

		// Only a positive step is added. A zero or negative step leaves the count unchanged.
		if (step > 0) {
			this.totalCount += step;
		}
	}

	/**
	 * Takes over the values of the newest day for display if no other day is
	 * shown or the minimum level is at least 5.
	 */
	private void storeState(int minimum) {
		// Below level 5, a day the user has moved to stays on display and only the newest day's
		// values are refreshed.
		if (this.displayedDay == null
				|| this.newestDay.compareTo(this.displayedDay) == 0
				|| minimum >= 5) {
			this.showsNewestDay = true;
			this.displayedDay = this.newestDay;
			// Arrays and samples are taken over by reference. Only the totals and the goal value
			// are copied.
			this.displayedDaySamples = this.newestDaySamples;
			this.displayedTotals.copyFrom(this.categoryTotals);
			this.displayedDayCalories = this.newestDayCalories;
			this.displayedLevel = this.currentLevel;
			this.displayedPoints = this.currentPoints;
			this.dayRecords = this.weekDays;
			this.weekRecords = this.weekHistory;
			this.weekSummary = this.currentWeek;
			this.totalEnergy = this.newestWeekCalories;
			this.weekPercent = this.newestWeekPercent;
			this.goalTracker.value = this.goalAccumulator.value;
			this.weekMatrix = this.weekMatrixCache;
			this.dayStates = this.levelStates;
		}
	}

	/**
	 * Loads the saved day at the current date and its summary.
	 */
	private void loadDisplayedDate() {
		GregorianCalendar date = this.currentDate;
		int year = date.get(Calendar.YEAR);
		int day = date.get(Calendar.DAY_OF_YEAR);

		// Get the saved day...

		this.displayedDay = this.dataSource.findRank(year, day);

		// ...and its samples.

		this.displayedDaySamples = this.dataSource.getDaySamples(year, day);

		this.displayedTotals.clear();

		for (int k = 0; k < 5; k++) {
			for (Sample e : this.displayedDaySamples)
				this.displayedTotals.add(k, e.getLevel(k));
		}

		// And a summary.

		this.displayedDayCalories = ActivityCalculator.sumCalories(
				this.displayedDay.getBmr(), this.displayedTotals.getCounts());
		this.displayedLevel = ActivityCalculator.percentOfGoal(this.displayedDayCalories,
				this.displayedDay.getTarget());
		this.displayedPoints = ActivityCalculator.computePercent(
				this.displayedDay.getBmr(), this.displayedTotals.getCounts(),
				this.displayedDay.getTarget());

		// Is it the newest day?

		this.showsNewestDay = this.newestDay.equals(this.displayedDay);
	}

	/**
	 * Loads the summary for the week of the displayed day.
	 */
	private void loadDisplayedWeek() {

		// Week 1 in December belongs to the next year.

		int year = this.displayedDay.getYear();
		int week = this.displayedDay.getWeek();

		if (week == 1 && this.displayedDay.getMonth() == 11)
			year++;

		this.dayRecords = this.dataSource.getWeekRanks(year, week);
		this.weekRecords = this.dataSource.getWeekSamples(year, week);
		// A new sample is used here, so the week shown never shares the sample that loadCategories
		// resets for the newest week.
		this.weekSummary = new Sample();
		this.weekSummary.merge(this.weekRecords);

		this.totalEnergy = this.weekSummary
				.getWeightedSum(this.statsSource.getMetabolicRate());
		this.goalTracker.total(this.dayRecords,
				this.firstDay);

		this.weekPercent = ActivityCalculator.percentOfGoal(
				this.totalEnergy, this.goalTracker.value);

		this.weekMatrix = buildWeekMatrix(this.dayRecords);
		this.dayStates = buildDayStates(this.dayRecords);
	}

	/**
	 * Creates a data matrix for the week; invalid days use the newest day.
	 */
	private double[][] buildWeekMatrix(Rank[] week) {
		double[][] results = new double[7][7];

		DoseLevels acc = new DoseLevels();

		Rank rank;

		// Simply copy all the results into the data matrix.

		for (int k = 0; k < 7; k++) {
			// Each row is one day and each column one level. An invalid day shows the newest day's
			// levels.
			rank = week[k].isValid() ? week[k] : this.newestDay;

			if (this.firstDay.compareTo(week[k]) != 0)
				acc.fillLevels(rank, false, 1);
			else
				acc.fillLevels(rank, true, this.oldestSampleIndex);

			results[k][0] = acc.levels[0];
			results[k][1] = acc.levels[1];
			results[k][2] = acc.levels[2];
			results[k][3] = acc.levels[3];
			results[k][4] = acc.levels[4];
			results[k][5] = acc.levels[5];
			results[k][6] = acc.levels[6];
		}

		return results;
	}

	/**
	 * Fills the sign and points of the day into the status text.
	 * 
	 * @param template
	 *            - The text with SIGN and PTS placeholders.
	 * @param day
	 *            - The day.
	 * @return The string.
	 */
	private static String formatStatus(String template, Rank day) {
		String result = template;
		int step = day.getStep();

		// A positive step gets an explicit plus. A negative one brings its own minus. For example,
		// 5 gives "+5", -3 gives "-3" and 0 gives "0".
		if (step > 0)
			result = result.replace("SIGN", "+");
		else
			result = result.replace("SIGN", "");

		result = result.replace("PTS", Integer.toString(step));

		return result;
	}

	/**
	 * Level per day of the week, one less if FLAG_NEW is set; invalid days use
	 * the newest day.
	 */
	private int[] buildDayStates(Rank[] week) {
		int[] days = new int[7];

		for (int k = 0; k < 7; k++) {
			if (week[k].isValid()) {
				// The state is the level plus one, minus one again when FLAG_NEW is set. For
				// example, level 2 gives 3, or 2 with the flag.
				days[k] = week[k].getLevel() + 1;

				if (week[k].hasFlag(Rank.FLAG_NEW))
					days[k]--;
			} else {
				days[k] = this.newestDay.getLevel() + 1;

				if (this.newestDay.hasFlag(Rank.FLAG_NEW))
					days[k]--;
			}
		}

		return days;
	}
}
