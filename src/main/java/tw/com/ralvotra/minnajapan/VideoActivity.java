package tw.com.ralvotra.minnajapan;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a trial or downloaded video with a per-chapter note field; the note is written to
 * VideoNoteHelper only when the screen is left through exit().
 */
public class VideoActivity extends AppCompatActivity {
	public static String VIDEO_IS_TRIAL = "VideoIsTrial"; 
	public static String VIDEO_FILENAME = "VideoFilename";
	public static String CHAPTER_INDEX = "ChapterIndex";
	private static String POSITION_KEY = "PositionKey";
	
	private int mChapterIndex;
	private VideoView mVideoView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if ( ab != null ) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(this.getResources().getString(R.string.title_activity_video));
		}
		
		mVideoView = (VideoView) findViewById(R.id.videoview1);
		// A missing extra defaults to true, so a launch without VIDEO_IS_TRIAL plays the bundled
		// trial video.
		boolean bIsTrial = getIntent().getBooleanExtra(VIDEO_IS_TRIAL, true);
		if( bIsTrial == true ) {
			//Trial video bundled as a raw resource
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trial_video);
			// The numeric path segment is taken as a resource id, so it comes from R to match the
			// raw video in every build.
			mVideoView.setVideoURI(uri);
		} else {
			String szVideoFilename = getIntent().getStringExtra(VIDEO_FILENAME);
			mVideoView.setVideoPath(szVideoFilename);
		}
		
		//initialize for video notes
		mChapterIndex = getIntent().getIntExtra(VideoActivity.CHAPTER_INDEX, 0);
		VideoNoteHelper sharedHelper = VideoNoteHelper.getSharedInstance();
		String szNote = sharedHelper.getNoteOfChapter(mChapterIndex);
		if( szNote != null && szNote.length() > 0 ) {
			//The note exists, display it
			EditText et = (EditText) findViewById(R.id.edittext_note);
			et.setText(szNote);
		}
		
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		// In landscape a finished video rewinds to the start; in portrait the activity closes
		// through exit(), so a typed note is saved on that path too.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				int screenOrientation = getResources().getConfiguration().orientation;
				if( Configuration.ORIENTATION_LANDSCAPE == screenOrientation ) {
					mVideoView.seekTo(0);
				} else {
					// Clearing the field first makes onPause() and onDestroy() skip the view while
					// the activity finishes.
					mVideoView = null;
					exit();
				}
			}
		});
		
		mVideoView.requestFocus();
		
		// A restored bundle carries the position saved in onSaveInstanceState, so playback resumes
		// there after rotation.
		if( savedInstanceState != null ) {
			int pos = savedInstanceState.getInt(POSITION_KEY, 0);
			mVideoView.seekTo(pos);
		}
		mVideoView.start();
	}
	
	@Override
	//deal with video position and screen rotation
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current playback position (in milliseconds) to the
	    // instance state bundle.
		int pos = mVideoView.getCurrentPosition();
		// The position must be put before the super call so it is part of the saved state.
		savedInstanceState.putInt(POSITION_KEY, pos);
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.practice_keyboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		//在這裡可以設定返回健的動作(ID: android.R.id.home)
		//你也可以選擇不設置，這樣按下此鍵就不會有任何作用
		case android.R.id.home:
			// Leaving through the home arrow saves the note before finishing.
			exit();//where you define what the button does.
			break;
		case R.id.action_practice_keyboard:
			//When user selects this menu item, we want to hide the soft keyboard
			hideKeyboard();
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		
		return bRet;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled here so the note is saved; returning true keeps the default back
			// handling from running as well.
			exit();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	private void exit() {
		//save video notes
		EditText et = (EditText) findViewById(R.id.edittext_note);
		String szNote = et.getText().toString();
		//Save the note and its chapter index using dictionary
		VideoNoteHelper sharedHelper = VideoNoteHelper.getSharedInstance();
		sharedHelper.setNote(mChapterIndex, szNote);
		
		// The view can already be null after a portrait completion.
		if( mVideoView != null ) {
			mVideoView.pause();
		}
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if( mVideoView != null ) {
			mVideoView.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( mVideoView != null ) {
			mVideoView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mVideoView != null ) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}
	
	//define the function to hide soft keyboard
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		EditText et = (EditText) findViewById(R.id.edittext_note);
		// The soft keyboard is hidden through the window token of the note field.
		if( et != null ) {
			imm.hideSoftInputFromWindow(et.getWindowToken(),0);
		}
	}
}
