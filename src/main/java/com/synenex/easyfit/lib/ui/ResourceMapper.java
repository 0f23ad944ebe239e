/*
 * Maps level, streak, type, direction, trend and sign codes to drawable or string resource ids,
 * each through a chain of equality checks. Every method has a fallback for codes it does not
 * match. The static methods share no state and can be called in any order.
 */
package com.synenex.easyfit.lib.ui;

import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.StringIds;

public final class ResourceMapper
{
	/**
	 * Levels 1 to 4 map directly; any other value, including 0 or negatives, yields the level 5
	 * icon.
	 */
	public static int getLevelIcon(int level)
	{
		if (level == 1)
			return DrawableIds.level1;
		else if (level == 2)
			return DrawableIds.level2;
		else if (level == 3)
			return DrawableIds.level3;
		else if (level == 4)
			return DrawableIds.level4;

		return DrawableIds.level5;
	}

	/**
	 * Same fallback as getLevelIcon: unmatched levels get levelName5.
	 */
	public static int getLevelLabel(int level)
	{
		if (level == 1)
			return StringIds.levelName1;
		else if (level == 2)
			return StringIds.levelName2;
		else if (level == 3)
			return StringIds.levelName3;
		else if (level == 4)
			return StringIds.levelName4;

		return StringIds.levelName5;
	}

	/**
	 * A level other than 1 to 4 uses the level 5 set, and a streak outside 1 to 4 falls through to
	 * noStreak. Example: level 9 with streak 2 gives level5Streak2, and level 2 with streak 0
	 * gives noStreak.
	 */
	public static int getGridIcon(int level, int streak)
	{
		// Return the icon which represents the current level/streak state

		if (level == 1)
		{
			if (streak == 1)
				return DrawableIds.level1Streak1;
			else if (streak == 2)
				return DrawableIds.level1Streak2;
			else if (streak == 3)
				return DrawableIds.level1Streak3;
			else if (streak == 4)
				return DrawableIds.level1Streak4;
		}
		else if (level == 2)
		{
			if (streak == 1)
				return DrawableIds.level2Streak1;
			else if (streak == 2)
				return DrawableIds.level2Streak2;
			else if (streak == 3)
				return DrawableIds.level2Streak3;
			else if (streak == 4)
				return DrawableIds.level2Streak4;
		}
		else if (level == 3)
		{
			if (streak == 1)
				return DrawableIds.level3Streak1;
			else if (streak == 2)
				return DrawableIds.level3Streak2;
			else if (streak == 3)
				return DrawableIds.level3Streak3;
			else if (streak == 4)
				return DrawableIds.level3Streak4;
		}
		else if (level == 4)
		{
			if (streak == 1)
				return DrawableIds.level4Streak1;
			else if (streak == 2)
				return DrawableIds.level4Streak2;
			else if (streak == 3)
				return DrawableIds.level4Streak3;
			else if (streak == 4)
				return DrawableIds.level4Streak4;
		}
		else
		{
			if (streak == 1)
				return DrawableIds.level5Streak1;
			else if (streak == 2)
				return DrawableIds.level5Streak2;
			else if (streak == 3)
				return DrawableIds.level5Streak3;
			else if (streak == 4)
				return DrawableIds.level5Streak4;
		}

		return DrawableIds.noStreak;
	}

	/**
	 * Type ids 1 to 4 have their own names; all others get typeNameDefault.
	 */
	public static int getTypeLabel(int typeId)
	{
		if (typeId == 1)
			return StringIds.typeName1;
		else if (typeId == 2)
			return StringIds.typeName2;
		else if (typeId == 3)
			return StringIds.typeName3;
		else if (typeId == 4)
			return StringIds.typeName4;

		return StringIds.typeNameDefault;
	}

	/**
	 * Only 1, -1 and 3 are matched; 0, 2 and every other value give directionOther.
	 */
	public static int getDirectionLabel(int direction)
	{
		if (direction == 1)
			return StringIds.directionPositive;
		else if (direction == -1)
			return StringIds.directionNegative;
		else if (direction == 3)
			return StringIds.directionThree;

		return StringIds.directionOther;
	}

	/**
	 * Matches the same codes as getDirectionLabel, with trendOther as the fallback.
	 */
	public static int getTrendLabel(int trend)
	{
		if (trend == 1)
			return StringIds.trendPositive;
		else if (trend == -1)
			return StringIds.trendNegative;
		else if (trend == 3)
			return StringIds.trendThree;

		return StringIds.trendOther;
	}

	/**
	 * True only for 1 and -1; 3 and every other value give false.
	 */
	public static boolean isLevelChange(int direction)
	{
		if (direction == 1 || direction == -1)
			return true;
		else if (direction == 3)
			return false;

		return false;
	}

	/**
	 * Returns -1 for any sign other than 1 or -1, which is not a resource id, so callers must
	 * check for it before handing the result to a view.
	 */
	public static int getSignBadge(int sign)
	{
		if (sign == 1)
			return StringIds.signBadgePositive;
		else if (sign == -1)
			return StringIds.signBadgeNegative;

		return -1;
	}

	/**
	 * Same -1 fallback as getSignBadge, with the same check needed by callers.
	 */
	public static int getSignLabel(int sign)
	{
		if (sign == 1)
			return StringIds.signLabelPositive;
		else if (sign == -1)
			return StringIds.signLabelNegative;

		return -1;
	}
}
