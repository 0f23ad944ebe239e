/*
 * Splash-screen check that moves on to the next popup only when the app instance exists, has
 * finished loading, and its hasNoFlags check returns false.
 */
package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.main.MainApp;

final class SplashCheckTask implements Runnable {
	final SplashScreenActivity activity;

	SplashCheckTask(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (MainApp.instance == null)
			return;

		if (MainApp.instance.isLoaded() && !MainApp.instance.hasNoFlags()) {
			SplashScreenActivity.showNextPopup(activity);
		}
	}

}
