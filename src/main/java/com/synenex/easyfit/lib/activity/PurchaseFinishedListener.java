/*
 * Handles the end of an in-app purchase started from the settings screen. Failures are only logged
 * and change nothing. A successful purchase whose SKU is "fullsubscription" switches the app to
 * the full version, thanks the user with a short toast, shows the subscribed status and disables
 * the subscribe button.
 */
package com.synenex.easyfit.lib.activity;

import android.widget.Toast;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.error.ErrorInfo;
import com.synenex.easyfit.lib.error.Purchase;
import com.synenex.easyfit.lib.error.PurchaseListener;
import com.synenex.easyfit.lib.main.MainApp;

final class PurchaseFinishedListener implements PurchaseListener {
	final SettingsActivity activity;
	
	PurchaseFinishedListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPurchaseFinished(ErrorInfo result, Purchase purchase) {
		DebugLog.log("IAB purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure()) {
			DebugLog.log("IAB pruchase failed");
			return;
		}
		
		DebugLog.log("IAB purchase successful");
		
		// A successful purchase with any other SKU is logged but changes no state.
		if (purchase.getSku().equals("fullsubscription")) {
			DebugLog.log("IAB purchase is test subscription");
			Toast.makeText(activity.getApplicationContext(), "Thank you for subscribing!", Toast.LENGTH_SHORT).show();
			MainApp.instance.setFullApp(true);
			activity.proStatus.setText(StringIds.subscribedStatus);
			activity.subscribeButton.setEnabled(false);
		}
	}

}
