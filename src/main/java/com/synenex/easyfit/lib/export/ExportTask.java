/*
 * Turns the tracker's snapshot history into a JSON object with a UTC timestamp and an events
 * array, then writes it under the next transmission index. On success it raises the stored
 * failed-transmission count and empties the history. Calling schedule sets the interval and
 * replaces any pending run, and each run exports and then posts itself again on the main looper.
 */
package com.synenex.easyfit.lib.export;

import android.os.Handler;
import android.os.Looper;

import com.synenex.easyfit.lib.data.EventTimeLog;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.debug.ExportCache;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.sensor.SampleTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the snapshot history logged while a ticket is active into the next export_cacheN file,
 * which then counts as not sent, and clears the history. Once scheduled it repeats at its
 * interval, as LicenseChecker repeats its check.
 */
public final class ExportTask implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long intervalMillis;

	public boolean export() {
		SampleTracker tracker = MainApp.instance.getSensorData();
		UserSettings settings = MainApp.instance.getSettings();
		EventTimeLog history = tracker.getSnapshotHistory();
		JSONObject json = new JSONObject();
		try {
			json.put("timestamp", history.formatTimestamp("UTC"));
			json.put("events", new JSONArray(history.getEvents()));
		} catch (JSONException e) {
			DebugLog.log("Export failed: " + e.getMessage());
			return false;
		}

		// The count of failed transmissions is also the number of the newest pending file. With 2
		// files pending, for example, this export is written as index 3.
		int index = settings.getFailedTransmissions() + 1;
		boolean written = ExportCache.writeInternalFile(index, MainApp.instance, json);
		// The count and the history change only after the file is written, so a failed write keeps
		// the events for the next run.
		if (written) {
			settings.setFailedTransmissions(index);
			tracker.resetHistory();
		}
		return written;
	}

	public void schedule(long interval) {
		intervalMillis = interval;
		// Removing the pending run first leaves at most one queued, so calling schedule twice does
		// not double the exports.
		handler.removeCallbacks(this);
		handler.postDelayed(this, interval);
	}

	@Override
	public void run() {
		export();
		// Reposts whether or not the export succeeded, so after a failure the next attempt comes
		// one interval later.
		handler.postDelayed(this, intervalMillis);
	}
}
