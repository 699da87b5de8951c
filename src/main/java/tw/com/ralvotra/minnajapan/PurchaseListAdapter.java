/*
 * Backs a list of thirteen in-app products: a bundle entry followed by units 1 to 12, kept as
 * three parallel lists (product IDs, iOS product IDs, display names) indexed by row position.
 * Callers attach PurchaseItem objects per product with addPurchaseItem; getView looks them up by
 * row, builds the cell and sends button presses to a PurchaseButtonPressedListener. Each built
 * cell is remembered per product ID, so the listener can find it later through getProductView and
 * carry state into a rebuilt cell. TestModeConstants.TEST_INAPP switches the cell button between a
 * price/purchase button and a download/delete button.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvotra.utility.FileUtility;

public class PurchaseListAdapter extends BaseAdapter
{
	/**
	 * All product IDs share one prefix; getUnitName and the video file name in getView use only
	 * the text after the last dot.
	 */
	public static String PRODUCT_UNITALL = "tw.com.ralvotra.minnajapan.4719180192516";
	public static String PRODUCT_UNIT1 = "tw.com.ralvotra.minnajapan.4719180192523";
	public static String PRODUCT_UNIT2 = "tw.com.ralvotra.minnajapan.4719180192530";
	public static String PRODUCT_UNIT3 = "tw.com.ralvotra.minnajapan.4719180192547";
	public static String PRODUCT_UNIT4 = "tw.com.ralvotra.minnajapan.4719180192554";
	public static String PRODUCT_UNIT5 = "tw.com.ralvotra.minnajapan.4719180192561";
	public static String PRODUCT_UNIT6 = "tw.com.ralvotra.minnajapan.4719180192578";
	public static String PRODUCT_UNIT7 = "tw.com.ralvotra.minnajapan.4719180192585";
	public static String PRODUCT_UNIT8 = "tw.com.ralvotra.minnajapan.4719180192592";
	public static String PRODUCT_UNIT9 = "tw.com.ralvotra.minnajapan.4719180192608";
	public static String PRODUCT_UNIT10 = "tw.com.ralvotra.minnajapan.4719180192615";
	public static String PRODUCT_UNIT11 = "tw.com.ralvotra.minnajapan.4719180192622";
	public static String PRODUCT_UNIT12 = "tw.com.ralvotra.minnajapan.4719180192639";

	/**
	 * Maps a zero-based chapter index to a unit product ID: index 0 gives PRODUCT_UNIT1 and 11
	 * gives PRODUCT_UNIT12, while any index outside 0..11 gives null. PRODUCT_UNITALL is never
	 * returned.
	 */
	public static String getProductID(int chapterIndex)
	{
		int unitNo = chapterIndex + 1;
		String productID = 1 == unitNo ? PRODUCT_UNIT1 : 2 == unitNo ? PRODUCT_UNIT2 : 3 == unitNo ? PRODUCT_UNIT3 : 4 == unitNo ? PRODUCT_UNIT4 : 5 == unitNo ? PRODUCT_UNIT5 : 6 == unitNo ? PRODUCT_UNIT6 : 7 == unitNo ? PRODUCT_UNIT7 : 8 == unitNo ? PRODUCT_UNIT8 : 9 == unitNo ? PRODUCT_UNIT9 : 10 == unitNo ? PRODUCT_UNIT10 : 11 == unitNo ? PRODUCT_UNIT11 : 12 == unitNo ? PRODUCT_UNIT12 : null;
		return (productID);
	}

	/**
	 * Uses the same index mapping as getProductID, then returns only the text after the last dot
	 * of that ID, or null when the index is outside 0..11.
	 */
	public static String getUnitName(int chapterIndex)
	{
		int unitNo = chapterIndex + 1;
		String productID = 1 == unitNo ? PRODUCT_UNIT1 : 2 == unitNo ? PRODUCT_UNIT2 : 3 == unitNo ? PRODUCT_UNIT3 : 4 == unitNo ? PRODUCT_UNIT4 : 5 == unitNo ? PRODUCT_UNIT5 : 6 == unitNo ? PRODUCT_UNIT6 : 7 == unitNo ? PRODUCT_UNIT7 : 8 == unitNo ? PRODUCT_UNIT8 : 9 == unitNo ? PRODUCT_UNIT9 : 10 == unitNo ? PRODUCT_UNIT10 : 11 == unitNo ? PRODUCT_UNIT11 : 12 == unitNo ? PRODUCT_UNIT12 : null;

		if (productID != null)
			return productID.substring(productID.lastIndexOf('.') + 1);

		return null;
	}

	private final Context mContext;

	/**
	 * Parallel lists: entry k in each refers to the same product, with the bundle at index 0.
	 * Lookups by product ID rely on the lists keeping the same length and order.
	 */
	private ArrayList<String> mArrayOfProductIDs = new ArrayList<String>();
	private ArrayList<String> mArrayOfiOSProductIDs = new ArrayList<String>();
	private ArrayList<String> mArrayOfProductNames = new ArrayList<String>();
	/**
	 * Filled only through addPurchaseItem. A row with no entry gets no price or download text, and
	 * a press on its button is reported as unpriced.
	 */
	private HashMap<String, PurchaseItem> mMapOfPurchaseItems = new HashMap<String, PurchaseItem>();
	/**
	 * Holds the newest cell view built for each product ID, overwritten each time getView rebuilds
	 * that row.
	 */
	private HashMap<String, View> mMapOfViews = new HashMap<String, View>();

	/**
	 * Callbacks for cell buttons. onRenewButtonCellView is called when a product's cell is
	 * rebuilt, and its result is taken as whether the new cell should show a running download.
	 */
	public interface PurchaseButtonPressedListener
	{
		public void onPurchaseButtonPressed(PurchaseItem purchaseItem);

		public void onDownloadOrDeleteButtonPressed(PurchaseItem purchaseItem, View cellView);

		public void onUnpricedButtonPressed();

		public boolean onRenewButtonCellView(PurchaseItem purchaseItem, View cellView);
	}

	private PurchaseButtonPressedListener mPurchasedButtonPressedListener;

	public PurchaseListAdapter(Context context, PurchaseButtonPressedListener listener)
	{
		mContext = context;
		// The order here defines row order and the index pairing with the name list and the iOS
		// list below. Adding a product means adding it to all three lists at the same position.
		mArrayOfProductIDs.add(PRODUCT_UNITALL);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_all));

		mArrayOfProductIDs.add(PRODUCT_UNIT1);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u1));
		mArrayOfProductIDs.add(PRODUCT_UNIT2);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u2));
		mArrayOfProductIDs.add(PRODUCT_UNIT3);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u3));
		mArrayOfProductIDs.add(PRODUCT_UNIT4);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u4));
		mArrayOfProductIDs.add(PRODUCT_UNIT5);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u5));
		mArrayOfProductIDs.add(PRODUCT_UNIT6);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u6));
		mArrayOfProductIDs.add(PRODUCT_UNIT7);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u7));
		mArrayOfProductIDs.add(PRODUCT_UNIT8);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u8));
		mArrayOfProductIDs.add(PRODUCT_UNIT9);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u9));
		mArrayOfProductIDs.add(PRODUCT_UNIT10);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u10));
		mArrayOfProductIDs.add(PRODUCT_UNIT11);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u11));
		mArrayOfProductIDs.add(PRODUCT_UNIT12);
		mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u12));

		// Thirteen entries, matching the thirteen product IDs above by position; the first pairs
		// with PRODUCT_UNITALL.
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188076");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188083");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188090");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188106");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188113");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188120");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188137");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188144");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188151");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188168");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188175");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188182");
		mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapan.4719180188199");

		mPurchasedButtonPressedListener = listener;
	}

	// -----------------------------
	// Public Methods
	//

	public String getiOSProductID(String productID)
	{
		// Linear case-insensitive search for productID; the matching index selects the entry in
		// the iOS list, and unknown IDs return null.
		for (int k = 0; k < mArrayOfProductIDs.size(); k++)
		{
			String eachProductID = mArrayOfProductIDs.get(k);
			if (eachProductID.compareToIgnoreCase(productID) == 0)
			{
				String iOSProductID = mArrayOfiOSProductIDs.get(k);
				return iOSProductID;
			}
		}

		return null;
	}

	public String getProductName(String productID)
	{
		// Same index lookup as getiOSProductID, but into the display names.
		for (int k = 0; k < mArrayOfProductIDs.size(); k++)
		{
			String eachProductID = mArrayOfProductIDs.get(k);
			if (eachProductID.compareToIgnoreCase(productID) == 0)
			{
				String productName = mArrayOfProductNames.get(k);
				return productName;
			}
		}

		return null;
	}

	public View getProductView(String productID)
	{
		return mMapOfViews.get(productID);
	}

	public void addPurchaseItem(String productID, PurchaseItem aPurchaseItem)
	{
		mMapOfPurchaseItems.put(productID, aPurchaseItem);
	}

	public PurchaseItem getPurchaseItem(String productID)
	{
		return mMapOfPurchaseItems.get(productID);
	}

	public ArrayList<String> getArrayOfProductIDs()
	{
		// Returns the internal list itself, so changes made by the caller change the adapter's
		// rows.
		return mArrayOfProductIDs;
	}

	public ArrayList<String> getArrayOfUnitProductIDs()
	{
	    ArrayList<String> arrayOfResults = new ArrayList<String>();
		// Starts at 1 to leave out the bundle entry at index 0, returning units 1 to 12 in a new
		// list.
		for (int k = 1; k < mArrayOfProductIDs.size(); k++)
		{
			String eachProductID = mArrayOfProductIDs.get(k);
			arrayOfResults.add(eachProductID);
	    }
		
		return arrayOfResults;
	}
	
	// -----------------------------
	// Interface Implements: BaseAdapter

	@Override
	public int getCount()
	{
		// One row per product, including the bundle row.
		return mArrayOfProductIDs.size();
	}

	@Override
	public PurchaseItem getItem(int position)
	{
		String productID = mArrayOfProductIDs.get(position);
		if (productID == null)
			return null;

		// Null until a PurchaseItem has been added for this row's product.
		return mMapOfPurchaseItems.get(productID);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh cell is inflated on every call and convertView is not reused, so each returned
		// view is new and mMapOfViews always holds the newest one.
		final View rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_purchase_cell, parent, false);
		
		// TextView
		TextView textView = (TextView) rootView.findViewById(R.id.textview_item_name);
		textView.setText(mArrayOfProductNames.get(position));

		// ProgressBar
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_downloading);
		
		//-------------------------------------
		// Button and Text
		//
		final Button btnPrice = (Button) rootView.findViewById(R.id.button_price);

		// Get PurchaseItem
		PurchaseItem purchaseItem = getItem(position);
		if (purchaseItem != null)
		{
			boolean bNewCellViewIsDownloading = false;
			// Runs only when a cell for this product was built before: the listener gets a chance
			// to move state onto the new cell before the old view is replaced in the map.
			if (mMapOfViews.containsKey(purchaseItem.mProductID) == true && mPurchasedButtonPressedListener != null)
				bNewCellViewIsDownloading = mPurchasedButtonPressedListener.onRenewButtonCellView(purchaseItem, rootView);

			// Put view back to our map
			mMapOfViews.put(purchaseItem.mProductID, rootView);

			// Download mode: the bundle row hides its button, and unit rows show Delete when the
			// video file exists, otherwise Download or Cancel download.
			if (TestModeConstants.TEST_INAPP == false)
			{
				if (purchaseItem.mProductID.compareToIgnoreCase(PRODUCT_UNITALL) == 0)		// 綁定
					btnPrice.setVisibility(View.INVISIBLE);
				else
				{
					// Check file
					String filename = purchaseItem.mProductID.substring(purchaseItem.mProductID.lastIndexOf(".") + 1);
					// The video path is the app storage path, then the product ID's text after the
					// last dot, then .mp4; for an ID a.b.c.X the file is X.mp4 in that folder.
					String fullFilename = String.format("%s%s.mp4", StorageHelper.getAppStoragePath(mContext), filename);
					String strButtonText = null;
					if (FileUtility.isFileExist(fullFilename) == true)						
					{
				    	strButtonText = mContext.getResources().getString(R.string.delete);
				    	btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.purchase_bkgnd_delete));
					}
					else
					{
						// A download counts as running if the new cell's progress bar is visible
						// or the listener reported one from onRenewButtonCellView.
						if (progressBar.getVisibility() == View.VISIBLE || bNewCellViewIsDownloading == true)
					    	strButtonText = mContext.getResources().getString(R.string.cancel_download);
						else
					    	strButtonText = mContext.getResources().getString(R.string.download);
					    btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.purchase_bkgnd_download));
					}
					
					// Button text
					btnPrice.setText(strButtonText);
				}

			}
			else
			{
				// Show the price
				if (purchaseItem.mSkuDetails != null)
				{
					// Purchase mode shows the store price, cutting a trailing .00, so 30.00 is
					// shown as 30. Without SKU details the button keeps its layout defaults.
					String strButtonText = purchaseItem.mSkuDetails.getPrice();
		
					// Drop ".00"
					if (strButtonText.substring(strButtonText.length() - 3).equalsIgnoreCase(".00") == true)
						strButtonText = strButtonText.substring(0, strButtonText.length() - 3);

					// Button text
					btnPrice.setText(strButtonText);
					btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.black));
				}
			}
		}

		// Set button tag and listener
		btnPrice.setTag(purchaseItem);
		// The tag, which may be null, is read back at click time, so each press goes out with the
		// item this cell was built with; a null item goes to onUnpricedButtonPressed.
		btnPrice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PurchaseItem purchaseItem = (PurchaseItem) btnPrice.getTag();
				if (purchaseItem != null)
				{
					// Same mode switch as in the cell setup: download mode passes the item and the
					// cell view, while purchase mode passes only the item.
					if (TestModeConstants.TEST_INAPP == false)
					{
						if (mPurchasedButtonPressedListener != null)
							mPurchasedButtonPressedListener.onDownloadOrDeleteButtonPressed(purchaseItem, rootView);
					}
					else
					{
						if (mPurchasedButtonPressedListener != null)
							mPurchasedButtonPressedListener.onPurchaseButtonPressed(purchaseItem);
					}
				}
				else
				{
					if (mPurchasedButtonPressedListener != null)
						mPurchasedButtonPressedListener.onUnpricedButtonPressed();
				}
			}
		});

		return rootView;
	}
}
