/*
 * Counts per activity level in five slots plus a running total, which increment, add, clear and
 * copyFrom keep equal to the slot sum. Results come out as ints, formatted durations, or kcal
 * strings using the settings' metabolic rate, with the total as a sixth entry.
 */
package com.synenex.easyfit.lib.data;

import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;

/**
 * Simple helper class to tally counts for the 5 activity levels, with a total.
 */
public final class Tally {

	private int[] counts = new int[5];
	private int total;
	
	public Tally() {
	}

	/**
	 * idx must be 0 to 4; otherwise ArrayIndexOutOfBoundsException is thrown before total changes.
	 */
	public final void increment(int idx) {
		counts[idx] += 1;
		total += 1;
	}

	/**
	 * Negative values subtract: add(2, -3) with counts[2] 10 and total 25 gives 7 and 22.
	 */
	public final void add(int idx, int value) {
		counts[idx] += value;
		total += value;
	}

	public final void clear() {
		for (int i = 0; i < 5; ++i) {
			counts[i] = 0;
		}
		total = 0;
	}

	public final int getCount(int idx) {
		return counts[idx];
	}
	
	/**
	 * Returns the live array, so writes through it change counts without touching total.
	 */
	public final int[] getCounts() {
		return counts;
	}
	
	public final int[] getCountsWithTotal() {

		return new int[] {
			counts[0],
			counts[1],
			counts[2],
			counts[3],
			counts[4],
			total
			};
	}
	
	public final int getTotal() {
		return total;
	}
	
	public final String[] getCountStrings() {

		return new String[] {
			ActivityCalculator.formatDuration(counts[0]),
			ActivityCalculator.formatDuration(counts[1]),
			ActivityCalculator.formatDuration(counts[2]),
			ActivityCalculator.formatDuration(counts[3]),
			ActivityCalculator.formatDuration(counts[4]),
			ActivityCalculator.formatDuration(total)
			};
	}
	
	public final String[] getCountValues() {

		final double[] values = new double[6];
		// Compute calories per level and their sum:
		final double rate = MainApp.instance.getSettings().getMetabolicRate();
		
		values[0] = ActivityCalculator.computeSegmentCalories(
				0, counts[0], rate);
		values[1] = ActivityCalculator.computeSegmentCalories(
				1, counts[1], rate);
		values[2] = ActivityCalculator.computeSegmentCalories(
				2, counts[2], rate);
		values[3] = ActivityCalculator.computeSegmentCalories(
				3, counts[3], rate);
		values[4] = ActivityCalculator.computeSegmentCalories(
				4, counts[4], rate);
		// The sixth value sums the five per-level kcal values rather than converting total.
		values[5] = values[0]
			+ values[1]
			+ values[2]
			+ values[3]
			+ values[4];

		return ActivityCalculator.formatKcal(values);
	}

	public final void copyFrom(final Tally source) {
		System.arraycopy(source.counts, 0, counts, 0,
				5);
		total = source.total;
	}
}
