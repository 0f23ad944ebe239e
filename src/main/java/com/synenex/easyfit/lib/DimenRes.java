package com.synenex.easyfit.lib;

public final class DimenRes
{
	public static final int dimenPrimary;
	public static final int dimenSecondary;
	
	/**
	 * Both values are fixed once at class load and stay constant from then on.
	 */
	static
	{
		dimenPrimary = 2131165186;
		dimenSecondary = 2131165187;
	}
}
