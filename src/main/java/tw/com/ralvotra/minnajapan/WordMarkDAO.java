/*
 * Stores an integer mark for each vocabulary word in a SQLite table named words, one row per word
 * with its chapter. Building a DAO makes it the shared instance returned by the static accessor.
 * open() must run before use, because each read and the setter return a default (null, 0 or false)
 * while the database is not open. setWordMarkValue looks up the row by word and chapter, then
 * either updates its mark by row id or inserts a new row. getMarkedWordCount counts a chapter's
 * words whose mark is above zero.
 */
package tw.com.ralvotra.minnajapan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// ------------------------------------------------------------
//      WordMarkDAO class
// ------------------------------------------------------------
public class WordMarkDAO {

    /**
     * Stays null until the first constructor call, and each later construction replaces it.
     */
    private static WordMarkDAO _sharedInstance = null;
    public static WordMarkDAO getSharedInstance() {
        return _sharedInstance;
    }

    private WordMarkDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    // ------------------------------------------------------------
    // Variables definition
    // ------------------------------------------------------------
    public static final String KEY_ID = "_id";
    public static final String CHAPTER_COLUMN = "chapter";
    public static final String WORD_COLUMN = "word";
    public static final String MARK_COLUMN = "mark";
    public static final String TABLE_NAME = "words";
    /**
     * The word is UNIQUE with NOCASE collation, so "Apple" and "apple" count as the same word.
     * Uniqueness applies across the whole table, not within one chapter.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            WORD_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, " +
            CHAPTER_COLUMN + " INTEGER NOT NULL, " +
            MARK_COLUMN + " INTEGER NOT NULL " +
            ") ";

    // ------------------------------------------------------------
    // 建構函式(Constructor)
    // 建立資料庫輔助物件 mDbHelper ，並設為共用實例
    // ------------------------------------------------------------
    public WordMarkDAO(Context ctx) {
        // Only the helper is created here; no database is opened until open() is called.
        mDbHelper = new WordMarkDatabaseHelper(ctx);
        // The newest DAO replaces any earlier shared instance.
        _sharedInstance = this;
    }

    // 開啟資料庫
    public void open() {
        // The database is reopened only when it was never opened or has since been closed.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    public void close() {
        if (mDbHelper != null) {
            // Closing the helper closes its database, and both references are then cleared.
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    // ----------------------------------------------------------
    // 讀取特定 word 的記錄
    // ----------------------------------------------------------
    public WordMarkEntry getRecord(int chapter, String word) {
        WordMarkEntry entry = null;
        // A null result means either that the database is not open or that no matching row exists.
        if (mDatabase == null || !mDatabase.isOpen()) { return entry; }
        if (word == null || word.length() == 0) { return entry; }

        String sqlCmd;
        String[] selectionArgs = new String[2];
        // The order matches the placeholders: the word first, then the chapter as text.
        selectionArgs[0] = word;
        selectionArgs[1] = String.valueOf(chapter);
        // The comparison uses the column's NOCASE collation, so a lookup for "apple" also finds a
        // stored "Apple".
        sqlCmd = String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ?",
                KEY_ID,
                MARK_COLUMN,
                TABLE_NAME,
                WORD_COLUMN,
                CHAPTER_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sqlCmd, selectionArgs);
            // At most one row can match, because the word is unique.
            if (cursor.moveToFirst()) {
                entry = new WordMarkEntry();
                entry.rowId = cursor.getInt(0);
                entry.word = word;
                entry.chapterIndex = chapter;
                entry.markValue = cursor.getInt(1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return entry;
    }

    // ----------------------------------------------------------
    // 查詢單字本的單字數量
    // ----------------------------------------------------------
    public int getMarkedWordCount(int chapter) {
        int count = 0;
        if (mDatabase == null || !mDatabase.isOpen()) {
            return count;
        }

        String sqlCmd;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(chapter);
        // Only marks above 0 count, so a word whose mark was set back to 0 is no longer counted.
        sqlCmd = String.format("SELECT COUNT(*) FROM %s WHERE %s = ? AND %s > 0 ",
                TABLE_NAME,
                CHAPTER_COLUMN,
                MARK_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sqlCmd, selectionArgs);
            if (cursor.moveToFirst()) {
                // COUNT(*) always returns one row, so an empty chapter gives 0.
                count = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    // ----------------------------------------------------------
    // 讀取特定 word 的單字記號
    // ----------------------------------------------------------
    public int getWordMarkValue(int chapter, String word) {
        // A missing word and a stored mark of 0 both return 0.
        int value = 0;
        if (mDatabase == null || !mDatabase.isOpen()) { return value; }
        if (word == null || word.length() == 0) { return value; }

        String sqlCmd;
        String[] selectionArgs = new String[2];
        selectionArgs[0] = word;
        selectionArgs[1] = String.valueOf(chapter);
        sqlCmd = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? ",
                MARK_COLUMN,
                TABLE_NAME,
                WORD_COLUMN,
                CHAPTER_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sqlCmd, selectionArgs);
            if (cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return value;
    }


    // ----------------------------------------------------------
    // 設定記錄特定 word 的單字記號
    // ----------------------------------------------------------
    public boolean setWordMarkValue(int chapter, String word, int nValue) {
        boolean bRet = false;
        if (mDatabase == null || !mDatabase.isOpen()) { return bRet; }
        if (word == null || word.length() == 0) { return bRet; }

        // This lookup decides between the update and insert paths below.
        WordMarkEntry entry = getRecord(chapter, word);
        if (entry != null) {
            // The row id is numeric and comes from the database, so the clause is built by joining
            // strings with no selection arguments.
            String whereClause = KEY_ID + "=" + entry.rowId;
            ContentValues cv = new ContentValues();
            cv.put(MARK_COLUMN, nValue);
            int rows = mDatabase.update(TABLE_NAME, cv, whereClause, null);
            // True only when at least one row was actually changed.
            if (rows > 0) {
                bRet = true;
            }
        }
        else {
            // If the word already exists under another chapter, the UNIQUE constraint rejects this
            // insert. insert then returns -1, so false is returned.
            entry = new WordMarkEntry();
            entry.word = word;
            entry.chapterIndex = chapter;
            entry.markValue = nValue;
            long rows = insert(entry);
            // AUTOINCREMENT ids start at 1, so any positive value means the insert succeeded.
            bRet = (rows > 0)? true : false;
        }
        return bRet;
    }

    // ----------------------------------------------------------
    // insert() 新增一筆記錄
    // ----------------------------------------------------------
    public long insert(WordMarkEntry record) {
        // -1 is also the value SQLiteDatabase.insert returns on failure, so callers test only for
        // a positive id.
        long rowId = -1;
        // Only the database reference is checked here, not whether it is still open.
        if (mDatabase != null && record != null) {
            ContentValues cv = new ContentValues();
            cv.put(WORD_COLUMN, record.word);
            cv.put(CHAPTER_COLUMN, record.chapterIndex);
            cv.put(MARK_COLUMN, record.markValue);
            rowId = mDatabase.insert(TABLE_NAME, null, cv);
        }
        return rowId;
    }

}
