/*
 * Stand-in written for this project: the in-app billing helper is a store service that is not
 * rebuilt here. Written from its callers in PurchaseFragment only; see stubs/README.md.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;

/**
 * The answer to an inventory query: store details per product ID and the purchases owned.
 */
public class Inventory
{
	private HashMap<String, SkuDetails> mMapOfSkuDetails = new HashMap<String, SkuDetails>();

	Inventory()
	{
	}

	void addSkuDetails(String sku, SkuDetails aSkuDetails)
	{
		mMapOfSkuDetails.put(sku, aSkuDetails);
	}

	/**
	 * Null for a product the query did not ask about.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return mMapOfSkuDetails.get(sku);
	}

	/**
	 * Always false: the stand-in answers unpaid and holds no purchase.
	 */
	public boolean hasPurchase(String sku)
	{
		return false;
	}
}
