/*
 * Lets the user type a query, runs it against the shared MinnaBook instance when the keyboard's
 * search action fires, and lists the matching bookmarks. Each result row finds its text by looking
 * up the bookmark's chapter and item in the shared SydWrapper tree, and uses the chapter name from
 * MinnaBook's chapter list as its subtitle. Tapping a row opens the study goal, conversation or
 * short talk screen chosen by the bookmark type, passing the chapter and item indices as extras.
 * The adapter holds the current results, and startSearch swaps them in and refreshes the list.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class SearchActivity extends AppCompatActivity {

    private EditText mInputEditText = null;
    private SearchListAdapter mListAdapter = null;
    private ListView mListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_search));
        }

        mInputEditText = (EditText)findViewById(R.id.search_edit_text);
        mInputEditText.setText("");
        mInputEditText.requestFocus();

        // The keyboard request is posted with a 50 ms delay on the edit text, so it runs after
        // onCreate has returned and the view has taken focus, not while the window is still being
        // built.
        mInputEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInputEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 50);

        mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a query, and the text is trimmed first, so "
                // kana " searches for "kana". Returning false marks the event as not consumed, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String inputText = v.getText().toString().trim();
                    startSearch(inputText);
                }
                return false;
            }
        });

        mListAdapter = new SearchListAdapter(this);
        mListView = (ListView) findViewById(R.id.listview_search_result);
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // The position comes from the ListView, so it lies within the adapter's current
                // result list.
                BookmarkInfo bookmarkInfo = mListAdapter.getItem(position);

                if (bookmarkInfo != null) {
                    // Each branch sends ChapterIndex plus a key named for its screen; a
                    // bookmarkType other than 0, 1 or 2 opens nothing.
                    Intent intent;
                    Bundle bundle;

                    // bookmark types: 0 = study goal, 1 = conversation, 2 = short talk
                    if (bookmarkInfo.bookmarkType == 0) {
                        intent = new Intent(SearchActivity.this, StudyGoalActivity.class);
                        bundle = new Bundle();
                        bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
                        bundle.putInt("StudyGoalIndex", bookmarkInfo.itemIndex);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (1 == bookmarkInfo.bookmarkType) {
                        intent = new Intent(SearchActivity.this, ConversationActivity.class);
                        bundle = new Bundle();
                        bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
                        bundle.putInt("ConversationIndexKey", bookmarkInfo.itemIndex);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (2 == bookmarkInfo.bookmarkType) {
                        intent = new Intent(SearchActivity.this, ShortTalkActivity.class);
                        bundle = new Bundle();
                        bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
                        bundle.putInt("ShortTalkIndexKey", bookmarkInfo.itemIndex);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes this screen. Every other
        // item goes to the superclass, and its result is returned.
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * A null result from MinnaBook leaves the previous results on screen. A non-null empty list
     * clears the list through setArrayOfSearchResults.
     */
    private void startSearch(String inputText) {
        MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();
        ArrayList<BookmarkInfo> arrayOfSearchResults = sharedMinnaBook.getArrayOfSearchData(inputText);
        if (arrayOfSearchResults != null) {
            mListAdapter.setArrayOfSearchResults(arrayOfSearchResults);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the current search results and the chapter list, which is read once at construction
     * and indexed by chapterIndex to fill row subtitles.
     */
    public class SearchListAdapter extends BaseAdapter {

        private Context mContext;
        ArrayList<ChapterInfo> mArrayOfChapterInfo;
        private ArrayList<BookmarkInfo> mArrayOfSearchResults = new ArrayList<>();

        public SearchListAdapter(Context context) {
            mContext = context;

            MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();
            mArrayOfChapterInfo = sharedMinnaBook.getArrayOfChapterInfo();
        }

        public void setArrayOfSearchResults(ArrayList<BookmarkInfo> arrayOfSearchResults) {
            // Null and empty input both become a new empty list, so the field is never null after
            // this call. A non-empty list is stored by reference.
            if (arrayOfSearchResults != null && arrayOfSearchResults.size() > 0) {
                mArrayOfSearchResults = arrayOfSearchResults;
            } else {
                mArrayOfSearchResults = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return (mArrayOfSearchResults != null) ? mArrayOfSearchResults.size() : 0;
        }

        @Override
        public BookmarkInfo getItem(int position) {
            // The position must be between 0 and getCount() - 1, because ArrayList.get throws
            // outside that range.
            return (mArrayOfSearchResults != null) ? mArrayOfSearchResults.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the row's position in the current results.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the ListView passes a convertView. A new row is inflated with
            // the parent for layout parameters but not attached, because the ListView adds it
            // itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_cell_subtitle, parent, false);
            }

            TextView mainTitleTextView = (TextView) convertView.findViewById(R.id.textview_maintitle);
            TextView subTitleTextView = (TextView) convertView.findViewById(R.id.textview_subtitle);

            // Text is set only when every lookup below succeeds. Otherwise the row keeps whatever
            // text its views already held.
            BookmarkInfo bookmarkInfo = getItem(position);
            if (bookmarkInfo != null) {
                SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
                SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNodeWithIndex(bookmarkInfo.chapterIndex);

                if (chapterNode != null) {
                    // The same chapterIndex is used for the SydWrapper tree and for this chapter
                    // list, so the code relies on both sharing one chapter order.
                    ChapterInfo chapterInfo = mArrayOfChapterInfo.get(bookmarkInfo.chapterIndex);

                    if (bookmarkInfo.bookmarkType == 0) {
                        ArrayList<String> arrayOfStudyGoals = sharedSydWrapper.getArrayOfStudyGoals(chapterNode);
                        // itemIndex is checked against the list size. For example, with three
                        // study goals, itemIndex 2 shows the last goal and itemIndex 3 leaves the
                        // row unchanged.
                        if (arrayOfStudyGoals != null && bookmarkInfo.itemIndex < arrayOfStudyGoals.size()) {
                            mainTitleTextView.setText(arrayOfStudyGoals.get(bookmarkInfo.itemIndex));
                            subTitleTextView.setText(chapterInfo.chapterName);
                        }
                    } else if (1 == bookmarkInfo.bookmarkType) {
                        // Conversations and short talks each sit under a sub-node that must be
                        // found in the chapter first, while study goals are read straight from the
                        // chapter node.
                        SyTreeNode<SyItem> conversationNode = sharedSydWrapper.findConversationNode(chapterNode);
                        if (conversationNode != null) {
                            ArrayList<String> arrayOfConversations = sharedSydWrapper.getArrayOfConversations(conversationNode);
                            if (arrayOfConversations != null && bookmarkInfo.itemIndex < arrayOfConversations.size()) {
                                mainTitleTextView.setText(arrayOfConversations.get(bookmarkInfo.itemIndex));
                                subTitleTextView.setText(chapterInfo.chapterName);
                            }
                        }
                    } else if (2 == bookmarkInfo.bookmarkType) {
                        // This mirrors the conversation branch: find the short talk node, read its
                        // titles, then range-check itemIndex before showing the title and chapter
                        // name.
                        SyTreeNode<SyItem> shortTalkNode = sharedSydWrapper.findShortTalkNode(chapterNode);
                        if (shortTalkNode != null) {
                            ArrayList<String> arrayOfShortTalks = sharedSydWrapper.getArrayOfShortTalks(shortTalkNode);
                            if (arrayOfShortTalks != null && bookmarkInfo.itemIndex < arrayOfShortTalks.size()) {
                                mainTitleTextView.setText(arrayOfShortTalks.get(bookmarkInfo.itemIndex));
                                subTitleTextView.setText(chapterInfo.chapterName);
                            }
                        }
                    }
                }
            }

            // The row is returned whether or not its texts were filled.
            return convertView;
        }
    }
}
