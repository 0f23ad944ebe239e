package com.synenex.easyfit.util;

/**
 * Utility methods for handling of Strings.
 * 
 */
public final class StringHelper {

	/**
	 * Perform a case-insensitive containment check between a String and a String array.
	 * @param array String array to check
	 * @param value String to check
	 * @return the index of the first entry in {@code array} that is contained in {@code value}, 0 otherwise.
	 */
	public static int indexOfContaining(String[] array, String value) {
		
		for (int i = 0; i < array.length; i++) {
			// The match checks whether an array entry appears inside value, not the other way
			// round. An empty entry matches any value.
			if (value.toLowerCase().contains(array[i].toLowerCase())) {
				return i;
			}
		}
		
		// The no-match result is the same as a match at index 0, so callers cannot tell the two
		// apart.
		return 0;
	}
	
	/**
	 * Adds a delimiter to an integer converted to a String.
	 * @param value to delimit
	 * @return delimited String
	 */
	public static String toSemicolonTerminated(int value) {
		
		return Integer.toString(value) + ';';
	}
	
	/**
	 * Replace the first instance of a substring with another string
	 * @param source string to modify
	 * @param oldSub substring to be replaced
	 * @param newSub substring to be inserted
	 */
	public static void replaceFirst(StringBuilder source, String oldSub, String newSub) {
    
    	int index = source.indexOf(oldSub);
    	
    	// Only the first occurrence is replaced. If oldSub is absent, source is left unchanged.
    	if (index != -1) {
    		source.replace(index, index + oldSub.length(), newSub);
    	}
	}
}
