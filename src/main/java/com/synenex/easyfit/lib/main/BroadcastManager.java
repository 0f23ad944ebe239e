/*
 * Handles three broadcasts: the sensor service's alarm action re-acquires its wake lock, boot
 * completion starts the app's asynchronous load, and a package replacement naming this package
 * marks the settings as upgraded. Each branch checks its static instance first and does nothing
 * when it is null.
 */
package com.synenex.easyfit.lib.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.sensor.SensorService;

public class BroadcastManager extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (intent == null || action == null) {
			return;
		} else if (action.equals(SensorService.alarmAction)) {
			if (SensorService.instance != null) {
				SensorService.instance.acquireWakeLock(false);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Boot completed. Restart the application.
			if (MainApp.instance != null) {
				MainApp.instance.startAsyncLoad(false);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			try {
				if(MainApp.instance != null) {
					if(intent.getDataString().contains(context.getPackageName())){
						DebugLog.log("Upgraded: "+intent.getDataString());
						MainApp.instance.getSettings().setUpgraded(true);
					}
				}
			} catch(NullPointerException e) {
				// Reached when a null value above, such as a missing data string, is dereferenced.
				Log.e("SfEasyApp", "Package replace FAILED");
				Log.e("SfEasyApp", "Replace data: "+intent.getDataString());
				e.printStackTrace();
			}
		}
	}
}
