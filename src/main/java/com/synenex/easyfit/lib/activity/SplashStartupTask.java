/*
 * Applies the user's popup choice and dismisses the popup. If the app is loaded and hasNoFlags is
 * false, it shows a pending popup or, when none remains, opens the main screen, finishes the
 * splash, starts sensor services and refreshes widgets.
 */
package com.synenex.easyfit.lib.activity;

import com.synenex.easyfit.lib.main.MainApp;

final class SplashStartupTask implements Runnable {
	final SplashScreenActivity activity;
	
	SplashStartupTask(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		SplashScreenActivity.applyPopupChoice(activity);
		activity.dismissPopup();

		if (!MainApp.instance.isLoaded() || MainApp.instance.hasNoFlags())
			return;

		if (!activity.showPendingPopup()) {
			SplashScreenActivity.openMainScreen(activity);
			activity.finish();

			MainApp.startSensorServices();
			MainApp.instance.getWidgetUpdater().refreshWidgets();
		}
	}

}
