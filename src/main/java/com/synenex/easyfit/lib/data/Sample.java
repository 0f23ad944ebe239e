package com.synenex.easyfit.lib.data;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;

/**
 * Contains the 5 activity level values of a sample. It also has attributes
 * (id, rankId, index, info) placing this sample in its day.
 */
public final class Sample {
	// Attributes:
	private int id, rankId, index, info, total;
	/**
	 * total holds the sum of these five values only after computeTotal is called.
	 */
	private int vlow, low, medium, high, vhigh;
	private boolean valid;

	public Sample() {
		id = 0;
		rankId = 0;
		index = 0;
		info = 0;
		valid = false;
		reset();
	}

	/**
	 * Starts valid, with 45 in vlow only, so total is 45. id, rankId and info are 0.
	 */
	public Sample(int theIndex) {
		id = 0;
		rankId = 0;
		index = theIndex;
		info = 0;
		// Default initial state:
		vlow = 45;
		low = 0;
		medium = 0;
		high = 0;
		vhigh = 0;
		computeTotal();
		valid = true;
	}

	/**
	 * id and rankId keep their defaults and valid stays false until markValid is called.
	 */
	public Sample(int theIndex, int theVlow, int theLow, int theMedium,
			int theHigh, int theVhigh) {
		index = theIndex;
		info = 0;
		vlow = theVlow;
		low = theLow;
		medium = theMedium;
		high = theHigh;
		vhigh = theVhigh;
		computeTotal();
	}

	/**
	 * Sums into the zero-initialized fields. valid is taken from the first source element alone,
	 * and stays false when there is none.
	 */
	public Sample(Sample[] sourceSamples) {
		merge(sourceSamples);
		if (sourceSamples != null && sourceSamples.length > 0 && sourceSamples[0] != null) {
			valid = sourceSamples[0].valid;
		}
	}

	/**
	 * Leaves id, rankId, index, info and valid untouched.
	 */
	public final void reset() {
		vlow = 0;
		low = 0;
		medium = 0;
		high = 0;
		vhigh = 0;
		total = 0;
	}

	public final void setId(int theId) {
		id = theId;
	}

	public final void setRankId(int theRankId) {
		rankId = theRankId;
	}

	public final void setIndex(int theIndex) {
		index = theIndex;
	}

	public final void setInfo(int theInfo) {
		info = theInfo;
	}

	/**
	 * The level setters do not update total; call computeTotal afterwards.
	 */
	public final void setVlow(int theVlow) {
		vlow = theVlow;
	}

	public final void setLow(int theLow) {
		low = theLow;
	}

	public final void setMedium(int theMedium) {
		medium = theMedium;
	}

	public final void setHigh(int theHigh) {
		high = theHigh;
	}

	public final void setVhigh(int theVhigh) {
		vhigh = theVhigh;
	}

	public final void computeTotal() {
		total = vlow + low + medium + high + vhigh;
	}

	public final void markValid() {
		valid = true;
	}

	/**
	 * Arrays shorter than 5 leave the sample unchanged. Extra elements are ignored, so the
	 * 6-element output of getLevels can be passed back in.
	 */
	public final void setLevels(int[] levels) {
		if (levels.length >= 5) {
			vlow = levels[0];
			low = levels[1];
			medium = levels[2];
			high = levels[3];
			vhigh = levels[4];
			computeTotal();
		}
	}

	/**
	 * Merges given samples into this one. The attributes for index and
	 * info are set to the special values "97" and 1, respectively. The
	 * number of actually merged data is returned as result.
	 * 
	 * @param sourceSamples samples to add; null and invalid ones are skipped
	 * @return Actual merge factor.
	 */
	public final int merge(Sample[] sourceSamples) {
		// Check:
		final int dataLen = sourceSamples == null ? 0 : sourceSamples.length;
		// A null or empty array returns before index and info are changed.
		if (dataLen == 0) {
			return 0;
		}

		// Actually summate:
		int count = 0;
		// Adds onto the current values, so call reset first for a fresh sum. For example, valid
		// vlow values of 10 and 20 added to a zeroed sample give 30 and return 2.
		for (int i = 0; i < dataLen; ++i) {
			if (sourceSamples[i] != null && sourceSamples[i].valid) {
				vlow += sourceSamples[i].vlow;
				low += sourceSamples[i].low;
				medium += sourceSamples[i].medium;
				high += sourceSamples[i].high;
				vhigh += sourceSamples[i].vhigh;
				count += 1;
			}
		}
		// First set some special attributes:
		index = 97;
		info = 1;
		// Update level sums:
		computeTotal();

		return count;
	}

	public final int getId() {
		return id;
	}

	public final int getRankId() {
		return rankId;
	}

	public final int getIndex() {
		return index;
	}

	public final int getInfo() {
		return info;
	}

	public final int getVlow() {
		return vlow;
	}

	public final int getLow() {
		return low;
	}

	public final int getMedium() {
		return medium;
	}

	public final int getHigh() {
		return high;
	}

	public final int getVhigh() {
		return vhigh;
	}

	public final int getTotal() {
		return total;
	}

	public final boolean isValid() {
		return valid;
	}

	public final int[] getLevels() {
		// total is the sixth element.
		return new int[] { vlow, low, medium, high, vhigh, total };
	}

	public final String[] getLevelStrings() {
		return new String[] {
			ActivityCalculator.formatDuration(vlow),
			ActivityCalculator.formatDuration(low),
			ActivityCalculator.formatDuration(medium),
			ActivityCalculator.formatDuration(high),
			ActivityCalculator.formatDuration(vhigh) };
	}

	public final int getLevel(int whichLevel) {
		// Any index other than 0 to 3, including negative ones, returns vhigh.
		return whichLevel == 0 ? vlow
				: whichLevel == 1 ? low
						: whichLevel == 2 ? medium
								: whichLevel == 3 ? high
										: vhigh;
	}

	public final String[] getLevelValues() {
		// Actually compute calories values (in kcal):
		final double[] levelCalories = new double[5];
		final double rate = MainApp.instance.getSettings().getMetabolicRate();
		levelCalories[0] = ActivityCalculator
				.computeSegmentCalories(0, vlow, rate);
		levelCalories[1] = ActivityCalculator
				.computeSegmentCalories(1, low, rate);
		levelCalories[2] = ActivityCalculator
				.computeSegmentCalories(2, medium,
						rate);
		levelCalories[3] = ActivityCalculator
				.computeSegmentCalories(3, high, rate);
		levelCalories[4] = ActivityCalculator
				.computeSegmentCalories(4, vhigh,
						rate);

		return ActivityCalculator.formatKcal(levelCalories);
	}

	/**
	 * Uses the given rate, unlike getLevelValues, which reads it from settings.
	 */
	public final double getWeightedSum(double metabolicRate) {
		// Actually compute calories values (in kcal):
		final double[] levelCalories = new double[] {
			ActivityCalculator.computeSegmentCalories(0, vlow,
						metabolicRate),
			ActivityCalculator.computeSegmentCalories(1, low,
						metabolicRate),
			ActivityCalculator.computeSegmentCalories(2, medium,
						metabolicRate),
			ActivityCalculator.computeSegmentCalories(3, high,
						metabolicRate),
			ActivityCalculator.computeSegmentCalories(4, vhigh,
						metabolicRate) };

		return levelCalories[0]
				+ levelCalories[1]
				+ levelCalories[2]
				+ levelCalories[3]
				+ levelCalories[4];
	}

	public final void logState() {
		final StringBuilder builder = new StringBuilder(90);
		builder.append("Sample ");
		if (!valid) {
			builder.append("(invalid) ");
		}
		builder.append(id).append(", ").append(rankId).append(" - ");
		builder.append(index).append(", ").append(info).append(": vlow ");
		builder.append(vlow).append(", low ").append(low).append(", medium ");
		builder.append(medium).append(", high ").append(high).
				append(", vhigh ");
		builder.append(vhigh).append(" == ").append(total);

		DebugLog.log(builder.toString());
	}
}
