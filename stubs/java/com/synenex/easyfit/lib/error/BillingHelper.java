// STAND-IN for the in-app billing helper and its store (see the class comment and the README).
package com.synenex.easyfit.lib.error;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the in-app billing helper and the store behind it, which cannot be had here.
 * Set-up succeeds and subscriptions are supported, but the store holds no purchase, so the
 * inventory is empty and a purchase flow ends unpaid. Only holdPurchase, which a test calls
 * itself, makes the store own a SKU.
 */
public final class BillingHelper
{
	/** Store response for a flow the user left without paying. */
	static final int RESULT_UNPAID = 1;

	private final Set<String> owned = new HashSet<String>();
	private final Handler handler = new Handler( Looper.getMainLooper() );

	public void startSetup( SetupFinishedListener listener )
	{
		listener.onSetupFinished( new ErrorInfo( 0, "Setup successful" ) );
	}

	public boolean isSubscriptionSupported()
	{
		return true;
	}

	public Inventory queryInventory( boolean querySkuDetails, List<String> moreSkus )
	{
		Inventory inventory = new Inventory();
		for ( String sku : owned )
		{
			inventory.purchases.put( sku, new Purchase( sku ) );
		}
		return inventory;
	}

	public void queryInventoryAsync( final PurchaseListener2 listener )
	{
		final Inventory inventory = queryInventory( false, null );
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInventoryQueried( new ErrorInfo( 0, "Inventory refresh successful" ), inventory );
			}
		} );
	}

	public void launchPurchaseFlow( Activity activity, String sku, String itemType, PurchaseListener listener, String payload )
	{
		if ( owned.contains( sku ) )
		{
			listener.onPurchaseFinished( new ErrorInfo( 0, "Success" ), new Purchase( sku ) );
		}
		else
		{
			listener.onPurchaseFinished( new ErrorInfo( RESULT_UNPAID, "Purchase not paid" ), null );
		}
	}

	/**
	 * The flow above answers at once and starts no activity, so no result belongs to it.
	 */
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		return false;
	}

	/** For tests only: the store owns the given SKU from now on. */
	public void holdPurchase( String sku )
	{
		owned.add( sku );
	}
}
