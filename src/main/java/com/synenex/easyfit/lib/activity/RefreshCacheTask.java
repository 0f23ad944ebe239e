/*
 * A Runnable that asks the app's shared progress cache to refresh with 1000, the same call
 * MainApp.reinitialize makes, and holds the settings screen it was built for.
 */
package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.main.MainApp;

final class RefreshCacheTask implements Runnable {
	final SettingsActivity activity;
	
	RefreshCacheTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only refreshes the shared cache; the activity field is unused.
		MainApp.instance.getCacheData().refresh(1000);
	}

}
