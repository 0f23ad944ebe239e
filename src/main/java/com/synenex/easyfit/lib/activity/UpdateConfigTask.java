/*
 * Applies the settings screen's choices to the newest day's rank and writes it to the database.
 * The selected level and current metabolic rate are set, and the mode-two checkbox chooses between
 * the upgraded and new flags, removing the other one. The rank is then recalculated, starting from
 * the oldest sample index when the newest day is also the first day.
 */
package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.main.MainApp;

final class UpdateConfigTask implements Runnable {
	final SettingsActivity activity;
	
	UpdateConfigTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		ProgressSummary cache = MainApp.instance.getCacheData();

		UserSettings settings = MainApp.instance.getSettings();
		CalorieDatabase database = MainApp.instance.getDatabase();
		
		Rank today = cache.getNewestDay();
		
		// Captured before the level is overwritten so a requested reset can compare the new level
		// against it.
		int oldLevel = today.getLevel();
		today.setLevel(activity.getSelectedLevel());
		today.setBmr(settings.getMetabolicRate());
		
		if (activity.modeTwoBox.isChecked()) {
			today.removeFlags(Rank.FLAG_NEW);
			today.addFlags(Rank.FLAG_UPGRADED);
		} else {
			today.removeFlags(Rank.FLAG_UPGRADED);
			today.addFlags(Rank.FLAG_NEW);
		}
		
		if (!cache.isNewestFirstDay()) {
			today.recalculate();
		} else {
			today.recalculateWith(cache.getOldestSampleIndex());
		}

		if (activity.resetRequested) {
			today.setCorrection(0);
			today.addFlags(16);
			
			// An equal level counts as a level up: an old level 3 and a new level 3 add
			// FLAG_LEVEL_UP.
			if (today.getLevel() >= oldLevel)
				today.addFlags(Rank.FLAG_LEVEL_UP);
			else
				today.addFlags(Rank.FLAG_LEVEL_DOWN);
		}
		
		database.updateRank(today);
	}

}
