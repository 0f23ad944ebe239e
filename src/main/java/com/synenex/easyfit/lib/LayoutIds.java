/*
 * Gathers the app's layout resource ids into named int constants copied from R.layout when the
 * class loads, so a missing layout shows up as a compile error here. Some names are in camel case
 * and some keep underscores, matching no single rule. Screens, dialogs, spinner items, the splash,
 * tabs and both widget sizes are listed side by side.
 */
package com.synenex.easyfit.lib;

import com.synenex.easyfit.R;

/**
 * Layout resource ids. Each value comes from the aapt-generated R.
 */
public final class LayoutIds
{
	public static final int aboutActivity = R.layout.about_activity;
	public static final int aboutDialog = R.layout.about_dialog;
	public static final int allActivity = R.layout.all_activity;
	public static final int calibration_activity = R.layout.calibration_activity;
	public static final int choiceDialog = R.layout.choice_dialog;
	public static final int day_activity = R.layout.day_activity;
	public static final int debug_activity = R.layout.debug_activity;
	public static final int info = R.layout.info;
	public static final int licensing = R.layout.licensing;
	public static final int settings = R.layout.settings;
	public static final int spinner_item = R.layout.spinner_item;
	public static final int spinner_item_active = R.layout.spinner_item_active;
	public static final int splashScreen = R.layout.splash_screen;
	public static final int tabScreen = R.layout.tab_screen;
	public static final int weekScreen = R.layout.week_screen;
	public static final int widgetLayout = R.layout.widget_layout;
	public static final int widgetSmallLayout = R.layout.widget_small_layout;
}
