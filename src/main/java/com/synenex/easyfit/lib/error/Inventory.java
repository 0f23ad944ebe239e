/*
 * Holds a store query's results in two maps keyed by SKU, one for owned purchases and one for
 * subscription details. Both maps are filled from within this package and read through the two
 * lookups.
 */
package com.synenex.easyfit.lib.error;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the listed subscription details, by SKU. A SKU that is not held gives
 * null.
 */
public final class Inventory
{
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SubscriptionDetails> details = new HashMap<String, SubscriptionDetails>();

	/**
	 * Gives null both for an unknown SKU and for a null SKU, since a HashMap accepts null as a
	 * key.
	 */
	public Purchase getPurchase( String sku )
	{
		return purchases.get( sku );
	}

	public SubscriptionDetails getDetails( String sku )
	{
		return details.get( sku );
	}
}
