/*
 * Builds one page per study goal of the requested chapter and keeps four pieces of shared state in
 * step: the current page index, its audio interval, its bookmark buttons and its note info.
 * onCreate finds the chapter's goals in the SydWrapper tree and splits each goal's text into page
 * text and begin and end times. It also looks up each goal's bookmark and note and hands all of it
 * to a StudyGoalPageFragment. Selecting a page reloads the interval and refreshes the title,
 * bookmark buttons and note info. The play button seeks to the interval's start, and a handler
 * polls the position every 50 ms and pauses at its end.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

/**
 * Pager of study-goal pages for one chapter; one StudyGoalPageFragment per parsed study goal,
 * sharing a single MediaPlayer that plays an interval of one asset file per page. The page
 * fragment has no extension or Chinese toggles, so the menu offers only the goal's explanation.
 */
public class StudyGoalActivity extends AppCompatActivity
        implements ContentPageDelegate {

    /**
     * Preference file and key for the font index; onCreate reads it with a default of 1, and each
     * font-button press writes it.
     */
    private static final String GLOBAL_SETTINGS = "GlobalSettings";
    private static final String PREF_FONT_INDEX = "FontIndex";

    /**
     * Font sizes indexed by mCrrFontIndex; the same table and preference as the sibling pagers and
     * ExplainActivity, so one choice applies to all of them.
     */
    private static final int _fontSize[] = {120, 140, 160, 180, 200};
    /**
     * Index into _fontSize; 1 selects 140 until onCreate replaces it with the stored value.
     */
    private int mCrrFontIndex = 1;

    /**
     * Taken from the size of the goal list before goals without parsed text are skipped; it feeds
     * the "n/m" title and the page-index check in onPageSelected.
     */
    private int mNumberOfStudyGoals;
    /**
     * The pager adapter holds this same list object, so fragment positions here are the pager
     * positions.
     */
    private ArrayList<Fragment> mArrayOfPageFragment;
    private StudyGoalPageAdapter mPageAdapter;

    /**
     * Page shown now; also the itemIndex used as the key for the current page's bookmark and note.
     */
    private int mStudyGoalIndex;
    private int mChapterIndex;
    private ChapterInfo mChapterInfo;

    // Set when the chapter has a "setsumei" node; the explain item is offered only then.
    private boolean mIsExplainAvailable = false;

    /**
     * Interval of the current page in milliseconds, the unit MediaPlayer positions use; reloaded
     * from the page fragment each time the page changes.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private ImageButton mBtnPlayStop;

    /**
     * Message code for the polling loop and its delay in milliseconds between position checks.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    private static final long TIME_QUERY_INTERVAL = 50;

    /**
     * Created in initAudioPlayer; released and set back to null in onDestroy.
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * End of the slice actually playing, which can differ from mAudioEndTime when a voice link
     * started a different slice.
     */
    private int mAudioIntervalEndTime;
    /**
     * Set in onPrepared; both play paths do nothing until it is true.
     */
    boolean mAudioInitialized = false;
    /**
     * Follows the button icon rather than the player; it stays true until the poll, completion or
     * the button sets it back.
     */
    boolean mIsPlayingAudio = false;
    /**
     * Created with the no-argument constructor on the main thread, so handleMessage runs on that
     * thread and may touch views directly.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY: {
                    // When the player is no longer playing, no new message is sent, so the loop
                    // ends on its own after any pause.
                    if (mMediaPlayer.isPlaying()) {
                        int currentTime = mMediaPlayer.getCurrentPosition();
                        // Example: an interval ending at 15500 keeps rescheduling every 50 ms
                        // until a check sees a position of 15500 or more, so playback can run up
                        // to one interval past the end.
                        if (onAudioTime(currentTime)) {
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        } else {
                            // Paused rather than stopped so the player stays prepared for the next
                            // slice; the icon is reset only if it still shows pause.
                            mMediaPlayer.pause();
                            if (mIsPlayingAudio) {
                                mIsPlayingAudio = false;
                                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_goal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            String title = getResources().getString(R.string.title_activity_study_goal);
            actionBar.setTitle(title);
        }

        SharedPreferences sharedPrefs = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
        // The shared font choice; 1 when nothing has been stored.
        mCrrFontIndex = sharedPrefs.getInt(PREF_FONT_INDEX, 1);

        Intent intent = getIntent();
        // Both extras default to 0, the first chapter and its first goal, when absent.
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        mStudyGoalIndex = intent.getIntExtra("StudyGoalIndex", 0);
        // Stays 1 when the chapter has no study goals, so the title reads "1/1".
        mNumberOfStudyGoals = 1;

        MinnaBook book = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = book.getArrayOfChapterInfo();
        // The chapter index is a position in MinnaBook's chapter list, the same order the catalog
        // shows.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);

        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        NoteHelper noteHelper = NoteHelper.getSharedInstance();
        mArrayOfPageFragment = new ArrayList<>();

        // A null chapter info, a missing chapter node or a null goal list leaves the page list
        // empty.
        if (mChapterInfo != null) {
            SydWrapper syd = SydWrapper.getSharedInstance();
            SyTreeNode<SyItem> chapterNode = syd.findChapterNode(mChapterInfo.chapterName);
            if (chapterNode != null) {
                // Checked the way ContentActivity checks its tabs' nodes: a missing node means the
                // explanation is not there to show.
                mIsExplainAvailable = (syd.findExplainNode(chapterNode) != null);

                // Study goals are the chapter's own leaves, in the order the lists use for
                // "StudyGoalIndex".
                ArrayList<String> arrayOfStudyGoals = syd.getArrayOfStudyGoals(chapterNode);
                if (arrayOfStudyGoals != null) {
                    mNumberOfStudyGoals = arrayOfStudyGoals.size();

                    for (int nStudyGoal = 0; nStudyGoal < mNumberOfStudyGoals; nStudyGoal++) {
                        String studyGoalName = arrayOfStudyGoals.get(nStudyGoal);

                        SyTreeNode<SyItem> studyGoalLeaf = syd.findStudyGoal(studyGoalName, chapterNode);
                        if (studyGoalLeaf != null) {
                            // The leaf's raw text, which parsingWaveTimeText splits into page text
                            // and timing.
                            String pageText = syd.getTopicData(studyGoalLeaf);

                            GlobalHelper gh = GlobalHelper.getSharedInstance();
                            ArrayList<String> arrayOfResult = gh.parsingWaveTimeText(pageText);
                            // Goals whose text parses to nothing get no page, as in the sibling
                            // pagers.
                            if (arrayOfResult != null && arrayOfResult.size() > 0) {
                                // A page whose result carries only text keeps the interval 0 to 0.
                                int beginTime = 0;
                                int endTime = 0;
                                // Element 0 is the page text, 1 and 2 the begin and end times.
                                if (arrayOfResult.size() > 2) {
                                    // Example: a result of ["text", "12000", "15500"] gives a
                                    // begin of 12000 and an end of 15500; a non-numeric time makes
                                    // parseInt throw NumberFormatException.
                                    beginTime = Integer.parseInt(arrayOfResult.get(1));
                                    endTime = Integer.parseInt(arrayOfResult.get(2));
                                }

                                BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                // Type 0 marks a study-goal item in bookmarks and notes, the type
                                // the bookmark and note lists open this activity for.
                                bookmarkInfo.bookmarkType = 0;
                                bookmarkInfo.chapterIndex = mChapterIndex;
                                // The key uses the goal's index in the goal list, not the page's
                                // position in the pager.
                                bookmarkInfo.itemIndex = nStudyGoal;
                                boolean isBookmark = bookmarkHelper.isBookmarkExist(bookmarkInfo);

                                // Note lookup with the same type 0, chapter and goal index as the
                                // bookmark key.
                                NoteInfo noteInfo = noteHelper.getNote(0,
                                        mChapterIndex,
                                        nStudyGoal);
                                boolean isNote = (noteInfo != null);

                                // Each page gets its text, interval, bookmark and note flags and
                                // the font size before the pager attaches it.
                                StudyGoalPageFragment pageFragment = new StudyGoalPageFragment();
                                pageFragment.setStudyGoalPageDelegate(this);
                                pageFragment.setStudyGoalPageInfo(mChapterIndex,
                                        nStudyGoal,
                                        studyGoalName,
                                        arrayOfResult.get(0),
                                        beginTime,
                                        endTime,
                                        isBookmark,
                                        isNote,
                                        _fontSize[mCrrFontIndex]
                                );
                                mArrayOfPageFragment.add(pageFragment);
                            }
                        }
                    }
                }
            }
        }

        // Hands over the prebuilt fragments rather than letting the adapter create them.
        mPageAdapter = new StudyGoalPageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setAdapter(mPageAdapter);
        }
        // Opens on the goal the caller asked for.
        pager.setCurrentItem(mStudyGoalIndex);

        // The change listener is set only after setCurrentItem, so the starting page's interval is
        // loaded here by hand.
        mAudioEndTime = mAudioBeginTime = 0;
        StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
        if (pageFragment != null) {
            mAudioBeginTime = pageFragment.getAudioBeginTime();
            mAudioEndTime = pageFragment.getAudioEndTime();
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Only an index inside the goal count changes the current page.
                if (position >= 0 && position < mNumberOfStudyGoals) {
                    mStudyGoalIndex = position;
                    // A slice still playing is stopped first, through the stop branch of
                    // onPlayStop, so the old page's audio does not keep running on the new page.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    mAudioEndTime = mAudioBeginTime = 0;
                    StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
                    if (pageFragment != null) {
                        mAudioBeginTime = pageFragment.getAudioBeginTime();
                        mAudioEndTime = pageFragment.getAudioEndTime();
                    }

                    // Updates the title, the bookmark buttons and mCrrNoteInfo for the new index.
                    refreshPageUI();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Sets the title and buttons for the starting page; refreshPageUI does not use
        // mBtnPlayStop, so it can run before that field is set.
        refreshPageUI();

        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayStop();
            }
        });

        ImageButton btnFont = (ImageButton) findViewById(R.id.btn_content_font);
        btnFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nTotalFonts = _fontSize.length;
                // Cycles through the table; for example index 4 (200) wraps to (4 + 1) % 5 = 0
                // (120).
                mCrrFontIndex = (mCrrFontIndex + 1) % nTotalFonts;
                // Every page is resized, not only the visible one, so swiping keeps one size.
                for (int i = 0; i < mArrayOfPageFragment.size(); i++) {
                    StudyGoalPageFragment fragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(i);
                    fragment.changeFontSize(_fontSize[mCrrFontIndex]);
                }

                SharedPreferences sharedPrefs = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt(PREF_FONT_INDEX, mCrrFontIndex);
                // Saved so the next activity, ExplainActivity included, starts with the same size.
                editor.commit();
            }
        });

        // Prepared asynchronously; the play button has no effect until onPrepared runs.
        initAudioPlayer();

        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);
        ImageButton btnEditNote = (ImageButton) findViewById(R.id.btn_content_note);

        btnAddBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the current page and swaps the add button for the delete button at once.
                StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
                pageFragment.showBookmark();

                btnAddBookmark.setVisibility(View.INVISIBLE);
                btnDelBookmark.setVisibility(View.VISIBLE);

                // Key of a study-goal bookmark: type 0, the chapter and the current goal index.
                BookmarkInfo pageInfo = new BookmarkInfo();
                pageInfo.bookmarkType = 0;
                pageInfo.chapterIndex = mChapterIndex;
                pageInfo.itemIndex = mStudyGoalIndex;

                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                // The bookmark file is written only when addBookmark returns true.
                if (bookmarkHelper.addBookmark(pageInfo)) {
                    bookmarkHelper.saveBookmarksToFile();
                }
            }
        });

        btnDelBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
                pageFragment.hideBookmark();

                btnAddBookmark.setVisibility(View.VISIBLE);
                btnDelBookmark.setVisibility(View.INVISIBLE);

                BookmarkInfo pageInfo = new BookmarkInfo();
                pageInfo.bookmarkType = 0;
                pageInfo.chapterIndex = mChapterIndex;
                pageInfo.itemIndex = mStudyGoalIndex;

                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                // Likewise, the bookmark file is rewritten only when removeBookmark returns true.
                if (bookmarkHelper.removeBookmark(pageInfo)) {
                    bookmarkHelper.saveBookmarksToFile();
                }
            }
        });

        // Opens the note editor with the note refreshNoteUI prepared for the current page, an
        // unsaved one included.
        btnEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudyGoalActivity.this, NoteActivity.class);
                Bundle extra = new Bundle();
                extra.putInt(NoteActivity.NOTE_NOTE_TYPE, mCrrNoteInfo.noteType);
                extra.putInt(NoteActivity.NOTE_CHAPTER_INDEX, mCrrNoteInfo.chapterIndex);
                extra.putInt(NoteActivity.NOTE_ITEM_INDEX, mCrrNoteInfo.itemIndex);
                extra.putString(NoteActivity.NOTE_NOTE_TITLE, mCrrNoteInfo.noteTitle);
                extra.putString(NoteActivity.NOTE_NOTE_DATA, mCrrNoteInfo.noteData);
                intent.putExtras(extra);

                // The request code lets onActivityResult tell this result apart.
                startActivityForResult(intent, REQUESTCODE_NOTE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending polls are removed before release so no queued tick calls into a released or null
        // player.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mHandler.removeMessages(PLAYER_TIME_QUERY);
            mMediaPlayer.release();

            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.study_goal, menu);

        // findItem may return null if the inflated menu lacks the item, hence the check.
        MenuItem explainItem = menu.findItem(R.id.action_explain);
        if (explainItem != null) {
            // ExplainActivity shows an empty page for a chapter without explanations, so the item
            // is not offered there.
            explainItem.setVisible(mIsExplainAvailable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the items handled here; other items take the result of the superclass.
        boolean isSupported = true;

        switch (item.getItemId()) {
            // The Up arrow leaves the same way Back does, stopping the audio first.
            case android.R.id.home: {
                exit();
            }
            break;

            case R.id.action_explain: {
                // ExplainActivity reads the same two keys and shows the n-th explanation for
                // study goal n.
                Intent intent = new Intent(StudyGoalActivity.this, ExplainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("ChapterIndex", mChapterIndex);
                bundle.putInt("StudyGoalIndex", mStudyGoalIndex);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;

            default:
                isSupported = super.onOptionsItemSelected(item);
                break;
        }

        return isSupported;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back is consumed here so the audio stops before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    /**
     * Stops playback and its polling before finish; releasing the player is left to onDestroy.
     */
    private void exit() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }

        finish();
    }

    /**
     * Request code for the note editor, and the note prepared for the current page.
     */
    private static final int REQUESTCODE_NOTE = 1001;
    private NoteInfo mCrrNoteInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so a saved or a cancelled edit both re-read the note
        // from NoteHelper.
        switch (requestCode) {
            case REQUESTCODE_NOTE: {
                // Runs first so mCrrNoteInfo holds the note as now stored, or a fresh unsaved one.
                refreshNoteUI();

                NoteHelper noteHelper = NoteHelper.getSharedInstance();
                boolean isNote = (noteHelper.getNote(0, mChapterIndex, mStudyGoalIndex) != null);
                // The page's note button is shown or hidden to match whether a note now exists.
                StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
                if (isNote) {
                    pageFragment.showNoteButton();
                } else {
                    pageFragment.hideNoteButton();
                }
            }
            break;
        }
    }

    private void refreshPageUI() {
        ActionBar actionBar = getSupportActionBar();
        String pageTitle = getResources().getString(R.string.tab_studygoal);
        // Example: the third of five goals gives "<tab title> 3/5", since the index is zero-based.
        String title = String.format("%s %d/%d", pageTitle, mStudyGoalIndex + 1, mNumberOfStudyGoals);
        actionBar.setTitle(title);

        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);

        StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
        if (pageFragment != null) {
            // Read from the page fragment's own flag, set at creation and changed by showBookmark
            // and hideBookmark.
            boolean isBookmarked = pageFragment.isBookmarkExist();
            if (isBookmarked) {
                btnAddBookmark.setVisibility(View.INVISIBLE);
                btnDelBookmark.setVisibility(View.VISIBLE);
            } else {
                btnAddBookmark.setVisibility(View.VISIBLE);
                btnDelBookmark.setVisibility(View.INVISIBLE);
            }
        }

        refreshNoteUI();
    }

    /**
     * Keeps mCrrNoteInfo on the current page's note, building a blank one with the page's title
     * when none is stored.
     */
    private void refreshNoteUI() {
        StudyGoalPageFragment pageFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);

        NoteHelper noteHelper = NoteHelper.getSharedInstance();
        // A note not yet saved is built here with the page title so the note editor opens with
        // the goal's name as its title.
        mCrrNoteInfo = noteHelper.getNote(0, mChapterIndex, mStudyGoalIndex);
        if (mCrrNoteInfo == null) {
            mCrrNoteInfo = new NoteInfo();
            mCrrNoteInfo.noteType = 0;
            mCrrNoteInfo.chapterIndex = mChapterIndex;
            mCrrNoteInfo.itemIndex = mStudyGoalIndex;
            if (pageFragment != null) {
                mCrrNoteInfo.noteTitle = pageFragment.getTitleText();
            } else {
                mCrrNoteInfo.noteTitle = null;
            }
            mCrrNoteInfo.noteData = null;
        }
    }

    /**
     * Returns true whatever happens; a failure while opening or preparing is only logged and
     * leaves mAudioInitialized false, so playback never starts.
     */
    private boolean initAudioPlayer() {
        String audioFilename = getString(R.string.mp3_filename);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // openFd gives a descriptor into the APK, so offset and length address the asset.
            AssetFileDescriptor afd = getAssets().openFd(audioFilename);
            // The descriptor's offset and length select the asset's bytes within the file it
            // points into.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player keeps its own access to the data once setDataSource returns, so the asset
            // descriptor can be closed here.
            afd.close();
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks the player ready for both play paths and starts it at position 0.
                mAudioInitialized = true;
                mMediaPlayer.seekTo(0);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Paused, not stopped, so the next play starts without a new prepare.
                mMediaPlayer.pause();
                if (mIsPlayingAudio) {
                    mIsPlayingAudio = false;
                    mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                }
            }
        });

        return true;
    }

    /**
     * True while the position is still before the end of the slice being played.
     */
    private boolean onAudioTime(int currentTime) {
        return (currentTime < mAudioIntervalEndTime);
    }

    /**
     * Toggles playback of the current page's interval: a stop when the button shows pause,
     * otherwise a start from the beginning.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

            // After completion or the poll's pause the player is already paused, so only the flag
            // and icon change.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            return;
        }

        // Example: a page with a begin of 12000 and an end of 15500 seeks to 12000, plays, and the
        // poll pauses it once the position reaches 15500.
        if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            mMediaPlayer.seekTo(mAudioBeginTime);
            // The page's end becomes the live end that the poll compares against.
            mAudioIntervalEndTime = mAudioEndTime;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }

    /**
     * Called by a page's voice link; while a slice is playing it only retargets the running
     * playback, otherwise it starts the slice as the play button would.
     */
    @Override
    public void playIntervalAudio(int audioBeginTime, int audioEndTime) {
        // While a slice is active, a new voice link jumps within the running playback; if the
        // player is already paused, only the end changes and nothing resumes.
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(audioBeginTime);
            }
            mAudioIntervalEndTime = audioEndTime;
            return;
        }

        if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            mMediaPlayer.seekTo(audioBeginTime);
            mAudioIntervalEndTime = audioEndTime;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }

    /**
     * Serves the prebuilt fragments by position; the count is the number of pages built, which can
     * be fewer than the goal count.
     */
    public class StudyGoalPageAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mFragments;
        public StudyGoalPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
