/*
 * Stand-in written for this project: the in-app billing helper is a store service that is not
 * rebuilt here. Written from its callers in PurchaseFragment, PurchaseItem and PurchaseListAdapter
 * only; see stubs/README.md.
 */
package com.example.android.trivialdrivesample.util;

/**
 * A product's store details; the callers read only its price text, e.g. "NT$90.00".
 */
public class SkuDetails
{
	private String mPrice;

	SkuDetails(String price)
	{
		mPrice = price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
