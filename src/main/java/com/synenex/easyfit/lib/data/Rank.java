/*
 * Holds one dated record: a date stored as year plus day of year, with month, day of month, week
 * and weekday derived from it, plus a level, correction, step, target, bmr, calibration
 * coefficients and bit flags marking changes. setDate and nextDay recompute every derived date
 * field from a GregorianCalendar, so the fields agree only when the date changes through them.
 * increaseLevel, decreaseLevel and nextDay rewrite the flags, while applyCorrection folds the step
 * into the correction. recalculate and recalculateWith hand this whole record to the target's
 * update.
 */
package com.synenex.easyfit.lib.data;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.synenex.easyfit.lib.calc.Coefficients;
import com.synenex.easyfit.lib.calc.DoseCalculator;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.util.CalendarUtils;

/**
 * Contains information about one recorded rank item.
 */
public final class Rank {
	/**
	 * month comes from Calendar.MONTH and is zero-based (January is 0); weekday comes from
	 * Calendar.DAY_OF_WEEK, where Sunday is 1.
	 */
	private int rank, year, dayOfYear, month, dayOfMonth, week, weekday;
	private int level, correction, step;
	private DoseCalculator target;
	private double bmr;
	private Coefficients calibration;
	/**
	 * Bit set of the FLAG_ constants; for example 6 means FLAG_UPGRADED plus FLAG_LEVEL_UP.
	 */
	private int flags;
	private boolean valid;

	// Flags -> used to indicate which changes were performed to this item.
	public static final int 
		FLAG_NEW = 1,
		FLAG_UPGRADED = 2,
		FLAG_LEVEL_UP = 4,
		FLAG_LEVEL_DOWN = 8;
    	
	/**
	 * The date fields are zeroed directly rather than through setDate, so month, week and weekday
	 * are not derived; valid starts false.
	 */
	public Rank() {
		rank = 0;
		year = 0;
		dayOfYear = 0;
		month = 0;
		dayOfMonth = 0;
		week = 0;
		weekday = 0;
		level = 0;
		correction = 0;
		step = 0;
		target = new DoseCalculator();
		bmr = 0.0;
		// Default calibration coefficients:
		final Coefficients defaultCalibration = new Coefficients();
		// Source string and values array are assigned independently here, not produced by parse.
		defaultCalibration.source = "1.2;1.4;1.55;1.75;";
		defaultCalibration.values = Coefficients.defaultValues();
		calibration = defaultCalibration;
		flags = 0;
		valid = false;
	}
	
	/**
	 * Dates go through setDate so derived fields are filled; rank stays 0, valid stays false, bmr
	 * starts at 1600.0 and flags hold FLAG_UPGRADED alone.
	 */
	public Rank(int theYear, int theDay, int theLevel, int theCorr, int theStep, double theTarget, String theCalib) {
		setDate(theYear, theDay);
		level = theLevel;
		correction = theCorr;
		step = theStep;
		target = new DoseCalculator(theTarget);
		bmr = 1600.0;
		calibration = new Coefficients(theCalib);
		flags = Rank.FLAG_UPGRADED;
	}

	/**
	 * Takes target and calibration from their copy methods instead of sharing references; rank is
	 * reset to 0, whereas copyFrom keeps it.
	 */
	public Rank(Rank source) {
		rank = 0;
		year = source.year;
		dayOfYear = source.dayOfYear;
		month = source.month;
		dayOfMonth = source.dayOfMonth;
		week = source.week;
		weekday = source.weekday;
		level = source.level;
		correction = source.correction;
		step = source.step;
		target = source.target.copy();
		bmr = source.bmr;
		calibration = source.calibration.copy();
		flags = source.flags;
		valid = source.valid;
	}

	public final void setRank(int theRank) {
		rank = theRank;
	}

	public final void setDate(int theYear, int theDay) {
		year = theYear;
		dayOfYear = theDay;
		// Only year and dayOfYear are kept as given; the other four fields are read back from this
		// calendar.
		GregorianCalendar cal = CalendarUtils.calendarForDay(theYear, theDay);
		month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		week = cal.get(Calendar.WEEK_OF_YEAR);
		weekday = cal.get(Calendar.DAY_OF_WEEK);
	}

	public final void setLevel(int theLevel) {
		level = theLevel;
	}

	public final void setCorrection(int theCorr) {
		correction = theCorr;
	}

	public final void setStep(int theStep) {
		step = theStep;
	}

	/**
	 * Writes into the existing DoseCalculator rather than replacing it.
	 */
	public final void setTarget(double theTarget) {
		target.value = theTarget;
	}

	public final void setBmr(double theBmr) {
		bmr = theBmr;
	}

	public final void setCalibration(String theCalib) {
		calibration.parse(theCalib);
	}
	
	public final void markValid() {
		valid = true;
	}

	/**
	 * Unlike the constructors, this overwrites flags entirely and leaves rank and valid unchanged.
	 */
	public final void setAll(int theYear, int theDay, int theLevel, int theCorr, int theStep, double theTarget, double theBmr, String theCalib, int theFlags) {
		setDate(theYear, theDay);
		level = theLevel;
		correction = theCorr;
		step = theStep;
		target.value = theTarget;
		bmr = theBmr;
		calibration.parse(theCalib);
		flags = theFlags;
	}

	public final void addFlags(int theFlags) {
		flags |= theFlags;
	}

	/**
	 * Clears only the given bits: flags 7 with FLAG_NEW gives 7 & ~1 = 6.
	 */
	public final void removeFlags(int theFlags) {
		flags &= ~theFlags;
	}
	
	/**
	 * GregorianCalendar handles month and year rollover, so day 365 of a non-leap year becomes day
	 * 1 of the next year.
	 */
	public final void nextDay() {
		GregorianCalendar cal = CalendarUtils.calendarForDay(year, dayOfYear);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		year = cal.get(Calendar.YEAR);
		dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		week = cal.get(Calendar.WEEK_OF_YEAR);
		weekday = cal.get(Calendar.DAY_OF_WEEK);
		// Update flags accordingly (removing "extra" flags...).
		if ((flags & Rank.FLAG_UPGRADED) > 0) {
			flags = Rank.FLAG_UPGRADED;
		} else {
			flags = Rank.FLAG_NEW;
		}
	}
	
	// These return true if the level has changed (false when "stuck").
	public final boolean increaseLevel() {
		// At the cap of 5 no flag is added and false is returned.
		if (level >= 5) {
			return false;
		}
		++level;
		// Added on top of any FLAG_LEVEL_DOWN already set; only nextDay or removeFlags clears
		// these bits.
		addFlags(Rank.FLAG_LEVEL_UP);

		// On reaching level 4, an upgraded item is turned back into a new one.
		if (level == 4
			&& (flags & Rank.FLAG_UPGRADED) > 0) {
			removeFlags(Rank.FLAG_UPGRADED);
			addFlags(Rank.FLAG_NEW);
		}
		return true;
	}

	public final boolean decreaseLevel() {
		// A level of 1 or below, including 0 after the no-argument constructor, returns false with
		// nothing changed.
		if (level <= 1) {
			return false;
		}
		--level;
		addFlags(Rank.FLAG_LEVEL_DOWN);

		// On reaching level 1, a new item is turned into an upgraded one.
		if (level == 1
			&& (flags & Rank.FLAG_NEW) > 0) {
			removeFlags(Rank.FLAG_NEW);
			addFlags(Rank.FLAG_UPGRADED);
		}
		return true;
	}
	
	// Adds the step to the correction, clamped to [-1000, 1000].
	public final void applyCorrection() {
		// Example: correction 950 with step 80 gives 1030, clamped to 1000; step is kept, so a
		// second call adds it again unless resetStep runs first.
		correction += step;
		if (correction >= 1000) {
			correction = 1000;
		}
		if (correction <= -1000) {
			correction = -1000;
		}
	}

	public final void resetStep() {
		step = 0;
	}

	// Compares this item with another rank by date:
	// Returns 1 for _more recent_ date; 0 for same date, else -1 for the other rank being more recent.
	public final int compareTo(Rank otherItem) {
		if (otherItem == null) {
			return 1; // "null" counts as older
		}
		// Only year and dayOfYear decide; this at year 2020 day 10 against 2019 day 300 gives 1
		// because the year is checked first.
		final int cmpYear = otherItem.year;
		final int cmpDay = otherItem.dayOfYear;
		if (year > cmpYear
			|| (year == cmpYear && dayOfYear > cmpDay)
			) {
			return 1; // this is more recent
		}
		if (year == cmpYear
			&& dayOfYear == cmpDay) {
			return 0; // same date
		}
		return -1; // cmp is more recent
	}

	// Compares the given date with this item's date:
	// Returns 1 if the argument is more recent; 0 for same date, else -1.
	public final int compareDate(int cmpYear, int cmpDay) {
		// Roles are swapped relative to compareTo: for this at 2021 day 5, compareDate(2021, 7)
		// returns 1 and compareDate(2020, 360) returns -1.
		if (cmpYear > year
			|| (year == cmpYear && cmpDay > dayOfYear)
			) {
			return 1; // cmp is more recent
		}
		if (year == cmpYear
			&& dayOfYear == cmpDay) {
			return 0; // same date
		}
		return -1; // argument is older
	}

	/**
	 * Unlike the copy constructor, rank is copied too; target and calibration are replaced by
	 * fresh copies, not written into.
	 */
	public final void copyFrom(Rank source) {
		rank = source.rank;
		year = source.year;
		dayOfYear = source.dayOfYear;
		month = source.month;
		dayOfMonth = source.dayOfMonth;
		week = source.week;
		weekday = source.weekday;
		level = source.level;
		correction = source.correction;
		step = source.step;
		target = source.target.copy();
		bmr = source.bmr;
		calibration = source.calibration.copy();
		flags = source.flags;
		valid = source.valid;
	}

	public final int getRank() {
		return rank;
	}

	public final int getYear() {
		return year;
	}

	public final int getDayOfYear() {
		return dayOfYear;
	}

	public final int getMonth() {
		return month;
	}

	public final int getDayOfMonth() {
		return dayOfMonth;
	}

	public final int getWeek() {
		return week;
	}

	public final int getWeekday() {
		return weekday;
	}

	public final int getLevel() {
		return level;
	}

	public final int getCorrection() {
		return correction;
	}

	public final int getStep() {
		return step;
	}

	public final double getTarget() {
		return target.value;
	}

	public final double getBmr() {
		return bmr;
	}

	public final String getCalibration() {
		return calibration.source;
	}

	/**
	 * Returns the Coefficients' own array reference, not a new array.
	 */
	public final double[] getCalibrationValues() {
		return calibration.values;
	}

	public final int getFlags() {
		return flags;
	}

	// True if all the given flags are set.
	public final boolean hasFlag(int theFlags) {
		// hasFlag(0) is always true.
		return (flags & theFlags) == theFlags;
	}

	public final boolean isValid() {
		return valid;
	}

	/**
	 * Builds a new calendar on each call, so changing it does not alter this record.
	 */
	public final GregorianCalendar getCalendar() {
		return CalendarUtils.calendarForDay(year, dayOfYear);
	}

	/**
	 * Passes false and 1, where recalculateWith passes true and the given amount.
	 */
	public final void recalculate() {
		target.update(this, false, 1);
	}

	public final void recalculateWith(int amount) {
		target.update(this, true, amount);
	}

	public final void logState() {
		final StringBuilder builder = new StringBuilder(150);
		builder.append("Rank ");
		if (!valid) {
			builder.append("(invalid) ");
		}
		builder.append(rank).append(": year ");
		builder.append(year).append(", ");
		builder.append(dayOfYear).append(" - month ");
		builder.append(month).append(", ");
		builder.append(dayOfMonth).append(" - week ");
		builder.append(week).append(", ");
		builder.append(weekday).append(" == ");
		builder.append(level).append(", ");
		builder.append(correction).append(", ");
		builder.append(step).append(" to target ");
		builder.append(target.value).append(" with bmr ");
		builder.append(bmr).append(", calibr = ");
		builder.append(calibration.source).append(", flags = ");
		builder.append(flags);

		DebugLog.log(builder.toString());
	}
}
