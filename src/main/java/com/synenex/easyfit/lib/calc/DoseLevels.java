/*
 * Builds a seven-step dose ladder for a Rank: zero, the BMR, four calibrated doses and a top step
 * 20% above the highest, decayed for a partial day; the array is reused between calls.
 */
package com.synenex.easyfit.lib.calc;

import com.synenex.easyfit.lib.data.Rank;

public final class DoseLevels {
	public double[] levels = null; //[0] = 0, [1] = BMR, [2]->[5] calibrated levels, [6] = 1.2 * [5]
	
	public DoseLevels() {};
	
	public void fillLevels(Rank rank, boolean partialDay, int firstSlot) {
		double calib_val[] = rank.getCalibrationValues();
		double bmr = rank.getBmr();
		
		if (levels == null) {
			levels = new double[7];
		}
		
		levels[0] = 0.0;
		levels[1] = bmr;
		levels[1] = (partialDay 
						? DoseCalculator.applyDecay(levels[1], firstSlot) 
						: levels[1]);

		for (int x = 0; x < 4; x++) {
			levels[x + 2] = calib_val[x] * bmr;
			levels[x + 2] = (partialDay 
					? DoseCalculator.applyDecay(levels[x + 2], firstSlot) 
					: levels[x + 2]);			
		}
		// Taken from the already decayed [5], so it is not decayed a second time.
		levels[6] = levels[5] * 1.2;
	}
}
