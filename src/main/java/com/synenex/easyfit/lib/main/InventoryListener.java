/*
 * Sets MainApp.fullApp from a billing inventory query. A failed query only logs and leaves fullApp
 * unchanged. A purchase with the SKU "fullsubscription" sets it true. Otherwise it is true only if
 * string resource StringIds.p parses as true or the settings report an active ticket.
 */
package com.synenex.easyfit.lib.main;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.error.ErrorInfo;
import com.synenex.easyfit.lib.error.Inventory;
import com.synenex.easyfit.lib.error.Purchase;
import com.synenex.easyfit.lib.error.PurchaseListener2;

final class InventoryListener implements PurchaseListener2 {
	final MainApp app;

	InventoryListener(MainApp app) {
		this.app = app;
	}

	@Override
	public final void onInventoryQueried(ErrorInfo result, Inventory inventory)
	{
		DebugLog.log("IAB query inventory finished");
		if (result.isFailure())
			DebugLog.log("Failed to query inventory");
		else
		{
			DebugLog.log("IAB query inventory was successful");
			Purchase premiumPurchase = inventory.getPurchase("fullsubscription");
			if (premiumPurchase != null)
			{
				DebugLog.log("Purchase: " + premiumPurchase.getSku());
				this.app.fullApp = true;
			}
			else {
				DebugLog.log("No subscription, returning to normal");
				this.app.fullApp = ((Boolean.parseBoolean(this.app.getString(StringIds.p))) || (this.app.settings.isTicketActive()));
			}

			DebugLog.log("User " + (this.app.fullApp ? "HAS" : "DOES NOT HAVE") + " test subscription.");
			DebugLog.log("IAB initial inventory query finished");
		}
	}
}
