package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.main.MainApp;

final class SetDelayTask implements Runnable {
	final SettingsActivity activity;
	
	SetDelayTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only refreshes the shared cache; the activity field is unused.
		MainApp.instance.getCacheData().refresh(1000);
	}

}
