/*
 * Keeps per-unit vocabulary test progress, a current position and a correct-answer count, in one
 * string-keyed map that is saved to a file with Java object serialization. Call
 * loadVocTestStatesFromFile first: it records the filename that every later save writes to, and it
 * replaces the map with the stored one when that file exists. Each setter updates the map and then
 * calls the save method, which writes nothing until a filename has been recorded. Getters return 0
 * for any unit with no stored value. A shared instance is available through the static accessor,
 * but the constructor is also public.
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

// ------------------------------------------------------------
//      VocTestStateHelper 類
//      功能：
//              1. 讀取所有者的目前課程中單字測驗狀態
//              2. 提供取出、存回單字測驗狀態的功能
// ------------------------------------------------------------
public class VocTestStateHelper {
    /**
     * Created eagerly when the class loads, so the accessor never returns null.
     */
    private static VocTestStateHelper _sharedInstance = new VocTestStateHelper();
    public static VocTestStateHelper getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * Keys are "unit_N" for the position and "unit_N_correct" for the correct count, so both
     * values for one unit live side by side in this map.
     */
    private HashMap<String, Integer> mMapOfStates;
    /**
     * Set only by the load method; until then the save method does nothing.
     */
    private String mFilenameForVocStates;

    public VocTestStateHelper() {
        mMapOfStates = new HashMap<String, Integer>();
    }

    // ------------------------------------------------------------
    // Member Functions
    // ------------------------------------------------------------
    // ----------------------------------------------------------
    // [初始化] loadVocTestStatesFromFile()
    //      載入單字測驗狀態檔
    // ----------------------------------------------------------
    public boolean loadVocTestStatesFromFile(String fullFilename) {
        boolean bRet = false;
        // The name is stored before the existence check, so the first save creates the file even
        // when loading finds nothing.
        mFilenameForVocStates = new String(fullFilename);

        // A missing file returns false and leaves the map as it was, which is empty on first use.
        if (FileUtility.isFileExist(fullFilename) != true) {
            bRet = false;
        }
        else {
            // reading stream from a file
            FileInputStream fs;
            try {
                fs = new FileInputStream(fullFilename);
                try {
                    ObjectInputStream is = new ObjectInputStream(fs);
                    try {
                        // The whole map is replaced, so any entries set before loading are
                        // dropped.
                        mMapOfStates = (HashMap<String, Integer>) is.readObject();
                        // True is reached only after the object has been read in full.
                        bRet = true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Closing the file stream also covers an object stream whose header failed.
                    fs.close();
                }
            } catch (StreamCorruptedException e) {
                // StreamCorruptedException is a subclass of IOException, so it must be caught
                // first. Either failure leaves the old map in place and returns false.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public boolean saveVocTestStatesToFile() {
        boolean bRet = false;
        // The save runs only when a non-empty filename has been recorded and the map exists;
        // otherwise it returns false.
        if (mFilenameForVocStates != null && mFilenameForVocStates.length() != 0) {
            if (mMapOfStates != null) {
                bRet = false;
                try {
                    // Opening the output stream truncates the file, so every save rewrites the
                    // whole map.
                    FileOutputStream fs = new FileOutputStream(mFilenameForVocStates);
                    try {
                        ObjectOutputStream os = new ObjectOutputStream(fs);
                        os.writeObject(mMapOfStates);
                        os.close();
                    } finally {
                        fs.close();
                    }
                    // Reached only when both the write and the closes succeed without an
                    // IOException.
                    bRet = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

    // ----------------------------------------------------------
    // setCurrentPos()/getCurrentPos()
    // ----------------------------------------------------------
    public void setCurrentPos(int nUnit, int nPos) {
        if (mMapOfStates != null) {
            // For example, unit 3 gives the key "unit_3".
            String unitKey = String.format("unit_%d", nUnit);
            mMapOfStates.put(unitKey, nPos);
            // The save result is ignored, so a failed write leaves the new value only in memory.
            saveVocTestStatesToFile();
        }
    }

    public int getCurrentPos(int nUnit) {
        // A unit that has never been set reads as position 0.
        int result = 0;
        if (mMapOfStates != null) {
            String unitKey = String.format("unit_%d", nUnit);
            Integer pos = mMapOfStates.get(unitKey);
            if (pos != null) {
                result = pos;
            }
        }
        return result;
    }

    // ----------------------------------------------------------
    // setCorrectCount()/getCorrectCount()
    // ----------------------------------------------------------
    public void setCorrectCount(int nUnit, int nCorrect) {
        if (mMapOfStates != null) {
            // For example, unit 3 gives "unit_3_correct". The suffix keeps this key apart from the
            // position key.
            String unitKey = String.format("unit_%d_correct", nUnit);
            mMapOfStates.put(unitKey, nCorrect);
            saveVocTestStatesToFile();
        }
    }

    public int getCorrectCount(int nUnit) {
        int result = 0;
        if (mMapOfStates != null) {
            String unitKey = String.format("unit_%d_correct", nUnit);
            Integer correct = mMapOfStates.get(unitKey);
            if (correct != null) {
                result = correct;
            }
        }
        return result;
    }

}
