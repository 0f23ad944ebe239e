/*
 * An immutable record of one owned store item, identified only by its SKU, which toString prints
 * after "Purchase: ".
 */
package com.synenex.easyfit.lib.error;

/**
 * An owned item of the store.
 */
public final class Purchase
{
	private final String sku;

	public Purchase( String sku )
	{
		this.sku = sku;
	}

	public String getSku()
	{
		return sku;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + sku;
	}
}
