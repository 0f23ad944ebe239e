package com.synenex.easyfit.lib;

import com.synenex.easyfit.R;

public final class DimenRes
{
	public static final int dimenPrimary;
	public static final int dimenSecondary;
	public static final int portraitDialogTheme;
	public static final int landscapeDialogTheme;
	
	/**
	 * All values are fixed once at class load and stay constant from then on.
	 */
	static
	{
		dimenPrimary = R.dimen.dimenPrimary;
		dimenSecondary = R.dimen.dimenSecondary;
		portraitDialogTheme = R.style.portraitDialogTheme;
		landscapeDialogTheme = R.style.landscapeDialogTheme;
	}
}
