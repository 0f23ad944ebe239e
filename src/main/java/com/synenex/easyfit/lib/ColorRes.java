package com.synenex.easyfit.lib;

public final class ColorRes
{
	// Universal colors
	public static final int textColor;
	public static final int accentColor;
	
	/**
	 * Assigned once at class load; being final, neither value can change afterwards.
	 */
	static
	{
		textColor = 2131034114;
		accentColor = 2131034113;
	}
}
