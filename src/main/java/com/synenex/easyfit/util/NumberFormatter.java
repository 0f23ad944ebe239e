package com.synenex.easyfit.util;

/**
 * Utility methods for numerical operations
 * 
 */
public final class NumberFormatter {

	/**
	 * Number of decimal places used for rounding and formatting
	 */
	private static final int PRECISION = 2;
	
	/**
	 * A scale factor relative to unity that is applied to all integer values passed to
	 * {@code applyScale(int)}.
	 */
	private static float scaleFactor;
	
	/**
     * Specify a scale factor relative to unity that will be applied to all integer values
     * passed to {@code applyScale(int)}.
     * @param factor relative to unity that is applied to all values passed to
     *         {@code applyScale(int)}
     */
	public static void setScaleFactor(float factor) {
		scaleFactor = factor;
	}

	/**
     * Apply the designated scale factor to a passed integer value.
     * @param value to scale
     * @return scaled value
     */
	public static int applyScale(int value) {
		// scaleFactor is 0 until set, so the result is 0 before then. For example, 3 * 1.5f = 4.5
		// rounds to 5.
		return Math.round(value * scaleFactor);
	}

	/**
	 * Convert a double value into a string representing the value rounded to hundredths.
	 * @param value to be converted to a string
	 * @return double value as string with two decimal places
	 */
	public static String formatTwoDecimals(double value) {
		
		String s = Double.toString(roundToHundredths(value));

		int i = s.lastIndexOf('.');
		// Guards against a missing '.', which would make the digit count below wrong.
		if (i == -1) {
			s = s + ".";
		}
		
		// This counts the digits after the dot. For example, "2.5" has 1, so one "0" is appended
		// to give "2.50".
		int j = s.length() - i - 1;
		
		for (int k=j; k < PRECISION; k++) {
			s = s + "0";
		}
		return s;
	}

	/**
	 * Parse String into a double and round to hundredths.
	 * @param decimal String to be parsed
	 * @return double value equal to the given decimal String
	 */
	public static double parseRounded(String decimal) {
		return roundToHundredths(Double.parseDouble(decimal));
	}
	
	/**
	 * Pad integer value with zeros to two digits and return with a String.
	 * A typical use is adding zeros for a clock display.
	 * @param value the integer value to pad with zeros to two digits.
	 * @return padded String
	 */
	public static String padTwoDigits(int value) {
		StringBuilder s = new StringBuilder(PRECISION);
		
		// The loop runs once while PRECISION is 2, so a value below 10 gets one leading zero: 7
		// becomes "07".
		for (int i = 0; i <= (PRECISION - 2); i++) {
			if(value < 10) {
				s.append('0');
			}
		}
		s.append(value);
		
		return s.toString();
	}
	
	/**
	 * Round value to two decimal places.
	 * @param value the value to round
	 * @return value rounded to two decimal places
	 */
	private static double roundToHundredths(double value) {
		
		// The cast to long truncates toward zero, splitting off the integer part.
		double i = (long) value;		
		double pow = Math.pow(10, PRECISION);		
		double f = value - i;
		long lpow = (long) (f * pow);
		
		// Rounds half away from zero on the third decimal. For example, 3.456 has lpow 45 and third
		// digit 6, which is at least 5, so the result is 46 / 100 + 3 = 3.46; -3.456 gives -3.46.
		return ((Math.abs(((long) (f * (pow * 10))) - (lpow * 10)) >= 5 ? lpow + (long) Math.signum(f) : lpow)
				/ pow) + i;
	}
}
