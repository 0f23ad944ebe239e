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

	private int energyDelta;

	private double[][] weekMatrix;

	private int[] dayStates;

	private double[] hourlySeries;

	private double[][] hourlyMatrix;

	private int weeklyLevel;

	private int pointsBonus;

	private Rank currentRank;

	private int maxRank;

	private int streakDays;

	private Rank displayedDay;

	private boolean isReady;

	private boolean hasData;

	private Sample[] displayedWeeks;

	private double averageScore;

	private Tally displayedTotals;

	private Rank newestDay;

	private Sample[] recentWeeks;

	private int weekIndex;

	private int currentLevel;

	private int currentPoints;

	private Rank[] weekDays;

	private int totalCount;

	private double targetRatio;

	private int ratioLevel;

	private boolean hasWeekChanged;

	private double scoreAverage;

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

	private double currentRatio;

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

		this.hasData = true;

		this.newestDay = null;
		this.recentWeeks = null;
		this.categoryTotals = new Tally();
		this.currentRank = null;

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
		this.displayedWeeks = null;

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

			this.loadCurrentDay();
			this.loadWeekData();
			this.loadStreak();
			this.loadCategories();
			this.storeState(1000);
		} else {

			// Current user day and max allowed day.

			if (minimum >= 1000)
				this.loadCurrentDay();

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

	public final Rank getCurrentDay() {
		return this.currentRank;
	}

	public final int getMaxRank() {
		return this.maxRank;
	}

	public final Rank getDisplayedDay() {
		return this.displayedDay;
	}

	public final boolean isReady() {
		return this.isReady;
	}

	public final boolean hasData() {
		return this.hasData;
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

	public final int getWeeklyLevel() {
		return this.weeklyLevel;
	}

	public final int getAverageScore() {
		return (int) Math.round(this.averageScore);
	}

	public final int getDisplayedPoints() {
		return (int) Math.round(this.displayedDay.getTarget());
	}

	public final int getPointsBonus() {
		return this.pointsBonus;
	}

	public final int getCappedBonus() {
		return (this.pointsBonus <= 200 ? this.pointsBonus : 200);
	}

	public final String buildStatusText() {
		String result;

		// First determine if we have already some real sensor data for today.

		if (this.hasData) {

			// Check if user over 100 target or below.

			if (this.currentLevel >= 100) {

				// Load text for exceeding the goal.

				result = formatStatus(
						MainApp.instance.getString(StringIds.statusGoalReached),
						this.newestDay);
			} else {

				double bmr = this.newestDay.getBmr();

				double totalTimeTillSave = ActivityCalculator.remainingBudget(
						targetRatio, sensorSource.getTimeSlot(),
						sensorSource.getSampleCount(), bmr);

				int level = ActivityCalculator.classifyAgeWeight(
						CalendarUtils.now().get(Calendar.HOUR_OF_DAY),
						totalTimeTillSave);

				// A level above 1 with no remaining budget is shown as level 9.
				if (level > 1 && totalTimeTillSave <= 0)
					level = 9;

				result = ActivityCalculator.getLevelName(level) + "";

				// Only levels 2 to 8 get the time hints and examples, using groups energyLevel and
				// energyLevel + 1.
				if (level > 1 && level < 9) {

					/* Step 1: Estimated times for the two intensities. */
					int energyLevel = ActivityCalculator.levelToGroup(level);

					String s1 = ActivityCalculator.formatEstimatedTime(
							energyLevel, totalTimeTillSave, bmr);
					String s2 = ActivityCalculator.formatEstimatedTime(
							energyLevel + 1, totalTimeTillSave, bmr);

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

			if (this.weeklyLevel >= 100) {
				result += MainApp.instance.getString(StringIds.statusDayGoalReached);
			} else {
				result += MainApp.instance.getString(StringIds.statusDayGoalMissed);
			}

			result = formatStatus(result, this.displayedDay);
		}
		return result;
	}

	public final int[] computeDayColors() {
		// colorID is 1 only when the displayed day is the first day in the database.
		int colorID = this.displayedDay
				.compareTo(this.currentRank) == 0 ? 1 : 0;
		int length;

		if (this.displayedWeeks[0].isValid())
			length = this.displayedWeeks[this.displayedWeeks.length - 1]
					.getDayOfYear();
		else
			length = this.sensorSource.getTimeSlot() - 1;

		// One extra slot for the current day.

		int[] colors = new int[length + (this.hasData ? 1 : 0)];

		int position = 0;

		// Walks the samples in step with the 1-based slots, so the samples must be in ascending
		// slot order. For example, with samples in slots 2 and 5 and length 5, the colors are -1,
		// rated, 0, 0, rated. Before the first sample, and everywhere on the first day, an empty
		// slot is -1.
		for (int k = 0; k < length; k++) {
			if (this.displayedWeeks[position].getDayOfYear() == k + 1) {
				colors[k] = ActivityCalculator
						.classifyRating(this.displayedWeeks[position]
								.getLevels(), CoefficientTable.coefficients);

				position++;
			} else {
				if (colorID != 0 || position <= 0)
					colors[k] = -1;
				else
					colors[k] = 0;
			}
		}

		// Append colors for the current day.

		if (this.hasData)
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

	public final int getEnergyDelta() {
		return this.energyDelta;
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

	public final double[] getHourlySeries() {
		return this.hourlySeries;
	}

	public final double[][] getHourlyMatrix() {
		return this.hourlyMatrix;
	}

	public final int getTotalCount() {
		return this.totalCount;
	}

	public final int getStreakDays() {
		return this.streakDays;
	}

	private void loadCurrentDay() {

		// Current user day and the first chronological day in database.

		this.currentRank = this.dataSource.getOldestRank(true);
		this.firstDate = this.currentRank.getCalendar();
		this.maxRank = this.dataSource.getOldestSampleIndex();
	}

	/**
	 * Loads the data of the newest day and its week.
	 */
	private void loadWeekData() {

		this.isReady = this.newestDay.compareTo(this.currentRank) == 0;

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

		this.hourlySeries = new double[24];

		// Up to 24 weeks onward from the first day, while samples are valid.

		Sample current = new Sample(0);
		GregorianCalendar start = currentRank.getCalendar();

		// Stops at the first week with no valid merged sample, and later slots stay 0.
		for (int k = 0; k < 24 && current.isValid(); k++) {
			Sample[] recent = this.dataSource.getWeekSamples(start.get(Calendar.YEAR),
					start.get(Calendar.WEEK_OF_YEAR));

			current.reset();
			current.merge(recent);

			this.hourlySeries[k] = current.getWeightedSum(this.statsSource.getMetabolicRate());

			start.add(Calendar.WEEK_OF_YEAR, 1);
		}

		this.weekIndex = this.newestDay.getCorrection();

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
						if (week[i].compareTo(this.currentRank) != 0)
							acc.fillLevels(week[i], false, 1);
						else
							acc.fillLevels(week[i], true, this.maxRank);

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

		this.hourlyMatrix = days;

		this.weekMatrixCache = buildWeekMatrix(this.weekDays);
	}

	/**
	 * Counts the past weeks, up to four, in which the weekly goal was reached.
	 */
	private void loadStreak() {
		int recent = 4;

		// The newest day's samples are loaded here, and loadCategories depends on them.
		this.recentWeeks = this.dataSource.getDaySamples(
				this.newestDay.getYear(), this.newestDay.getDayOfYear());

		GregorianCalendar selected = (GregorianCalendar) this.lastDate.clone();
		Sample sumLevels = new Sample();
		DoseCalculator acc = new DoseCalculator();

		this.streakDays = 0;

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

			acc.total(results, this.currentRank);

			if (ActivityCalculator.percentOfGoal(totalCalories,
					acc.value) < 100)
				break;

			this.streakDays++;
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

			for (Sample e : this.recentWeeks)
				this.categoryTotals.add(k, e.getLevel(k));

			// The values of levels categories of the current day.

			this.categoryTotals.add(k, buffer.getCount(k));
		}

		this.scoreAverage = ActivityCalculator.sumCalories(
				this.newestDay.getBmr(), this.categoryTotals.getCounts());

		// The remaining calories to the goal.

		this.targetRatio = ActivityCalculator.difference(this.scoreAverage, this.newestDay.getTarget());

		// Calories in percentage of todays goal.

		this.currentLevel = ActivityCalculator.percentOfGoal(this.scoreAverage, this.newestDay.getTarget());

		// On the current day the max rank is used.

		if (this.isReady) {
			this.currentPoints = ActivityCalculator.computeDailyPercent(
					this.scoreAverage, this.newestDay.getTarget(), this.maxRank);
		} else {
			this.currentPoints = ActivityCalculator.computeDailyPercent(
					this.scoreAverage, this.newestDay.getTarget(), 1);
		}

		// Put the current totals into the slot of today in the week.

		this.weekHistory[this.weekOffset].reset();
		this.weekHistory[this.weekOffset].setLevels(this.categoryTotals
				.getCounts());
		this.weekHistory[this.weekOffset].setYear(this.newestDay.getRank());
		this.weekHistory[this.weekOffset]
				.setDayOfYear(97);
		this.weekHistory[this.weekOffset]
				.setMonth(1);
		this.weekHistory[this.weekOffset].markValid();

		/*
		 * Distribution of the data categories of the week.
		 */
		this.currentWeek.reset();
		this.currentWeek.merge(this.weekHistory);

		this.currentRatio = this.currentWeek.getWeightedSum(this.statsSource
				.getMetabolicRate());

		this.goalAccumulator.total(this.weekDays,
				this.currentRank);

		this.ratioLevel = ActivityCalculator.percentOfGoal(
				this.currentRatio, this.goalAccumulator.value);

		// The newest week is the last slot, at most 23.

		int weeks = CalendarUtils.weeksBetween(this.firstDate, this.lastDate);
		// Same cap as in loadWeekData, so this always replaces the newest week's slot in
		// hourlySeries.
		int offset = weeks >= 24 ? 23 : weeks;

		this.hourlySeries[offset] = this.currentRatio;

		this.levelStates = buildDayStates(this.weekDays);

		this.totalCount = this.weekIndex
				+ this.statsSource.getDebugSaldo();

		// Add a positive step of the newest day.

		int earlierRank = this.newestDay.getStep();

		// Only a positive step is added. A zero or negative step leaves the count unchanged.
		if (earlierRank > 0) {
			this.totalCount += earlierRank;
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
			this.hasData = true;
			this.displayedDay = this.newestDay;
			// Arrays and samples are taken over by reference. Only the totals and the goal value
			// are copied.
			this.displayedWeeks = this.recentWeeks;
			this.displayedTotals.copyFrom(this.categoryTotals);
			this.averageScore = this.scoreAverage;
			this.weeklyLevel = this.currentLevel;
			this.pointsBonus = this.currentPoints;
			this.dayRecords = this.weekDays;
			this.weekRecords = this.weekHistory;
			this.weekSummary = this.currentWeek;
			this.totalEnergy = this.currentRatio;
			this.energyDelta = this.ratioLevel;
			this.goalTracker.value = this.goalAccumulator.value;
			this.weekMatrix = this.weekMatrixCache;
			this.dayStates = this.levelStates;
		}
	}

	/**
	 * Loads the saved day at the current date and its summary.
	 */
	private void loadDisplayedDate() {
		GregorianCalendar preg = this.currentDate;
		int year = preg.get(Calendar.YEAR);
		int day = preg.get(Calendar.DAY_OF_YEAR);

		// Get the saved day...

		this.displayedDay = this.dataSource.findRank(year, day);

		// ...and its samples.

		this.displayedWeeks = this.dataSource.getDaySamples(year, day);

		this.displayedTotals.clear();

		for (int k = 0; k < 5; k++) {
			for (Sample e : this.displayedWeeks)
				this.displayedTotals.add(k, e.getLevel(k));
		}

		// And a summary.

		this.averageScore = ActivityCalculator.sumCalories(
				this.displayedDay.getBmr(), this.displayedTotals.getCounts());
		this.weeklyLevel = ActivityCalculator.percentOfGoal(this.averageScore,
				this.displayedDay.getTarget());
		this.pointsBonus = ActivityCalculator.computePercent(
				this.displayedDay.getBmr(), this.displayedTotals.getCounts(),
				this.displayedDay.getTarget());

		// Is it the newest day?

		this.hasData = this.newestDay.equals(this.displayedDay);
	}

	/**
	 * Loads the summary for the week of the displayed day.
	 */
	private void loadDisplayedWeek() {

		// Week 1 in December belongs to the next year.

		int year = this.displayedDay.getYear();
		int month = this.displayedDay.getWeek();

		if (month == 1 && this.displayedDay.getMonth() == 11)
			year++;

		this.dayRecords = this.dataSource.getWeekRanks(year, month);
		this.weekRecords = this.dataSource.getWeekSamples(year, month);
		// A new sample is used here, so the week shown never shares the sample that loadCategories
		// resets for the newest week.
		this.weekSummary = new Sample();
		this.weekSummary.merge(this.weekRecords);

		this.totalEnergy = this.weekSummary
				.getWeightedSum(this.statsSource.getMetabolicRate());
		this.goalTracker.total(this.dayRecords,
				this.currentRank);

		this.energyDelta = ActivityCalculator.percentOfGoal(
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

			if (this.currentRank.compareTo(week[k]) != 0)
				acc.fillLevels(rank, false, 1);
			else
				acc.fillLevels(rank, true, this.maxRank);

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
	 * @param phase
	 *            - The text with SIGN and PTS placeholders.
	 * @param day
	 *            - The day.
	 * @return The string.
	 */
	private static String formatStatus(String phase, Rank day) {
		String result = phase;
		int minRank = day.getStep();

		// A positive step gets an explicit plus. A negative one brings its own minus. For example,
		// 5 gives "+5", -3 gives "-3" and 0 gives "0".
		if (minRank > 0)
			result = result.replace("SIGN", "+");
		else
			result = result.replace("SIGN", "");

		result = result.replace("PTS", Integer.toString(minRank));

		return result;
	}

	/**
	 * Level per day of the week, one less if flag 1 is set; invalid days use
	 * the newest day.
	 */
	private int[] buildDayStates(Rank[] week) {
		int[] days = new int[7];

		for (int k = 0; k < 7; k++) {
			if (week[k].isValid()) {
				// The state is the level plus one, minus one again when flag 1 is set. For
				// example, level 2 gives 3, or 2 with the flag.
				days[k] = week[k].getLevel() + 1;

				if (week[k].hasFlag(1))
					days[k]--;
			} else {
				days[k] = this.newestDay.getLevel() + 1;

				if (this.newestDay.hasFlag(1))
					days[k]--;
			}
		}

		return days;
	}
}
