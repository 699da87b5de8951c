package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.ralvotra.utility.FileUtility;

// ------------------------------------------------------------
//      DatabaseHelper class
//      Opens the practice database at the copy MainActivity makes from the assets in the
//      content folder, so both use the same file.
// ------------------------------------------------------------
public class DatabaseHelper {

    private Context mContext;
    private String mAssetName;
    private SQLiteDatabase mDatabase = null;

    public DatabaseHelper(Context context) {
        mContext = context;
        mAssetName = context.getResources().getString(R.string.sqlite_filename);
    }

    // ----------------------------------------------------------
    // Copies the database from the assets only when the copy is missing; refreshing a copy
    // whose asset changed is left to MainActivity.
    // ----------------------------------------------------------
    public void createDataBase() throws IOException {
        String path = FileUtility.getExternalStoragePath(mContext);
        if (path == null) {
            throw new IOException("No content folder for " + mAssetName);
        }

        File dbFile = new File(path, mAssetName);
        if (dbFile.exists()) {
            return;
        }

        boolean bRet = false;
        InputStream in = mContext.getAssets().open(mAssetName);
        try {
            OutputStream out = new FileOutputStream(dbFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            finally {
                out.close();
            }
            bRet = true;
        }
        finally {
            in.close();
            // A partial copy would pass for the database next time, so it is removed.
            if (!bRet) {
                dbFile.delete();
            }
        }
    }

    // ----------------------------------------------------------
    // Returns null when the copy is missing or cannot be opened.
    // ----------------------------------------------------------
    public SQLiteDatabase openDataBase() {
        String path = FileUtility.getExternalStoragePath(mContext);
        if (path == null) {
            return null;
        }

        try {
            // Read-only because the callers only query it; a writable open would also add
            // Android's metadata table, and the changed size would make MainActivity copy the
            // asset again at every start.
            mDatabase = SQLiteDatabase.openDatabase(new File(path, mAssetName).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e) {
            e.printStackTrace();
            mDatabase = null;
        }
        return mDatabase;
    }

    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
