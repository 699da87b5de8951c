/*
 * Shows the saved bookmarks and lets the user open or delete them. The adapter holds no copy of
 * the bookmarks: its count and rows are read live from the shared BookmarkHelper, so a list
 * position equals the helper's bookmark index, and the delete action relies on that. Each row's
 * title is looked up by type (study goal, conversation or short talk) through the shared
 * SydWrapper, with the chapter name as subtitle. Tapping a row opens the matching activity with
 * the chapter and item index. Long-pressing offers a delete that removes the bookmark, writes the
 * file and refreshes the list.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class BookmarkFragment extends Fragment {
	
	private ListView mListView;
	private BookmarkListAdapter mListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);
		this.mListView = (ListView) rootView.findViewById(R.id.listview1);
		
        this.mListAdapter = new BookmarkListAdapter(getActivity());
        this.mListView.setAdapter(this.mListAdapter);        
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        View emptyView = rootView.findViewById(R.id.emptyElement);
        // Shown in place of the list while the helper holds no bookmarks.
        this.mListView.setEmptyView(emptyView);
        
        // A long press on a row then builds the menu in onCreateContextMenu and routes the choice
        // to onContextItemSelected.
        registerForContextMenu(this.mListView);
        
        this.mListView.setOnItemClickListener(new OnItemClickListener() {
           	
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {       
            	BookmarkInfo bookmarkInfo = mListAdapter.getItem(position);            	         	
            	if (bookmarkInfo != null) {
            		// The extra key for the item index differs by type: "StudyGoalIndex",
            		// "ConversationIndexKey" or "ShortTalkIndexKey". A type other than 0, 1 or 2
            		// does nothing on tap.
            		if (0 == bookmarkInfo.bookmarkType) {
            			Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
            			Bundle bundle = new Bundle();
            			bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
            			bundle.putInt("StudyGoalIndex",bookmarkInfo.itemIndex);
            			intent.putExtras(bundle);
            			startActivity(intent);
            		} else if (1 == bookmarkInfo.bookmarkType) {
            			Intent intent = new Intent(getActivity(), ConversationActivity.class);
            			Bundle bundle = new Bundle();
            			bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
            			bundle.putInt("ConversationIndexKey",bookmarkInfo.itemIndex);
            			intent.putExtras(bundle);
            			startActivity(intent);            		
            		} else if (2 == bookmarkInfo.bookmarkType) {
            			Intent intent = new Intent(getActivity(), ShortTalkActivity.class);
		                Bundle bundle = new Bundle();
		                bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
		                bundle.putInt("ShortTalkIndexKey",bookmarkInfo.itemIndex);	                
		                intent.putExtras(bundle);
		        		startActivity(intent);            			
            		}
            	}
            }
        });
        
        return rootView;
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		// refresh bookmark list
		this.mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, R.id.item_delete, Menu.NONE, getResources().getString(R.string.delete)); 
	}	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.item_delete:
		         // The menu's position is the adapter position, which equals the helper's bookmark
		         // index because getItem reads the helper at that same index.
		         AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo(); 
				// delete	         	 
		         BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
		         // The file is written only when a bookmark was actually removed; an out-of-range
		         // position leaves both the list and the file untouched.
		         if (bookmarkHelper.removeBookmarkAtIndex(info.position) == true) {
		        	 bookmarkHelper.saveBookmarksToFile();
		        	 mListAdapter.notifyDataSetChanged();
		         }
		        
		         // Returning true marks the delete item as handled; other items fall through to
		         // the superclass.
		         return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	public class BookmarkListAdapter extends BaseAdapter {
		
		private Context mContext;
		
		/**
		 * The chapter list from the shared book, used here only for the subtitle's chapter name.
		 */
		ArrayList<ChapterInfo> mArrayOfChapterInfo;

		public BookmarkListAdapter(Context context) {
			this.mContext = context;	
			
			MinnaBook minnaBook = MinnaBook.getSharedInstance();
			mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
			
		}
		
		public int getCount() {
			BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
			return bookmarkHelper.getNumberOfBookmarks();
		}

		public BookmarkInfo getItem(int position) {
			BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
			return bookmarkHelper.getBookmark(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View _convertView;
			
			// A recycled row is reused rather than inflating a new one.
			if (convertView == null)
				_convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_cell_subtitle, parent, false);
			else 
				_convertView = convertView;
			
			TextView mainTitleTextView = (TextView) _convertView.findViewById(R.id.textview_maintitle);
			TextView subTitleTextView = (TextView) _convertView.findViewById(R.id.textview_subtitle);
			
			BookmarkInfo bookmarkInfo = getItem(position); 
			if (bookmarkInfo != null) {
				SydWrapper sydWrapper = SydWrapper.getSharedInstance();
				// The chapter node must be found before any title is looked up; otherwise the
				// row's texts are not set.
				SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNodeWithIndex(bookmarkInfo.chapterIndex);
				if (chapterNode != null) {
					// bookmarkInfo.chapterIndex is used directly as a position in the shared
					// chapter list to get the subtitle.
					ChapterInfo chapterInfo = mArrayOfChapterInfo.get(bookmarkInfo.chapterIndex);
					if (0 == bookmarkInfo.bookmarkType) { 
						// retrieve study goal with specific index from this chapterNode
						ArrayList<String> arrayOfStudyGoals = sydWrapper.getArrayOfStudyGoals(chapterNode);
						if (arrayOfStudyGoals != null) {
							// Titles are set only when the stored item index is within the fetched
							// list, so an index past the end of the list is never read.
							if (bookmarkInfo.itemIndex < arrayOfStudyGoals.size()) {
								mainTitleTextView.setText(arrayOfStudyGoals.get(bookmarkInfo.itemIndex));
								subTitleTextView.setText(chapterInfo.chapterName);
							}
						}
					} else if (1 == bookmarkInfo.bookmarkType) { 
						// Conversation and short-talk titles take one more step: first the section
						// node under the chapter, then the list of strings under that node.
						SyTreeNode<SyItem> conversationNode = sydWrapper.findConversationNode(chapterNode);
						if (conversationNode != null) {
							// retrieve conversation with specific index from this conversationNode
							ArrayList<String> arrayOfConversations = sydWrapper.getArrayOfConversations(conversationNode);
							if (arrayOfConversations != null) {
								if (bookmarkInfo.itemIndex < arrayOfConversations.size()) {
									mainTitleTextView.setText(arrayOfConversations.get(bookmarkInfo.itemIndex));
									subTitleTextView.setText(chapterInfo.chapterName);
								}
							}		
						}
					} else if (2 == bookmarkInfo.bookmarkType){
						SyTreeNode<SyItem> shortTalkNode = sydWrapper.findShortTalkNode(chapterNode);
						if (shortTalkNode != null) { 
							// retrieve shortTalk with specific index from this shortTalkNode
							ArrayList<String> arrayOfShortTalks = sydWrapper.getArrayOfShortTalks(shortTalkNode);
							if (arrayOfShortTalks != null) {
								if (bookmarkInfo.itemIndex < arrayOfShortTalks.size()) {
									mainTitleTextView.setText(arrayOfShortTalks.get(bookmarkInfo.itemIndex));
									subTitleTextView.setText(chapterInfo.chapterName);
								}
							}
						}
					}
				}
				
			}
			return _convertView;
		}
	}
}
