/*
 * Lists video units for sale, buys them through Google Play in-app billing, and downloads or
 * deletes each bought unit's .mp4 file in app storage. onCreateView connects the list adapter's
 * button callbacks to this fragment and starts billing setup. When setup succeeds, it queries the
 * inventory, so the adapter learns prices and owned products, and owned IDs are recorded through
 * PurchasedProductHelper. A purchase starts with launchPurchaseFlow, comes back through
 * onActivityResult to the billing helper, and ends in onPurchaseFinished. Downloads run as
 * DownloadContentFileAsyncTask instances kept in mDownloadContentTasks; each writes to a name
 * ending in .mp4_ and renames it to .mp4 once complete. All tasks are cancelled when the view is
 * destroyed.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import tw.com.ralvotra.utility.FileUtility;

public class PurchaseFragment extends Fragment
{
	private static final String 	TAG = "PurchaseFragment";
	/**
	 * Passed to launchPurchaseFlow; onActivityResult hands the billing helper only the results
	 * that carry this code.
	 */
	private static final int REQUESTCODE_IN_PURCHASING = 1002;
	
	private ListView mListView;
	private PurchaseListAdapter mListAdapter;
	
	/**
	 * Created in onCreateView and given to the adapter, which calls it for the price, download,
	 * delete and cell-renewal events of each row.
	 */
	private PurchaseListAdapter.PurchaseButtonPressedListener mPurchaseButtonPressedListener;
	
	/**
	 * Billing helper, created and set up in onCreateView, then disposed and set to null in
	 * onDestroyView; the purchase button handler and onActivityResult go through it.
	 */
	private IabHelper mHelper;
	
	/**
	 * Result codes returned by doInBackground and mapped to messages in onPostExecute;
	 * doInBackground itself produces DOWNLOAD_OK, DOWNLOAD_HTTP_REQUEST_FAILURE,
	 * DOWNLOAD_HTTP_REQUEST_CONTENT_EMPTY and DOWNLOAD_RENAME_FAILURE.
	 */
	private static int DOWNLOAD_OK = 0;
	private static int DOWNLOAD_HTTP_REQUEST_FAILURE = 1;
	private static int DOWNLOAD_HTTP_REQUEST_CONTENT_EMPTY = 2;
	private static int DOWNLOAD_HTTP_REQUEST_CANCEL = 3;
	private static int DOWNLOAD_FILE_NOT_FOUND = 4;
	private static int DOWNLOAD_BAD_CONTENT_FORMAT = 5;
	private static int DOWNLOAD_BAD_ZIPPED_FILE = 6;
	private static int DOWNLOAD_RENAME_FAILURE = 7;

	/**
	 * Becomes true only when onIabSetupFinished reports success; it is cleared to false just
	 * before each setup starts.
	 */
	private boolean mIsGooglePlayAvailable = false;
	
	/**
	 * Running downloads, searched by product ID in getContentDownloadingTask; tasks take
	 * themselves out in onPostExecute or onCancelled, both on the UI thread.
	 */
	private ArrayList<DownloadContentFileAsyncTask> mDownloadContentTasks = new ArrayList<DownloadContentFileAsyncTask>();

	public PurchaseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        this.mListView = (ListView)rootView.findViewById(R.id.listview1);
        
		// set callback methods
		mPurchaseButtonPressedListener = new PurchaseListAdapter.PurchaseButtonPressedListener()
		{
			@Override
			public void onPurchaseButtonPressed(PurchaseItem aPurchaseItem)
			{
				// Rows without a product ID are ignored, so no purchase flow starts for them.
				if (aPurchaseItem != null && aPurchaseItem.mProductID != null)
				{
					try
					{
						// The outcome reaches the listener below only after onActivityResult
						// passes the returned intent to mHelper.handleActivityResult.
						PurchaseFragment.this.mHelper.launchPurchaseFlow(PurchaseFragment.this.getActivity(), aPurchaseItem.mProductID,
                                PurchaseFragment.REQUESTCODE_IN_PURCHASING, new IabHelper.OnIabPurchaseFinishedListener()
                        {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                PurchaseFragment.this.onPurchaseFinished(result, info);
                            }
                        });
					}
					catch (IllegalStateException ex)
					{
						// Raised when the helper cannot start a flow at this moment; the user is
						// asked to wait and can press again, and nothing else changes.
						ex.printStackTrace();
                        Toast.makeText(PurchaseFragment.this.getActivity(), getResources().getString(R.string.msg_please_wait), Toast.LENGTH_SHORT).show();

					}
				}
			}
			
			@Override
			public void onUnpricedButtonPressed() {
                // Only informs the user; nothing is bought or downloaded for such a row.
                PurchaseFragment.this.showAlertMessage(getResources().getString(R.string.msg_cannot_purchase_or_download));
			}

			// Called with a new view for a product's row; a running download for that product is
			// re-pointed to it, so progress and button updates reach the visible row. The result
			// is true only when such a task exists.
			@Override
			public boolean onRenewButtonCellView(PurchaseItem aPurchaseItem, View aCellView) {
				boolean bResult = false;
			
				DownloadContentFileAsyncTask downloadingTask = getContentDownloadingTask(aPurchaseItem.mProductID);
				if (downloadingTask != null) {
					bResult = true;
					downloadingTask.associateWithCellView(aCellView);
				}
				
				return bResult;
			}

			@Override
			public void onDownloadOrDeleteButtonPressed(PurchaseItem aPurchaseItem, final View aCellView) {
				final View rootView = aCellView;  // for anonymous class to access
			
				String productID = aPurchaseItem.mProductID;
				// The text after the last dot becomes the file's base name, e.g. x.y.unit5 gives
				// unit5; an ID without a dot is used whole, because lastIndexOf returns -1 and
				// -1+1 is 0.
				final String lastComponent = productID.substring(productID.lastIndexOf(".")+1);  // for anonymous class to access
				// Only the finished .mp4 counts here; a partial download still has the .mp4_ name,
				// so its row takes the download branch below.
				final String contentFile = String.format("%s%s.mp4",
						StorageHelper.getAppStoragePath(PurchaseFragment.this.getActivity()), lastComponent);
						// for anonymous class to access
				
				if (FileUtility.isFileExist(contentFile)) {  // to delete
					// An existing file means the button currently acts as Delete, so a
					// confirmation naming the unit is shown first.
					String unitName = mListAdapter.getProductName(productID);
					String confirmMsg = String.format(
							getResources().getString(R.string.msg_confirm_for_deleting_unit),
							unitName);
					AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseFragment.this.getActivity());
        			builder.setMessage(confirmMsg);
        			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					// Runs only when OK is pressed; the row's button is then turned back
        					// into a Download button with the download colour.
        					FileUtility.deleteFile(contentFile);
        					dialog.dismiss();
        					
        					Button btnPrice = (Button)rootView.findViewById(R.id.button_price);
        					if (btnPrice != null) {
        						btnPrice.setText(getResources().getString(R.string.download));
								btnPrice.setBackgroundColor(getActivity().getResources().getColor(R.color.purchase_bkgnd_download));
        					}
        					
        				}
        			});
        			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			});
        			builder.show();
				}
				else {  // to download
					// Starts a download for this product, or cancels the one already running for
					// it.
					PurchaseFragment.this.downloadContentFile(aPurchaseItem, aCellView);				
				}
			}
		};
		
		// setup list view items
		mListAdapter = new PurchaseListAdapter(PurchaseFragment.this.getActivity(), mPurchaseButtonPressedListener);
		mListView.setAdapter(mListAdapter);

        // setup in-app purchasing facility
        String base64EncodedPublicKey = getActivity().getString(R.string.app_public_key);

        // Cleared before setup, so nothing sees billing as available until the setup callback
        // reports success.
        mIsGooglePlayAvailable = false;
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    // On failure no inventory query runs, so the adapter receives no store items
                    // or ownership data from this fragment.
                    showAlertMessage(getResources().getString(R.string.msg_no_google_account));
                    mIsGooglePlayAvailable = false;
                }
                else {  // Hooray, IAB is fully set up!

                    mIsGooglePlayAvailable = true;

                    // The adapter supplies the IDs to look up; the first argument asks for item
                    // details too, which the loop reads through getSkuDetails.
                    final ArrayList<String> arrayOfProductIDs = mListAdapter.getArrayOfProductIDs();
                    mHelper.queryInventoryAsync(true,
                            arrayOfProductIDs,
                            new IabHelper.QueryInventoryFinishedListener() {
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    if (result.isFailure()) {
                                        Log.d(TAG, "Failed to query inventory: " + result);
                                    } else {
                                        boolean bAllUnitsPurchased = false;
                                        PurchasedProductHelper sharedPurchasedProductHelper = PurchasedProductHelper.getSharedInstance();
                                        boolean bPurchasedProductsChanged = false;

                                        for (String productID : arrayOfProductIDs) {
                                            // Lookups in the inventory use the lowercase ID, while
                                            // the adapter and PurchasedProductHelper get the ID
                                            // exactly as the adapter listed it. A product with no
                                            // details from the store gets no PurchaseItem here.
                                            SkuDetails skuDetails = inv.getSkuDetails(productID.toLowerCase());
                                            if (skuDetails != null) {
                                                boolean isPurchased = inv.hasPurchase(productID.toLowerCase());
                                                // Owning the all-units product is noted here and
                                                // applied to every unit after the loop.
                                                if (isPurchased && 0 == productID.compareToIgnoreCase(PurchaseListAdapter.PRODUCT_UNITALL)) {
                                                    bAllUnitsPurchased = true;
                                                }
                                                PurchaseItem item = new PurchaseItem(productID, skuDetails, isPurchased);
                                                mListAdapter.addPurchaseItem(productID, item);  // add this purchase item

                                                if (isPurchased) {
                                                    // A true result from addProductID is taken as a
                                                    // change, and only a change triggers the file write
                                                    // below.
                                                    if (sharedPurchasedProductHelper.addProductID(productID)) {
                                                        bPurchasedProductsChanged = true;
                                                    }
                                                }
                                            }
                                        }   // for loop

                                        // Every unit is marked owned, including units the store
                                        // returned no details for; those receive an item with null
                                        // details.
                                        if (bAllUnitsPurchased) {
                                            ArrayList<String> arrayOfIDs = mListAdapter.getArrayOfUnitProductIDs();
                                            for (String eachID : arrayOfIDs) {
                                                PurchaseItem eachItem = mListAdapter.getPurchaseItem(eachID);
                                                if (eachItem == null) {
                                                    eachItem = new PurchaseItem(eachID, null, true);
                                                    mListAdapter.addPurchaseItem(eachID, eachItem);
                                                }
                                                else {
                                                    eachItem.mIsPurchased = true;
                                                }

                                                if (sharedPurchasedProductHelper.addProductID(eachID)) {
                                                    bPurchasedProductsChanged = true;
                                                }
                                            }
                                        }

                                        if (bPurchasedProductsChanged) {  // write down purchased items' productID
                                            sharedPurchasedProductHelper.saveProductIDsToFile();
                                        }

                                        // Redraws the list once, after all items and flags are in
                                        // place.
                                        PurchaseFragment.this.mListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                }
            }
        });


        return rootView;
    }
	
	@Override
	public void onDestroyView() {
        super.onDestroyView();

        // Downloads are cancelled before the helper is released; each one's onCancelled later
        // takes it out of mDownloadContentTasks.
        cancelAllDownloadingTasks();

		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When there is no result data, the billing helper is not consulted and the superclass
        // handles the result.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (REQUESTCODE_IN_PURCHASING == requestCode) {
            if (mHelper.handleActivityResult(requestCode, resultCode, data) == false) {  // Pass on the activity result to helper for handling
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	// Callback for when a purchase is finished
    private void onPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        // Any failure returns here, so nothing is marked as bought or saved.
        if (result.isFailure()) {
            if (-1005 != result.getResponse()) {  // not cancelled by the user
                String errorMsg = getResources().getString(R.string.msg_purchasing_error) + result;
                showAlertMessage(errorMsg);
            }
            return;
        }

        PurchasedProductHelper sharedPurchasedProductHelper = PurchasedProductHelper.getSharedInstance();

		String skuID = purchase.getSku();
		// The SKU from the store is used as given; if the adapter has no item under it, nothing is
		// updated or saved.
		PurchaseItem purchaseItem = mListAdapter.getPurchaseItem(skuID);
		if (purchaseItem != null) {  // found
			purchaseItem.mIsPurchased = true;
						
            if(0 == skuID.compareToIgnoreCase(PurchaseListAdapter.PRODUCT_UNITALL)) {  // 購買全集
                // Buying all units cancels running downloads, marks every unit owned and stores
                // it, then sets each visible row's button to Delete or Download depending on
                // whether its .mp4 already exists.
                this.cancelAllDownloadingTasks();

				ArrayList<String> arrayOfIDs = mListAdapter.getArrayOfUnitProductIDs();
				for (String eachID : arrayOfIDs) {
					PurchaseItem eachItem = mListAdapter.getPurchaseItem(eachID);
                    if (eachItem == null) {
                        eachItem = new PurchaseItem(eachID, null, true);
                        mListAdapter.addPurchaseItem(eachID, eachItem);
                    }
                    else {
                        eachItem.mIsPurchased = true;
                    }

                    // The return value is not needed here, because the file is saved
                    // unconditionally after this branch.
                    sharedPurchasedProductHelper.addProductID(eachID);

					// update buttons
					View rootView = mListAdapter.getProductView(eachID);
					// When the adapter has no view for a unit, only the stored state changes for
					// it.
					if (rootView != null) {
						Button btnPrice = (Button)rootView.findViewById(R.id.button_price);
						if (btnPrice != null) {
							String lastComponent = eachID.substring(eachID.lastIndexOf(".")+1);
							String contentFile = String.format("%s%s.mp4",
									StorageHelper.getAppStoragePath(PurchaseFragment.this.getActivity()), lastComponent);
																			
							if (FileUtility.isFileExist(contentFile)) {
								btnPrice.setText(getResources().getString(R.string.delete));
								btnPrice.setBackgroundColor(getResources().getColor(R.color.purchase_bkgnd_delete));
							}
							else {
								btnPrice.setText(getResources().getString(R.string.download));
								btnPrice.setBackgroundColor(getResources().getColor(R.color.purchase_bkgnd_download));
							}
						}
					}
				}
			
				// hide buy all button
				View rootView = mListAdapter.getProductView(PurchaseListAdapter.PRODUCT_UNITALL);
				if (rootView != null) {
					Button btnPrice = (Button)rootView.findViewById(R.id.button_price);				
					if (btnPrice != null) {
						// INVISIBLE hides the button but keeps its space in the row layout.
						btnPrice.setVisibility(View.INVISIBLE);
					}
				}
			}
			else {  // 購買單集
				// change the text in Confirm buttons
				View rootView = mListAdapter.getProductView(purchaseItem.mProductID);
				if (rootView != null) {
					Button btnPrice = (Button)rootView.findViewById(R.id.button_price);
					if (btnPrice != null) {
						// A single unit just bought has no file yet, so its button becomes
						// Download.
						btnPrice.setText(getResources().getString(R.string.download));
						btnPrice.setBackgroundColor(getResources().getColor(R.color.purchase_bkgnd_download));
					}
				}

                sharedPurchasedProductHelper.addProductID(purchaseItem.mProductID);
            }

            // Reached only when the bought SKU matched an adapter item.
            sharedPurchasedProductHelper.saveProductIDsToFile();
		}
    }
	
	private void showAlertMessage(String alertMessage) {
		// Builds a dialog whose only button, OK, just closes it; errors and notices across the
		// fragment use it.
		AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseFragment.this.getActivity());
		
		builder.setMessage(alertMessage);
		builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        AlertDialog ad = builder.create();
        ad.show();		
	}
	
	private void downloadContentFile(PurchaseItem aPurchaseItem, View aCellView) {
		// May be null; every later use of the button checks for that.
		Button btnPrice = (Button)aCellView.findViewById(R.id.button_price);
	
    	DownloadContentFileAsyncTask downloadingTask = getContentDownloadingTask(aPurchaseItem.mProductID);
        if (downloadingTask != null) {  // Is this task in progress? Cancel it!
        	// The task is taken out of the list at once, so the next press starts a fresh
        	// download; the removal in its onCancelled then finds nothing.
        	downloadingTask.cancel(true);
            this.mDownloadContentTasks.remove(downloadingTask);
            	
            if (btnPrice != null) {
            	btnPrice.setText(getResources().getString(R.string.download));
            }
        }
        else
        {
        	// The download URL is built from the last component of the matching iOS product ID,
        	// put into the url_download_content_file format string; with no such ID, the press
        	// does nothing.
        	String iOSProductID = this.mListAdapter.getiOSProductID(aPurchaseItem.mProductID);
        	if (iOSProductID != null) {
				String iOSLastComponent = iOSProductID.substring(iOSProductID.lastIndexOf(".")+1);
				String downloadUrl = String.format(this.getResources().getString(R.string.url_download_content_file), iOSLastComponent);
			
				String lastComponent = aPurchaseItem.mProductID.substring(aPurchaseItem.mProductID.lastIndexOf(".")+1);
				// Downloads into name.mp4_; doInBackground drops the trailing underscore once the
				// file is complete, and the size already on disk sets where the download resumes.
				String contentFile = String.format("%s%s.mp4_",
						StorageHelper.getAppStoragePath(this.getActivity()), lastComponent);

				// download the file
				DownloadContentFileAsyncTask aDownloadTask = new DownloadContentFileAsyncTask(this.getActivity(), aCellView, aPurchaseItem);
                // THREAD_POOL_EXECUTOR lets downloads for several products run at the same time
                // instead of one after another on AsyncTask's serial default.
                aDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String []{downloadUrl, contentFile});
                // Added on the UI thread; the task's own removal also runs on the UI thread, after
                // doInBackground, so it cannot come before this add.
                this.mDownloadContentTasks.add(aDownloadTask);

	            if (btnPrice != null) {
	            	btnPrice.setText(getResources().getString(R.string.cancel_download));
	            }
			}
		}
	}
	
	/**
	 * Extracts zipFileName into a folder next to it, named by FileUtility.getPureFilename. Returns
	 * false if the zip is missing, the folder cannot be created, or any entry fails to read or
	 * write; returns true only after every entry has been written.
	 */
	public boolean unzipZippedFile(String zipFileName) {		
		boolean ret = false;
		
		// To check if zipFileName exists
		if (!FileUtility.isFileExist(zipFileName)) {
			return ret;
		}
		else {  // To unzip the file to the same folder
			final int BUFFER_SIZE = 4096;
			
			String pathName = FileUtility.getPath(zipFileName);
			String pureFilename = FileUtility.getPureFilename(zipFileName);
			String unzipFolder = String.format("%s/%s/", pathName, pureFilename);
			
			if (!FileUtility.isDirectoryExist(unzipFolder)) {
				File aFile = new File(unzipFolder);
				if (false == aFile.mkdirs()) {
					return false;
				}
			}
			
			BufferedOutputStream out = null;
			ZipInputStream in = null;
			try {
				in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
				// The trailing separator makes the prefix test exact, so a sibling folder such as
				// .../a2/ does not pass as being inside .../a/.
				String canonicalUnzipFolder = new File(unzipFolder).getCanonicalPath() + File.separator;
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
			          int count;
			          String entryName = entry.getName();
			          byte data[] = new byte[BUFFER_SIZE];
			          
			          String outFilename = unzipFolder + entryName;
			          // The canonical path resolves .. components, so an entry such as ../x lands
			          // outside the folder and stops the extraction with a false result.
			          if (!new File(outFilename).getCanonicalPath().startsWith(canonicalUnzipFolder)) {
			            throw new IOException("Zip entry outside of target folder: " + entryName);
			          }
	
			          // Each entry's stream is closed before the next; on an exception the open
			          // one is closed in finally.
			          out = new BufferedOutputStream(new FileOutputStream(outFilename), BUFFER_SIZE);
			          while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
			            out.write(data, 0, count);
			          }
			          out.flush();
			          out.close();
			        }  // while
			        
			        // Set only after the loop has finished every entry without an exception.
			        ret = true;
			}
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			finally {
				// Streams are closed separately, so a failure closing one still lets the other
				// close.
				try {
					if(out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(in != null)
						in.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
			
		}
		
		return ret;
	}
	
	/**
	 * A linear, case-insensitive search that returns the first task for the product, or null if
	 * none matches.
	 */
	private DownloadContentFileAsyncTask getContentDownloadingTask(String productID) {
		DownloadContentFileAsyncTask ret = null;
	
		Iterator<DownloadContentFileAsyncTask> iterator = this.mDownloadContentTasks.iterator();
		while(iterator.hasNext()) {
			DownloadContentFileAsyncTask task = iterator.next();
			if (task.getProductID().equalsIgnoreCase(productID)) {
				ret = task;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Tasks are only asked to cancel here; each removes itself later in onCancelled, so the list
	 * does not change during this loop.
	 */
	private void cancelAllDownloadingTasks() {
		for (DownloadContentFileAsyncTask task : this.mDownloadContentTasks) {
			task.cancel(true);
		}
	}

    // uses background thread to download the content file
    public class DownloadContentFileAsyncTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Used for the Delete colour after a successful download.
         */
        private Context mContext;
    	private View mCellView;  // will be renewed when it is gone
    	private PurchaseItem mPurchaseItem;

        public DownloadContentFileAsyncTask(Context aContext, View aCellView, PurchaseItem aPurchaseItem) {
            this.mContext = aContext;
            this.mCellView = aCellView;
            this.mPurchaseItem = aPurchaseItem;
        }        
        
        public void associateWithCellView(View aCellView) {
        	this.mCellView = aCellView;
        }
        
        /**
         * Null when the task has no item.
         */
        public String getProductID() {
        	return this.mPurchaseItem == null ? null : this.mPurchaseItem.mProductID;
        }

        @Override
        protected void onPreExecute() {
            // The bar's maximum of 100 matches the percentages sent from doInBackground.
            ProgressBar progressView = (ProgressBar)mCellView.findViewById(R.id.progress_downloading);
            if (progressView != null) {
            	progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
                progressView.setMax(100);
            }        	
        }

        @Override
        protected Integer doInBackground(String... sUrl) {
        	// A new client for each download, closed in the finally block whatever the outcome.
        	AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
            HttpGet getRequest = new HttpGet(sUrl[0]);
            // sUrl[0] is the URL and sUrl[1] is the .mp4_ destination passed by
            // downloadContentFile.
            String destFile = sUrl[1];
	        int iResult = DOWNLOAD_OK;
	        try {
	        	File aFile = new File(destFile);  // destFile is a full filename
	        	// File.length() is 0 for a file that does not exist, so a first download asks for
	        	// bytes=0-, the whole file.
	        	long fileLengthReady = aFile.length();  // max 2**63-1 bytes
	        		
	        	// Asking for "bytes=N-" lets a server that supports ranges answer 206 with only
	        	// the remaining bytes; a 200 reply carries the whole body (the server ignored the
	        	// range), so the file is then written afresh instead of appended to.
	        	getRequest.addHeader("Range", "bytes=" + String.valueOf(fileLengthReady) + "-");
	        	HttpResponse response = client.execute(getRequest);
	        	int status = response.getStatusLine().getStatusCode();

	        	if(status == 200 || status == 206)
	        	{
	        		HttpEntity entity = response.getEntity();
	        		if (entity == null) {
	        			// Nothing is written or renamed, so any partial file stays for a later
	        			// attempt.
	        			iResult = DOWNLOAD_HTTP_REQUEST_CONTENT_EMPTY;
	        		}
	        		else {
	                    long fileLengthMax = entity.getContentLength();
	                    if(status == 200) {  // the whole body: nothing on disk is kept
	                    	fileLengthReady = 0;
	                    }

	                    InputStream input = new BufferedInputStream(entity.getContent());
	
	                    OutputStream output = new FileOutputStream(destFile, status == 206);  // appending to a 206 reply only, destFile is a full filename
	
	                    byte data[] = new byte[1024];
	                    
						long total = fileLengthReady;  // accumulated length
						int count;
						boolean bSucceed = true;
	                    // The streams are closed in finally, so a read or write error leaves neither open.
	                    try {
		                    while ((count = input.read(data)) != -1) 
		                    {
								total += count;
								// Content length covers only this response's body, so the total size
								// is the bytes already on disk plus it. Example: 300 bytes on disk and
								// 700 to come give 100*1000/1000 = 100 at the end. The multiplication
								// is done in long, so 100 times a multi-gigabyte total does not wrap. A
								// reply of unknown length (-1, e.g. chunked) shows no progress.
								if(fileLengthMax > 0) {
									long percentage = (100 * total) / (fileLengthReady + fileLengthMax);  // int would be overflow
									publishProgress((int) (percentage));
								}

		                        // Checked after a chunk is read but before it is written, so a
		                        // cancel drops that chunk. The .mp4_ file keeps what was already
		                        // written, and a later download resumes from its length.
		                        if (isCancelled()) {
		                        	bSucceed = false;
		                        	// Ends the HTTP connection so the rest of the body is not
		                        	// transferred.
		                        	getRequest.abort();
		                        	break;
		                        }
	                        
		                        output.write(data, 0, count);
		                    }
		                    output.flush();
	                    } finally {
		                    output.close();
		                    input.close();
	                    }
	                    
	                    if(bSucceed) {
	                    	int len = destFile.length(); 
	                    	char lastCharacter = destFile.charAt(len-1);
	                    	boolean bRenamedSuccessfully = false;
	                    	// Only a name ending in '_' is renamed, e.g. .../unit5.mp4_ to
	                    	// .../unit5.mp4. With any other name, or if renameFile fails, the file
	                    	// is deleted and DOWNLOAD_RENAME_FAILURE is returned.
	                    	if('_' == lastCharacter) {
	                    		String newFullFilename = destFile.substring(0, len-1);
	                    		bRenamedSuccessfully = FileUtility.renameFile(destFile, newFullFilename);
	                    	}
	                    	
	                    	if(!bRenamedSuccessfully) {
	                    		FileUtility.deleteFile(destFile);
	                    		iResult = DOWNLOAD_RENAME_FAILURE;
	                    	}
	                    }
	        		}
	        	}
	        	else {
        			// A status other than 200 or 206 counts as failure unless the reply carries a
        			// Location header, which is then followed once.
        			Header [] headers = response.getHeaders("Location");
        			if((headers==null) || headers.length==0){
    	    			Log.e("Warning: ", "AndroidHttpClient request failure");
    	    			// 416 means the requested start lies at or past the end of the resource,
    	    			// e.g. a complete file that still has the .mp4_ name; deleting it makes
    	    			// the next attempt start from byte 0.
    	    			if (416 == status) {
    	    				if(FileUtility.isFileExist(destFile)) {
        	    				FileUtility.deleteFile(destFile);
    	    				}
    	    			}
        				
    	    			// Caught by the generic handler below, which returns
    	    			// DOWNLOAD_HTTP_REQUEST_FAILURE.
    	    			throw new Exception("AndroidHttpClient request failure");
    	    		}
    	    		else {
    	    			// follow the redirect manually
	    	    		String newURL=headers[headers.length-1].getValue();
					
						// Uses the last Location header, with the same Range start as before; if
						// this second reply is itself a redirect, it counts as failure.
						getRequest = new HttpGet(newURL);
    	    			getRequest.addHeader("Range", "bytes=" + String.valueOf(fileLengthReady) + "-");
    		        	response = client.execute(getRequest);
    		        	status = response.getStatusLine().getStatusCode();
    		        	if(status != 200 && status != 206) {
    		    			Log.e("Warning: ", "AndroidHttpClient redirect request failure");
    		    			if (416 == status) {
    		    				if(FileUtility.isFileExist(destFile)) {
    		    					FileUtility.deleteFile(destFile);
    		    				}
    		    			}
    		    			
    		    			throw new Exception("AndroidHttpClient request failure");
    		        	}
    		        	else {
    		        		HttpEntity entity = response.getEntity();
    		        		if (entity == null) {
    		        			iResult = DOWNLOAD_HTTP_REQUEST_CONTENT_EMPTY;
    		        		}
    		        		else {
    		                    // Handled like the direct reply above: 200 rewrites the file, 206
    		                    // appends to it, and progress is based on the bytes on disk plus
    		                    // this body's length.
    		                    long fileLengthMax = entity.getContentLength();
    		                    if(status == 200) {  // the whole body, as above
    		                    	fileLengthReady = 0;
    		                    }
    		
    		                    InputStream input = new BufferedInputStream(entity.getContent());
    		
    		                    OutputStream output = new FileOutputStream(destFile, status == 206);  // appending to a 206 reply only
    		
    		                    byte data[] = new byte[1024];
    		                    
    							long total = fileLengthReady;
    							int count;
    							boolean bSucceed = true;
    		                    try {
	    		                    while ((count = input.read(data)) != -1) 
	    		                    {
	    								total += count;
	    								if(fileLengthMax > 0) {
	    									long percentage = (100 * total) / (fileLengthReady + fileLengthMax);  // int would be overflow
	    									publishProgress((int) (percentage));
	    								}

	    		                        // Same cancel check as above: the chunk just read is
	    		                        // dropped and the partial file is kept.
	    		                        if (isCancelled()) {
	    		                        	bSucceed = false;
	    		                        	getRequest.abort();
	    		                        	break;
	    		                        }
    		                        
	    		                        output.write(data, 0, count);
	    		                    }
    		                    
	    		                    output.flush();
    		                    } finally {
	    		                    output.close();
	    		                    input.close();
    		                    }
    		                    
    		                    // A complete body is renamed from .mp4_ to .mp4 exactly as in the
    		                    // direct case.
    		                    if(bSucceed) {
    		                    	int len = destFile.length(); 
    		                    	char lastCharacter = destFile.charAt(len-1);
    		                    	boolean bRenamedSuccessfully = false;
    		                    	if('_' == lastCharacter) {
    		                    		String newFullFilename = destFile.substring(0, len-1);
    		                    		bRenamedSuccessfully = FileUtility.renameFile(destFile, newFullFilename);
    		                    	}
    		                    	
    		                    	if(!bRenamedSuccessfully) {
                                        FileUtility.deleteFile(destFile);
    		                    		iResult = DOWNLOAD_RENAME_FAILURE;
    		                    	}
    		                    }
    		        		}
    		        	}
	    			}
	        	}
	        }
	        catch (IOException e) {
                // Both exception kinds map to the same failure code; the message for it is shown
                // in onPostExecute.
                Log.e("Error: ", e.getMessage());
                iResult = DOWNLOAD_HTTP_REQUEST_FAILURE;
	        }
            catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                iResult = DOWNLOAD_HTTP_REQUEST_FAILURE;
            }
	        finally
	        {
		        client.close();
	        }
	        
	        // A cancelled run returns DOWNLOAD_OK here, but AsyncTask then calls onCancelled
	        // instead of onPostExecute, so no success message appears.
	        return iResult;
        }
        
        // Need to run on UI thread
        protected void onProgressUpdate(Integer... progress) {
            // mCellView may have been replaced through associateWithCellView, so progress goes to
            // the row currently showing this product.
            ProgressBar progressView = (ProgressBar)mCellView.findViewById(R.id.progress_downloading);
            if (progressView != null) {
            	progressView.setVisibility(View.VISIBLE);
            	progressView.setProgress(progress[0]);
            }
        }
        
        protected void onCancelled(Integer result) {
        	// Only hides the bar; when the cancel came from downloadContentFile, the button text
        	// was already reset there.
        	PurchaseFragment.this.mDownloadContentTasks.remove(this);

            ProgressBar progressView = (ProgressBar)mCellView.findViewById(R.id.progress_downloading);
            if (progressView != null) {
            	progressView.setVisibility(View.GONE);
            }
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	// Taken out first, so a press on the row from now on starts a new download instead of
        	// cancelling this one.
        	PurchaseFragment.this.mDownloadContentTasks.remove(this);

            ProgressBar progressView = (ProgressBar)mCellView.findViewById(R.id.progress_downloading);
            // All messages and button changes below happen only when the current row has a
            // progress bar.
            if (progressView != null) {
            	progressView.setVisibility(View.GONE);

            	String errorMessage = null;
            	int iResult = result;
            	// Only these four codes produce an error; any other code, DOWNLOAD_OK included,
            	// takes the success branch.
            	if(DOWNLOAD_HTTP_REQUEST_CONTENT_EMPTY == iResult) {
                    errorMessage = getResources().getString(R.string.msg_store_server_error);  // 店家主機出錯了
            	}
            	else if(DOWNLOAD_HTTP_REQUEST_FAILURE == iResult) {
                    errorMessage = getResources().getString(R.string.msg_fail_to_download_content_file);  // 無法下載影片內容檔案
            	}
            	else if(DOWNLOAD_BAD_ZIPPED_FILE == iResult) {
                    errorMessage = getResources().getString(R.string.msg_fail_to_unzip_content_file);  // 無法解開已下載的檔案
            	}
            	else if(DOWNLOAD_RENAME_FAILURE == iResult) {
                    errorMessage = getResources().getString(R.string.msg_fail_to_rename_content_file);  // 無法下載影片內容檔案
            	}
            	
            	if (errorMessage != null) {                    		
        			// Not cancellable, so it closes only through OK; the row's button then goes
        			// back to Download for another try.
        			new AlertDialog.Builder(PurchaseFragment.this.getActivity())
        			.setTitle(getResources().getString(R.string.app_name))
        			.setMessage(errorMessage)
        			.setCancelable(false)
			    	.setPositiveButton(R.string.ok,
			    		new DialogInterface.OnClickListener() {
			    	    	public void onClick(DialogInterface dialog, int whichButton) {
			    	    		dialog.dismiss();
			    	    	}
			    		}).show();
			    	
        			Button btnPrice = (Button)mCellView.findViewById(R.id.button_price);
        			if (btnPrice != null) {
        				btnPrice.setText(getResources().getString(R.string.download));
        			}
            	}
            	else {
            		// Success turns the button into Delete with the delete colour, matching the
            		// .mp4 check in onDownloadOrDeleteButtonPressed.
            		Button btnPrice = (Button)mCellView.findViewById(R.id.button_price);
        			if (btnPrice != null) {
        				btnPrice.setText(getResources().getString(R.string.delete));
        				btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.purchase_bkgnd_delete));        				
        			}
        			
            		// The message names the unit through the adapter's product name for this
            		// task's product ID.
            		String alertMsg = String.format(getResources().getString(R.string.msg_download_successfully),  // 成功下載
            				PurchaseFragment.this.mListAdapter.getProductName(this.mPurchaseItem.mProductID));
            		showAlertMessage(alertMsg);
            	}
            }
        }
    }

}
