/*
 * Shows one chapter's vocabulary as a list and plays matching spans of a single bundled mp3.
 * onCreate finds the chapter's vocabulary nodes in the shared SydWrapper tree and parses each leaf
 * into a VocInfo with start and end times in milliseconds. It then takes the range for the whole
 * list from the first and last entries. Tapping a row or the play button seeks the one MediaPlayer
 * and starts it; a Handler then polls the position every 50 ms and pauses once the current end
 * time is reached. Each row's star toggles a stored word mark.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class VocListActivity extends AppCompatActivity {
	private VocabularyListAdapter mListAdapter;
	private ListView mListView;
	private ArrayList<String> mArrayOfVocabularies;
	private ImageButton mBtnPlayStop;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set only by the prepared callback; until then every play request from the button or a row is
	 * ignored.
	 */
	boolean mAudioInitialized = false;
	/**
	 * Mirrors the play/pause icon; every path that pauses the player, including the poll loop and
	 * the completion callback, also clears it.
	 */
	boolean mIsPlayingAudio = false;
	private static final int PLAYER_TIME_QUERY = 201;
	private static final long TIME_QUERY_INTERVAL = 50;//(unit: ms)
	private int mAudioBeginTime;
	private int mAudioEndTime;
	/**
	 * End time in milliseconds of the span now playing: mAudioEndTime for the play button, or a
	 * row's endingAudioTime for a tap. The poll loop reads it on every tick, so changing it
	 * retargets a playback that is already running.
	 */
	private int mAudioIntervalEndTime;
	private ChapterInfo mChapterInfo;
	private int mChapterIndex;
	private ArrayList<VocInfo> mArrayOfVocInfos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voc_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if ( ab != null ) {
			ab.setDisplayHomeAsUpEnabled(true);
			String szTitle = this.getResources().getString(R.string.title_activity_voc_list);
			ab.setTitle(szTitle);
		}
		
		// Must be a valid position in the shared chapter list; the same index also keys the word
		// marks read and written by the adapter.
		mChapterIndex = getIntent().getIntExtra("ChapterIndex", 0);
		MinnaBook sharedBook = MinnaBook.getSharedInstance();
		ArrayList<ChapterInfo> arrayOfChapterInfo = sharedBook.getArrayOfChapterInfo();
		mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);
		
		mArrayOfVocInfos = new ArrayList<VocInfo>();
		SydWrapper sharedSyd = SydWrapper.getSharedInstance();
		GlobalHelper sharedHelper = GlobalHelper.getSharedInstance();
		
		SyTreeNode<SyItem> chapterNode = sharedSyd.findChapterNode(mChapterInfo.chapterName);
		if( chapterNode != null ) {
			SyTreeNode<SyItem> vocNode = sharedSyd.findVocNode(chapterNode);
			if( vocNode != null ) {
				mArrayOfVocabularies = sharedSyd.getArrayOfVocs(vocNode);
				for( String eachVocName : mArrayOfVocabularies ) {
					SyTreeNode<SyItem> vocLeaf = sharedSyd.findVocLeaf(eachVocName, vocNode);
					// A name without a leaf is skipped, so this list can be shorter than
					// mArrayOfVocabularies; the adapter counts this list.
					if( vocLeaf != null ) {
						VocInfo oneVocInfo = new VocInfo();
						oneVocInfo.vocName = eachVocName;
						
						//
						//Parsing the vocabulary content, split by a special token
						//
						String contentText = sharedSyd.getTopicData(vocLeaf);
						// The parsed list must hold at least five fields: begin and end times as
						// decimal integers, then kanzi, tone and translation. When parsing returns
						// null, the VocInfo keeps zero times and null texts, which getView skips.
						ArrayList<String> arrayOfResults = sharedHelper.parsingVocContent(contentText);
						if( arrayOfResults != null ) {
							oneVocInfo.beginningAudioTime = Integer.parseInt(arrayOfResults.get(0));
							oneVocInfo.endingAudioTime = Integer.parseInt(arrayOfResults.get(1));
							oneVocInfo.kanzi = arrayOfResults.get(2);
							oneVocInfo.tone = arrayOfResults.get(3);
							// Every occurrence of this symbol in the tone is replaced by the
							// escaped character before display.
							if( oneVocInfo.tone.contains("⓪") ) {
								oneVocInfo.tone = oneVocInfo.tone.replace("⓪", "\u24de");
							}
							oneVocInfo.translation = arrayOfResults.get(4);
						}
						
						mArrayOfVocInfos.add(oneVocInfo);
					}
				}
			}
		}
		
		//Configure the beginning and ending time for the whole audio file that matches these vocabularies
		mAudioEndTime = 0;
		// With an empty list both stay 0, so the play button starts at 0, and the first poll finds
		// the position not below 0 and pauses almost at once.
		mAudioBeginTime = 0;
		//
		//Because the mArrayOfVocInfos is ordered, we just get beginning time of first member and
		// ending time of last member for the whole mp3 file
		//
		if( mArrayOfVocInfos.size() > 0 ) {
			VocInfo oneVocInfo = mArrayOfVocInfos.get(0);			
			mAudioBeginTime = oneVocInfo.beginningAudioTime;
			oneVocInfo = mArrayOfVocInfos.get(mArrayOfVocInfos.size()-1);
			mAudioEndTime = oneVocInfo.endingAudioTime;
		}
		
		mListView = (ListView) findViewById(R.id.listview1);
		mListAdapter = new VocabularyListAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Clicks are bounded by mArrayOfVocInfos, the list the rows show.
				if( position >= 0 && position < mArrayOfVocInfos.size() ) {
					VocInfo vocInfo = mArrayOfVocInfos.get(position);
					playIntervalAudio( vocInfo.beginningAudioTime, vocInfo.endingAudioTime );
				}
			}
		});
		
		//play / stop button
		mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
		mBtnPlayStop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onPlayStop();
			}
			
		});
		
		// Preparation runs asynchronously, so the list is usable before the audio is ready.
		initAudioPlayer();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( mMediaPlayer != null ) {
			if( mMediaPlayer.isPlaying() ){
				mMediaPlayer.stop();
			}
			// A poll can still be queued after the player finished on its own.
			mHandler.removeMessages(PLAYER_TIME_QUERY);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		//在這裡可以設定返回健的動作(ID: android.R.id.home)
		//你也可以選擇不設置，這樣按下此鍵就不會有任何作用
		case android.R.id.home:
			exit();//where you define what the button does.
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		
		return bRet; 
	}
	
	/**
	 * Back is consumed and routed through exit, so playback and polling stop before the activity
	 * finishes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	private void exit() {
		// Stopping is only needed while playing; a paused player is still released later in
		// onDestroy.
		if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
			mMediaPlayer.stop();
			mHandler.removeMessages(PLAYER_TIME_QUERY);
		}
		finish();
	}
	
	private boolean initAudioPlayer() {
		String szFilenameMp3 = this.getString(R.string.mp3_filename);
		// One player serves the whole screen; every span is a seek into the same asset file.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			//In this way, we can play out the audio from asset folder of the application
			AssetFileDescriptor afd = getAssets().openFd(szFilenameMp3);
			// The offset and length are passed because openFd returns a descriptor into the
			// packaged file rather than to a standalone file.
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.prepareAsync();
			
		} catch (IllegalArgumentException e) {
			// If setting the source throws, prepareAsync is skipped, mAudioInitialized stays false
			// and play requests do nothing.
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				mAudioInitialized = true;
				// Start position after preparation; each play seeks to its own start anyway.
				mMediaPlayer.seekTo(0);
			}
			
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Paused, not stopped, so the next play can seek and start without preparing again.
				mMediaPlayer.pause();
				// Reaching the end of the file resets the icon if a play was still marked as
				// running.
				if( mIsPlayingAudio == true ) {
					mIsPlayingAudio = false;
					mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
				}
			}
		});
		
		return true;
	}
	
	//Poll the player position and stop at the end of the current interval
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    boolean bRet = true;
                    // Once the player is not playing, no new message is queued and the loop ends
                    // by itself; each start posts a fresh first message.
                    if( mMediaPlayer.isPlaying() ){
                    	int progress = mMediaPlayer.getCurrentPosition();
                        // With mAudioIntervalEndTime at 3400, a position of 3380 queues another
                        // check in 50 ms, while 3420 pauses the player. Playback can therefore run
                        // up to about one interval past the end.
                        bRet = onAudioTime(progress);
                        if( bRet == false ) {
                        	mMediaPlayer.pause();
                        	if( mIsPlayingAudio == true ) {
	             				mIsPlayingAudio = false;
	             				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                        	}
                        }
                        else
                        	sendMessageDelayed( obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL );
                    }
                    break;
                default:
                    break;
            }
		}
	};
	
	/**
	 * True while the position is strictly before the span's end; reaching the end exactly counts
	 * as finished.
	 */
	private boolean onAudioTime(int progress) {
		boolean bRet = ( progress < mAudioIntervalEndTime )? true : false;
		return bRet;
	}
	
	private void onPlayStop() {
		// A second press pauses the player; the position is kept, but the next play seeks back to
		// mAudioBeginTime.
		if( mIsPlayingAudio == true ) {
			mIsPlayingAudio = false;
			mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
			if( mMediaPlayer.isPlaying() ) {
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		} else {
			//Play audio
			if( mMediaPlayer != null && mAudioInitialized == true ) {
				mIsPlayingAudio = true;
				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
				// Leftover playback and its queued poll are cleared, so only one poll chain runs
				// after start.
				if( mMediaPlayer.isPlaying() ) {
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}
				// Plays the whole list's range; for example, from 1200 to 95000 if the first word
				// starts at 1200 and the last ends at 95000.
				mMediaPlayer.seekTo(mAudioBeginTime);
				mAudioIntervalEndTime = mAudioEndTime;
				mMediaPlayer.start();
				mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
			}
		}
	}
	
	private void playIntervalAudio(int audioBeginTime, int audioEndTime) {
		// While a play is running, a tap only seeks and moves the end time; the poll chain already
		// running picks up the new end, so no second chain is started.
		if( mIsPlayingAudio == true ) {
			if( mMediaPlayer.isPlaying() ) {
				mMediaPlayer.seekTo(audioBeginTime);
			}
			mAudioIntervalEndTime = audioEndTime;
		} else {
			//Play audio
			if( mMediaPlayer != null && mAudioInitialized == true ) {
				mIsPlayingAudio = true;
				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
				if( mMediaPlayer.isPlaying() ) {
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
	
	//################
	//
	//Adapter for the vocabulary list
	//
	//################
	public class VocabularyListAdapter extends BaseAdapter {

		private Context mContext;
		
		public VocabularyListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Counts parsed entries rather than raw names, so row positions match indexes into
			// mArrayOfVocInfos.
			return (mArrayOfVocInfos != null) ? mArrayOfVocInfos.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return mArrayOfVocInfos.get(position).vocName;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null ) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.listview_voc_item, parent, false);
			}
			
			// Even rows such as 0, 2 and 4 use the first selector and odd rows the second, giving
			// stripes; it is set on every bind because rows are recycled.
			boolean bEven = ( position % 2 == 0 );
			if( bEven )
				convertView.setBackground(getResources().getDrawable(R.drawable.selector_voc_item_bkgnd));
			else 
				convertView.setBackground(getResources().getDrawable(R.drawable.selector_voc_item_bkgnd2));
			
			//
			//vocabulary data
			//
			VocInfo vocInfo = mArrayOfVocInfos.get(position);
			TextView textViewItem = (TextView) convertView.findViewById(R.id.textViewName);
			// Builds the name, then 【kanzi】, then the tone plus a space, then the translation; for
			// example, name A, kanzi B, tone C and translation D give A【B】C D.
			StringBuilder builderString = new StringBuilder();
			builderString.append(vocInfo.vocName);
			if( vocInfo.kanzi != null && vocInfo.kanzi.length() > 0 ) {
				builderString.append(String.format("【%s】", vocInfo.kanzi));
			}
			
			if( vocInfo.tone != null && vocInfo.tone.length() > 0 ) {
				builderString.append(String.format("%s ", vocInfo.tone));
			}
			// Equal length means neither kanzi nor tone was appended, so two spaces separate the
			// name and translation instead, giving A  D.
			if( builderString.toString().length() == vocInfo.vocName.length() )
				//no kanzi & no tone, add two white space
				builderString.append("  ");
			
			if( vocInfo.translation != null && vocInfo.translation.length() > 0 ) {
				builderString.append(String.format("%s", vocInfo.translation));
			}
				
			textViewItem.setText(builderString.toString());
			//
			//Mark button: show and toggle the word mark
			//
			ImageButton btnStar = (ImageButton) convertView.findViewById(R.id.btn_star);
			if( btnStar != null ) {
				WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();
				WordMarkEntry markEntry = sharedMarkDAO.getRecord(mChapterIndex, vocInfo.vocName);
				// A missing record and a mark value of 0 both count as unmarked; the tag then
				// holds the state, so a click needs no lookup.
				if( markEntry == null || markEntry.markValue == 0 ) {
					btnStar.setBackgroundResource(R.drawable.content_bt_mark01);
					btnStar.setTag(null);
				} else {
					btnStar.setBackgroundResource(R.drawable.content_bt_mark01a);
					btnStar.setTag("Mark");
				}
				
				// A recycled row gets a new listener on every bind, so a click acts on the word
				// currently shown.
				btnStar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// A click flips the shown state and stores 1 for marked or 0 for unmarked
						// under this chapter and word.
						String szTag = (String)v.getTag();
						if( szTag != null ) {
							btnStar.setBackgroundResource(R.drawable.content_bt_mark01);
							btnStar.setTag(null);
							sharedMarkDAO.setWordMarkValue(mChapterIndex, vocInfo.vocName, 0);
						} else {
							btnStar.setBackgroundResource(R.drawable.content_bt_mark01a);
							btnStar.setTag("Mark");
							sharedMarkDAO.setWordMarkValue(mChapterIndex, vocInfo.vocName, 1);
						}
						
					}
					
				});
			}
			
			return convertView;
		}
		
	}
	
}
