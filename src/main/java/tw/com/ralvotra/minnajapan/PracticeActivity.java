/*
 * Shows one question set as a step-through translation practice. onCreate reads two things from
 * the bundled database: the ordered question IDs of the set named in the intent, and a map from
 * every question ID to its question and reference answer. It then closes the database, and all
 * later navigation uses these in-memory copies. The current position is read from and saved back
 * to the shared PracticeStateHelper, so a set reopens at the question last shown. The prev and
 * next buttons move that position, raiseQuestion redraws the question and clears the input and the
 * answer, and the answer button renders the stored answer into a WebView.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PracticeActivity extends AppCompatActivity {
	/**
	 * Intent extra key under which PracticeFragment passes the set name.
	 */
	public static final String SET_NAME = "SetName";
	
	public class QuestionRecord {
		public String question;
		public String answer;
	}
	
	private ImageButton mBtnPrevQuestion;
	private ImageButton mBtnNextQuestion;
	
	private String mQuestionSetName;
	private DatabaseHelper mDbHelper;
	private ArrayList<String> mArrayOfQuestionIDs;
	private HashMap<String, QuestionRecord> mMapOfQuestions;
	/**
	 * Index into mArrayOfQuestionIDs; mCrrQuestionRecord below stays null until raiseQuestion
	 * finds a record, and the answer button does nothing while it is null.
	 */
	private int mCrrQuestionIndex;
	private QuestionRecord mCrrQuestionRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Get a support ActionBar corresponding to this toolbar
		ActionBar ab = getSupportActionBar();

		if(ab != null) { 
			// Enable the Up button
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(getResources().getString(R.string.title_activity_practice));
		}
		
		Intent intent = getIntent(); 
		mQuestionSetName = intent.getStringExtra(SET_NAME);

		TextView textViewTitle = (TextView)findViewById(R.id.titleTextView);
		textViewTitle.setText(mQuestionSetName);

		mDbHelper = new DatabaseHelper(this);
		try {
			// A failure here is only logged; both queries below run only when openDataBase returns
			// a non-null database, otherwise the ID list and map stay empty.
			mDbHelper.createDataBase();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		mArrayOfQuestionIDs = new ArrayList<String>();
		SQLiteDatabase myDatabase = mDbHelper.openDataBase();
		if (myDatabase != null) {
			// The set name is bound as an argument, and test_order gives the order in which
			// questions are stepped through.
			String query = "SELECT [qid] FROM sequence WHERE [set] = ? ORDER BY test_order";
			String[] args = { mQuestionSetName };
			Cursor cursor = null;
			try {
				cursor = myDatabase.rawQuery(query, args);
				if (cursor.moveToFirst()){
					do {
						mArrayOfQuestionIDs.add(cursor.getString(0));
					} while(cursor.moveToNext());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		mMapOfQuestions = new HashMap<String, QuestionRecord>();
		if (myDatabase != null) {
			// Loads every question in the table, not just this set; the set's ID list decides
			// which ones are reachable.
			String query = "SELECT qid, question, reference_answer1 FROM writing_translation ORDER BY qid";
			Cursor cursor = null;
			try {
				cursor = myDatabase.rawQuery(query, null);
				if (cursor.moveToFirst()){
					do {
						QuestionRecord questionRecord = new QuestionRecord();
						questionRecord.question = cursor.getString(1);
						questionRecord.answer = cursor.getString(2);
						// A repeated qid keeps the later row, since put replaces the earlier
						// record.
						mMapOfQuestions.put(cursor.getString(0), questionRecord);
					} while(cursor.moveToNext());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}

		if (mDbHelper != null) {
			// Safe to close here because everything needed later now sits in the list and the map.
			mDbHelper.close();
			mDbHelper = null;
		}
		
		mBtnPrevQuestion = (ImageButton)findViewById(R.id.btn_prev_arrow);
		mBtnPrevQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: at index 1, prev moves to 0, which disables prev and re-enables next.
				if (mCrrQuestionIndex > 0) {
					mCrrQuestionIndex --;
					raiseQuestion(mCrrQuestionIndex);
					
					PracticeStateHelper sharedPracticeStateHelper = PracticeStateHelper.getSharedInstance();
					sharedPracticeStateHelper.setCurrentPos(mQuestionSetName, mCrrQuestionIndex);
					
					if (0 == mCrrQuestionIndex) {
						mBtnPrevQuestion.setEnabled(false);
					}
					mBtnNextQuestion.setEnabled(true);
				}
			}
		});
		
		mBtnNextQuestion = (ImageButton)findViewById(R.id.btn_next_arrow);
		mBtnNextQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example with 5 questions: from index 3, next moves to 4, which equals size minus
				// 1, so next is disabled.
				if ((mCrrQuestionIndex + 1) < mArrayOfQuestionIDs.size()) {
					mCrrQuestionIndex ++;
					raiseQuestion(mCrrQuestionIndex);
					
					PracticeStateHelper sharedPracticeStateHelper = PracticeStateHelper.getSharedInstance();
					sharedPracticeStateHelper.setCurrentPos(mQuestionSetName, mCrrQuestionIndex);
					mBtnPrevQuestion.setEnabled(true);
					if (mCrrQuestionIndex == (mArrayOfQuestionIDs.size() - 1)) {
						mBtnNextQuestion.setEnabled(false);
					}
				}
			}
		});
		
		ImageButton btnShowAnswer = (ImageButton)findViewById(R.id.btn_show_answer);
		btnShowAnswer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != mCrrQuestionRecord) {
					hideKeyboard();
					
					WebView webView = (WebView) findViewById(R.id.answer_webview);
					if (null != webView) {
						String htmlResultSentence = String.format("<span class=\"textContent\">%s</span>", mCrrQuestionRecord.answer);
						String webContent = "<html><head><style type=\"text/css\">body{font-size:16pt;line-height:140%;background-color:transparent;font-family:Arial;text-align:center;}p{padding:4px; margin:0;}.textContent{color:#0055a0;}</style></head><body>"
								+ htmlResultSentence + "</body></html>";
						// The base URL points at the app's assets, so relative references in the
						// generated HTML resolve there.
						webView.loadDataWithBaseURL ("file:///android_asset/", webContent, "text/html", "utf-8", "");
						// 0 is fully transparent, matching the transparent body background in the
						// CSS.
						webView.setBackgroundColor(0);
					}
				}
			}
		});
		
		PracticeStateHelper sharedPracticeStateHelper = PracticeStateHelper.getSharedInstance();
		// raiseQuestion ignores an out-of-range index, so an empty set shows no question.
		mCrrQuestionIndex = sharedPracticeStateHelper.getCurrentPos(mQuestionSetName);
		raiseQuestion(mCrrQuestionIndex);
		
		// Only one button is disabled at start: prev at index 0, otherwise next when the position
		// is the last question.
		if (0 == mCrrQuestionIndex) {
			mBtnPrevQuestion.setEnabled(false);
		}
		else if (mCrrQuestionIndex == (mArrayOfQuestionIDs.size() - 1)) {
			mBtnNextQuestion.setEnabled(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.practice_keyboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean bRet = true;

		switch (id) {
		// ActionBar #Up button
		case android.R.id.home:
			// Up and the back key both just finish the activity.
			exit();
			break;
		case R.id.action_practice_keyboard:
			hideKeyboard();
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean bRet = true;
		// The back key is consumed here and returns true after finishing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		    exit();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

	    return bRet;
	}

	private void exit() {
	    finish();
	}
	
	private void raiseQuestion(int questionIndex) {
		// An out-of-range index, or an ID with no matching record, leaves the previous question
		// and mCrrQuestionRecord unchanged.
		if ((questionIndex >= 0) && (questionIndex < mArrayOfQuestionIDs.size())) {
			String questionID = mArrayOfQuestionIDs.get(questionIndex);
			QuestionRecord questionRecord = mMapOfQuestions.get(questionID);
			if (null != questionRecord) {
				TextView questionTextView = (TextView) findViewById(R.id.questionTextView);
				if (null != questionTextView) {
					mCrrQuestionRecord = questionRecord;
					questionTextView.setText(questionRecord.question);
					
					EditText editText = (EditText) findViewById(R.id.inputText);
					if (null != editText) {
						// Clears the text typed for the previous question.
						editText.setText("");
					}
					WebView webView = (WebView) findViewById(R.id.answer_webview);
					if (null != webView) {
						String webContent = "";
						// Empty content wipes any answer shown for the previous question.
						webView.loadDataWithBaseURL ("file:///android_asset/", webContent, "text/html", "utf-8", "");
						webView.setBackgroundColor(0);
					}
				}
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText editText = (EditText) findViewById(R.id.inputText);
		if (null != editText) {
			// The keyboard is hidden by the input field's window token, so nothing happens if that
			// field is not found.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
