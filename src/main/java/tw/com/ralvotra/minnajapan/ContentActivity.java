/*
 * Shows one chapter of the course: a toolbar, a four-tab bar that swaps in one fragment per
 * section, and an audio player limited to the chapter's span of one bundled MP3 asset. onCreate
 * reads the chapter index from the intent, looks the chapter up, parses the span's begin and end
 * times from the chapter's info string and wires the tab and player buttons; onPostCreate then
 * shows the first fragment and starts preparing the player. While audio plays, a handler polls the
 * position every 50 ms and either loops or rewinds and pauses at the span end, and the completion
 * listener does the same if the file itself ends first. The buttons, the poll and the player
 * callbacks all share mIsPlayingAudio, mAudioInitialized, mIsRepeat and mTabMode. Which tabs are
 * enabled depends on whether the chapter's section nodes are found in the SydWrapper tree.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class ContentActivity extends AppCompatActivity {
    /**
     * Which section is shown; refreshCurrentTab builds the fragment from it, and each tab click
     * changes it before calling that method.
     */
    private TAB_MODE mTabMode = TAB_MODE.TAB_STUDYGOAL;
    private ChapterInfo mChapterInfo;
    private int         mChapterIndex;

    private ImageButton mBtnPlayPause;
    private ImageButton mBtnStop;
    private ImageButton mBtnRepeat;
    /**
     * Start of the chapter's audio span in milliseconds, parsed in onCreate and 0 when no wavetime
     * tag is found; the prepared seek, the stop button and every rewind return here.
     */
    private int         mAudioBeginTime;
    /**
     * End of the span in milliseconds; the poll loops or pauses once the position reaches it, and
     * play is refused unless it is greater than mAudioBeginTime.
     */
    private int         mAudioEndTime;
    /**
     * Toggled by the repeat button and read by the poll and the completion listener to loop
     * instead of pausing.
     */
    private boolean     mIsRepeat = false;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Becomes true only when asynchronous preparation finishes; until then the play and stop
     * buttons do nothing.
     */
    boolean             mAudioInitialized = false;
    /**
     * Tracks whether the play button shows the pause image, that is what the user asked for; the
     * player's own isPlaying can differ, so the code checks both.
     */
    boolean             mIsPlayingAudio = false;

    /**
     * Milliseconds between position polls, so the span end can be passed by about this much before
     * playback is looped or paused.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    /**
     * Message code for the position poll, the only code the handler acts on.
     */
    private static final int PLAYER_TIME_QUERY = 201;

    /**
     * Whether the chapter has a vocabulary, conversation or short-talk node; set in
     * initTabHandlers and used there to disable tabs.
     */
    private boolean  mIsVocAvailable = true;
    private boolean  mIsConversationAvailable = true;
    private boolean  mIsShortTalkAvailable = true;


    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * the polls touch the player and buttons from that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stays -1 unless another poll is wanted, so the loop ends once the player is not
            // playing or the span has finished without repeat.
            int nDelayTime = -1;

            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    // A poll that finds the player not playing schedules nothing, which ends the
                    // polling loop until onPlayPause starts it again.
                    if (mMediaPlayer.isPlaying()) {
                        int currentTime = mMediaPlayer.getCurrentPosition();

                        if (onAudioTime(currentTime)) {
                            nDelayTime = (int)TIME_QUERY_INTERVAL;
                        }
                        else if (mIsRepeat){
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            nDelayTime = (int)TIME_QUERY_INTERVAL;
                        }
                        else {
                            // finished
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            mMediaPlayer.pause();

                            if (mIsPlayingAudio) {
                                mIsPlayingAudio = false;
                                mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Each poll reposts itself, forming one chain; onPlayPause removes pending polls when
            // pausing, and before restarting a player that is already playing, so two chains do
            // not run at once.
            if (nDelayTime >= 0) {
                sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), nDelayTime);
            }
        }
    };

    /**
     * One value per tab; refreshCurrentTab maps each to its fragment class.
     */
    private enum TAB_MODE {
        TAB_STUDYGOAL,
        TAB_VOC,
        TAB_CONVERSATION,
        TAB_SHORTTALK
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);

        // Display toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        // A missing extra selects chapter 0; an index outside the chapter list makes get throw.
        Intent intent = getIntent();
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrChapterInfo = minnaBook.getArrayOfChapterInfo();
        mChapterInfo = arrChapterInfo.get(mChapterIndex);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.course));
        }

        // set the text for title of layout
        TextView textViewTitle = (TextView) findViewById(R.id.textview_title);
        if (textViewTitle != null) {
            textViewTitle.setText(mChapterInfo.chapterName);
        }

        // initialize tab bar
        mTabMode = TAB_MODE.TAB_STUDYGOAL;
        // Must run after mChapterInfo is set, because tab availability is looked up by the
        // chapter's name; with the mode set to study goal, only that tab is marked selected here.
        initTabHandlers();

        // initialization
        mAudioBeginTime = mAudioEndTime = 0;

        // Parses a "wavetime=" tag of the form M:S:T-M:S:T, where T is tenths of a second. Each
        // field is read up to its next separator and trimmed; if a separator is missing the parse
        // stops, leaving any time not yet computed at 0. A field that is not a number makes
        // Integer.valueOf throw NumberFormatException, which this method does not catch.
        if (mChapterInfo.chapterTInfo != null){
            String strChapTInfo = mChapterInfo.chapterTInfo;
            String tagOfWavetime = "wavetime=";

            int     startPos, nextPos;
            String  timeString;
            int     nMin;
            int     nSec;
            int     n1ofSec;

            startPos = strChapTInfo.indexOf(tagOfWavetime, 0);
            if (startPos >= 0) {
                startPos += tagOfWavetime.length();
                nextPos = strChapTInfo.indexOf(":", startPos);

                if (nextPos > 0) {
                    timeString = strChapTInfo.substring(startPos, nextPos).trim();
                    nMin = Integer.valueOf(timeString);

                    startPos = nextPos + 1;
                    nextPos = strChapTInfo.indexOf(":", startPos);
                    if (nextPos > 0){
                        timeString = strChapTInfo.substring(startPos, nextPos).trim();
                        nSec = Integer.valueOf(timeString);

                        startPos = nextPos + 1;
                        nextPos = strChapTInfo.indexOf("-", startPos);
                        if (nextPos > 0) {
                            timeString = strChapTInfo.substring(startPos, nextPos).trim();
                            n1ofSec = Integer.valueOf(timeString);

                            // Minutes and seconds become tenths, the tenths digit is added, and
                            // times 100 gives milliseconds; for 1:23:4, ((1*60+23)*10+4)*100 =
                            // 83400.
                            mAudioBeginTime = ((nMin * 60 + nSec) * 10 + n1ofSec) * 100;

                            startPos = nextPos + 1;
                            nextPos = strChapTInfo.indexOf(":", startPos);
                            if (nextPos > 0) {
                                timeString = strChapTInfo.substring(startPos, nextPos).trim();
                                nMin = Integer.valueOf(timeString);

                                startPos = nextPos + 1;
                                nextPos = strChapTInfo.indexOf(":", startPos);
                                if (nextPos > 0){
                                    timeString = strChapTInfo.substring(startPos, nextPos).trim();
                                    nSec = Integer.valueOf(timeString);

                                    startPos = nextPos + 1;
                                    // The end's tenths field is exactly one character after the
                                    // second colon, with no closing separator; for an end of
                                    // 1:30:5 this gives ((1*60+30)*10+5)*100 = 90500.
                                    timeString = strChapTInfo.substring(startPos, startPos + 1).trim();
                                    n1ofSec = Integer.valueOf(timeString);

                                    mAudioEndTime = ((nMin * 60 + nSec) * 10 + n1ofSec) * 100;
                                }
                            }
                        }
                    }
                }
            }
        }

        // initialize playing button
        mBtnPlayPause = (ImageButton) findViewById(R.id.btn_play);
        // The play button toggles between play and pause, and is ignored until the player is
        // prepared.
        if (mBtnPlayPause != null) {
            mBtnPlayPause.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (mAudioInitialized) {
                        onPlayPause(false);
                    }
                }
            });
        }
        mBtnStop = (ImageButton) findViewById(R.id.btn_stop);
        if (mBtnStop != null) {
            mBtnStop.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Stop acts only while playing; passing true makes onPlayPause rewind to the
                    // span start after pausing.
                    if (mAudioInitialized && mIsPlayingAudio) {
                        onPlayPause(true);
                    }
                }
            });
        }

        mBtnRepeat = (ImageButton) findViewById(R.id.btn_repeat);
        if (mBtnRepeat != null) {
            mBtnRepeat.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Only flips the flag and the image; a running poll reads the new value on its
                    // next tick.
                    mIsRepeat = ! mIsRepeat;
                    mBtnRepeat.setBackgroundResource(mIsRepeat ? R.drawable.j_repeat_01b : R.drawable.j_repeat_01a);
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The first fragment is shown before the player exists, since the two do not depend on
        // each other.
        refreshCurrentTab();

        // Starts asynchronous preparation; the player buttons stay inert until its prepared
        // callback sets mAudioInitialized.
        initAudioPlayer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player when the activity is destroyed and clears the field afterwards.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // A poll can still be queued after the player finished on its own; it would find the
            // player released.
            mHandler.removeMessages(PLAYER_TIME_QUERY);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow only finishes the activity; the player is stopped and
            // released later in onDestroy.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses only while the screen is still on, meaning another screen took over; when the
        // screen is switched off, the audio keeps playing.
        if (mIsPlayingAudio) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean bScreenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                bScreenOn = powerManager.isInteractive();  // API level >= 20
            } else {
                bScreenOn = powerManager.isScreenOn();
            }

            if (bScreenOn) {
                onPlayPause(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        // Back is consumed here so that playback and its poll are stopped before finishing; every
        // other key gets the default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                exit();
                bRet = true;
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }
        return bRet;
    }

    /**
     * Stops playback and cancels the poll, then closes the activity; releasing the player is left
     * to onDestroy.
     */
    private void exit() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }

        finish();
    }



    /**
     * Builds a new fragment for mTabMode, passes the chapter index as its "ChapterIndex" argument
     * and puts it into the content area. Each of the four modes yields a fragment, so the result
     * is true whenever mTabMode is set.
     */
    private boolean refreshCurrentTab() {
        boolean bRet = false;

        Fragment fragment = null;

        if (TAB_MODE.TAB_STUDYGOAL == mTabMode) {
            fragment = new StudyGoalFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ChapterIndex", mChapterIndex);
            fragment.setArguments(bundle);
        }
        else if (TAB_MODE.TAB_VOC == mTabMode) {
            fragment = new VocabularyFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ChapterIndex", mChapterIndex);
            fragment.setArguments(bundle);
        }
        else if (TAB_MODE.TAB_CONVERSATION == mTabMode) {
            fragment = new ConversationFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ChapterIndex", mChapterIndex);
            fragment.setArguments(bundle);
        }
        else if (TAB_MODE.TAB_SHORTTALK == mTabMode) {
            fragment = new ShortTalkFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ChapterIndex", mChapterIndex);
            fragment.setArguments(bundle);
        }


        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // Replace removes whatever fragment the container holds, so returning to a tab builds
            // a fresh fragment.
            fragmentManager.beginTransaction()
                    .replace(R.id.layout_content, fragment, "")
                    .commit();
            bRet = true;
        }

        return bRet;
    }

    /**
     * Binds the four tab buttons. For each it marks the button selected if it is the current mode,
     * disables it if its section is missing, and installs a click listener that switches the mode,
     * redraws the tab bar and swaps the fragment. Study goal has no availability check and is
     * always enabled.
     */
    private void initTabHandlers() {
         // Study Goal Tab
        final ImageButton btnStudyGoal = (ImageButton) findViewById(R.id.btn_studygoal);
        if (btnStudyGoal != null) {
            if (TAB_MODE.TAB_STUDYGOAL == mTabMode) {
                this.resetTabBackground();

                // set the background of selected item
                btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01b);
                RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_studygoal);
                if (tabBkgnd != null) {
                    tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }

             // set the click listener
            btnStudyGoal.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Clicking the tab already shown does nothing, so its fragment is not rebuilt.
                    if (TAB_MODE.TAB_STUDYGOAL != mTabMode) {
                        mTabMode = TAB_MODE.TAB_STUDYGOAL;

                        resetTabBackground();
                        // set the background of selected item
                        btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01b);
                        RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_studygoal);
                        if (tabBkgnd != null) {
                            tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }

                        refreshCurrentTab();
                    }
                }
            });
        }

        // Check which content sections exist for this chapter
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        // The chapter is found by its name; if it is not found, all three sections count as
        // missing.
        SyTreeNode<SyItem> node = sydWrapper.findChapterNode(mChapterInfo.chapterName);

        SyTreeNode<SyItem> vocNode = null;
        SyTreeNode<SyItem> conversationNode = null;
        SyTreeNode<SyItem> shorttalkNode = null;

        if (node != null) {
            vocNode = sydWrapper.findVocNode(node);
            conversationNode = sydWrapper.findConversationNode(node);
            shorttalkNode = sydWrapper.findShortTalkNode(node);
        }

        mIsVocAvailable = (vocNode != null);
        mIsConversationAvailable = (conversationNode != null);
        mIsShortTalkAvailable = (shorttalkNode != null);


        // Vocabulary Tab
        final ImageButton btnVoc = (ImageButton) findViewById(R.id.btn_voc);
        if (btnVoc != null) {
            // A tab that is selected and also unavailable ends up with the disabled image, because
            // the availability check runs after this.
            if (TAB_MODE.TAB_VOC == mTabMode) {
                this.resetTabBackground();

                // set the background of selected item
                btnVoc.setBackgroundResource(R.drawable.j_bu_02b);
                RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_voc);
                if (tabBkgnd != null) {
                    tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }

            if (! mIsVocAvailable) {
                // Disabled buttons get no clicks and are skipped by resetTabBackground, so they
                // keep this image.
                btnVoc.setEnabled(false);
                btnVoc.setBackgroundResource(R.drawable.j_bu_02c);
            }

            // set the click listener
            btnVoc.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (TAB_MODE.TAB_VOC != mTabMode) {
                        mTabMode = TAB_MODE.TAB_VOC;

                        resetTabBackground();
                        // set the background of selected item
                        btnVoc.setBackgroundResource(R.drawable.j_bu_02b);
                        RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_voc);
                        if (tabBkgnd != null) {
                            tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }

                        refreshCurrentTab();
                    }
                }
            });
        }

        // Conversation Tab
        final ImageButton btnConversation = (ImageButton) findViewById(R.id.btn_conversation);
        if (btnConversation != null) {
            if (TAB_MODE.TAB_CONVERSATION == mTabMode) {
                this.resetTabBackground();

                // set the background of selected item
                btnConversation.setBackgroundResource(R.drawable.j_bu_03b);
                RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_conversation);
                if (tabBkgnd != null) {
                    tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }

            if (! mIsConversationAvailable) {
                btnConversation.setEnabled(false);
                btnConversation.setBackgroundResource(R.drawable.j_bu_03c);
            }

            // set the click listener
            btnConversation.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (TAB_MODE.TAB_CONVERSATION != mTabMode) {
                        mTabMode = TAB_MODE.TAB_CONVERSATION;

                        resetTabBackground();
                        // set the background of selected item
                        btnConversation.setBackgroundResource(R.drawable.j_bu_03b);
                        RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_conversation);
                        if (tabBkgnd != null) {
                            tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }

                        refreshCurrentTab();
                    }
                }
            });
        }

        // Short Talk Tab
        final ImageButton btnShortTalk = (ImageButton) findViewById(R.id.btn_shorttalk);
        if (btnShortTalk != null) {
            if (TAB_MODE.TAB_SHORTTALK == mTabMode) {
                this.resetTabBackground();

                // set the background of selected item
                btnShortTalk.setBackgroundResource(R.drawable.j_bu_04b);
                RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_shorttalk);
                if (tabBkgnd != null) {
                    tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }

            if (! mIsShortTalkAvailable) {
                btnShortTalk.setEnabled(false);
                btnShortTalk.setBackgroundResource(R.drawable.j_bu_04c);
            }

            // set the click listener
            btnShortTalk.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (TAB_MODE.TAB_SHORTTALK != mTabMode) {
                        mTabMode = TAB_MODE.TAB_SHORTTALK;

                        resetTabBackground();
                        // set the background of selected item
                        btnShortTalk.setBackgroundResource(R.drawable.j_bu_04b);
                        RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_shorttalk);
                        if (tabBkgnd != null) {
                            tabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }

                        refreshCurrentTab();
                    }
                }
            });
        }
    }

    /**
     * Puts every enabled tab button and every tab background back in the unselected state; a
     * disabled tab keeps its disabled image. Callers then mark one tab as selected.
     */
    private void resetTabBackground() {
        // reset back all buttons in tab bar
        ImageButton btnStudyGoal = (ImageButton) findViewById(R.id.btn_studygoal);

        if (btnStudyGoal != null){
            btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01a);
        }

        ImageButton btnVoc = (ImageButton) findViewById(R.id.btn_voc);

        if (btnVoc != null && btnVoc.isEnabled()){
            btnVoc.setBackgroundResource(R.drawable.j_bu_02a);
        }

        ImageButton btnConversation = (ImageButton) findViewById(R.id.btn_conversation);
        if (btnConversation != null && btnConversation.isEnabled()) {
            btnConversation.setBackgroundResource(R.drawable.j_bu_03a);
        }

        ImageButton btnShortTalk = (ImageButton) findViewById(R.id.btn_shorttalk);
        if (btnShortTalk != null && btnShortTalk.isEnabled()) {
            btnShortTalk.setBackgroundResource(R.drawable.j_bu_04a);
        }

        RelativeLayout tabBkgnd = (RelativeLayout) findViewById(R.id.tab_bkgnd_studygoal);
        if (tabBkgnd != null) {
            tabBkgnd.setBackgroundResource(R.drawable.j_tab_01a);
        }

        RelativeLayout tabBkgndVoc = (RelativeLayout) findViewById(R.id.tab_bkgnd_voc);
        if (tabBkgndVoc != null) {
            tabBkgndVoc.setBackgroundResource(R.drawable.j_tab_01a);
        }

        RelativeLayout tabBkgndConversation = (RelativeLayout) findViewById(R.id.tab_bkgnd_conversation);
        if (tabBkgndConversation != null) {
            tabBkgndConversation.setBackgroundResource(R.drawable.j_tab_01a);
        }

        RelativeLayout tabBkgndShortTalk = (RelativeLayout) findViewById(R.id.tab_bkgnd_shorttalk);
        if (tabBkgndShortTalk != null) {
            tabBkgndShortTalk.setBackgroundResource(R.drawable.j_tab_01a);
        }
    }

    /**
     * Creates the player on the MP3 asset named by a string resource and prepares it
     * asynchronously. If opening or setting the source throws, the error is only printed, the
     * player stays unprepared, mAudioInitialized never becomes true and the player buttons stay
     * inert. The result is true in every case.
     */
    private boolean initAudioPlayer() {
        String mp3Name = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            AssetFileDescriptor afd = getAssets().openFd(mp3Name);
            // The asset lies at an offset inside the package file, so its offset and length are
            // passed along with the descriptor.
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
                // Seeking here makes the first play begin at the chapter's span rather than at the
                // start of the file.
                mAudioInitialized = true;
                mMediaPlayer.seekTo(mAudioBeginTime);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // This fires only if playback reaches the end of the whole asset before the poll
                // catches mAudioEndTime. The player is rewound and paused as the poll does, not
                // stopped, so that the next tap can start it again without a new prepare.
                if (mIsRepeat) {
                    mMediaPlayer.seekTo(mAudioBeginTime);
                    mMediaPlayer.start();
                }
                else {
                    mMediaPlayer.seekTo(mAudioBeginTime);
                    mMediaPlayer.pause();
                    if (mIsPlayingAudio) {
                        mIsPlayingAudio = false;
                        mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);
                    }
                }
            }
        });

        return true;
    }

    /**
     * True while the position is still before the span end; the poll keeps running only while this
     * holds.
     */
    private boolean onAudioTime(int currentTime) {
        boolean bRet = (currentTime < mAudioEndTime);
        return bRet;
    }

    /**
     * Toggles playback; bStop is true only from the stop button and also rewinds to the span
     * start. Nothing happens when no valid span was parsed (end not after begin). Playing again
     * calls start, which continues from the current position, so pause followed by play resumes in
     * the middle of the span.
     */
    private void onPlayPause(boolean bStop) {
        if (mAudioEndTime > mAudioBeginTime) {
            if (mIsPlayingAudio) {
                mIsPlayingAudio = false;
                mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    if (bStop) {
                        mMediaPlayer.seekTo(mAudioBeginTime);
                    }

                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }
            } else if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_pause);
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                mMediaPlayer.start();
                // The first poll runs at once and then reposts itself every TIME_QUERY_INTERVAL.
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

}
