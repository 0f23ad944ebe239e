/*
 * Holds the rating thresholds in a public static array that is not final. Any caller can therefore
 * change the shared values in place, and every later classification sees the change.
 */
package com.synenex.easyfit.lib.main;

/**
 * Rating thresholds for ActivityCalculator.classifyRating: a sample whose mean movement class
 * exceeds coefficients[i] is rated i + 1, so the four rounding points give ratings 0 to 4.
 */
public final class CoefficientTable
{
	public static double[] coefficients = { 0.5, 1.5, 2.5, 3.5 };
}
