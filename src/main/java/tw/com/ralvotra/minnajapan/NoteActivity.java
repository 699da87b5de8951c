/*
 * Edits one note whose type, chapter index, item index, title and text arrive as intent extras
 * under the public key constants. Leaving through the back key or the up button calls exit(). That
 * saves the trimmed text into the shared NoteHelper only when it differs from the text shown at
 * start, writes the notes file, and finishes with RESULT_OK.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class NoteActivity extends AppCompatActivity {

    /**
     * Intent extra keys used by callers; missing int extras default to 0 and missing strings to
     * null.
     */
    public static String NOTE_NOTE_TYPE = "NoteType";
    public static String NOTE_CHAPTER_INDEX = "ChapterIndex";
    public static String NOTE_ITEM_INDEX = "ItemIndex";
    public static String NOTE_NOTE_TITLE = "NoteTitle";
    public static String NOTE_NOTE_DATA = "NoteData";

    private EditText mEditText;
    private NoteInfo mCrrNoteInfo;
    /**
     * Baseline text that exit() compares against to decide whether anything needs saving.
     */
    private String mNoteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.note_content));
        }

        mEditText = (EditText) findViewById(R.id.edittext_note);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Intent intent = getIntent();
        mCrrNoteInfo = new NoteInfo();
        mCrrNoteInfo.noteType = intent.getIntExtra(NOTE_NOTE_TYPE, 0);
        mCrrNoteInfo.chapterIndex = intent.getIntExtra(NOTE_CHAPTER_INDEX, 0);
        mCrrNoteInfo.itemIndex = intent.getIntExtra(NOTE_ITEM_INDEX, 0);
        mCrrNoteInfo.noteTitle = intent.getStringExtra(NOTE_NOTE_TITLE);
        mCrrNoteInfo.noteData = intent.getStringExtra(NOTE_NOTE_DATA);

        if (null != mCrrNoteInfo.noteTitle) {
            actionBar.setTitle(mCrrNoteInfo.noteTitle);
        }

        // An absent or empty note starts from "", so leaving without typing saves nothing.
        if (null != mCrrNoteInfo.noteData && mCrrNoteInfo.noteData.length() > 0) {
            mNoteText = new String(mCrrNoteInfo.noteData);
            mEditText.setText(mNoteText);
        } else {
            mNoteText = new String();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean bRet = true;
        switch (id) {
            case android.R.id.home:
                exit();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }

        return bRet;
    }

    /**
     * Whitespace-only input trims to "", so an empty note with "  " typed compares equal and is
     * not saved. If a note with the same type, chapter and item already exists, its text is
     * replaced; otherwise the current record is added. In both cases the whole note archive is
     * written back.
     */
    private void exit() {
        String newNoteText = mEditText.getText().toString();
        newNoteText = newNoteText.trim();
        if (newNoteText.compareTo(mNoteText) != 0) {
            mNoteText = newNoteText;
            mCrrNoteInfo.noteData = newNoteText;

            NoteHelper sharedNoteHelper = NoteHelper.getSharedInstance();
            NoteInfo noteInfo = sharedNoteHelper.getNote(mCrrNoteInfo.noteType, mCrrNoteInfo.chapterIndex, mCrrNoteInfo.itemIndex);
            if (noteInfo != null) {
                sharedNoteHelper.replaceNote(noteInfo, newNoteText);
            } else {
                sharedNoteHelper.addNote(mCrrNoteInfo);
            }
            sharedNoteHelper.saveNotesToFile();
        }

        // RESULT_OK is returned even when nothing changed.
        setResult(RESULT_OK);
        finish();
    }
}
