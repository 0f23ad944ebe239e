/*
 * Schedules license checks by posting one shared CheckTask on a Handler, which posts itself again
 * each interval; running guards start and stop so repeated calls do nothing.
 */
package com.synenex.easyfit.lib.licensing;

import android.content.Context;
import android.os.Handler;

import com.synenex.easyfit.lib.debug.DebugLog;

public final class LicenseChecker {
	private boolean running = false;
	
	long intervalMillis = -1;
	boolean repeating = true;

	Handler handler = null;
	Context context;

	Runnable checkTask = new CheckTask(this);

	public LicenseChecker(Context context) {
		DebugLog.logTagged("LicenserChecker", "Constructed");
		
		this.context = context;
		// Binds to the calling thread's Looper, so the checker has to be built on a thread that
		// has one.
		this.handler = new Handler();
		this.intervalMillis = 1000 * 60 * 60 * 6; // 6 hours in ms
	}
	
	public void start(long startDelay) {
		if (!running) {
			DebugLog.logTagged("LicenserChecker", "Started");
			this.running = true;
			handler.postDelayed(checkTask, startDelay);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void stop() {
		if (this.running) {
			DebugLog.logTagged("LicenserChecker", "Stopped");
			this.running = false;
			// Removes only a pending post; a LicenseFetcher thread that has already started still
			// finishes.
			handler.removeCallbacks(checkTask);
		}
	}
}
