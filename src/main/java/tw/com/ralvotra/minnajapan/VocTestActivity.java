/*
 * Runs a multiple-choice vocabulary quiz for one chapter and plays each word's audio clip.
 * onCreate builds a VocInfo list from the chapter's vocabulary node and restores the saved
 * position and correct count from VocTestStateHelper. It also restores the question order, which
 * it keeps in a serialized file so that a resumed test asks questions in the same order.
 * raiseQuestion fills the answer list that AnswerListAdapter shows, and the click listener scores
 * the first pick. A single MediaPlayer holds the whole asset mp3; the play button seeks to the
 * word's start time, and a Handler polls every 50 ms to pause the player at the word's end time.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Random;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

/**
 * Holds one question at a time: mCrrVocIndex picks an entry of mArrayOfQuestionOrder, that entry
 * picks a VocInfo, and raiseQuestion turns it into four or fewer choices.
 */
public class VocTestActivity extends AppCompatActivity {
    private int mChapterIndex = 0;
    private ArrayList<String> mArrayOfVocabularies;
    private ArrayList<VocInfo> mArrayOfVocInfos;
    private ArrayList<Integer> mArrayOfQuestionOrder;   // indices into mArrayOfVocInfos, in question order
    private ArrayList<VocInfo> mArrayOfAnswers;
    /**
     * Position within mArrayOfQuestionOrder, not an index into mArrayOfVocInfos; it is seeded from
     * VocTestStateHelper and moved only by the next arrow and redoTest.
     */
    private int mCrrVocIndex;
    /**
     * Index within mArrayOfAnswers where raiseQuestion inserted the correct VocInfo.
     */
    private int mCorrectPos;
    /**
     * Stays -1 until the current question is answered; the adapter and showStatistic both read it
     * to tell an answered question from an open one.
     */
    private int mChosenAnswer;
    private ChapterInfo mChapterInfo;
    private ListView mListView;
    private ImageView mImageViewCorrectIcon;
    private ImageView mImageViewWrongIcon;

    private AnswerListAdapter mListAdapter;

    private ImageButton mBtnPlayStop;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only in onPrepared, so play requests made before the asynchronous prepare ends are
     * ignored.
     */
    boolean mAudioInitialized = false;
    boolean mIsPlayingAudio = false;
    private int mAudioBeginTime;
    private int mAudioEndTime;
    /**
     * End time, in player milliseconds, at which the polling loop pauses playback; it is copied
     * from mAudioEndTime or an argument only when a clip starts.
     */
    private int mAudioIntervalEndTime;

    private final static long TIME_QUERY_INTERVAL = 50;     // 50 ms
    private final static int PLAYER_TIME_QUERY = 201;

    /**
     * Polls the player position every TIME_QUERY_INTERVAL while it plays; once the position
     * reaches mAudioIntervalEndTime it pauses and resets the button instead of rescheduling. If
     * the player is found stopped, no new message is sent, so the loop ends by itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    if (mMediaPlayer.isPlaying()) {
                        int crrTime = mMediaPlayer.getCurrentPosition();
                        if (onAudioTime(crrTime)) {
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        } else {
                            mMediaPlayer.pause();
                            if (mIsPlayingAudio) {
                                mIsPlayingAudio = false;
                                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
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
        setContentView(R.layout.activity_voc_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            String strTitle = getResources().getString(R.string.title_activity_voc_test);
            ab.setTitle(strTitle);
        }

        Intent intent = getIntent();
        // Falls back to chapter 0 when the extra is absent; the index is used both to pick the
        // chapter and as the key for saved state and the order file.
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);

        mArrayOfVocInfos = new ArrayList<VocInfo>();
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
        SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
        if (null != chapterNode) {
            SyTreeNode<SyItem> vocNode = sydWrapper.findVocNode(chapterNode);
            if (null != vocNode) {
                mArrayOfVocabularies = sydWrapper.getArrayOfVocs(vocNode);
                for(String eachVocName : mArrayOfVocabularies) {
                    SyTreeNode<SyItem> vocLeaf = sydWrapper.findVocLeaf(eachVocName, vocNode);
                    if (null != vocLeaf) {
                        VocInfo oneVocInfo = new VocInfo();
                        oneVocInfo.vocName = eachVocName;
                        String contentText = sydWrapper.getTopicData(vocLeaf);
                        ArrayList<String> arrayOfResults = globalHelper.parsingVocContent(contentText);
                        if (null != arrayOfResults) {
                            // parsingVocContent is read as five fields in a fixed order: start
                            // time, end time, kanzi, tone, translation. When it returns null the
                            // VocInfo keeps its default fields but is still added, so it stays a
                            // question.
                            oneVocInfo.beginningAudioTime = Integer.parseInt(arrayOfResults.get(0));
                            oneVocInfo.endingAudioTime = Integer.parseInt(arrayOfResults.get(1));
                            oneVocInfo.kanzi = arrayOfResults.get(2);
                            oneVocInfo.tone = arrayOfResults.get(3);
                            oneVocInfo.translation = arrayOfResults.get(4);
                        }
                        mArrayOfVocInfos.add(oneVocInfo);
                    }
                }
            }
        }

        VocTestStateHelper vocTestStateHelper = VocTestStateHelper.getSharedInstance();
        // A stored position of 0 means a fresh test, either never started or finished, because the
        // answer listener writes 0 after the last question.
        mCrrVocIndex = vocTestStateHelper.getCurrentPos(mChapterIndex);

        // initialize index array
        if (mArrayOfVocInfos.size() > 0) {
            int numberOfQuestions = mArrayOfVocInfos.size();
            int nPermutation[];
            // For chapter 3 the name ends in "VocTestUnit3_QOrder.ser", so each chapter keeps its
            // own order file.
            String filename = String.format("%sVocTestUnit%d_QOrder.ser", FileUtility.getExternalStoragePath(this), mChapterIndex);
            // A new order is drawn, saved and the correct count zeroed when starting fresh or when
            // no order file exists, since the stored position would mean nothing against a
            // different order.
            if (0 == mCrrVocIndex || !FileUtility.isFileExist(filename)) {
                nPermutation = generatePermutation(numberOfQuestions);
                mArrayOfQuestionOrder = new ArrayList<Integer>();
                for (int k = 0; k < numberOfQuestions; k++) {
                    mArrayOfQuestionOrder.add(nPermutation[k]);
                }
                // A failed write is only logged; the in-memory order is still used for this
                // session.
                try {
                    FileOutputStream fs = new FileOutputStream(filename);
                    try {
                        ObjectOutputStream os = new ObjectOutputStream(fs);
                        os.writeObject(mArrayOfQuestionOrder);
                        os.close();
                    } finally {
                        fs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Zeroing the count here keeps the score consistent with the new order; on resume
                // the count carried by VocTestStateHelper is kept.
                vocTestStateHelper.setCorrectCount(mChapterIndex, 0);
            } else {
                try {
                    FileInputStream fs = new FileInputStream(filename);
                    try {
                        ObjectInputStream is = new ObjectInputStream(fs);
                        // The cast is unchecked; the file is expected to hold the
                        // ArrayList<Integer> written by the branch above.
                        mArrayOfQuestionOrder = (ArrayList<Integer>)is.readObject();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        fs.close();
                    }
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An unreadable saved order is replaced by a new one, so the test goes on.
                if (null == mArrayOfQuestionOrder) {
                    mArrayOfQuestionOrder = new ArrayList<Integer>();
                    for (int nIndex : generatePermutation(numberOfQuestions)) {
                        mArrayOfQuestionOrder.add(nIndex);
                    }
                }
            }
        } else {
            // With no vocabularies the order stays empty, so the buttons and the initial
            // raiseQuestion below find nothing to show.
            mArrayOfQuestionOrder = new ArrayList<Integer>();
        }

        mImageViewCorrectIcon = (ImageView)findViewById(R.id.imageview_correct_icon);
        mImageViewWrongIcon = (ImageView)findViewById(R.id.imageview_wrong_icon);

        // Audio play
        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Times are cleared first so a stale clip is never replayed when the index is out
                // of range.
                mAudioBeginTime = mAudioEndTime = 0;

                if (mCrrVocIndex>= 0 && mCrrVocIndex < mArrayOfQuestionOrder.size()) {
                    Integer idx = mArrayOfQuestionOrder.get(mCrrVocIndex);
                    VocInfo oneVocInfo = mArrayOfVocInfos.get(idx);
                    mAudioBeginTime = oneVocInfo.beginningAudioTime;
                    mAudioEndTime = oneVocInfo.endingAudioTime;
                    // onPlayStop toggles, so a second click while the clip plays pauses it instead
                    // of restarting it.
                    onPlayStop();
                }
            }
        });

        // Test next answer
        ImageButton btnNextArrow = (ImageButton)findViewById(R.id.btn_next_arrow);
        btnNextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advancing does not require an answer; past the last question the statistics
                // dialog is shown instead.
                if (mCrrVocIndex + 1 < mArrayOfQuestionOrder.size()) {
                    mCrrVocIndex++;
                    Integer idx = mArrayOfQuestionOrder.get(mCrrVocIndex);
                    raiseQuestion(idx != null ? idx.intValue() : 0);
                    VocTestStateHelper vocTestStateHelper = VocTestStateHelper.getSharedInstance();
                    // Saving the new position lets the test resume here after the activity is
                    // recreated.
                    vocTestStateHelper.setCurrentPos(mChapterIndex, mCrrVocIndex);
                } else {
                    showStatistic();
                }
            }
        });

        // Go to statistic page
        ImageButton btnStatistic = (ImageButton)findViewById(R.id.btn_test_statistic);
        btnStatistic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatistic();
            }
        });

        // ListView
        mListView = (ListView)findViewById(R.id.listview1);
        mListAdapter = new AnswerListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first pick per question counts; later clicks are ignored until
                // raiseQuestion resets mChosenAnswer to -1.
                if (mChosenAnswer == -1) {
                    mChosenAnswer = position;
                    // Redraws the rows so the adapter can color the correct row and, if different,
                    // the chosen wrong one.
                    mListAdapter.notifyDataSetChanged();
                    VocTestStateHelper vocTestStateHelper = VocTestStateHelper.getSharedInstance();
                    if (mChosenAnswer == mCorrectPos) {
                        if (null != mImageViewCorrectIcon) {
                            mImageViewCorrectIcon.setVisibility(View.VISIBLE);
                        }
                        int nCorrectCount = vocTestStateHelper.getCorrectCount(mChapterIndex);
                        vocTestStateHelper.setCorrectCount(mChapterIndex, nCorrectCount + 1);
                    } else {
                        if (null != mImageViewWrongIcon) {
                            mImageViewWrongIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    // The saved position already points past the answered question, so reopening
                    // resumes at the next one; answering the last question saves 0, which starts a
                    // fresh test next time.
                    if (mCrrVocIndex + 1 < mArrayOfQuestionOrder.size()) {
                        vocTestStateHelper.setCurrentPos(mChapterIndex, mCrrVocIndex + 1);
                    } else {
                        vocTestStateHelper.setCurrentPos(mChapterIndex, 0);
                    }
                }
            }
        });

        // The player is created before the first question is shown, but playback still waits for
        // onPrepared.
        initAudioPlayer();
        if (mArrayOfQuestionOrder.size() > 0) {
            Integer idx = mArrayOfQuestionOrder.get(mCrrVocIndex);
            raiseQuestion(idx != null ? idx.intValue() : 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls are removed before release so handleMessage never calls isPlaying on a
        // released player.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        int id  = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home arrow and the back key both route through exit so playback and polling
                // stop before finish.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return  bRet;
    }

    /**
     * Stops the player and its polling without releasing it; release happens in onDestroy.
     */
    private void exit() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();

                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }

        finish();
    }

    /**
     * Loads the single mp3 named by R.string.mp3_filename from assets; every word clip is a time
     * range inside it. prepareAsync returns at once, and playback is enabled only when onPrepared
     * fires. Errors while opening or preparing are logged, and the listeners are still attached.
     * The method returns true whatever happens.
     */
    private boolean initAudioPlayer() {
        String audioFilename = getString(R.string.mp3_filename);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        AssetFileDescriptor afd;
        try {
            // 直接讀取asset的mp3
            afd = getAssets().openFd(audioFilename);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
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
                mAudioInitialized = true;
                // Rewinds to the start so the first seek to a word's start time begins from a
                // known position.
                mMediaPlayer.seekTo(0);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the file is handled like reaching a clip's end: pause and
                // show the play icon.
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
     * Returns true while the player is still before the clip's end, which tells the Handler to
     * keep polling; a clip from 1200 to 2400 ms keeps polling at 2350 and stops at 2400.
     */
    private boolean onAudioTime(int nTime) {
        boolean bRet;
        if ( nTime < mAudioIntervalEndTime) {
            bRet = true;
        } else {
            bRet = false;
        }
        return  bRet;
    }

    /**
     * Pause path: clears the flag and cancels polling. Play path: needs a prepared player, pauses
     * any running playback, seeks to mAudioBeginTime, fixes the end time and starts one polling
     * chain.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else {
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
                // Pausing and removing queued polls first keeps a single polling chain alive even
                // if the player was running.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }
                mMediaPlayer.seekTo(mAudioBeginTime);
                mAudioIntervalEndTime = mAudioEndTime;

                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    /**
     * Unlike onPlayStop it never pauses; if a clip is already playing it seeks to the new start
     * and moves the end time while the running poll loop carries on.
     */
    private void playIntervalAudio(int audioBeginTime, int audioEndTime) {
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(audioBeginTime);
            }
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
     * Takes an index into mArrayOfVocInfos, not a position in the question order. It hides both
     * result icons, shows the word, builds the choices and redraws the list.
     */
    private void raiseQuestion(int questionNumber){

        if (null != mImageViewCorrectIcon) {
            mImageViewCorrectIcon.setVisibility(View.INVISIBLE);
        }
        if (null != mImageViewWrongIcon) {
            mImageViewWrongIcon.setVisibility(View.INVISIBLE);
        }

        TextView textView = (TextView)findViewById(R.id.textViewName);
        if (null != textView && questionNumber >= 0 && questionNumber < mArrayOfVocInfos.size()) {
            VocInfo vocInfo = mArrayOfVocInfos.get(questionNumber);
            textView.setText(vocInfo.vocName);

            // pick up to three wrong answers at random, then insert the correct one at a random position
            int nSize = mArrayOfVocInfos.size();
            // nSize is at least 1 here because questionNumber passed the range check, so the
            // permutation is never null.
            int nPermutation[] = generatePermutation(nSize);
            mArrayOfAnswers = new ArrayList<VocInfo>();
            for (int k = 0; k < nSize; k++) {
                if (nPermutation[k] != questionNumber) {
                    mArrayOfAnswers.add(mArrayOfVocInfos.get(nPermutation[k]));
                    if (3 == mArrayOfAnswers.size()) {
                        break;
                    }
                }
            }
            Random ran = new Random();
            // nextInt(size + 1) lets the correct choice land anywhere including after the last
            // one; with a single word there are no wrong choices and the only row is correct.
            mCorrectPos = ran.nextInt(mArrayOfAnswers.size() + 1);
            mArrayOfAnswers.add(mCorrectPos, mArrayOfVocInfos.get(questionNumber));
            mChosenAnswer = -1;
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both the score and the saved position go back to zero, but the existing question order is
     * reused.
     */
    private void redoTest() {
        VocTestStateHelper vocTestStateHelper = VocTestStateHelper.getSharedInstance();
        vocTestStateHelper.setCorrectCount(mChapterIndex, 0);
        vocTestStateHelper.setCurrentPos(mChapterIndex, 0);
        mCrrVocIndex = 0;
        if (mArrayOfQuestionOrder.size() > 0) {
            Integer idx = mArrayOfQuestionOrder.get(mCrrVocIndex);
            raiseQuestion(idx != null ? idx.intValue() : 0);
        }
    }

    private void showStatistic() {
        VocTestStateHelper vocTestStateHelper = VocTestStateHelper.getSharedInstance();
        String fmt = getResources().getString(R.string.msg_voc_test_statistic);
        int nCorrectCount = vocTestStateHelper.getCorrectCount(mChapterIndex);
        // An open current question is not counted: at position 4, 4 have been answered if none was
        // picked yet and 5 if one was. With 5 answered and 3 correct the wrong count shown is 2.
        int nAnswerCount = (mChosenAnswer < 0) ? mCrrVocIndex : mCrrVocIndex + 1;
        // Arguments fill the format string in this order: total questions, answered, correct,
        // wrong.
        String msg = String.format(fmt, mArrayOfQuestionOrder.size(),
                nAnswerCount, nCorrectCount, (nAnswerCount - nCorrectCount));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.redo_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redoTest();
            }
        });
        // Continuing just closes the dialog, leaving the current question and score untouched.
        builder.setNegativeButton(getResources().getString(R.string.continue_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // random shuffle of 0..nSize-1, null when nSize is 0
    private int[] generatePermutation(int nSize) {
        int nPermutation[];
        if (0 == nSize) {
            nPermutation = null;
        } else {
            nPermutation = new int[nSize];
            // Starts from the identity 0..nSize-1 and swaps each slot with a random slot, so every
            // index still appears exactly once.
            for (int k = 0; k < nSize; k++) {
                nPermutation[k] = k;
            }
            Random ran = new Random();
            for (int k = 0; k < nSize; k++) {
                int m = ran.nextInt(nSize);
                if (k != m) {
                    int temp = nPermutation[k];
                    nPermutation[k] = nPermutation[m];
                    nPermutation[m] = temp;
                }
            }
        }
        return nPermutation;
    }

    /**
     * Shows mArrayOfAnswers as lettered rows and colors them from mCorrectPos and mChosenAnswer,
     * both read from the enclosing activity.
     */
    public class AnswerListAdapter extends BaseAdapter
    {
        private Context mContext;

        public AnswerListAdapter(Context context)
        {
            mContext = context;
        }

        public int getCount()
        {
            // Before the first raiseQuestion there is no answer list, so the ListView shows
            // nothing.
            return null != mArrayOfAnswers ? mArrayOfAnswers.size() : 0;
        }

        public VocInfo getItem(int position)
        {
            return null != mArrayOfAnswers ? mArrayOfAnswers.get(position) : null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.listview_test_answer_item, parent, false);
            }

            VocInfo vocInfo = mArrayOfAnswers.get(position);
            TextView textViewItem = (TextView)convertView.findViewById(R.id.textViewName);
            // Adding the position to 'A' labels rows (A), (B), (C), (D); only the translation is
            // shown, while the word itself sits in the header.
            textViewItem.setText(String.format("(%c)%s", position + 'A', vocInfo.translation));
            // The color is reset first because recycled row views may still carry a previous
            // question's highlight.
            textViewItem.setTextColor(getResources().getColor(R.color.voc_test_answer_item_text));
            if (mChosenAnswer != -1) {
                // Once answered, the correct row is always highlighted, and a wrong pick gets the
                // wrong color as well.
                if (position == mCorrectPos) {
                    textViewItem.setTextColor(getResources().getColor(R.color.voc_test_answer_item_correct));
                } else {
                    if (position == mChosenAnswer) {
                        textViewItem.setTextColor(getResources().getColor(R.color.voc_test_answer_item_wrong));
                    }
                }
            }
            return convertView;
        }
    }
}
