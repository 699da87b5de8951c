package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// ------------------------------------------------------------
//      WordMarkDatabaseHelper class
//      The word marks are the user's own data, so they live in a database file of their own
//      in the app's private database folder, apart from the practice database that the
//      assets overwrite.
// ------------------------------------------------------------
public class WordMarkDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wordmark.db";
    private static final int DATABASE_VERSION = 1;

    public WordMarkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Runs only the first time the file is opened, when it does not exist yet.
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WordMarkDAO.CREATE_TABLE);
    }

    // There has been only one version, so there is nothing to migrate.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
