/*
 * Stand-in written for this project: the in-app billing helper is a store service that is not
 * rebuilt here. Written from its callers in PurchaseFragment only; see stubs/README.md.
 * It talks to no store, checks no key and always answers unpaid.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Setup succeeds; an inventory query gives every asked product a price and no purchase; a
 * purchase flow fails (never with the user-cancel code -1005) and yields no purchase. Listeners
 * are called at once, on the caller's thread.
 */
public class IabHelper
{
	private static final int RESPONSE_OK = 0;
	// the store's code for "billing is unavailable"
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final String PRICE = "NT$90.00";

	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The key is not kept: the stand-in verifies no signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		checkSetupDone();
		Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null)
		{
			// The store reports product IDs in lower case.
			for (String sku : moreSkus)
				inv.addSkuDetails(sku.toLowerCase(), new SkuDetails(PRICE));
		}
		listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		checkSetupDone();
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not available in this build."), null);
	}

	/**
	 * No purchase activity is ever started, so no result is the helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		mSetupDone = false;
		mDisposed = true;
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of.");
	}

	// PurchaseFragment catches this and asks the user to wait.
	private void checkSetupDone()
	{
		checkNotDisposed();
		if (!mSetupDone)
			throw new IllegalStateException("IabHelper is not set up.");
	}
}
