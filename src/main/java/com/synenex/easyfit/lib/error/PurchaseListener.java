/*
 * A callback that receives a purchase's outcome as an ErrorInfo together with the purchased item.
 */
package com.synenex.easyfit.lib.error;

public interface PurchaseListener
{
	void onPurchaseFinished( ErrorInfo result, Purchase purchase );
}
