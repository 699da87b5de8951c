/*
 * Stand-in written for this project: the in-app billing helper is a store service that is not
 * rebuilt here. Written from its callers in PurchaseFragment only; see stubs/README.md.
 */
package com.example.android.trivialdrivesample.util;

/**
 * A purchase the store reports. The stand-in answers unpaid, so it never makes one: the
 * constructor is private and the purchase flow hands its listener null.
 */
public class Purchase
{
	private String mSku;

	private Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
