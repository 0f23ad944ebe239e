package com.synenex.easyfit.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Helper methods for calendar/date handling
 * 
 */
public final class CalendarUtils {

	/**
	 * First day of week used for new calendars
	 */
	private static int firstDayOfWeek;

	/**
	 * Minimal days in first week used for new calendars
	 */
	private static int minDaysInFirstWeek;
	
	/**
	 * The first date/time compared
	 */
	private static int year1;
	private static int week1;
	private static int dayOfYear1;
	
	/**
	 * The second date/time compared
	 */	
	private static int year2;
	private static int week2;
	private static int dayOfYear2;
	
	/**
     * Value based on the difference in years. 
     */
	private static int yearDifference;
	
	/**
     * Value based on the difference in weeks. 
     */
	private static int weekDifference;
	
	/**
     * Value based on the difference in days of the year. 
     */
	private static int dayDifference;
	
	/**
     * Helper value for time manipulation tasks
     */
	private static int hourOfDay;
	
	/**
     * Helper value for time manipulation tasks
     */
	private static int minuteOfHour;
	
	/**
     * Helper value for time manipulation tasks
     */
	private static int secondOfMinute;

	/**
	 * Initialize the settings for the calendar class.
	 */
	public static void initCalendarSettings() {

		//Weeks start on Monday
		firstDayOfWeek = Calendar.MONDAY;

		//The first week of the year has at least four days, as in ISO 8601
		minDaysInFirstWeek = 4;
	}

	/**
     * Return an instance of a Calendar class set to a {@code GregorianCalendar} instance
     * corresponding to the current time as per system clock.
     * @return a new {@code GregorianCalendar} object set according to the system clock
     */
	public static GregorianCalendar now() {

		// This must run after initCalendarSettings(). Before that, both week settings are still 0.
		GregorianCalendar cleanCal = (GregorianCalendar) Calendar.getInstance();
		cleanCal.setFirstDayOfWeek(firstDayOfWeek);
		cleanCal.setMinimalDaysInFirstWeek(minDaysInFirstWeek);
		cleanCal.set(Calendar.YEAR, cleanCal.get(Calendar.YEAR));		

		return cleanCal;
	}
	
	/**
     * Return an instance of a Calendar class set to a {@code GregorianCalendar} instance
     * with no time or date set.
     * @return a new {@code GregorianCalendar} with no date or time set
     */
	public static GregorianCalendar emptyCalendar() {

		GregorianCalendar cleanCal = (GregorianCalendar) Calendar.getInstance();
		// Cleared fields fall back to the epoch defaults, so only the fields set afterwards carry
		// meaning.
		cleanCal.clear();
		cleanCal.setFirstDayOfWeek(firstDayOfWeek);
		cleanCal.setMinimalDaysInFirstWeek(minDaysInFirstWeek);

		return cleanCal;
	}

	/**
     * Return an instance of a Calendar class set to a specific day of the year
     * @param baseYear is the calendar's year
     * @param doy is the day of the year
     * @return a {@code GregorianCalendar} object set accordingly
     */
	public static GregorianCalendar calendarForDay(int baseYear, int doy) {

		GregorianCalendar cleanCal = (GregorianCalendar) Calendar.getInstance();
		cleanCal.clear();
		cleanCal.setFirstDayOfWeek(firstDayOfWeek);
		cleanCal.setMinimalDaysInFirstWeek(minDaysInFirstWeek);
		// The calendar is lenient by default, so an out-of-range day rolls over. Day 367 of 2023
		// becomes January 2, 2024.
		cleanCal.set(Calendar.DAY_OF_YEAR, doy);
		cleanCal.set(Calendar.YEAR, baseYear);	
		// Forces the calendar fields to be recomputed
		cleanCal.get(Calendar.YEAR);

		return cleanCal;
	}
	
	/**
     * Return the number of seconds in the time of day represented by the current values of the given fields
     * @param calendar is the GregorianCalendar to read the time of day from
     * @return the seconds
     */
	public static int secondsOfDay(GregorianCalendar calendar) {
		
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minuteOfHour = calendar.get(Calendar.MINUTE);
		secondOfMinute = calendar.get(Calendar.SECOND);
		// For example, 13:05:07 gives 46800 + 300 + 7 = 47107.
		return hourOfDay * 3600 
				+ minuteOfHour * 60 
				+ secondOfMinute;
	}

	/**
	 * Compares the dates represented by the given GregorianCalendar objects.
	 *
	 * @param left the first Calendar to be compared
	 * @param right the second Calendar to be compared
	 * @return -1 if the date represented by the left-hand calendar is earlier than that of the right-hand one,
	 *          0 if the two dates are equal,
	 *          1 if the date represented by the left-hand calendar is later than that of the right-hand one.
	 */
	public static int compareDays(GregorianCalendar left, GregorianCalendar right) {
		
		int decision = -1;

		year1 = left.get(Calendar.YEAR);
		dayOfYear1 = left.get(Calendar.DAY_OF_YEAR);
		
		year2 =  right.get(Calendar.YEAR);
		dayOfYear2 = right.get(Calendar.DAY_OF_YEAR);
		
		// Only year and day of year are compared. Two times on the same date give 0.
		if (year1 >= year2) {
			if (year1 > year2) {
				decision = 1;
			} else { //Same year
				if (dayOfYear1 >= dayOfYear2){
					decision = (dayOfYear1 > dayOfYear2) ? 1 : 0;
				} 	
			}
		}

		return decision;
	}

	/**
	 * Compares the weeks represented by the given GregorianCalendar objects.
	 *
	 * @param left the first Calendar to be compared
	 * @param right the second Calendar to be compared
	 * @return -1 if the the left-hand week is earlier than that of the right-hand one,
	 *          0 if the two weeks are equal,
	 *          1 if the left-hand week is later than that of the right-hand one.
	 */
	public static int compareWeeks(GregorianCalendar left, GregorianCalendar right) {
		
		int decision = -1;
		int month1, month2;

		year1 = left.get(Calendar.YEAR);
		month1 = left.get(Calendar.MONTH);
		week1 = left.get(Calendar.WEEK_OF_YEAR);
		
		year2 =  right.get(Calendar.YEAR);
		month2 = right.get(Calendar.MONTH);
		week2 = right.get(Calendar.WEEK_OF_YEAR);
		
		//Handle offset at year break
		if (week1 == 1 && month1 == Calendar.DECEMBER) {
			year1++;
		} else if (week1 > 50 && month1 == Calendar.JANUARY) {
			year1--;
		}
		if (week2 == 1 && month2 == Calendar.DECEMBER) {
			year2++;
		} else if (week2 > 50 && month2 == Calendar.JANUARY) {
			year2--;
		}
			
		if (year1 >= year2) {
			if (year1 > year2) {
				decision = 1;
			} else { //Same year
				if (week1 >= week2){
					decision = (week1 > week2) ? 1 : 0;
				} 	
			}
		}

		return decision;
	}

	/**
	 * Return the number of days between two calendars.
	 *
	 * @param earlier the Calendar set earlier
	 * @param later the Calendar set later
	 * @return The number of days between the two Calendars
	 */
	public static int daysBetween(GregorianCalendar earlier, GregorianCalendar later) {
		
		int days;
		int sum = 0;
		
		yearDifference = earlier.get(Calendar.YEAR) - later.get(Calendar.YEAR); 
		dayDifference = earlier.get(Calendar.DAY_OF_YEAR) - later.get(Calendar.DAY_OF_YEAR);
		
		// Every year counts as 365 days here. Leap days are added by the loop below.
		days = yearDifference * 365 + dayDifference;
		days = Math.abs(days);
	
		int start = earlier.get(Calendar.YEAR);
		int stop = later.get(Calendar.YEAR);
		
		// For example, January 1, 2020 to January 1, 2022 gives 730, and the loop counts only 2020
		// as a leap year, giving 731. If the arguments are swapped, the loop does not run and no
		// leap days are added.
		for (int i = start; i < stop; i++) {
			if (earlier.isLeapYear(i)) {
				sum++;
			}
		}
		
		return days + sum;
	}
	
	/**
	 * Return the number of weeks between two calendars.
	 *
	 * @param earlier the Calendar set earlier
	 * @param later the Calendar set later
	 * @return The number of weeks between the two Calendars
	 */
	public static int weeksBetween(GregorianCalendar earlier, GregorianCalendar later) {

		int weeks;
		int sum = 0;
		
		yearDifference = earlier.get(Calendar.YEAR) - later.get(Calendar.YEAR); 
		weekDifference = earlier.get(Calendar.WEEK_OF_YEAR) - later.get(Calendar.WEEK_OF_YEAR);
		
		// Every year counts as 52 weeks. The loop adds one for each year that has 53 weeks.
		weeks = yearDifference * 52 + weekDifference;
		weeks = Math.abs(weeks);
		
		int start = earlier.get(Calendar.YEAR);
		int stop = later.get(Calendar.YEAR);

		GregorianCalendar calendar = calendarForDay(start, 1);
		int jan1st;		

		for (int i = start; i < stop; i++) {
			jan1st = calendar.get(Calendar.DAY_OF_WEEK);
			// A year starting on Thursday, or a leap year starting on Wednesday, has 53 weeks under
			// these week settings.
			if (jan1st == Calendar.THURSDAY || (earlier.isLeapYear(i) && jan1st == Calendar.WEDNESDAY)) {
				sum++;
			}
			// Steps the January 1st calendar to the next year for each loop pass.
			calendar.add(Calendar.YEAR, 1);
		}
		
		return weeks + sum;
	}

	/**
     * Return an index corresponding to the DAY_OF_WEEK day of the given {@code Calendar}.
     * @param cal is the {@code Calendar} with the DAY_OF_WEEK to convert
     * @return an index corresponding to the DAY_OF_WEEK day of the given {@code Calendar},
     *          counted from the configured first day of the week.
     */
	public static int dayOfWeekIndex(GregorianCalendar cal) {
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives Sunday 0.
		int i = cal.get(Calendar.DAY_OF_WEEK) - 1;
	
		//With Monday as first weekday decrease index by one
		if (firstDayOfWeek == Calendar.MONDAY) {
			// With Monday first, Monday becomes 0 and Sunday wraps round to 6.
			i--;
			if (i < 0) {
				i = 6;
			}
		}
		
		return i;
	}
}
