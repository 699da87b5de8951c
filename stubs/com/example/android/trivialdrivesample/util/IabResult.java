/*
 * Stand-in written for this project: the in-app billing helper is a store service that is not
 * rebuilt here. Written from its callers in PurchaseFragment only; see stubs/README.md.
 */
package com.example.android.trivialdrivesample.util;

/**
 * The outcome of a billing call: a response code (0 is success) and a message.
 */
public class IabResult
{
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	// The callers log and show the result by string concatenation.
	@Override
	public String toString()
	{
		return mMessage + " (response " + mResponse + ")";
	}
}
