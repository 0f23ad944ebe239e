/*
 * Holds two resource ids, a drawable and a menu, fixed at class load.
 */
package com.synenex.easyfit.lib;

import com.synenex.easyfit.R;

public final class ImageRes
{
	public static final int defaultImage;
	public static final int mainMenu;
	
	static
	{
		defaultImage = R.drawable.default_image;
		mainMenu = R.menu.main_menu;
	}
}
