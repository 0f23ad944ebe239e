/*
 * Holds four numbers parsed from a semicolon-terminated string, together with the string they came
 * from; copy gives an independent duplicate and defaultValues a fallback set.
 */
package com.synenex.easyfit.lib.calc;

import com.synenex.easyfit.util.NumberFormatter;

public final class Coefficients {
	public String source = "";
	public double values[] = new double[4];

	public Coefficients() {}
	
	public Coefficients(String string) {
		this.parse(string);
	}
	
	/* Public methods */
	
	public double[] parse(String string) {
		int from = 0;
		int to;
		
		// Just setting a default source of empty string, 
		// which will be overriden if parsing is succesful
		source = "";
		
		// Every value needs its own trailing ';': "1.2;1.4;1.55;1.75;" parses fully, but a missing
		// fourth ';' returns null with source left empty and the earlier values already
		// overwritten.
		for (int i=0; i<4; i++) {
			to = string.indexOf(';', from);
			if (to == -1) {
				return null; // indicating failed parse
			} else {
				values[i] = NumberFormatter.parseRounded(string.substring(from, to));
				from = to + 1;
			}
		}

		source = string;
		
		return values;
	}
	
	public Coefficients copy() {
		Coefficients copy = new Coefficients();

		copy.source = new String(this.source);
		copy.values = new double[4];
		System.arraycopy(values, 0, copy.values, 0, 4);
		
		return copy;
	}
	
	/* Static helpers */
	
	public static double[] defaultValues() {
		return new double[] { 1.2, 1.4, 1.55, 1.75 };
	}
}
