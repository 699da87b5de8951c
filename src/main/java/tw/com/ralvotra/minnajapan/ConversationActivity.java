/*
 * Shows a swipeable set of pages, one for each entry found under a chapter's node in the
 * SydWrapper tree, and plays slices of one bundled audio asset for the selected page. onCreate
 * walks from the chapter node to the top node, then to the names and leaves, and parses each
 * leaf's text with parsingWaveTimeText. It builds one ConversationPageFragment per usable result
 * and hands the list to the adapter class defined below. mConversationIndex, the audio range
 * fields and mCrrNoteInfo follow the selected page and drive the toolbar buttons for bookmark,
 * note, font size and play/pause. Playback starts in onPlayStop or playIntervalAudio, and a
 * Handler then polls the position every 50 ms and pauses once it passes mAudioIntervalEndTime.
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

public class ConversationActivity
    extends AppCompatActivity
    implements ContentPageDelegate
{
    /**
     * Preferences file read in onCreate and written by the font button; both places must use this
     * same name so the chosen size survives a restart.
     */
    private static final String GLOBAL_SETTINGS = "GlobalSettings";
    private static final String PREF_FONT_INDEX = "FontIndex";
    /**
     * Passed to startActivityForResult by the note button; onActivityResult matches on it to
     * refresh the note state after the note screen returns.
     */
    private static final int REQUESTCODE_NOTE = 1001;

    /**
     * Message id of the playback position poll; removeMessages with this id cancels a poll that is
     * already queued.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    /**
     * Poll period, so a clip can run past its end by roughly one interval plus handler delay
     * before it is paused.
     */
    private static final long TIME_QUERY_INTERVAL = 50; // 50ms

    /**
     * Sizes indexed by mCrrFontIndex; the font button cycles the index modulo the length, so index
     * 4 wraps to 0 and the size goes from 200 back to 120.
     */
    private static final int[] _fontSize = { 120, 140, 160, 180, 200 };

    private ConversationPageAdapter mPageAdapter;
    /**
     * Pages in swipe order, shared by reference with the adapter; a position in the pager is an
     * index into this list.
     */
    private ArrayList<Fragment> mArrayOfPageFragment;

    private ChapterInfo mChapterInfo;

    /**
     * Current page position, updated in onPageSelected and used as the item index for bookmark,
     * note and fragment lookups.
     */
    private int mChapterIndex;
    private int mConversationIndex;
    /**
     * Starts at 1 and becomes the count of names from the tree; it feeds the title and the bounds
     * check in onPageSelected.
     */
    private int mNumberOfConversations;
    /**
     * Rebuilt by refreshNoteUI for the current page and read by the note button; it is filled
     * before any button listener is set, because refreshPageUI runs first.
     */
    private NoteInfo mCrrNoteInfo;
    /**
     * Index into _fontSize; 1 selects 140 and is also the default when no preference is stored.
     */
    private int mCrrFontIndex = 1; // default font size
    private boolean mShowExtension = true;
    private boolean mShowChinese = true;

    private MediaPlayer mMediaPlayer = null;

    private ImageButton mBtnPlayStop;
    /**
     * Begin and end times of the selected page, read from its fragment and used by the play
     * button.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    /**
     * End time the poll actually compares against; it is the page end after onPlayStop, or the
     * caller's end after playIntervalAudio.
     */
    private int mAudioIntervalEndTime;
    /**
     * Set only once the asynchronous prepare finishes; until then every play request is ignored.
     */
    boolean mAudioInitialized = false;
    /**
     * Tracks whether the button shows pause; the poll, the completion listener and onPlayStop all
     * clear it together with the icon.
     */
    boolean mIsPlayingAudio = false;

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_conversation));
        }

        // Restore the saved font index before the pages are built, so each page starts at the
        // stored size.
        SharedPreferences settings = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
        mCrrFontIndex = settings.getInt(PREF_FONT_INDEX, 1);

        Intent thisIntent = getIntent();
        // Both extras default to 0, which opens the first chapter on its first page.
        mChapterIndex = thisIntent.getIntExtra("ChapterIndex", 0);
        mConversationIndex = thisIntent.getIntExtra("ConversationIndexKey", 0);
        // Stays 1 if any tree lookup below fails, so the title then reads 1/1.
        mNumberOfConversations = 1;

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> chapterInfoList = minnaBook.getArrayOfChapterInfo();
        mChapterInfo = chapterInfoList.get(mChapterIndex);

        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        NoteHelper noteHelper = NoteHelper.getSharedInstance();

        mArrayOfPageFragment = new ArrayList<>();
        if (mChapterInfo != null) {
            SydWrapper sydWrapper = SydWrapper.getSharedInstance();

            SyTreeNode<SyItem> nodeChapter = sydWrapper.findChapterNode(mChapterInfo.chapterName);
            if (nodeChapter != null) {
                SyTreeNode<SyItem> nodeConversationTop =
                    sydWrapper.findConversationNode(nodeChapter);
                if (nodeConversationTop != null) {
                    ArrayList<String> arrayOfConversationNames =
                        sydWrapper.getArrayOfConversations(nodeConversationTop);
                    if (arrayOfConversationNames != null) {
                        // Counts names; a name whose leaf is null or whose parsed result is empty
                        // adds no page to the list.
                        mNumberOfConversations = arrayOfConversationNames.size();
                        for (int nConversation = 0; nConversation < mNumberOfConversations; ++nConversation) {
                            String conversationName = arrayOfConversationNames.get(nConversation);
                            SyTreeNode<SyItem> nodeConversation =
                                sydWrapper.findConversationLeaf(conversationName,
                                    nodeConversationTop);
                            if (nodeConversation != null) {
                                // Times stay 0 when the parsed result has fewer than three
                                // entries.
                                int nb = 0;
                                int ne = 0;

                                // get conversation page
                                String conversationPageText = sydWrapper.getTopicData(nodeConversation);

                                // parsing text
                                GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
                                ArrayList<String> arrayOfResult =
                                    globalHelper.parsingWaveTimeText(conversationPageText);
                                if (arrayOfResult != null && arrayOfResult.size() > 0) {
                                    // Element 0 is the page text, and elements 1 and 2 are begin
                                    // and end times passed to seekTo, which takes milliseconds;
                                    // for example ["text","1500","4200"] gives nb 1500 and ne
                                    // 4200.
                                    if (arrayOfResult.size() > 2) {
                                        nb = Integer.parseInt(arrayOfResult.get(1));
                                        ne = Integer.parseInt(arrayOfResult.get(2));
                                    }

                                    BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                    bookmarkInfo.bookmarkType = 1;
                                    bookmarkInfo.chapterIndex = mChapterIndex;
                                    bookmarkInfo.itemIndex = nConversation;
                                    // The bookmark state for each page is looked up with type 1,
                                    // the chapter and the page position.
                                    boolean showBookmark = bookmarkHelper.isBookmarkExist(bookmarkInfo);

                                    // A stored note for this page decides whether the page shows
                                    // its note button.
                                    boolean showNoteButton = noteHelper.getNote(1, mChapterIndex, nConversation) != null;

                                    ConversationPageFragment conversationFragment = new ConversationPageFragment();
                                    conversationFragment.setConversationPageDelegate(this);
                                    // The fragment gets this activity as its delegate so it can
                                    // call playIntervalAudio, along with its initial font size and
                                    // the two display flags.
                                    conversationFragment.setConversationPageInfo(mChapterIndex, nConversation, conversationName, arrayOfResult.get(0), nb, ne, showBookmark, showNoteButton, _fontSize[mCrrFontIndex], mShowExtension, mShowChinese);

                                    mArrayOfPageFragment.add(conversationFragment);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The adapter holds the same list, so both sides see the same fragment instances.
        mPageAdapter = new ConversationPageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            viewPager.setAdapter(mPageAdapter);
        }

        // Open on the page the intent asked for.
        viewPager.setCurrentItem(mConversationIndex);

        mAudioEndTime = mAudioBeginTime = 0;
        // The audio range of the first shown page comes from its fragment, the same way
        // onPageSelected reads it after a swipe.
        ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
        if (pageFragment != null) {
            mAudioBeginTime = pageFragment.getAudioBeginTime();
            mAudioEndTime = pageFragment.getAudioEndTime();
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                int position,
                float positionOffset,
                int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(
                int position) {
                // Positions are checked against the name count before they are used as an index.
                if (position >= 0 && position < mNumberOfConversations) {
                    mConversationIndex = position;

                    // Playback stops when leaving a page so the previous page's clip does not keep
                    // running under the new one.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    // Reset first, so a missing fragment leaves a range of 0 to 0 rather than the
                    // old page's times.
                    mAudioEndTime = mAudioBeginTime = 0;
                    ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
                    if (pageFragment != null) {
                        mAudioBeginTime = pageFragment.getAudioBeginTime();
                        mAudioEndTime = pageFragment.getAudioEndTime();
                    }

                    refreshPageUI();
                }
            }

            @Override
            public void onPageScrollStateChanged(
                int state) {

            }
        });

        // Sets the title, the bookmark buttons and mCrrNoteInfo for the initial page; it must run
        // after the list is built and the index is set.
        refreshPageUI();

        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayStop();
            }
        });

        final ImageButton btnContentFont = (ImageButton) findViewById(R.id.btn_content_font);
        btnContentFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nTotalFonts = _fontSize.length;
                // Advance and wrap, for example from 4 back to 0 when there are five sizes.
                mCrrFontIndex = (mCrrFontIndex + 1) % nTotalFonts;

                // Every page gets the new size, not only the visible one, so swiping shows a
                // consistent size.
                for (int k = 0; k < mArrayOfPageFragment.size(); ++k) {
                    ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(k);

                    pageFragment.changeFontSize(_fontSize[mCrrFontIndex]);
                }

                // write preferences
                SharedPreferences settings = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(PREF_FONT_INDEX, mCrrFontIndex);
                // commit writes synchronously, so the new index is stored before the handler
                // returns.
                editor.commit();
            }
        });

        // init audio player
        initAudioPlayer();

        // bookmark/note
        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);
        final ImageButton btnEditNote = (ImageButton) findViewById(R.id.btn_content_note);

        btnAddBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                View v) {
                ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
                // The page and buttons switch at once; the bookmark file is rewritten only when
                // the helper reports that the bookmark was added.
                pageFragment.showBookmark();
                btnAddBookmark.setVisibility(View.INVISIBLE);
                btnDelBookmark.setVisibility(View.VISIBLE);

                BookmarkInfo oneInfo = new BookmarkInfo();
                oneInfo.bookmarkType = 1;
                oneInfo.chapterIndex = mChapterIndex;
                oneInfo.itemIndex = mConversationIndex;

                BookmarkHelper helper = BookmarkHelper.getSharedInstance();
                if (helper.addBookmark(oneInfo)) {
                    helper.saveBookmarksToFile();
                }
            }
        });

        btnDelBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                View v) {
                ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
                // Mirror of the add handler; the file is saved only when removeBookmark returns
                // true.
                pageFragment.hideBookmark();
                btnAddBookmark.setVisibility(View.VISIBLE);
                btnDelBookmark.setVisibility(View.INVISIBLE);

                BookmarkInfo oneInfo = new BookmarkInfo();
                oneInfo.bookmarkType = 1;
                oneInfo.chapterIndex = mChapterIndex;
                oneInfo.itemIndex = mConversationIndex;

                BookmarkHelper helper = BookmarkHelper.getSharedInstance();
                if (helper.removeBookmark(oneInfo)) {
                    helper.saveBookmarksToFile();
                }
            }
        });

        btnEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                View v) {
                Intent noteIntent = new Intent(ConversationActivity.this, NoteActivity.class);

                Bundle noteBundle = new Bundle();
                // Sends either the stored note or the blank one that refreshNoteUI built with the
                // page title.
                noteBundle.putInt(NoteActivity.NOTE_NOTE_TYPE, mCrrNoteInfo.noteType);
                noteBundle.putInt(NoteActivity.NOTE_CHAPTER_INDEX, mCrrNoteInfo.chapterIndex);
                noteBundle.putInt(NoteActivity.NOTE_ITEM_INDEX, mCrrNoteInfo.itemIndex);
                noteBundle.putString(NoteActivity.NOTE_NOTE_TITLE, mCrrNoteInfo.noteTitle);
                noteBundle.putString(NoteActivity.NOTE_NOTE_DATA, mCrrNoteInfo.noteData);

                noteIntent.putExtras(noteBundle);

                // The result returns through onActivityResult with REQUESTCODE_NOTE.
                startActivityForResult(noteIntent, REQUESTCODE_NOTE);
            }
        });
    }

    /**
     * Releases the player and removes pending polls. After release, mMediaPlayer is null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mHandler.removeMessages(PLAYER_TIME_QUERY);

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(
        Menu menu) {
        getMenuInflater().inflate(R.menu.conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(
        MenuItem item) {
        boolean handled = false;

        // Home and back both go through exit so audio stops before the activity finishes.
        switch (item.getItemId()) {
        case android.R.id.home:
            handled = true;
            exit();
            break;

        case R.id.action_toggle_extension:
            handled = true;
            // Flip the flag and swap the icon to match the new state.
            mShowExtension = !mShowExtension;
            if (mShowExtension) {
                item.setIcon(R.drawable.content_bt_ps01a);
            } else {
                item.setIcon(R.drawable.content_bt_ps01);
            }
            // Applied to every page so that pages not yet visible match too.
            for (int k = 0; k < mArrayOfPageFragment.size(); ++k) {
                ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(k);

                pageFragment.showHideExtension(mShowExtension);
            }
            break;

        case R.id.action_toggle_chinese:
            handled = true;
            // Same pattern as the extension toggle, for the Chinese text.
            mShowChinese = !mShowChinese;
            if (mShowChinese) {
                item.setIcon(R.drawable.content_bt_chinese01a);
            } else {
                item.setIcon(R.drawable.content_bt_chinese01);
            }
            for (int k = 0; k < mArrayOfPageFragment.size(); ++k) {
                ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(k);

                pageFragment.showHideChinese(mShowChinese);
            }
            break;

        default:
            // Other items are left to the base class, whose result is returned.
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(
        int keyCode,
        KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
        // Back is consumed here and routed to exit instead of the default finish.
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            exit();
            break;

        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    /**
     * Stops playback and cancels the queued poll before finishing; the player itself is released
     * in onDestroy.
     */
    private void exit()
    {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }

        finish();
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // The result code is ignored, so the note state is reloaded on any return from the note
        // screen, whether the note was saved, deleted or left unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUESTCODE_NOTE:
            // Reloading mCrrNoteInfo makes the next edit open with what was just saved.
            refreshNoteUI();
            NoteHelper noteHelper = NoteHelper.getSharedInstance();
            boolean showNoteButton =
                noteHelper.getNote(1, mChapterIndex, mConversationIndex) != null;
            // The page's note button follows whether a note now exists for it.
            ConversationPageFragment pageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
            if (showNoteButton) {
                pageFragment.showNoteButton();
            } else {
                pageFragment.hideNoteButton();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Shows the title as the label followed by position/total, so index 1 of 5 reads as label 2/5,
     * and sets the bookmark buttons from the fragment's own bookmark state.
     */
    private void refreshPageUI()
    {
        final ActionBar actionBar = getSupportActionBar();

        String conversation = getResources().getString(R.string.tab_conversation);
        String titleText = String.format("%s %d/%d",
            conversation, mConversationIndex + 1, mNumberOfConversations);
        actionBar.setTitle(titleText);

        final ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btn_content_bookmark);
        final ImageButton btnDelBookmark = (ImageButton) findViewById(R.id.btn_content_delbookmark);
        ConversationPageFragment crrPageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);
        if (crrPageFragment != null) {
            if (crrPageFragment.isBookmarkExist()) {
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
     * Loads the stored note for the current page, or builds a blank one with type 1, this chapter
     * and page, and the page title, so the note button always has something to send.
     */
    private void refreshNoteUI()
    {
        ConversationPageFragment crrPageFragment = (ConversationPageFragment) mArrayOfPageFragment.get(mConversationIndex);

        NoteHelper noteHelper = NoteHelper.getSharedInstance();
        mCrrNoteInfo = noteHelper.getNote(1, mChapterIndex, mConversationIndex);
        if (mCrrNoteInfo == null) {
            mCrrNoteInfo = new NoteInfo();
            mCrrNoteInfo.noteType = 1;
            mCrrNoteInfo.chapterIndex = mChapterIndex;
            mCrrNoteInfo.itemIndex = mConversationIndex;
            if (crrPageFragment != null) {
                mCrrNoteInfo.noteTitle = crrPageFragment.getTitleText();
            } else {
                mCrrNoteInfo.noteTitle = null;
            }
            mCrrNoteInfo.noteData = null;
        }
    }

    /**
     * Opens one asset named by a string resource and prepares it asynchronously; if any step
     * throws, the error is printed and prepare never completes, so mAudioInitialized stays false
     * and playback stays disabled. It returns true in every case.
     */
    private boolean initAudioPlayer()
    {
        String audioFilename = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            AssetFileDescriptor afd = getAssets().openFd(audioFilename);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has already taken the descriptor, so closing the asset descriptor
            // right after is permitted.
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
                // Enables the play paths and moves the position to the start.
                mAudioInitialized = true;
                mMediaPlayer.seekTo(0);
            }
        });

        // At the end of the file the player is paused, not stopped, so it can restart without a
        // new prepare, and the button is reset as the poll does at the end of a clip.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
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
     * Created on the main thread, so polls run on the UI thread and may change the button. Each
     * poll reschedules itself while the player is playing and still before the interval end;
     * otherwise it pauses and resets the button, which ends the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;

            switch (msgId) {
            case PLAYER_TIME_QUERY:
                // When the player is not playing, nothing is rescheduled and polling simply stops.
                if (mMediaPlayer.isPlaying()) {
                    int currentTime = mMediaPlayer.getCurrentPosition();

                    if (onAudioTime(currentTime)) {
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    } else {
                        // Pause rather than stop keeps the player prepared, so a later seekTo and
                        // start work without preparing again.
                        mMediaPlayer.pause();

                        if (mIsPlayingAudio) {
                            mIsPlayingAudio = false;
                            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * The end is exclusive: with an end of 4200, a position of 4180 continues and 4230 pauses.
     * With a range of 0 to 0 the first poll pauses at once.
     */
    private boolean onAudioTime(int currentTime)
    {
        return currentTime < mAudioIntervalEndTime;
    }

    /**
     * Toggles playback. Stopping pauses the player; starting always seeks to the page's begin time
     * instead of resuming, and resets the interval end to the page end.
     */
    private void onPlayStop()
    {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            // Seek before start, and replace any narrower end left over from playIntervalAudio.
            mMediaPlayer.seekTo(mAudioBeginTime);
            mAudioIntervalEndTime = mAudioEndTime;
            mMediaPlayer.start();

            // The first poll runs immediately and then repeats every TIME_QUERY_INTERVAL.
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }

    /**
     * Called by a page through the delegate. While playing, it only moves the position and the
     * end, so the running poll keeps going; otherwise it starts exactly like onPlayStop but with
     * the given range.
     */
    @Override
    public void playIntervalAudio(
        int audioBeginTime,
        int audioEndTime)
    {
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(audioBeginTime);
            }
            // When the flag is set but the player is not playing, only the end changes and no
            // playback starts.
            mAudioIntervalEndTime = audioEndTime;
        } else {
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
    }

    /**
     * Pager adapter over the fragments built in onCreate, in the same order.
     */
    public class ConversationPageAdapter
        extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments;

        public ConversationPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
        {
            super(fm);
            // Keeps a reference to the list, not a copy, so it sees the activity's list.
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(
            int position)
        {
            // Returns the prebuilt instance instead of creating a new fragment.
            return mFragments.get(position);
        }

        @Override
        public int getCount()
        {
            // The page count is the number of built fragments.
            return mFragments.size();
        }
    }
}
