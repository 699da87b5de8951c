/*
 * Plain holder that pairs a product ID with its store SKU details and a purchased flag, all set by
 * the constructor.
 */
package tw.com.ralvotra.minnajapan;

import com.example.android.trivialdrivesample.util.SkuDetails;

public class PurchaseItem
{
	public String mProductID = null;
	public SkuDetails mSkuDetails = null;
	public boolean mIsPurchased = true;

	public PurchaseItem(String productID, SkuDetails aSkuDetails, boolean isPurchased)
	{
		mProductID = productID;
		mSkuDetails = aSkuDetails;
		mIsPurchased = isPurchased;
	}
}
