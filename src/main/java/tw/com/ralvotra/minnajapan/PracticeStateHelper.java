/*
 * Keeps each unit's practice position in a map shared across the app through one static instance,
 * and stores it in a file with Java object serialization. loadPracticeStatesFromFile must run
 * first, because it records the file name that every later save writes to; before that,
 * setCurrentPos only updates memory. Each setCurrentPos call rewrites the whole file, and
 * getCurrentPos answers 0 for units never set.
 */
package tw.com.ralvotra.minnajapan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

import tw.com.ralvotra.utility.FileUtility;

public class PracticeStateHelper
{
	private static PracticeStateHelper _sharedInstance = new PracticeStateHelper();

	// -----------------------------
	// Member
	private String mFilenameForStates;
	private HashMap<String, Integer> mMapOfStates = new HashMap<String, Integer>();

	public static PracticeStateHelper getSharedInstance()
	{
		return _sharedInstance;
	}

	public boolean loadPracticeStatesFromFile(String fullFilename)
	{
		boolean bRet = false;
		// The name is kept even when the file is missing, so the first setCurrentPos creates the
		// file; the map keeps its previous contents whenever nothing is read.
		mFilenameForStates = new String(fullFilename);

		if (FileUtility.isFileExist(fullFilename) == false)
			bRet = false;
		else
		{
			FileInputStream fs;
			try
			{
				fs = new FileInputStream(fullFilename);
				try
				{
					ObjectInputStream is = new ObjectInputStream(fs);
					// Replaces the whole map with the file's contents; the cast is unchecked, so
					// the file must hold a HashMap of String to Integer.
					mMapOfStates = (HashMap<String, Integer>) is.readObject();
					bRet = true;
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} finally
				{
					// Closing the file stream also covers an object stream whose header failed.
					fs.close();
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

	public boolean savePracticeStatesToFile()
	{
		boolean bRet = false;

		if (mFilenameForStates == null || mFilenameForStates.length() == 0 || mMapOfStates == null)
		{
			return bRet;
		}
		else
		{
			bRet = false;
			try
			{
				// Overwrites any earlier file; bRet becomes true only after the object is written
				// and both streams close without error.
				FileOutputStream fs = new FileOutputStream(mFilenameForStates);
				try
				{
					ObjectOutputStream os = new ObjectOutputStream(fs);
					os.writeObject(mMapOfStates);
					os.close();
				} finally
				{
					fs.close();
				}
				bRet = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return bRet;
	}

	public void setCurrentPos(String unitName, int nPos)
	{
		if (mMapOfStates != null)
		{
			mMapOfStates.put(unitName, nPos);
			savePracticeStatesToFile();
		}
	}

	public int getCurrentPos(String unitName)
	{
		// Units with no stored position start at 0.
		int currentPos = 0;

		if (mMapOfStates != null)
		{
			Integer pos = mMapOfStates.get(unitName);
			if (pos != null)
				currentPos = pos;
		}

		return currentPos;
	}
}
