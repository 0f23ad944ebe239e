/*
 * A failed billing setup logs and sets app.testMode false. Success sets it true and starts an
 * asynchronous inventory query, which reports to app.purchaseListener.
 */
package com.synenex.easyfit.lib.main;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.error.ErrorInfo;
import com.synenex.easyfit.lib.error.SetupFinishedListener;

final class SetupListener implements SetupFinishedListener {
	final MainApp app;

	SetupListener(MainApp app) {
		this.app = app;
	}

	@Override
	public final void onSetupFinished(ErrorInfo result)
	{
		DebugLog.log("IAB setup finished");

		if (!result.isSuccess()) {
			DebugLog.log("Failed to setup IAB");
			this.app.testMode = false;
		}
		else
		{
			this.app.testMode = true;
			DebugLog.log("IAB setup successful. Querying inventory");
			this.app.billingHelper.queryInventoryAsync(this.app.purchaseListener);
		}
	}
}
