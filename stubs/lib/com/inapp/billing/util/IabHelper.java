/*
 * Stand-in for the in-app billing helper. Billing is not rebuilt: it takes no payment, so every
 * purchase flow answers unpaid (cancelled) and it holds no purchases of its own; it has no
 * catalogue, so inventories carry no product details. Setup fails as billing unavailable (3) when
 * the device has no connected network; a helper not set up (or disposed) refuses queries with an
 * IllegalStateException. Answers come back at once, on the caller's thread.
 */
package com.inapp.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	protected final Context context;

	// purchases held by product id, read by the inventory queries and dropped when consumed
	protected final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	private boolean setupDone = false;

	public IabHelper(Context context, String publicKey)
	{
		this.context = context;
	}

	public void enableDebugLogging()
	{
		// the stand-in has nothing to log
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();

		setupDone = network != null && network.isConnected();
		listener.onIabSetupFinished(new IabResult(setupDone ? 0 : 3));
	}

	public void dispose()
	{
		setupDone = false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		if (!setupDone)
			throw new IllegalStateException("billing helper is not set up");
		listener.onQueryInventoryFinished(new IabResult(0), new Inventory(new HashMap<String, SkuDetails>(), new HashMap<String, Purchase>(purchases)));
	}

	public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(listener);
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
	{
		// unpaid: the user cancelled (1), no purchase
		listener.onIabPurchaseFinished(new IabResult(1), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		purchases.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(0));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// no purchase flow waits for an activity result
		return false;
	}
}
