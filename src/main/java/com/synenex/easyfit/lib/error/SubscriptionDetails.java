/*
 * An immutable pair of strings the store gives for a subscription, its price and its expiry. Both
 * are kept exactly as given and are never parsed here.
 */
package com.synenex.easyfit.lib.error;

/**
 * Price and renewal period the store lists for a subscription.
 */
public final class SubscriptionDetails
{
	private final String price;
	private final String expiry;

	public SubscriptionDetails( String price, String expiry )
	{
		this.price = price;
		this.expiry = expiry;
	}

	public String getPrice()
	{
		return price;
	}

	public String getExpiry()
	{
		return expiry;
	}
}
