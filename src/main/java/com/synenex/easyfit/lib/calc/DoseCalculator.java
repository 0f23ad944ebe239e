/*
 * Turns a Rank's calibration values and BMR into a dose, kept in value and returned: update picks
 * one factor through indexFor and may shrink it with applyDecay, while total sums targets over
 * seven ranks.
 */
package com.synenex.easyfit.lib.calc;

import com.synenex.easyfit.lib.data.Rank;

public final class DoseCalculator {
	public double value;
	
	public DoseCalculator() {
		value = 0.0d;
	}
	
	/* Public methods */
	
	// Standard methods
	
	public DoseCalculator copy() {
		return new DoseCalculator(value);
	}
	
	// Speciality methods
	
	public double update(Rank rank, boolean partialDay, int firstSlot) {
		//Dose calculation
		int pos = indexFor(rank.getLevel(), rank.getFlags());
		double[] calib_val = rank.getCalibrationValues();
		double bmr = rank.getBmr();

		value = (calib_val[pos] * bmr);  
		
		if (partialDay) {
			value = applyDecay(value, firstSlot);
		}
	
		return value;
	}
	
	public double total(Rank[] ranks, Rank current) {
		// Sums up from the first valid rank on; an invalid rank adds the amount carried over
		// from the rank before it, and the current rank carries its own calibrated dose.
		double carried = 0.0;
		boolean empty = true;
		value = 0.0d;
		int pos;
		double calibration, bmr;
		
		for (int i = 0; i < 7; i++) {
			boolean valid = ranks[i].isValid();
			if (valid) {
				empty = false;
			}
			
			if (empty == false) {
				if (valid) {
					carried = ranks[i].getTarget();
				}
				// Example: a valid rank with target 100 followed by an invalid one adds 100 twice,
				// giving 200; if that valid rank matched current with BMR 1500 and factor 1.2, the
				// invalid one adds 1800 instead.
				value += carried;
				
				if (valid && (ranks[i].compareTo(current) == 0)) {
					pos = indexFor(ranks[i].getLevel(), ranks[i].getFlags());
					calibration = ranks[i].getCalibrationValues()[pos];
					bmr = ranks[i].getBmr();
					carried = bmr * calibration;
				}
			}
		}//for 
		
		return value;
	}
	
	/* Helpers */
	
	public DoseCalculator(double value) {
		this.value = value;
	}
	
	/**
	 * Keeps the share of 96 slots from day to the end: day 1 keeps everything, and raw 960 on day
	 * 49 gives 10 * 48 = 480.
	 */
	public static double applyDecay(double raw, int day) {
		return ((raw / 96.0) * (96.0 - day + 1.0));
	}
	
	/**
	 * Upgraded ranks map levels 1-4 to 0-3 and anything else to 3; others map levels 2-5 to 0-3
	 * and anything else to 0, so level 3 gives 2 or 1.
	 */
	public static int indexFor(int level, int flags) {
		// Maps level and flags to an index between 0 and 3
		return ((flags & Rank.FLAG_UPGRADED) > 0
			? (level > 0 && level <= 4 ? level - 1 : 3)
            : (level >= 2 && level <= 5 ? level - 2 : 0));
	}
}
