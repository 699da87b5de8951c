/*
 * Shows the conversation titles of one chapter in a list and opens ConversationActivity for the
 * tapped title. onCreateView takes the chapter index from the fragment arguments and looks the
 * chapter up in the MinnaBook shared list. It then walks the SydWrapper tree from the chapter node
 * to its conversation node and stores that node's titles in mArrayOfConversations. The inner
 * adapter reads that field directly to build the rows. A tap sends the chapter index and the row
 * position as intent extras under the two keys declared here.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class ConversationFragment extends Fragment {

	/**
	 * Used both as the fragment argument key read in onCreateView and as an intent extra key
	 * written on item click.
	 */
	public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
	public static final String CONVERSATION_INDEX_KEY = "ConversationIndexKey";
	
	private int mChapterIndex;
	private ChapterInfo mChapterInfo;
	/**
	 * Stays null when the chapter or conversation node is not found, and the adapter then reports
	 * zero rows.
	 */
	private ArrayList<String> mArrayOfConversations;
	
	private ListView mListView;
	private ConversationListAdapter mListAdapter;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (args != null) {
			// With no arguments or no such key the index stays 0, so the first chapter is shown.
			mChapterIndex = args.getInt(CHAPTER_INDEX_KEY, 0);
		}

		MinnaBook minnaBook = MinnaBook.getSharedInstance();
		ArrayList<ChapterInfo> arrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
		// The index must be a valid position in the chapter list, or get throws
		// IndexOutOfBoundsException.
		mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);
		
		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
		SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
		if (chapterNode != null) {
			
			SyTreeNode<SyItem> convNode = sydWrapper.findConversationNode(chapterNode);
			if (convNode != null) {
				mArrayOfConversations = sydWrapper.getArrayOfConversations(convNode);
			}
		}
		
		View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listview1);
        
        mListAdapter = new ConversationListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent detailIntent = new Intent(getActivity(), ConversationActivity.class);

				Bundle extras = new Bundle();
				extras.putInt(CHAPTER_INDEX_KEY, mChapterIndex);
				// The row position is sent as the conversation index, so it matches the title's
				// index in mArrayOfConversations; tapping the third row sends 2.
				extras.putInt(CONVERSATION_INDEX_KEY, position);
				detailIntent.putExtras(extras);
				startActivity(detailIntent);				
			}
        	
        });
		
        return rootView;
	}
	
	/**
	 * A non-static inner class, so it reads the fragment's current mArrayOfConversations instead
	 * of holding its own copy.
	 */
	public class ConversationListAdapter extends BaseAdapter {

		private Context mContext;
		
		public ConversationListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			
			int nNumOfConversations = (mArrayOfConversations != null) ? mArrayOfConversations.size() : 0;
			return nNumOfConversations;
		}

		@Override
		public String getItem(int position) {

			return mArrayOfConversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
	        // A recycled row from the ListView is reused, and a new row is inflated only when none
	        // is passed in.
	        if (convertView == null) {

	            view = LayoutInflater.from(mContext).inflate(R.layout.listview_content_item, parent, false);
	        }
	        else {
	            
	        	view = convertView;
	        }

	        String conversationTitle = mArrayOfConversations.get(position);
	        TextView textViewItem = (TextView) view.findViewById(R.id.textViewName);
	        textViewItem.setText(conversationTitle);
	        	        
	        return view;
		}
	}	
}
