/*
 * Runs a per-chapter vocabulary flashcard screen. onCreate reads the chapter's words from the
 * shared SydWrapper tree and parses each entry into audio times and display text. It then shows
 * one word at a time, with the answer hidden until the question mark is tapped. A mark filter kept
 * in SharedPreferences limits stepping to marked words, unmarked words or all words, and
 * getNextVocIndex asks WordMarkDAO about each candidate. Audio plays one span of a single asset
 * MP3: a play tap seeks to the word's start, and a Handler polls the position every 50 ms and
 * pauses once the word's end is reached. mCrrVocIndex is the shared cursor read by the next
 * button, the menu and refreshContent.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class VocMemoActivity extends AppCompatActivity {
    // debugging
    private static final String TAG = "VocMemoActivity";

    // data members
    private ArrayList<String> mArrayOfVocabularies;
    /**
     * Holds one entry per vocabulary name that has a leaf node in the chapter tree, in tree order.
     * Entries are still added when parsingVocContent returns null; their times and text are just
     * not filled in here.
     */
    private ArrayList<VocInfo> mArrayOfVocInfos;
    /**
     * Index into mArrayOfVocInfos of the word on screen. It falls back to 0 even when the list is
     * empty or nothing matches the filter, so every reader checks it against the list size first.
     */
    private int mCrrVocIndex;

    // chapter info
    private int mChapterIndex;
    /**
     * Entry taken from the shared MinnaBook list at mChapterIndex; its chapterName is what locates
     * the chapter node in the tree.
     */
    private ChapterInfo mChapterInfo;

    // mark filter: 0: Disable, 1: Marked, 2: Unmarked
    private int mVocMarkFilter = 0;
    /**
     * Key under which the filter is saved in the "VocMemoActivity" preferences file. Because the
     * key is not per chapter, one saved value applies to every chapter opened on this screen.
     */
    private static final String MARK_FILTER_KEY = "MarkFilter";

    // audio: button
    private ImageButton mBtnPlayStop;
    private ImageButton mBtnQuestionMark;

    // audio
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only by the prepared callback, and play taps are ignored until then. If the asset cannot
     * be opened, prepareAsync is never reached, so this stays false and playback never starts.
     */
    boolean mAudioInitialized = false;
    /**
     * Mirrors the play button's icon: true while the pause icon is shown. It is cleared by
     * onPlayStop, the completion listener and the polling handler when a span ends.
     */
    boolean mIsPlayingAudio = false;

    // audio interval
    private int mAudioBeginTime;
    /**
     * Together with mAudioBeginTime, holds the current word's span in milliseconds. The play
     * button copies both from the current VocInfo just before calling onPlayStop.
     */
    private int mAudioEndTime;
    /**
     * The end position the polling handler compares against. onPlayStop copies mAudioEndTime here
     * as it starts playback.
     */
    private int mAudioIntervalEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_memo);

        // app bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_voc_memo));
        }

        // chapter index
        mChapterIndex = getIntent().getIntExtra("ChapterIndex", 0);
        // chapter info
        MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = sharedMinnaBook.getArrayOfChapterInfo();
        // ArrayList.get throws if the intent carries an index outside the chapter list; a missing
        // extra defaults to 0, the first chapter.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);

        // vocabulary info array
        mArrayOfVocInfos = new ArrayList<VocInfo>();

        // syd wrapper
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        // global helper
        GlobalHelper sharedGlobalHelper = GlobalHelper.getSharedInstance();
        // chapter node
        SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNode(mChapterInfo.chapterName);
        // A missing chapter node or vocabulary node leaves mArrayOfVocInfos empty. The screen then
        // shows no word, and the play and next buttons find no valid index.
        if (chapterNode != null) {
            // vocabulary node
            SyTreeNode<SyItem> vocNode = sharedSydWrapper.findVocNode(chapterNode);
            if (vocNode != null) {
                // Names come back in tree order, and each one is looked up again below as a leaf
                // under the same vocabulary node.
                mArrayOfVocabularies = sharedSydWrapper.getArrayOfVocs(vocNode);

                for (String eachVocName : mArrayOfVocabularies) {
                    // find vocabulary node
                    SyTreeNode<SyItem> vocLeaf = sharedSydWrapper.findVocLeaf(eachVocName, vocNode);
                    // Names without a matching leaf are skipped, so positions in mArrayOfVocInfos
                    // need not line up with positions in mArrayOfVocabularies.
                    if (vocLeaf != null) {
                        VocInfo oneVocInfo = new VocInfo();
                        oneVocInfo.vocName = eachVocName;

                        // get vocabulary data, i.e. content
                        String contentText = sharedSydWrapper.getTopicData(vocLeaf);
                        // parsing
                        ArrayList<String> arrayOfResults = sharedGlobalHelper.parsingVocContent(contentText);
                        // combine
                        if (arrayOfResults != null) {
                            // The parsed list is read by position: 0 and 1 are the start and end
                            // times as integer strings, 2 is the kanji text, 3 the tone and 4 the
                            // translation. A non-numeric time throws NumberFormatException and
                            // aborts onCreate.
                            oneVocInfo.beginningAudioTime = Integer.parseInt(arrayOfResults.get(0));
                            oneVocInfo.endingAudioTime = Integer.parseInt(arrayOfResults.get(1));
                            oneVocInfo.kanzi = arrayOfResults.get(2);
                            oneVocInfo.tone = arrayOfResults.get(3);
                            // One character in the tone text is swapped for another before
                            // display; the contains check only avoids building a new string when
                            // that character is absent.
                            if (oneVocInfo.tone.contains("\u24ea")) {
                                oneVocInfo.tone = oneVocInfo.tone.replace("\u24ea", "\u24de");
                            }
                            oneVocInfo.translation = arrayOfResults.get(4);
                        }

                        // add to info array
                        mArrayOfVocInfos.add(oneVocInfo);
                    }
                }
            }
        }

        // preferences
        SharedPreferences prefs = getSharedPreferences("VocMemoActivity", Context.MODE_PRIVATE);
        // mark filter
        mVocMarkFilter = prefs.getInt(MARK_FILTER_KEY, 0);
        // Out-of-range stored values such as 5 or -1 fall back to 0, the unfiltered state.
        if (mVocMarkFilter < 0 || mVocMarkFilter > 2) {
            mVocMarkFilter = 0;
        }
        // check if this value is valid
        if ((1 == mVocMarkFilter && !isAnyMarkedVoc())
                || (2 == mVocMarkFilter && !isAnyUnmarkedVoc())) {
                // A saved filter that now matches nothing, for example 1 after every mark in this
                // chapter was cleared, is reset to 0 and written back. apply writes in the
                // background, so onCreate does not wait on storage.
                mVocMarkFilter = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(MARK_FILTER_KEY, mVocMarkFilter);
                editor.apply();
        }

        // get next (the first) vocabulary index
        mCrrVocIndex = getNextVocIndex(-1);
        // A result of -1 means no word passes the filter or the list is empty. Index 0 is used
        // instead, so the first word is shown even if it does not match.
        if (mCrrVocIndex < 0) {
            mCrrVocIndex = 0;
        }

        // audio: button
        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        // Each tap reloads the span from the current word and calls onPlayStop, which toggles. A
        // tap while playing pauses; a tap while stopped plays the current word from its start.
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beginning time & ending time
                mAudioBeginTime = mAudioEndTime = 0;

                // current index is always between [0, size)
                if (mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfVocInfos.size()) {
                    VocInfo oneVocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    // beginning time
                    mAudioBeginTime = oneVocInfo.beginningAudioTime;
                    // ending time
                    mAudioEndTime = oneVocInfo.endingAudioTime;
                    // play the audio file
                    onPlayStop();
                }
            }
        });

        // question mark button
        mBtnQuestionMark = (ImageButton) findViewById(R.id.btn_question_mark);
        // Reveals the answer area. The next button hides it again and restores this button, so
        // every new word starts with its answer hidden.
        mBtnQuestionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set question mark button to INVisible
                mBtnQuestionMark.setVisibility(View.INVISIBLE);
                // set layout_answer to visible and clickable
                RelativeLayout layoutAnswer = (RelativeLayout) findViewById(R.id.layout_answer);
                layoutAnswer.setVisibility(View.VISIBLE);
            }
        });

        // next arrow button
        ImageButton nextBtn = (ImageButton) findViewById(R.id.btn_next_arrow);
        // Steps forward only, with no wrap-around. Past the last matching word, a dialog appears
        // whose single button dismisses it and leaves the screen.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get next vocabulary index
                int nNextIndex = getNextVocIndex(mCrrVocIndex);
                // getNextVocIndex returns -1 when nothing after the current word passes the
                // filter; the size check is an extra bound on the result.
                if (nNextIndex < 0 || nNextIndex >= mArrayOfVocInfos.size()) {
                    // create alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(VocMemoActivity.this);
                    // message
                    String szMessage;
                    // The message names the active filter, so the user can see whether the end
                    // means the last marked word, the last unmarked word or the last word overall.
                    if (1 == mVocMarkFilter) {
                        szMessage = getResources().getString(R.string.msg_reach_last_marked_voc);
                    } else if (2 == mVocMarkFilter) {
                        szMessage = getResources().getString(R.string.msg_reach_last_unmarked_voc);
                    } else {
                        szMessage = getResources().getString(R.string.msg_reach_last_voc);
                    }
                    builder.setMessage(szMessage);

                    // button: back
                    builder.setNeutralButton(
                            getResources().getString(R.string.back),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // close this dialog
                                    dialog.dismiss();
                                    // leave this activity
                                    exit();
                                }
                            });

                    // create it
                    AlertDialog dlgReachEnd = builder.create();
                    // show it
                    dlgReachEnd.show();
                } else {
                    // save this index
                    mCrrVocIndex = nNextIndex;
                    // apply this vocabulary
                    refreshContent();
                    // set button question mark to visible and clickable
                    mBtnQuestionMark.setVisibility(View.VISIBLE);
                    // set layout_answer to invisible and unclickable
                    RelativeLayout layoutAnswer = (RelativeLayout) findViewById(R.id.layout_answer);
                    layoutAnswer.setVisibility(View.INVISIBLE);
                }
            }
        });

        // initialize audio player
        initAudioPlayer();

        // show content
        refreshContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped and pending position polls are removed before release. That way no
        // queued poll reaches the player after it is released and set to null.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // remove messages that will be handled(PLAYER_TIME_QUERY)
            mHandler.removeMessages(PLAYER_TIME_QUERY);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voc_memo, menu);

        // The toggle icon shows the filter loaded in onCreate: show01 for all words, show02 for
        // marked and show03 for unmarked.
        MenuItem menuItem = menu.findItem(R.id.action_toggle_voc_mark);
        if (menuItem != null) {
            if (1 == mVocMarkFilter) {
                menuItem.setIcon(R.drawable.content_bt_show02);
            } else if (2 == mVocMarkFilter) {
                menuItem.setIcon(R.drawable.content_bt_show03);
            } else {
                menuItem.setIcon(R.drawable.content_bt_show01);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow goes through exit, so audio stops before the activity finishes.
            case android.R.id.home:
                // leave this activity
                exit();
                return true;

            case R.id.action_toggle_voc_mark:
                // toggle mark filter
                mVocMarkFilter = (mVocMarkFilter + 1) % 3;
                if (1 == mVocMarkFilter) {
                    if (!isAnyMarkedVoc()) {
                        // jump to next non-uninitialized mark filter
                        mVocMarkFilter = 2;
                    }
                } else if (2 == mVocMarkFilter) {
                    if (!isAnyUnmarkedVoc()) {
                        // jump to next non-uninitialized mark filter
                        mVocMarkFilter = 0;
                    }
                }

                // update menu item icon
                if (1 == mVocMarkFilter) {
                    // switch voc mark icon
                    item.setIcon(R.drawable.content_bt_show02);

                    // if current vocabulary is unmarked (0)
                    // we should jump to the first marked (1)

                    // current index is always between [0, size)
                    if (mCrrVocIndex < 0 || mCrrVocIndex >= mArrayOfVocInfos.size()) {
                        // The index can only be out of range when the list is empty, in which case
                        // there is no word to move to.
                        return true;
                    }
                    VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    // get mark value
                    WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();

                    // current vocabulary is unmarked (0)
                    if (sharedMarkDAO.getWordMarkValue(mChapterIndex, vocInfo.vocName) == 0) {
                        // get next vocabulary index from current position
                        int nNextIndex = getNextVocIndex(mCrrVocIndex);
                        // Searches forward from the current word first, then wraps to the start.
                        // With marks at indices 1 and 6, an unmarked current word at 4 moves to 6,
                        // and one at 7 moves to 1.
                        if (nNextIndex < 0) {
                            // search from the beginning
                            nNextIndex = getNextVocIndex(-1);
                        }

                        // go to the first marked vocabulary
                        if (nNextIndex >= 0) {
                            // Same reset as the next button: the new word is shown with its answer
                            // hidden.
                            mCrrVocIndex = nNextIndex;
                            // apply this vocabulary
                            refreshContent();
                            // set button question mark to visible and clickable
                            mBtnQuestionMark.setVisibility(View.VISIBLE);
                            // set layout_answer to invisible and unclickable
                            RelativeLayout layoutAnswer = (RelativeLayout) findViewById(R.id.layout_answer);
                            layoutAnswer.setVisibility(View.INVISIBLE);
                        }
                    }

                } else if (2 == mVocMarkFilter) {
                    // switch voc mark icon
                    item.setIcon(R.drawable.content_bt_show03);

                    // if current vocabulary is marked (>0)
                    // we should jump to the first unmarked (0)

                    // current index is always between [0, size)
                    if (mCrrVocIndex < 0 || mCrrVocIndex >= mArrayOfVocInfos.size()) {
                        return true;
                    }
                    VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    // get mark value
                    WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();

                    // current vocabulary is marked (> 0)
                    if (sharedMarkDAO.getWordMarkValue(mChapterIndex, vocInfo.vocName) > 0) {
                        // get next vocabulary index from current position
                        int nNextIndex = getNextVocIndex(mCrrVocIndex);
                        // Mirrors the marked case: only a current word with a mark value above 0
                        // triggers a move. The nearest unmarked word after it becomes current,
                        // wrapping to the start if none follows.
                        if (nNextIndex < 0) {
                            // search from the beginning
                            nNextIndex = getNextVocIndex(-1);
                        }

                        // go to the first unmarked vocabulary
                        if (nNextIndex >= 0) {
                            mCrrVocIndex = nNextIndex;
                            // apply this vocabulary
                            refreshContent();
                            // set button question mark to visible and clickable
                            mBtnQuestionMark.setVisibility(View.VISIBLE);
                            // set layout_answer to invisible and unclickable
                            RelativeLayout layoutAnswer = (RelativeLayout) findViewById(R.id.layout_answer);
                            layoutAnswer.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    // switch voc mark icon
                    item.setIcon(R.drawable.content_bt_show01);
                }

                // persist mark filter
                SharedPreferences prefs = getSharedPreferences("VocMemoActivity", Context.MODE_PRIVATE);
                // The filter is saved on every toggle, including after a skipped state, so the
                // next launch starts with the same filter.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(MARK_FILTER_KEY, mVocMarkFilter);
                editor.apply();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the first index after crrIndex whose word passes the filter: any word for 0, mark
     * value above 0 for 1, mark value 0 for 2. It returns -1 when none is found, and passing -1
     * searches from the start. For example, with filter 2 and marks on indices 0 and 1 of four
     * words, a start of -1 returns 2. Each candidate costs one WordMarkDAO lookup.
     */
    private int getNextVocIndex(int crrIndex) {
        int index;
        WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();
        for (index = crrIndex + 1; index < mArrayOfVocInfos.size(); ++index) {
            if (0 == mVocMarkFilter) {
                return index;
            } else if (1 == mVocMarkFilter) {
                VocInfo oneVocInfo = mArrayOfVocInfos.get(index);
                // get mark value
                // if value > 0 return this index
                if (sharedMarkDAO.getWordMarkValue(mChapterIndex, oneVocInfo.vocName) > 0) {
                    return index;
                }
            } else if (2 == mVocMarkFilter) {
                VocInfo oneVocInfo = mArrayOfVocInfos.get(index);
                // get mark value
                // if value == 0 return this index
                if (sharedMarkDAO.getWordMarkValue(mChapterIndex, oneVocInfo.vocName) == 0) {
                    return index;
                }
            }
        }
        index = -1;
        return index;
    }

    /**
     * True when WordMarkDAO counts at least one marked word in this chapter. An empty or null list
     * gives false without asking the DAO.
     */
    private boolean isAnyMarkedVoc() {
        boolean result = false;
        if (mArrayOfVocInfos != null && mArrayOfVocInfos.size() != 0) {
            WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();
            int nCount = sharedMarkDAO.getMarkedWordCount(mChapterIndex);
            if (nCount > 0) {
                result = true;
            }
        }
        return result;
    }

    private boolean isAnyUnmarkedVoc() {
        boolean result = false;
        if (mArrayOfVocInfos != null && mArrayOfVocInfos.size() != 0) {
            WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();
            int nCount = sharedMarkDAO.getMarkedWordCount(mChapterIndex);
            // Infers an unmarked word by comparing the DAO's marked count with the number of
            // loaded words; any difference counts as true. For example, 10 words with 10 marked
            // gives false, while 10 words with 7 marked gives true.
            if (nCount != mArrayOfVocInfos.size()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Catch onKeyDown event
     *
     * @return true if this event is consumed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through exit, so audio stops first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back to prev activity
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Stop the audio and exit this activity
     */
    private void exit() {
        // Stops only a player that is actually running; releasing it is left to onDestroy, which
        // is reached after finish.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                // remove messages that will be handled(PLAYER_TIME_QUERY)
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }

        finish();
    }

    /**
     * Init audio player
     *
     * @return always true
     */
    private boolean initAudioPlayer() {
        // mp3 file
        String audioFilename = this.getString(R.string.mp3_filename);

        // The player is prepared asynchronously and cannot be used until onPrepared sets
        // mAudioInitialized.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // The asset's start offset and length select the MP3's bytes inside the packaged
            // assets. Any exception here is only printed: the player object remains but is never
            // prepared, so play taps do nothing.
            AssetFileDescriptor afd = this.getAssets().openFd(audioFilename);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
                // Marks the player ready and rewinds it to the start of the file.
                mAudioInitialized = true;
                mMediaPlayer.seekTo(0);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the whole file plays to its end, the button returns to the play icon, the
                // same way the polling handler does at the end of a span.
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
     * Message code used only for the position poll.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    /**
     * Poll period in milliseconds between position checks while a span plays.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    /**
     * Created with the no-argument constructor during activity construction, so it handles
     * messages on the main thread and may update views. Each PLAYER_TIME_QUERY reads the position:
     * inside the span it re-posts itself, and past the end it pauses and restores the play icon.
     * If the player is no longer playing, nothing is re-posted and the chain ends.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    if (mMediaPlayer.isPlaying()) {
                        int currentTime = mMediaPlayer.getCurrentPosition();
                        // For a span ending at 13500 ms, a poll at 13480 re-posts, and the next
                        // one around 13530 pauses. Playback can therefore run past the end by up
                        // to about one poll interval.
                        if (!onAudioTime(currentTime)) {
                            mMediaPlayer.pause();
                            if (mIsPlayingAudio) {
                                mIsPlayingAudio = false;
                                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                            }
                        } else {
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True while the position is before the span end; the end position itself counts as outside
     * the span.
     */
    private boolean onAudioTime(int currentTime) {
        return (currentTime < mAudioIntervalEndTime);
    }

    /**
     * Play/stop audio
     */
    private void onPlayStop() {
        // The flag chooses the direction: if set, pause and cancel polling; otherwise start the
        // current span.
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // remove messages that will be handled(PLAYER_TIME_QUERY)
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else {
            // Does nothing before preparation completes, so an early tap leaves the play icon
            // unchanged.
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
                // Any playback still running is paused and its queued polls removed first, so only
                // one poll chain is active after start.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    // remove messages that will be handled(PLAYER_TIME_QUERY)
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                // The seek and the end time are both set before start, so the very first poll
                // already compares against this word's end.
                mMediaPlayer.seekTo(mAudioBeginTime);
                mAudioIntervalEndTime = mAudioEndTime;

                // One immediate poll after start begins the repeating 50 ms chain in the handler.
                mMediaPlayer.start();
                /**
                 * For android.os.Handler
                 * sendEmptyMessage(int what)
                 *     Sends a Message containing only the what value.
                 * In this case, what value is PLAYER_TIME_QUERY
                 */
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    /**
     * Start playing audio content of an interval
     *
     * @param audioBeginTime
     * @param audioEndTime
     */
    private void playIntervalAudio(int audioBeginTime, int audioEndTime) {
        if (mIsPlayingAudio) {
            // do not pause audio
            if (mMediaPlayer.isPlaying()) {
                // jump to beginning time point
                mMediaPlayer.seekTo(audioBeginTime);
            }
            mAudioIntervalEndTime = audioEndTime;
        } else {
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
                if (mMediaPlayer.isPlaying()) {
                    // pause audio once
                    // for possibly jumping to another time point
                    mMediaPlayer.pause();
                    // remove messages that will be handled(PLAYER_TIME_QUERY)
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                // jump to beginning time point
                mMediaPlayer.seekTo(audioBeginTime);
                // save ending audio time of this interval
                mAudioIntervalEndTime = audioEndTime;

                // start playing audio
                mMediaPlayer.start();
                // start querying player time
                /**
                 * For android.os.Handler
                 * sendEmptyMessage(int what)
                 *     Sends a Message containing only the what value.
                 * In this case, what value is PLAYER_TIME_QUERY
                 */
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    /**
     * Apply current vocabulary
     */
    private void refreshContent() {
        // Shows the current word: its name in the title view, kanji, tone and translation as HTML
        // in the WebView, and a star reflecting its mark. When the index is outside the list,
        // nothing is updated and the previous content stays.
        TextView textView = (TextView) findViewById(R.id.textViewName);
        // current index is always between [0, size)
        if (textView != null && mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfVocInfos.size()) {
            VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
            textView.setText(vocInfo.vocName);

            // web view
            WebView webView = (WebView) findViewById(R.id.content_webview);
            // html text
            StringBuilder builderString = new StringBuilder();
            // The inline CSS centers the text and keeps the page background transparent, so the
            // layout behind the WebView shows through.
            String htmlPrefix = "<html><head><style type=\"text/css\">" +
                    "body{font-size:16pt;line-height:140%;background-color:transparent;font-family:Arial;text-align:center;}" +
                    "p{padding:4px; margin:0;}" +
                    ".textTitle{color:#0055a0;}" +
                    ".textContent{color:#000000;}" +
                    "</style></head><body>";
            String htmlSuffix = "</body></html>";
            builderString.append(htmlPrefix);

            // Each section is added only when its text is non-empty, so a word without kanji shows
            // just its tone and translation.
            if (vocInfo.kanzi != null && vocInfo.kanzi.length() > 0) {
                builderString.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br><br>",
                        getResources().getString(R.string.voc_memo_kanzi),
                        vocInfo.kanzi));
            }
            if (vocInfo.tone != null && vocInfo.tone.length() > 0) {
                builderString.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br><br>",
                        getResources().getString(R.string.voc_memo_tone),
                        vocInfo.tone));
            }
            if (vocInfo.translation != null && vocInfo.translation.length() > 0) {
                builderString.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br>",
                        getResources().getString(R.string.voc_memo_translation),
                        vocInfo.translation));
            }

            builderString.append(htmlSuffix);
            String contentString = builderString.toString();

            // Using the asset folder as the base URL makes relative references in the page resolve
            // against packaged assets; the page is decoded as UTF-8.
            webView.loadDataWithBaseURL("file:///android_asset/", contentString, "text/html", "utf-8", "");
            // A fully transparent color, matching the transparent body background in the CSS.
            webView.setBackgroundColor(0x00000000);

            // mark star
            ImageView imageStar = (ImageView) findViewById(R.id.image_star);
            if (imageStar != null) {
                WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();
                WordMarkEntry markEntry = sharedMarkDAO.getRecord(mChapterIndex, vocInfo.vocName);
                // A missing record and a record with mark value 0 both show the unmarked star.
                if (markEntry != null && markEntry.markValue != 0) {
                    imageStar.setBackgroundResource(R.drawable.content_bt_mark01a);
                } else {
                    imageStar.setBackgroundResource(R.drawable.content_bt_mark01);
                }
            }
        }
    }

}
