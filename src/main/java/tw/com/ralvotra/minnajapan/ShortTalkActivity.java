/*
 * Shows one chapter's short talks as swipeable pages, one fragment per talk, and plays clips of a
 * single shared audio asset for them. onCreate walks the chapter tree from SydWrapper and builds
 * every page fragment up front. It also restores the saved font index, wires the toolbar buttons
 * and prepares the MediaPlayer. A Handler polls the player every 50 ms and pauses it once playback
 * passes the current interval end. Both the play button and the fragments, through
 * playIntervalAudio, start that interval. Bookmark and note actions act on the page at
 * mShortTalkIndex, and refreshPageUI and refreshNoteUI resync the toolbar whenever that index
 * changes.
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
 * Each page fragment gets this activity as its delegate, so a fragment's playIntervalAudio call
 * arrives here.
 */
public class ShortTalkActivity extends AppCompatActivity
        implements ContentPageDelegate {

    private static final String GLOBAL_SETTINGS = "GlobalSettings";
    private static final String PREF_FONT_INDEX = "FontIndex";

    /**
     * Text sizes handed to the fragments, picked by mCrrFontIndex; the font button cycles through
     * them in order.
     */
    private static final int _fontSize[] = {120, 140, 160, 180, 200};
    /**
     * Read from shared preferences in onCreate and used directly as an index into _fontSize, so
     * the stored value must stay within 0..4; the default 1 selects 140.
     */
    private int mCrrFontIndex = 1;

    /**
     * Set to 1 before the chapter is read, then to the number of short-talk names found; used as
     * the title denominator and as the bound in onPageSelected.
     */
    private int mNumberOfShortTalks;
    private ArrayList<Fragment> mArrayOfPageFragment;
    private ShortTalkPageAdapter mPageAdapter;

    /**
     * Starts from the intent extra and is updated on each page change; together with mChapterIndex
     * and type 2 it is the key for bookmarks and notes.
     */
    private int mShortTalkIndex;
    private int mChapterIndex;
    private ChapterInfo mChapterInfo;

    private boolean mShowExtension = true;
    private boolean mShowChinese = true;

    /**
     * Begin and end of the current page's clip, copied from its fragment; both stay 0 when there
     * is no page.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private ImageButton mBtnPlayStop;

    /**
     * Message code for the position poll and its period in milliseconds.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    private static final long TIME_QUERY_INTERVAL = 50;

    private MediaPlayer mMediaPlayer = null;

    /**
     * End of the interval actually playing, kept apart from mAudioEndTime because
     * playIntervalAudio can set any range a fragment asks for.
     */
    private int mAudioIntervalEndTime;
    /**
     * Becomes true only in onPrepared; until then every play request is ignored.
     */
    boolean mAudioInitialized = false;
    /**
     * Tracks the play/pause button state, which the code keeps separately from
     * MediaPlayer.isPlaying().
     */
    boolean mIsPlayingAudio = false;
    /**
     * Poll loop: while the player runs and onAudioTime is true, the handler reposts itself every
     * 50 ms; otherwise it pauses and resets the button. For example, with an end of 5000, a
     * position of 4980 reposts and a position of 5030 pauses. If the player is not playing, the
     * loop ends without reposting.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY: {
                    if (mMediaPlayer.isPlaying()) {
                        int currentTime = mMediaPlayer.getCurrentPosition();
                        if (onAudioTime(currentTime)) {
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        } else {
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
        setContentView(R.layout.activity_short_talk);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            String title = getResources().getString(R.string.title_activity_short_talk);
            actionBar.setTitle(title);
        }

        SharedPreferences sharedPrefs = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
        // A saved index persists across launches; 1 is used when nothing has been stored yet.
        mCrrFontIndex = sharedPrefs.getInt(PREF_FONT_INDEX, 1);

        Intent intent = getIntent();
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        mShortTalkIndex = intent.getIntExtra("ShortTalkIndexKey", 0);
        mNumberOfShortTalks = 1;

        MinnaBook book = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = book.getArrayOfChapterInfo();
        // The chapter index from the intent must lie within the book's chapter list.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);

        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        NoteHelper noteHelper = NoteHelper.getSharedInstance();
        mArrayOfPageFragment = new ArrayList<>();

        // Each lookup can fail. Any null leaves the fragment list empty and the page count at 1.
        if (mChapterInfo != null) {
            SydWrapper syd = SydWrapper.getSharedInstance();
            SyTreeNode<SyItem> chapterNode = syd.findChapterNode(mChapterInfo.chapterName);
            if (chapterNode != null) {
                SyTreeNode<SyItem> shortTalkNode = syd.findShortTalkNode(chapterNode);
                if (shortTalkNode != null) {
                    ArrayList<String> arrayOfShortTalks = syd.getArrayOfShortTalks(shortTalkNode);
                    if (arrayOfShortTalks != null) {
                        mNumberOfShortTalks = arrayOfShortTalks.size();

                        for (int nShortTalk = 0; nShortTalk < mNumberOfShortTalks; nShortTalk++) {
                            String shortTalkName = arrayOfShortTalks.get(nShortTalk);

                            SyTreeNode<SyItem> shortTalkLeaf = syd.findShortTalkLeaf(shortTalkName, shortTalkNode);
                            if (shortTalkLeaf != null) {
                                // The leaf's text holds the page text together with its audio
                                // times.
                                String pageText = syd.getTopicData(shortTalkLeaf);

                                GlobalHelper gh = GlobalHelper.getSharedInstance();
                                // Element 0 is the page text. Elements 1 and 2, when present, are
                                // the clip's begin and end as integer strings; with fewer than
                                // three elements the clip stays 0..0.
                                ArrayList<String> arrayOfResult = gh.parsingWaveTimeText(pageText);
                                if (arrayOfResult != null && arrayOfResult.size() > 0) {
                                    int beginTime = 0;
                                    int endTime = 0;
                                    if (arrayOfResult.size() > 2) {
                                        beginTime = Integer.parseInt(arrayOfResult.get(1));
                                        endTime = Integer.parseInt(arrayOfResult.get(2));
                                    }

                                    BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                    // Type 2 marks short-talk items; the same value is used for
                                    // notes and in the bookmark handlers.
                                    bookmarkInfo.bookmarkType = 2;
                                    bookmarkInfo.chapterIndex = mChapterIndex;
                                    bookmarkInfo.itemIndex = nShortTalk;
                                    // Bookmark and note flags are read once here; later changes
                                    // reach the fragment through its show/hide methods.
                                    boolean isBookmark = bookmarkHelper.isBookmarkExist(bookmarkInfo);

                                    NoteInfo noteInfo = noteHelper.getNote(2,
                                            mChapterIndex,
                                            nShortTalk);
                                    boolean isNote = (noteInfo != null);

                                    ShortTalkPageFragment pageFragment = new ShortTalkPageFragment();
                                    pageFragment.setShortTalkPageDelegate(this);
                                    pageFragment.setShortTalkPageInfo(mChapterIndex,
                                            nShortTalk,
                                            shortTalkName,
                                            arrayOfResult.get(0),
                                            beginTime,
                                            endTime,
                                            isBookmark,
                                            isNote,
                                            _fontSize[mCrrFontIndex],
                                            mShowExtension,
                                            mShowChinese
                                    );
                                    mArrayOfPageFragment.add(pageFragment);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The adapter holds this same list, so it returns the prebuilt fragments instead of
        // creating new ones.
        mPageAdapter = new ShortTalkPageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setAdapter(mPageAdapter);
        }
        // Must run after setAdapter; the index from the intent is assumed to be a valid page
        // when the chapter gave any.
        pager.setCurrentItem(mShortTalkIndex);

        mAudioEndTime = mAudioBeginTime = 0;
        // Loads the clip of the page selected by the intent.
        ShortTalkPageFragment pageFragment = getCrrPageFragment();
        if (pageFragment != null) {
            mAudioBeginTime = pageFragment.getAudioBeginTime();
            mAudioEndTime = pageFragment.getAudioEndTime();
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Rejects positions outside the counted talks.
                if (position >= 0 && position < mNumberOfShortTalks) {
                    mShortTalkIndex = position;
                    // Stops any playing clip so the old page's interval does not keep running
                    // after the swipe.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    mAudioEndTime = mAudioBeginTime = 0;
                    ShortTalkPageFragment pageFragment = (ShortTalkPageFragment) mArrayOfPageFragment.get(mShortTalkIndex);
                    if (pageFragment != null) {
                        mAudioBeginTime = pageFragment.getAudioBeginTime();
                        mAudioEndTime = pageFragment.getAudioEndTime();
                    }

                    refreshPageUI();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Sets the title, bookmark buttons and note info for the initial page.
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
                // Wraps around, for example from index 4 (200) back to 0 (120), and applies the
                // new size to every page.
                mCrrFontIndex = (mCrrFontIndex + 1) % nTotalFonts;
                for (int i = 0; i < mArrayOfPageFragment.size(); i++) {
                    ShortTalkPageFragment fragment = (ShortTalkPageFragment) mArrayOfPageFragment.get(i);
                    fragment.changeFontSize(_fontSize[mCrrFontIndex]);
                }

                SharedPreferences sharedPrefs = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt(PREF_FONT_INDEX, mCrrFontIndex);
                // commit writes synchronously, so the new index is stored before the handler
                // returns.
                editor.commit();
            }
        });

        // Runs after mBtnPlayStop is assigned, because the completion listener and the poll loop
        // both update that button.
        initAudioPlayer();

        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);
        ImageButton btnEditNote = (ImageButton) findViewById(R.id.btn_content_note);

        // Marks the current page and swaps the two buttons so only the delete button shows. The
        // bookmark file is written only when addBookmark reports a change.
        btnAddBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortTalkPageFragment pageFragment = getCrrPageFragment();
                if (pageFragment != null) {
                    pageFragment.showBookmark();
                }

                btnAddBookmark.setVisibility(View.INVISIBLE);
                btnDelBookmark.setVisibility(View.VISIBLE);

                // Same key as the one checked in onCreate, so isBookmarkExist finds this entry
                // next time.
                BookmarkInfo pageInfo = new BookmarkInfo();
                pageInfo.bookmarkType = 2;
                pageInfo.chapterIndex = mChapterIndex;
                pageInfo.itemIndex = mShortTalkIndex;

                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                if (bookmarkHelper.addBookmark(pageInfo)) {
                    bookmarkHelper.saveBookmarksToFile();
                }
            }
        });

        // Mirror of the add handler: it unmarks the page, swaps the buttons back, and writes the
        // file only when removeBookmark reports a change.
        btnDelBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortTalkPageFragment pageFragment = getCrrPageFragment();
                if (pageFragment != null) {
                    pageFragment.hideBookmark();
                }

                btnAddBookmark.setVisibility(View.VISIBLE);
                btnDelBookmark.setVisibility(View.INVISIBLE);

                BookmarkInfo pageInfo = new BookmarkInfo();
                pageInfo.bookmarkType = 2;
                pageInfo.chapterIndex = mChapterIndex;
                pageInfo.itemIndex = mShortTalkIndex;

                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                if (bookmarkHelper.removeBookmark(pageInfo)) {
                    bookmarkHelper.saveBookmarksToFile();
                }
            }
        });

        // Sends mCrrNoteInfo, prepared by refreshNoteUI, to NoteActivity. That is either the
        // stored note or a blank one carrying the page title.
        btnEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShortTalkActivity.this, NoteActivity.class);
                Bundle extra = new Bundle();
                extra.putInt(NoteActivity.NOTE_NOTE_TYPE, mCrrNoteInfo.noteType);
                extra.putInt(NoteActivity.NOTE_CHAPTER_INDEX, mCrrNoteInfo.chapterIndex);
                extra.putInt(NoteActivity.NOTE_ITEM_INDEX, mCrrNoteInfo.itemIndex);
                extra.putString(NoteActivity.NOTE_NOTE_TITLE, mCrrNoteInfo.noteTitle);
                extra.putString(NoteActivity.NOTE_NOTE_DATA, mCrrNoteInfo.noteData);
                intent.putExtras(extra);

                // The result comes back in onActivityResult under REQUESTCODE_NOTE.
                startActivityForResult(intent, REQUESTCODE_NOTE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Pending polls are dropped before release, so no queued message reaches the released,
            // nulled player.
            mHandler.removeMessages(PLAYER_TIME_QUERY);
            mMediaPlayer.release();

            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.short_talk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSupported = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up button leaves through exit, the same path as the back key.
                exit();
            }
            break;

            case R.id.action_toggle_extension: {
                // The icon's "a" variant shows the on state, and every page fragment gets the new
                // setting.
                mShowExtension = !mShowExtension;
                if (mShowExtension) {
                    item.setIcon(R.drawable.content_bt_ps01a);
                } else {
                    item.setIcon(R.drawable.content_bt_ps01);
                }

                for (int i = 0; i < mArrayOfPageFragment.size(); i++) {
                    ShortTalkPageFragment fragment = (ShortTalkPageFragment) mArrayOfPageFragment.get(i);
                    fragment.showHideExtension(mShowExtension);
                }
            }
            break;

            case R.id.action_toggle_chinese: {
                // Same pattern as the extension toggle, applied to the Chinese text.
                mShowChinese = !mShowChinese;
                if (mShowChinese) {
                    item.setIcon(R.drawable.content_bt_chinese01a);
                } else {
                    item.setIcon(R.drawable.content_bt_chinese01);
                }

                for (int i = 0; i < mArrayOfPageFragment.size(); i++) {
                    ShortTalkPageFragment fragment = (ShortTalkPageFragment) mArrayOfPageFragment.get(i);
                    fragment.showHideChinese(mShowChinese);
                }
            }
            break;

            default:
                // Any other item falls back to the framework, whose result is returned.
                isSupported = super.onOptionsItemSelected(item);
                break;
        }

        return isSupported;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through exit, and returning true keeps the default back handling from
            // running as well.
            exit();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    /**
     * Stops audio and its poll before finish; the player itself is released later in onDestroy.
     */
    private void exit() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }

        finish();
    }

    /**
     * Request code that ties NoteActivity's result to the note branch of onActivityResult.
     */
    private static final int REQUESTCODE_NOTE = 1001;
    /**
     * Note for the current page, rebuilt by refreshNoteUI; it is never null once refreshNoteUI has
     * run.
     */
    private NoteInfo mCrrNoteInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUESTCODE_NOTE: {
                // Reloads mCrrNoteInfo so the next edit starts from what was saved, then syncs the
                // page's note icon with whether a note now exists.
                refreshNoteUI();

                NoteHelper noteHelper = NoteHelper.getSharedInstance();
                boolean isNote = (noteHelper.getNote(2, mChapterIndex, mShortTalkIndex) != null);
                ShortTalkPageFragment pageFragment = getCrrPageFragment();
                if (pageFragment == null) {
                    break;
                }
                if (isNote) {
                    pageFragment.showNoteButton();
                } else {
                    pageFragment.hideNoteButton();
                }
            }
            break;
        }
    }

    /** The page at mShortTalkIndex, or null when the chapter gave no page. */
    private ShortTalkPageFragment getCrrPageFragment() {
        if (mShortTalkIndex < mArrayOfPageFragment.size()) {
            return (ShortTalkPageFragment) mArrayOfPageFragment.get(mShortTalkIndex);
        }
        return null;
    }

    private void refreshPageUI() {
        ActionBar actionBar = getSupportActionBar();
        String pageTitle = getResources().getString(R.string.tab_shorttalk);
        // For example, the second of five talks gives the tab_shorttalk string followed by "2/5".
        String title = String.format("%s %d/%d", pageTitle, mShortTalkIndex + 1, mNumberOfShortTalks);
        actionBar.setTitle(title);

        // Exactly one of the two bookmark buttons is visible, chosen by the current fragment's
        // bookmark state; with no page, both keep their state.
        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);

        ShortTalkPageFragment pageFragment = getCrrPageFragment();
        if (pageFragment != null) {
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

    private void refreshNoteUI() {
        ShortTalkPageFragment pageFragment = getCrrPageFragment();

        NoteHelper noteHelper = NoteHelper.getSharedInstance();
        // The lookup uses the same (2, chapter, item) key that onCreate and onActivityResult use.
        mCrrNoteInfo = noteHelper.getNote(2, mChapterIndex, mShortTalkIndex);
        if (mCrrNoteInfo == null) {
            // A blank note takes the page's title text, so NoteActivity has a title even for a new
            // note.
            mCrrNoteInfo = new NoteInfo();
            mCrrNoteInfo.noteType = 2;
            mCrrNoteInfo.chapterIndex = mChapterIndex;
            mCrrNoteInfo.itemIndex = mShortTalkIndex;
            if (pageFragment != null) {
                mCrrNoteInfo.noteTitle = pageFragment.getTitleText();
            } else {
                mCrrNoteInfo.noteTitle = null;
            }
            mCrrNoteInfo.noteData = null;
        }
    }

    private boolean initAudioPlayer() {
        // All pages play slices of this one audio file from the assets, named by a string
        // resource.
        String audioFilename = getString(R.string.mp3_filename);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            AssetFileDescriptor afd = getAssets().openFd(audioFilename);
            // An asset descriptor can point into a larger file, so the start offset and length
            // tell the player where the audio lies.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepareAsync returns at once, and playback stays disabled until onPrepared sets
            // mAudioInitialized.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Failures are only logged. The player then never prepares, so mAudioInitialized stays
            // false and the play buttons do nothing.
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
                // Playback is allowed from here on; seekTo(0) puts the position at the start of
                // the file.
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

    private boolean onAudioTime(int currentTime) {
        // A page without times has an end of 0, so the first poll after starting, at position 0 or
        // later, returns false and pauses at once.
        return (currentTime < mAudioIntervalEndTime);
    }

    /**
     * Toggles playback: in the playing state it pauses and stops polling. Otherwise it plays the
     * current page's clip from mAudioBeginTime to mAudioEndTime.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            return;
        }

        // Requests before preparation completes, or after the player is gone, are ignored.
        if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            // Pauses a running player and clears its queued poll, so only one poll loop runs after
            // the restart.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            mMediaPlayer.seekTo(mAudioBeginTime);
            mAudioIntervalEndTime = mAudioEndTime;
            mMediaPlayer.start();
            // Starts the poll loop at once instead of waiting one interval.
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }

    @Override
    public void playIntervalAudio(int audioBeginTime, int audioEndTime) {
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
     * Serves the fragments built in onCreate by position; the page count is the list size.
     */
    public class ShortTalkPageAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mFragments;
        public ShortTalkPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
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
