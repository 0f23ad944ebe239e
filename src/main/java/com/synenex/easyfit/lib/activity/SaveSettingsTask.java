/*
 * Reads the settings form into the shared user settings and saves it. The weight field must parse
 * as an integer: empty or non-numeric text shows a long failure toast and returns before anything
 * is changed. Sex and units come from the selected state of the male and metric buttons.
 */
package com.synenex.easyfit.lib.activity;

import android.widget.Toast;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;

final class SaveSettingsTask implements Runnable {
	final SettingsActivity activity;
	
	SaveSettingsTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		int weight = 0;
		boolean male;
		boolean metric;
		
		try {
			weight = Integer.parseInt(activity.weightField.getText().toString());
		} catch (NumberFormatException exc) {
			DebugLog.log("SettingsActivity failed to save data");
			Toast.makeText(MainApp.instance, activity.getString(StringIds.saveSettingsFailed), Toast.LENGTH_LONG).show();
			return;
		}
		
		male = activity.maleButton.isSelected();
		metric = activity.metricButton.isSelected();
		
		UserSettings settings = MainApp.instance.getSettings();
		settings.setMale(male);
		settings.setMetricUnits(metric);
		settings.setWeight(weight);
		// Recomputed after the inputs are set so it uses the new weight, sex and units, and before
		// save so the stored rate matches them.
		settings.calculateMetabolicRate();
		settings.save();
		
		MainApp.instance.getDatabase().resetCreated();
	}

}
