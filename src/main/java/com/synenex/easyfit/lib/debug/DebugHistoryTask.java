package com.synenex.easyfit.lib.debug;

import android.os.AsyncTask;
import android.widget.Toast;

import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.main.MainApp;

/**
 * Fills the database with generated history in the background, then reports and rebuilds the
 * lookup table on the UI thread.
 */
public final class DebugHistoryTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        CalorieDatabase database = MainApp.instance.getDatabase();
        database.fillDebugData();

        Rank today = database.getNewestRank(false);

        // Check that sample ranks today has its sample set
        Sample[] samples = database.getDaySamples(today.getYear(), today.getDayOfYear());
        // getDaySamples is expected to return at least one element; an empty array throws here.
        boolean valid = samples[0].isValid();
        if (!valid) {
            DebugLog.log("DebugTask sample fix");
            // Generate a sample based on the currently gained steps
            int lastSlotIndex = MainApp.instance.getSensorData().getTimeSlot() - 1;
            // One is subtracted first, so a time slot of 0 or 1 adds no sample.
            if (lastSlotIndex > 0) {
                Sample sample = new Sample(lastSlotIndex);
                database.addSample(today, sample);
            }
        }
        Rank oldestRank = database.getOldestRank(true);
        database.fillGaps(7, oldestRank.getTarget(), oldestRank.getBmr());

        // Update todays rank calorie compared to what it is now
        today.recalculate();
        database.updateRank(today);

        // Reset the oldest sample indicator
        database.updateOldestSampleIndex(1);

        // Call the cache reloading operation
        MainApp.instance.getCacheData().release();
        // Invalidated first so reload rebuilds the cache from the updated database.
        MainApp.instance.getCacheData().initialize();
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        Toast.makeText(MainApp.instance, "Debug: 6 days of history data randomly generated",
                Toast.LENGTH_LONG).show();

        // Rebuild the lookup table
        MainApp.instance.getWidgetUpdater().refreshAfterChange(5);
    }
}
