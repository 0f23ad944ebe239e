package com.synenex.easyfit.lib.data;

import android.os.AsyncTask;

import com.synenex.easyfit.lib.activity.DebugActivity;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.main.WidgetUpdater;
import com.synenex.easyfit.lib.sensor.SampleTracker;

/**
 * Clears and rebuilds the stored data in the background.
 */
public final class RefreshTask extends AsyncTask {
	/**
	 * Loaded is set to false first so others can see that data is being rebuilt. The database is
	 * cleared before verifyIntegrity rebuilds it.
	 */
	@Override
	protected final Object doInBackground(Object... params) {

		// Cache values for easier access:
		final CalorieDatabase database = MainApp.instance.getDatabase();
		final UserSettings settings = MainApp.instance.getSettings();
		final SampleTracker sensorData = MainApp.instance.getSensorData();
		final ProgressSummary cacheData = MainApp.instance.getCacheData();

		// Reset loading status:
		MainApp.instance.setLoaded(false);
		// First clear the database:
		database.clearDatabase();
		// Rebuild the database:
		database.verifyIntegrity(MainApp
				.instance
					.computeRate(2, Rank.FLAG_NEW),
					settings.getMetabolicRate());
		database.updateOldestSampleIndex(ActivityCalculator
				.currentQuarterHourIndex());
		// Clear the sensor samples:
		sensorData.clearSamples();

		// Update time-slot:
		sensorData.updateTimeSlot();
		// Reload settings:
		settings.load();
		// Set after load() so the reloaded settings do not overwrite it.
		settings.setFirstLaunch(true);
		// Update data cache:
		cacheData.release();
		cacheData.initialize();

		// Only set once the cache has been re-initialized.
		MainApp.instance.setLoaded(true);

		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground. Either receiver may be absent, hence the null
	 * checks.
	 */
	@Override
	protected final void onPostExecute(Object nullValue) {
		// Inform:
		final DebugActivity activity = MainApp.instance.getDebugActivity();
		if (activity != null) {
			activity.onDataGenerated();
		}
		final WidgetUpdater widgetUpdater = MainApp.instance.getWidgetUpdater();
		if (widgetUpdater != null) {
			widgetUpdater.refreshAfterChange(5);
		}
	}
}
