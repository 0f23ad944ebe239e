/*
 * Pushes the calibration activity's limit values into the shared sensor data as thresholds, then
 * saves that calibration through the application instance.
 */
package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.main.MainApp;

final class CalibrationRunnable implements Runnable {
	final CalibrationActivity activity;
	
	CalibrationRunnable(CalibrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainApp.instance.getSensorData().setThresholds(activity.settings.getLimitValues());
		activity.settings.saveCalibration(MainApp.instance);
	}

}
