/*
 * Gathers the app's drawable resource ids into named int constants, each copied from the matching
 * R.drawable field when the class is first loaded. Most names are the resource names in camel
 * case, while a few keep their underscores. Because every constant refers to an R field by name, a
 * drawable that is renamed or removed makes this class fail to compile rather than fail at run
 * time.
 */
package com.synenex.easyfit.lib;

import com.synenex.easyfit.R;

/**
 * Drawable resource ids. Each value comes from the aapt-generated R.
 */
public final class DrawableIds
{
	/**
	 * The arrows come in pairs by direction, and each direction has an active and an inactive
	 * image.
	 */
	public static final int arrowLeftActive = R.drawable.arrow_left_active;
	public static final int arrowLeftInactive = R.drawable.arrow_left_inactive;
	public static final int arrowRightActive = R.drawable.arrow_right_active;
	public static final int arrowRightInactive = R.drawable.arrow_right_inactive;
	/**
	 * There are five hour bar images, numbered 1 to 5. The number appears only in the name, so
	 * nothing here maps an index to an id.
	 */
	public static final int hourBar1 = R.drawable.hour_bar1;
	public static final int hourBar2 = R.drawable.hour_bar2;
	public static final int hourBar3 = R.drawable.hour_bar3;
	public static final int hourBar4 = R.drawable.hour_bar4;
	public static final int hourBar5 = R.drawable.hour_bar5;
	/**
	 * There are five levels, and each has a base image and four streak images. Level 3 with streak
	 * 2, for example, is level3Streak2. These are separate constants, not an array, so a lookup by
	 * level and streak number needs a mapping of its own.
	 */
	public static final int level1 = R.drawable.level1;
	public static final int level1Streak1 = R.drawable.level1_streak1;
	public static final int level1Streak2 = R.drawable.level1_streak2;
	public static final int level1Streak3 = R.drawable.level1_streak3;
	public static final int level1Streak4 = R.drawable.level1_streak4;
	public static final int level2 = R.drawable.level2;
	public static final int level2Streak1 = R.drawable.level2_streak1;
	public static final int level2Streak2 = R.drawable.level2_streak2;
	public static final int level2Streak3 = R.drawable.level2_streak3;
	public static final int level2Streak4 = R.drawable.level2_streak4;
	public static final int level3 = R.drawable.level3;
	public static final int level3Streak1 = R.drawable.level3_streak1;
	public static final int level3Streak2 = R.drawable.level3_streak2;
	public static final int level3Streak3 = R.drawable.level3_streak3;
	public static final int level3Streak4 = R.drawable.level3_streak4;
	public static final int level4 = R.drawable.level4;
	public static final int level4Streak1 = R.drawable.level4_streak1;
	public static final int level4Streak2 = R.drawable.level4_streak2;
	public static final int level4Streak3 = R.drawable.level4_streak3;
	public static final int level4Streak4 = R.drawable.level4_streak4;
	public static final int level5 = R.drawable.level5;
	public static final int level5Streak1 = R.drawable.level5_streak1;
	public static final int level5Streak2 = R.drawable.level5_streak2;
	public static final int level5Streak3 = R.drawable.level5_streak3;
	public static final int level5Streak4 = R.drawable.level5_streak4;
	/**
	 * There is one backdrop for each of the numbers 1 to 5, named like the level images.
	 */
	public static final int levelBackdrop1 = R.drawable.level_backdrop1;
	public static final int levelBackdrop2 = R.drawable.level_backdrop2;
	public static final int levelBackdrop3 = R.drawable.level_backdrop3;
	public static final int levelBackdrop4 = R.drawable.level_backdrop4;
	public static final int levelBackdrop5 = R.drawable.level_backdrop5;
	/**
	 * The plain levelBar and levelBarEmpty sit next to five numbered bars.
	 */
	public static final int levelBar = R.drawable.level_bar;
	public static final int levelBar1 = R.drawable.level_bar1;
	public static final int levelBar2 = R.drawable.level_bar2;
	public static final int levelBar3 = R.drawable.level_bar3;
	public static final int levelBar4 = R.drawable.level_bar4;
	public static final int levelBar5 = R.drawable.level_bar5;
	public static final int levelBarEmpty = R.drawable.level_bar_empty;
	public static final int levelChangeIcon = R.drawable.level_change_icon;
	/**
	 * Active level icons exist only in five numbered forms; there is no inactive counterpart among
	 * these ids.
	 */
	public static final int levelIconActive1 = R.drawable.level_icon_active1;
	public static final int levelIconActive2 = R.drawable.level_icon_active2;
	public static final int levelIconActive3 = R.drawable.level_icon_active3;
	public static final int levelIconActive4 = R.drawable.level_icon_active4;
	public static final int levelIconActive5 = R.drawable.level_icon_active5;
	public static final int needle = R.drawable.needle;
	/**
	 * The next and previous buttons keep the underscore names of their resources and come in
	 * active and inactive forms.
	 */
	public static final int next_button_active = R.drawable.next_button_active;
	public static final int next_button_inactive = R.drawable.next_button_inactive;
	public static final int noStreak = R.drawable.no_streak;
	public static final int notification_icon = R.drawable.notification_icon;
	/**
	 * There are two options, and each has an on image and an off image.
	 */
	public static final int optionOneOff = R.drawable.option_one_off;
	public static final int optionOneOn = R.drawable.option_one_on;
	public static final int optionTwoOff = R.drawable.option_two_off;
	public static final int optionTwoOn = R.drawable.option_two_on;
	public static final int pointer = R.drawable.pointer;
	public static final int prev_button_active = R.drawable.prev_button_active;
	public static final int prev_button_inactive = R.drawable.prev_button_inactive;
	/**
	 * There are three tabs, all, day and week, and each has a normal and a selected image.
	 */
	public static final int tabAll = R.drawable.tab_all;
	public static final int tabAllSelected = R.drawable.tab_all_selected;
	public static final int tabDay = R.drawable.tab_day;
	public static final int tabDaySelected = R.drawable.tab_day_selected;
	public static final int tabWeek = R.drawable.tab_week;
	public static final int tabWeekSelected = R.drawable.tab_week_selected;
}
