/*
 * Chooses where the app stores its files from a storage index saved in private SharedPreferences:
 * 0 means the path from FileUtility, and any positive value asks for the second external files
 * directory. getAppStoragePath falls back to the FileUtility path whenever that second directory
 * is missing or not mounted.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class StorageHelper {
    /**
     * Preference file name and key for the saved index; the index reads as 0 when it was never
     * set.
     */
    public static String STORAGE_OPTIONS = "StorageOptions";
    public static String STORAGE_OPTION_KEY = "StorageOptionKey";

    public static String getAppStoragePath(Context context) {
        int nIndex = getAppStorageIndex(context);
        // Example: saved index 1 with the card unmounted returns the FileUtility path; index 2
        // behaves like 1, because only entry 1 of the array is checked.
        if (nIndex > 0) {
            File[] fileArray = ContextCompat.getExternalFilesDirs(context, null);
            if (fileArray.length > 1 && fileArray[1] != null) {
                String state = Environment.getStorageState(fileArray[1]);
                if (Environment.MEDIA_MOUNTED.equals(state)){
                    return fileArray[1].getAbsolutePath() + "/";
                }
            }
        }
        return FileUtility.getExternalStoragePath(context);
    }

    public static boolean isSecondaryStorageAvailable(Context context) {
        File[] fileArray = ContextCompat.getExternalFilesDirs(context, null);
        if (fileArray.length > 1 && fileArray[1] != null) {
            String state = Environment.getStorageState(fileArray[1]);
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        }
        return false;
    }

    public static int getAppStorageIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        int nIndex = settings.getInt(STORAGE_OPTION_KEY, 0);
        return nIndex;
    }

    public static void setAppStorageIndex(Context context, int index) {
        SharedPreferences settings = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(STORAGE_OPTION_KEY, index);
        // commit writes synchronously; its boolean success result is ignored.
        editor.commit();
    }
}
