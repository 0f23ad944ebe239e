package com.synenex.easyfit.util;

/**
 * A class for converting observed values into bar chart-compatible output values, interpolating
 * between the level thresholds of each bar.
 * 
 */
public final class BarLevelIndex {

	/**
	 * Total bar chart height, maximum conversion value limit
	 */
	private int maxValue;
	
	/**
	 * Smoothing width, reported by {@code getSmoothing()}
	 */
	private int smoothing;
	
	/**
	 * Number of levels (thresholds) per bar
	 */
	private int levelCount;
	
	/**
	 * Maximum number of bars to maintain indices and values for
	 */
	private int barCount;
	
	/**
	 * Level thresholds for each bar
	 */
	private double[][] thresholds;	
	
	/**
	 * Current computed bar output values, 0 <= barValues[i] <= maxValue
	 */
	private int[] barValues;

	/**
	 * For each bar, the highest level whose threshold the last observed value reached
	 */
	private int[] levelIndices;
	
	/**
	 * The number of output units per bar level
	 */
	private int levelStep;
	
	/**
	 * An internal helper variable to contain interpolated output value for each bar
	 */
	private double interpolatedValue;
	
	/**
	 * An internal helper variable to contain an intermediate interpolation result
	 */
	private int roundedOffset;

	/**
	 * Construct a new bar conversion configuration.
	 * 
	 * @param barCount the number of bars to compute.
	 * @param maxValue represents the total size of the field, in pixels, where the bars will be plotted. 	 
	 */
	public BarLevelIndex(int barCount, int maxValue) {

		// A maxValue of 2 to 5 passes this check but makes levelStep 0, so every bar then reads 0.
		if (barCount <= 0 || maxValue < 2) {
			throw new IllegalArgumentException("One or more constructor arguments too small"
							);
		}
		this.maxValue = maxValue;
		smoothing = 3;
		levelCount = 7;
		this.barCount = barCount;
		
		// Thresholds start at 0.0, and levels never set through setBarThresholds keep that value.
		thresholds = new double[this.barCount][levelCount];
		barValues = new int[this.barCount];
		levelIndices = new int[this.barCount];
		// Integer division spreads maxValue over levelCount - 1 steps. For example, 300 gives 50
		// and the top level maps to 300, while 320 gives 53 and the top level maps to 318.
		levelStep = this.maxValue / (levelCount - 1);
	}

	/**
	 * Return the currently computed value (height) of a bar.
	 * @param barIndex the index of the bar of interest.
	 * @return current bar output value, between 0 and maxValue, inclusive.
	 */
	public final int getBarValue(int barIndex) {
		if (barIndex < 0 || barIndex >= barCount) {
			throw new IllegalArgumentException("Bar index should be 0 <= " + barIndex
					+ " < " + barCount);
		}
		return barValues[barIndex];
	}	
	
	/**
	 * Compute the bar height, in pixels, resulting from converting the given level index to output
	 * scale.
	 * @param levelIndex index of the level of interest, 0 <= levelIndex < levelCount
	 * @return the value (height) of the bar, in pixels, that resulted from the conversion, between 0 and
	 * maxValue, inclusive
	 */
	public final int levelToOffset(int levelIndex) {
		if (levelIndex < 0 || levelIndex >= levelCount) {
			throw new IllegalArgumentException("Level index should be 0 <= " + levelIndex
					+ " < " + levelCount);
		}
		// With levelStep 50, level 3 maps to 150.
		return levelStep * levelIndex;
	}


	/**
	 * Get the smoothing width.
	 * @return the smoothing width.
	 */
	public final int getSmoothing() {
		return smoothing;
	}

	/**
	 * Get the currently detected level index for a specified bar.
	 * @param barIndex the index of the bar of interest.
	 * @return the currently detected level index for the bar (0 <= levelIndex < levelCount).  
	 */
	public final int getLevelIndex(int barIndex) {
		if (barIndex < 0 || barIndex >= barCount) {
			throw new IllegalArgumentException("Bar index should be 0 <= " + barIndex
					+ " < " + barCount);
		}
		return levelIndices[barIndex];
	}
	
	/**
	 * Define the observed values that fall on the outlines between levels for a specified bar,
	 *  i.e. "level thresholds". The progression should contain values for levels from zero 
	 *  through levelCount-1.
	 * @param barIndex the index of the bar to define the thresholds for.
	 * @param thresholds an array of threshold values for each level, sorted in ascending order.
	 */
	public final void setBarThresholds(int barIndex, double[] thresholds) {
		if (barIndex < 0 || barIndex >= barCount || thresholds.length > levelCount) {
			throw new IllegalArgumentException("Target array length should be " 
					+ thresholds.length + " <= " + levelCount 
					+ " and bar index 0 <= " + barIndex + " <= " + barCount);
		}
		// Only the first thresholds.length entries are overwritten. With a shorter array, the
		// higher levels keep their earlier values or 0.0.
		System.arraycopy(thresholds, 0, this.thresholds[barIndex], 0, thresholds.length);
	}
	
	/**
	 * For the given observed value, update one of the bars with a "height" results in the 
	 * interpolated range of possible values.
	 * This method uses the level thresholds for the appropriate bar index.
	 * @param barIndex the index of the bar to update.
	 * @param value observed "height" intended to be converted to a visual output value.
	 */
	public final void updateBar(int barIndex, double value) {
		if (barIndex < 0 || barIndex >= barCount) {
			throw new IllegalArgumentException("Bar index should be 0 <= " + barIndex
					+ " < " + barCount);
		}
		computeBar(barIndex, value);
		
		// Make sure we don't go over
		if (barValues[barIndex] > maxValue) {
			barValues[barIndex] = maxValue;
		}
	}	
	
	/**
	 * Match a bar with its observed height value.
	 * @param barIndex is the index of the bar to conduct matching for.
	 * @param value is the height of the bar to match with an indicator level.
	 */
	private void computeBar(int barIndex, double value) {

		// The scan goes from the highest level down, so with ascending thresholds the first match
		// is the highest level the value reached.
		for (int i = levelCount - 1; i >= 0; i--) {			
			if (value >= thresholds[barIndex][i]) {
				levelIndices[barIndex] = i;
				if (i == levelCount - 1) {
					barValues[barIndex] = i * levelStep;
				} else {
					// Interpolate linearly between this level's threshold and the next one
					interpolatedValue = value - thresholds[barIndex][i];
					// Thresholds 10 and 20, value 15, levelStep 50 give 5 / 10 * 50 = 25, so the
					// bar is 25 + 50 * i.
					interpolatedValue /= thresholds[barIndex][i + 1] - thresholds[barIndex][i];
					interpolatedValue *= levelStep;
					roundedOffset = (int) Math.round(interpolatedValue);
					// A value strictly above the threshold is shown at least one unit above that
					// level's base height, even when rounding gives 0.
					if (roundedOffset == 0 && value > thresholds[barIndex][i]) {
						roundedOffset++;
					}
					barValues[barIndex] = roundedOffset + levelStep * i;
				}
				return;
			}
		}
		
		// Below the lowest threshold
		levelIndices[barIndex] = 0;
		barValues[barIndex] = 0;
	}
}
