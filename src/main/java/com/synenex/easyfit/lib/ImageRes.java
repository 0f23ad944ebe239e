package com.synenex.easyfit.lib;

public final class ImageRes
{
	public static final int defaultImage;
	
	/**
	 * Set once when the class loads; the final field cannot be reassigned later.
	 */
	static
	{
		defaultImage = 2131230720;
	}
}
