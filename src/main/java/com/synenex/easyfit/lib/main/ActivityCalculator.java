/*
 * Static helpers for calories and activity. Activity is counted per level 0 to 4 in 20-second
 * ticks, which is three per minute and 1440 minutes per day. sumCalories and
 * computeSegmentCalories turn those counts into kcal by multiplying each level's fraction of a day
 * by its metValues entry and a daily bmr. computePercent and computeGoalDelta build on those sums.
 * The message builders fetch a template through MainApp.instance.getString and replace its
 * uppercase placeholders, so MainApp.instance must be set before they run. computeDailyPercent,
 * formatSensorLine and currentQuarterHourIndex read the clock through CalendarUtils.now().
 */
package com.synenex.easyfit.lib.main;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.data.Tally;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public final class ActivityCalculator
{
	/**
	 * MET multiplier per activity level, indexed 0 to 4 by level, or by group minus one in
	 * formatEstimatedTime.
	 */
	private static final double[] metValues = new double[]{1.0d, 1.1d, 4.0d, 6.0d, 10.0d};
	/**
	 * These three tables are indexed by rank level minus one in computeGoalDelta.
	 */
	private static double[] thresholdMinutes = new double[]{60.0d, 35.0d, 20.0d, 15.0d, 12.0d};
	private static double[] scaleFactors = new double[]{5.0d, 6.0d, 7.0d, 8.0d, 8.0d};
	private static double[] minRates = new double[]{6.0d, 5.0d, 5.0d, 5.0d, 5.0d};

	/**
	 * Any array whose length is not 3 yields 0 instead of throwing.
	 */
	public static double vectorMagnitude(double[] vector)
	{
		if (vector.length != 3) {
			return 0.0d;
		}

		return Math.sqrt(Math.pow(vector[0], 2.0d) + Math.pow(vector[1], 2.0d) + Math.pow(vector[2], 2.0d));
	}

	/**
	 * The kcal value is linear in weight, with a base that depends on sex. Example: male, metric,
	 * 80 gives 879 + 80 × 10.2 = 1695.
	 */
	public static double estimateEnergy(boolean male, boolean metricUnits, int weight)
	{
		if (!metricUnits) {
			if (male) {
				return 879.0d + weight * 4.64D;
			}

			return 795.0d + weight * 3.26D;
		}

		if (male) {
			return 879.0d + weight * 10.2D;
		}

		return 795.0d + weight * 7.18D;
	}

	public static int computeDailyPercent(double calories, double target, int day)
	{
		int result;
		
		// Elapsed seconds today. Each day after the first removes 900 s from both the elapsed time
		// and the day length, so day 3 removes 1800 s.
		double secondsOfDay = CalendarUtils.secondsOfDay(CalendarUtils.now());
		double leftOver;
		if (day > 1) {
			leftOver = ((day - 1) * 900.0D);
			secondsOfDay -= leftOver;
		} else {
			leftOver = 0.0d;
		}
		
		// A zero target or zero elapsed time returns 200, which avoids dividing by zero.
		if ((target == 0.0d) || (secondsOfDay == 0.0d))
			result = 200;
		else
		{
			// Calories are projected to a full day before comparing. Example: noon on day 1 gives
			// a fraction of 0.5, so 500 kcal against 2000 gives 500 / 0.5 / 2000 × 100 = 50.
			double dayFraction = secondsOfDay / (24 * 60 * 60.0d - leftOver);
			result = (int) Math.round(calories / dayFraction / target * 100.0d);
			if (result > 1000)
				result = 1000;
			else if (result < 0) {
				result = 0;
			}
		}
		
		return result;
	}

	public static int computePercent(double bmr, int[] segments, double target)
	{
		int result;
		double totalCalories;
		if (target == 0.0d) {
			result = 200;
		}
		else {
			// The result is sumCalories as a percentage of target, clamped to 0 to 1000. A zero
			// target returns 200.
			double calories = sumCalories(bmr, segments);
			
			totalCalories = (calories / target) * 100.0d;
			result = (int) Math.round(totalCalories);
			
			if (result > 1000) {
				result = 1000;
			}
			else if (result < 0) {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * The argument order matters: normal minus result.
	 */
	public static double difference(double result, double normal) {
		return normal - result;
	}

	/**
	 * Before hour 16 the group is 0, and from 22 on it is 9. Between those, the kcal limits 100,
	 * 300 and 500 are inclusive, giving 1 to 4 for hours 16 to 18 and 5 to 8 for hours 19 to 21.
	 * Example: hour 20 with 250 kcal gives 6.
	 */
	public static int classifyRemaining(int hourOfDay, double remainingKcal) {
		int group;
		if (hourOfDay < 16) {
			group = 0;
		}
		else if (hourOfDay < 19) {
			if (remainingKcal <= 100.0d)
				group = 1;
			else if (remainingKcal <= 300.0d)
				group = 2;
			else if (remainingKcal <= 500.0d)
				group = 3;
			else {
				group = 4;
			}
		}
		else if (hourOfDay < 22) {
			if (remainingKcal <= 100.0d)
				group = 5;
			else if (remainingKcal <= 300.0d)
				group = 6;
			else if (remainingKcal <= 500.0d)
				group = 7;
			else {
				group = 8;
			}
		}
		else {
			group = 9;
		}

		return group;
	}

	public static String getLevelName(int level)
	{
		String result;

		// Levels 5 to 7 reuse the strings of levels 2 to 4. Any value outside 0 to 8 falls to the
		// last branch.
		if (level == 0)
			result = MainApp.instance.getString(StringIds.bg);
		else if (level == 1)
			result = MainApp.instance.getString(StringIds.bi);
		else if (level == 2)
			result = MainApp.instance.getString(StringIds.bj);
		else if (level == 3)
			result = MainApp.instance.getString(StringIds.bk);
		else if (level == 4)
			result = MainApp.instance.getString(StringIds.bl);
		else if (level == 5)
			result = MainApp.instance.getString(StringIds.bj);
		else if (level == 6)
			result = MainApp.instance.getString(StringIds.bk);
		else if (level == 7)
			result = MainApp.instance.getString(StringIds.bl);
		else if (level == 8)
			result = MainApp.instance.getString(StringIds.bm);
		else
		{
			result = MainApp.instance.getString(StringIds.bh);
		}

		return result;
	}

	/**
	 * Maps the 0 to 9 values of classifyRemaining to groups 0, 2, 3 or 4. Values 9 and above, and
	 * negative values, give 0.
	 */
	public static int levelToGroup(int level) {
		int result;
		if (level == 0)
			result = 0;
		else if ((level == 1) || (level == 2) || (level == 5))
			result = 2;
		else if ((level == 3) || (level == 6))
			result = 3;
		else if ((level == 4) || (level == 7) || (level == 8))
			result = 4;
		else {
			result = 0;
		}

		return result;
	}

	// Remaining quarter hours of the day plus 20-second ticks, scaled by the daily rate
	public static double remainingBudget(double remainingKcal, int quarterIndex, int snapshotCount, double bmr)
	{
		// Example: quarterIndex 40 leaves 56 quarters, which is 50400 s, plus 20 s per snapshot.
		return remainingKcal - bmr / 86400.0d * ((96 - quarterIndex) * 15 * 60 + snapshotCount * 20);
	}

	public static String formatEstimatedTime(int group, double remaining, double bmr) {
		// Remaining kcal divided by the hourly burn gives hours, so group must be 1 to 5. Example:
		// group 3 (MET 4.0) with bmr 1600 burns 320 per hour, and 480 remaining gives 1.5 h, shown
		// as 1 h 30 min.
		double hours = remaining / (metValues[(group - 1)] * bmr / 20.0d);

		if (hours < 0.0d) {
			hours = 0.0d;
		}

		int hoursInt = (int) hours;
		// Fractional minutes are truncated, not rounded.
		int minutesInt = (int) ((hours - hoursInt) * 60.0d);

		String result = MainApp.instance.getString(StringIds.L);
		result = result.replace("HOURS", Integer.toString(hoursInt));
		result = result.replace("MINS", Integer.toString(minutesInt));
		return result;
	}

	public static String getIntensityLabel(int group)
	{
		String result;

		// Groups 1 to 4 get their own strings. Every other value shares the fallback.
		if (group == 1)
			result = MainApp.instance.getString(StringIds.O);
		else if (group == 2)
			result = MainApp.instance.getString(StringIds.H);
		else if (group == 3)
			result = MainApp.instance.getString(StringIds.I);
		else if (group == 4)
			result = MainApp.instance.getString(StringIds.G);
		else
		{
			result = MainApp.instance.getString(StringIds.N);
		}

		return result;
	}

	public static String formatTimeActivity(String time, String levelName) {
		String result = MainApp.instance.getString(StringIds.E);
		result = result.replace("TIME", time);
		result = result.replace("ACT", levelName);
		return result;
	}

	public static String formatValueMessage(int percent, String medValue, String highValue)
	{
		String result;
		// A percent of 100 or more picks one template and anything lower picks the other. Both get
		// HIGHVAL and MEDVAL replaced.
		if (percent >= 100)
			result = MainApp.instance.getString(StringIds.C);
		else {
			result = MainApp.instance.getString(StringIds.F);
		}

		result = result.replace("HIGHVAL", highValue);
		result = result.replace("MEDVAL", medValue);
		return result;
	}

	public static String[] pickRandomPair(int low, int high, Vector groups)
	{
		// groups must hold exactly five Vectors of Strings, and low and high must be 0 to 4.
		if (groups.size() != 5) {
			return null;
		}

		for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) { Vector list = (Vector)iterator.next();

			// Each list is shuffled in place, so the caller's lists change. Lists before a short
			// one stay shuffled even when null is returned.
			Collections.shuffle(list);

			if (list.size() < 2) {
				return null;
			}
		}

		// Two entries from low, then two from high, in the order ACT1 to ACT4 of
		// formatCompareMessage.
		String[] data = {(String)((Vector)groups.get(low)).get(0), (String)((Vector)groups.get(low)).get(1), (String)((Vector)groups.get(high)).get(0), (String)((Vector)groups.get(high)).get(1)};

		return data;
	}

	/**
	 * The first parameter fills TIME2 and the second fills TIME1.
	 */
	public static String formatCompareMessage(String timeStr2, String timeStr1, String[] data) {
		if ((data == null) || (data.length != 4)) {
			return "error";
		}

		String result = MainApp.instance.getString(StringIds.K);
		result = result.replace("TIME1", timeStr1);
		result = result.replace("TIME2", timeStr2);
		result = result.replace("ACT1", data[0]);
		result = result.replace("ACT2", data[1]);
		result = result.replace("ACT3", data[2]);
		result = result.replace("ACT4", data[3]);
		return result;
	}

	public static int classifyRating(int[] counts, double[] thresholds)
	{
		// Wrong array lengths return 4. Otherwise avg weights counts[1..4] by 1 to 4 over counts[5],
		// and the scan returns the highest threshold index + 1 that avg exceeds, or 0.
		if ((counts.length != 6) || (thresholds.length != 4)) {
			return 4;
		}

		double avg = 0.0d;

		if (counts[5] > 0) {
			avg = (double) (counts[1] + counts[2] * 2 + counts[3] * 3 + counts[4] * 4) / counts[5];
		}

		for (int i = 3; i >= 0; i--) {
			if (avg > thresholds[i]) {
				return i + 1;
			}
		}

		return 0;
	}

	// Low-pass filter tracks gravity in g; output receives the remaining high-pass part
	public static void updateLowPassFilter(double[] output, float[] values, double[] g) {
		// The previous gravity estimate is weighted 0.9, and g must persist between calls.
		// Example: g 0 with value 10 gives g 1 and output 9.
		g[0] = (0.9D * g[0] + 0.1D * values[0]);
		g[1] = (0.9D * g[1] + 0.1D * values[1]);
		g[2] = (0.9D * g[2] + 0.1D * values[2]);

		output[0] = (values[0] - g[0]);
		output[1] = (values[1] - g[1]);
		output[2] = (values[2] - g[2]);
	}

	public static String formatSensorLine(double[] filteredValues)
	{
		GregorianCalendar now = CalendarUtils.now();

		// The fields are not zero-padded.
		String result = Integer.toString(now.get(GregorianCalendar.HOUR_OF_DAY)) + ":" + now.get(GregorianCalendar.MINUTE) + ":" + now.get(GregorianCalendar.SECOND) + "." + now.get(GregorianCalendar.MILLISECOND);

		// Needs at least three values. The line is comma-separated and ends with a newline.
		result = result + "," + Double.toString(filteredValues[0]);
		result = result + "," + Double.toString(filteredValues[1]);
		result = result + "," + Double.toString(filteredValues[2]);

		result = result + "\n";
		return result;
	}

	public static double computeSegmentCalories(int individualActivityLevel, int snapshots, double bmr) {
		double result = 0.0d;

		// Levels outside 0 to 4 contribute 0. Example: 4320 at level 2, bmr 70: 4320 / 3 / 1440
		// = 1, so 1 × 4.0 × 70 = 280.
		if ((individualActivityLevel >= 0) && (individualActivityLevel <= 4)) {
			result = snapshots / 3.0d / 1440.0d * (metValues[individualActivityLevel] * bmr);
		}

		return result;
	}

	public static String[] formatKcal(double[] kcalValues)
	{
		String[] results;

		// Empty input gives six "error" strings. Otherwise each value rounds to one "N kcal"
		// entry, so 123.5 gives "124 kcal".
		if (kcalValues.length == 0) {
			results = new String[] { "error", "error", "error", "error", "error", "error" };
		}
		else {
			results = new String[kcalValues.length];
			for (int i = 0; i < kcalValues.length; i++)
				results[i] = (Integer.toString((int) Math.round(kcalValues[i])) + " kcal");
		}
		return results;
	}

	

	public static String formatDuration(int ticks)
	{
		// Example: 200 ticks gives round(200 % 180 / 3) = round(6.67) = 7 s and 200 / 60 / 3 = 1 min,
		// so "01:07". Seconds that round up to 60 carry into the minutes.
		// Minutes are padded only below 10.
		int seconds = (int) Math.round(ticks % 180 / 3.0D);
		long minutes = ticks / 60L / 3L;
		minutes += seconds / 60L;
		seconds %= 60;

		String result = "";

		if (minutes < 10L) {
			result = result + "0";
		}

		result = result + minutes;
		result = result + ":";

		if (seconds < 10) {
			result = result + "0";
		}

		result = result + seconds;

		return result;
	}

	public static double sumCalories(double bmr, int[] segments)
	{
		double total = 0.0d;
		// Only the first five entries count, and fewer than five gives 0. Example: 1440 ticks at
		// level 0 with bmr 1500 gives 1440 / 3 / 1440 × 1.0 × 1500 = 500.
		if (segments.length >= 5) {
			for (int i = 0; i < 5; i++) {
				total += metValues[i] * bmr * (segments[i] / 3.0d / 1440.0d);
			}
		}
		return total;
	}

	public static int percentOfGoal(double calories, double goal)
	{
		// A zero goal counts as 100.
		if (goal == 0.0d) {
			return 100;
		}

		int percent = (int) Math.round(calories / goal * 100.0D);

		// A value that rounds to 100 while still below the goal is lowered to 99, so 100 only
		// means reached. Example: 1995 / 2000 is 99.75, which rounds to 100, so 99 is returned.
		// The result is not capped.
		if ((percent == 100) && (calories < goal)) {
			return 99;
		}

		return percent;
	}

	/**
	 * Returns the 1-based quarter hour of the day, 1 to 96, matching the 96 in remainingBudget.
	 * Example: 10:37 gives 37 / 15 = 2, plus 1, plus 40, so 43.
	 */
	public static int currentQuarterHourIndex()
	{
		GregorianCalendar now = CalendarUtils.now();

		int hours = now.get(GregorianCalendar.HOUR_OF_DAY);
		int minutes = now.get(GregorianCalendar.MINUTE);

		minutes /= 15;
		minutes++;

		minutes += hours * 4;

		return minutes;
	}

	public static void fillStatistics(Sample[] sourceSamples, Tally sourceTally, Tally target) {
		// target is cleared first. For each level it then receives every sample's count followed
		// by the tally's count, so it holds the sums. A null sourceTally is skipped.
		target.clear();

		for (int level = 0; level < 5; level++) {
			for (Sample iter : sourceSamples) {
				int value = iter.getLevel(level);
				target.add(level, value);
			}

			if (sourceTally != null) {
				int value = sourceTally.getCount(level);
				target.add(level, value);
			}
		}
	}

	public static int computeGoalDelta(Rank rank, Sample[] samples)
	{
		Sample sum = new Sample();
		// The samples are merged into a fresh Sample, so none of the inputs is changed.
		sum.merge(samples);

		double calories = sumCalories(rank.getBmr(), sum.getLevels());
		double delta = calories - rank.getTarget();

		// rank level must be 1 to 5 for the table lookups.
		int index = rank.getLevel() - 1;
		// A surplus adds to the threshold minutes, and a shortfall gives negative minutes.
		// Example: index 1 with delta 60 gives 35 + 60 / 6 = 45, and with delta −50 gives −50 / 5
		// = −10.
		double deltaMinutes = delta >= 0 ? thresholdMinutes[index]
			+ delta / scaleFactors[index]:
			delta / minRates[index];
		return (int)Math.round(deltaMinutes);
	}
}
