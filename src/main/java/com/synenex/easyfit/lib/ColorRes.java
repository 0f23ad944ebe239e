package com.synenex.easyfit.lib;

import com.synenex.easyfit.R;

public final class ColorRes
{
	// Universal colors
	public static final int textColor;
	public static final int accentColor;
	public static final int labelDisabled;
	public static final int labelEnabled;
	public static final int disabled_text;
	public static final int liteColor;
	
	/**
	 * Assigned once at class load; being final, no value can change afterwards.
	 */
	static
	{
		textColor = R.color.textColor;
		accentColor = R.color.accentColor;
		labelDisabled = R.color.labelDisabled;
		labelEnabled = R.color.labelEnabled;
		disabled_text = R.color.disabled_text;
		liteColor = 0xFFB0BEC5;
	}
}
