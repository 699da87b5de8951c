/*
 * Records which product IDs the app treats as purchased, as a list shared through one static
 * instance and stored in a file with Java serialization. loadProductIDsFromFile sets the archive
 * file and replaces the list. addProductID, removeProductID and isProductPurchased compare IDs
 * case-insensitively and only change memory. saveProductIDsToFile must be called separately, and
 * it writes only after add or remove has changed the list.
 */
package tw.com.ralvotra.minnajapan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class PurchasedProductHelper
{
	private static PurchasedProductHelper _sharedInstance = new PurchasedProductHelper();

	// -----------------------------
	// Member
	private String mArchiveFilename = null;
	private ArrayList<String> mArrayOfProductIDs = new ArrayList<String>();
	private boolean mIsModified = false;

	public static PurchasedProductHelper getSharedInstance()
	{
		return _sharedInstance;
	}

	public boolean loadProductIDsFromFile(String fullFilename)
	{
		boolean bRet = false;
		mArchiveFilename = new String(fullFilename);
		// The list is cleared before reading, so a missing or unreadable file leaves an empty list
		// rather than the earlier one.
		mArrayOfProductIDs.clear();

		if (FileUtility.isFileExist(fullFilename) == false)
			bRet = false;
		else
		{
			FileInputStream fs;
			try
			{
				fs = new FileInputStream(fullFilename);
				ObjectInputStream is = new ObjectInputStream(fs);
				try
				{
					// The cast is unchecked, so the file must hold an ArrayList of String.
					mArrayOfProductIDs = (ArrayList<String>) is.readObject();
					bRet = true;
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} finally
				{
					is.close();
				}
			} catch (StreamCorruptedException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		return bRet;
	}

	public boolean saveProductIDsToFile()
	{
		boolean bRet = false;

		// Returns false without writing when loadProductIDsFromFile has not set an archive name,
		// or when addProductID or removeProductID has not flagged a change.
		if (mArchiveFilename == null || mArchiveFilename.length() == 0 || mIsModified == false || mArrayOfProductIDs == null)
		{
			return bRet;
		}
		else
		{
			bRet = false;
			try
			{
				FileOutputStream fs = new FileOutputStream(mArchiveFilename);
				ObjectOutputStream os = new ObjectOutputStream(fs);
				os.writeObject(mArrayOfProductIDs);
				os.close();
				bRet = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return bRet;
	}

	// -----------------------------
	// Public Methods

	public boolean addProductID(String productID)
	{
		// Returns false without any change when an ID equal ignoring case is already present, so
		// adding never creates a case-insensitive duplicate.
		for (String eachDownloadedID : mArrayOfProductIDs)
		{
			if (eachDownloadedID.compareToIgnoreCase(productID) == 0)
				return false;
		}

		// Add a new one
		mArrayOfProductIDs.add(productID);
		mIsModified = true;

		return true;
	}

	public boolean removeProductID(String productID)
	{
		for (int k = 0; k < mArrayOfProductIDs.size(); k++)
		{
			String eachDownloadedID = mArrayOfProductIDs.get(k);
			if (eachDownloadedID.compareToIgnoreCase(productID) == 0)
			{
				// Removes only the first match; the return ends the loop before the index shift
				// caused by remove can matter.
				mArrayOfProductIDs.remove(k);
				mIsModified = true;
				return true;
			}
		}

		return false;
	}

	public boolean isProductPurchased(String productID)
	{
		for (String eachDownloadedID : mArrayOfProductIDs)
		{
			if (eachDownloadedID.compareToIgnoreCase(productID) == 0)
				return true;
		}

		return false;
	}
}
