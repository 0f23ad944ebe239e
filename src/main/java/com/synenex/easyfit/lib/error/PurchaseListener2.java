/*
 * A callback that receives an inventory query's outcome as an ErrorInfo together with the
 * Inventory it returned.
 */
package com.synenex.easyfit.lib.error;

public interface PurchaseListener2
{
	void onInventoryQueried( ErrorInfo result, Inventory inventory );
}
