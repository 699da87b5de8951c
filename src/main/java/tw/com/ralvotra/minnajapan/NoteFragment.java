/*
 * Shows the notes held by the shared NoteHelper in a list and lets the user open or delete them.
 * The adapter reads the count and each row straight from NoteHelper on every call instead of
 * keeping its own copy, so calling notifyDataSetChanged after any change to the shared list is
 * what keeps the screen in step. A tap routes the note, by its type, to one of three activities
 * with its chapter and item index. A long press offers delete, which removes the note by row
 * position and writes the list back to file.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class NoteFragment extends Fragment {
	
	private ListView mListView;
	private NoteListAdapter mListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_note,
				container, false);
		
		mListView = (ListView)rootView.findViewById(R.id.listview1);
		mListAdapter = new NoteListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Shown in place of the list whenever the adapter count is zero, that is when NoteHelper
		// holds no notes.
		mListView.setEmptyView(rootView.findViewById(R.id.emptyElement));
		// Needed so a long press on a row calls onCreateContextMenu; without it the delete item
		// never appears.
		registerForContextMenu(mListView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row position equals the index in NoteHelper's list, because the adapter maps
				// positions one to one onto that list.
				NoteInfo noteInfo = mListAdapter.getItem(position);
				if (null == noteInfo) return;
				// Types follow NoteInfo: 0 study goal, 1 conversation, 2 short talk; any other
				// value does nothing. Each target activity reads the item index under its own
				// extra key, so the keys must match the branch.
				if (0 == noteInfo.noteType) {
					Intent i = new Intent(getActivity(), StudyGoalActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", noteInfo.chapterIndex);
					bundle.putInt("StudyGoalIndex", noteInfo.itemIndex);
					i.putExtras(bundle);
					startActivity(i);
				}
				else if (1 == noteInfo.noteType) {
					Intent i = new Intent(getActivity(), ConversationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", noteInfo.chapterIndex);
					bundle.putInt("ConversationIndexKey", noteInfo.itemIndex);
					i.putExtras(bundle);
					startActivity(i);
				}
				else if (2 == noteInfo.noteType) {
					Intent i = new Intent(getActivity(), ShortTalkActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", noteInfo.chapterIndex);
					bundle.putInt("ShortTalkIndexKey", noteInfo.itemIndex);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared list can change while another screen is in front, and the adapter holds no
		// copy, so this redraws rows from its current contents.
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The only item added; its id is matched in onContextItemSelected.
		menu.add(0, R.id.item_delete, 0, getResources().getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean baseRet = false;
		
		switch (item.getItemId()) {
		case R.id.item_delete:
			{
				// position is the long-pressed row, which is also the note's index in NoteHelper.
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				NoteHelper sharedNoteHelper = NoteHelper.getSharedInstance();
				// Save and refresh only on success; removeNoteAtIndex sets the modified flag that
				// saveNotesToFile requires before it writes anything.
				if (sharedNoteHelper.removeNoteAtIndex(menuInfo.position)) {
					sharedNoteHelper.saveNotesToFile();
					mListAdapter.notifyDataSetChanged();
				}
			}
			baseRet = true;
			break;
			default:
				baseRet = super.onContextItemSelected(item);
		}
		
	  return baseRet;
	}
	
	public class NoteListAdapter extends BaseAdapter {
		private Context mContext;
		ArrayList<ChapterInfo> mArrayOfChapterInfo;

		public NoteListAdapter(Context context) {

			mContext = context;

			MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();
			// Fetched once when the adapter is built; getView indexes it by each note's
			// chapterIndex.
			mArrayOfChapterInfo = sharedMinnaBook.getArrayOfChapterInfo();
		}

		@Override
		public int getCount() {
			NoteHelper sharedNoteHelper = NoteHelper.getSharedInstance();
			return sharedNoteHelper.getNumberOfNotes();
		}

		@Override
		public NoteInfo getItem(int position) {
			NoteHelper sharedNoteHelper = NoteHelper.getSharedInstance();
			return sharedNoteHelper.getNote(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row position, so it shifts when an earlier note is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.listview_cell_subtitle, parent,
						false);
			}
			TextView mainTitleTextView = (TextView) convertView.findViewById(R.id.textview_maintitle);
			TextView subTitleTextView = (TextView) convertView.findViewById(R.id.textview_subtitle);
			NoteInfo noteInfo = getItem(position);
			if (null == noteInfo) return convertView;
			SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
			SyTreeNode<SyItem> syNode = sharedSydWrapper.findChapterNodeWithIndex(noteInfo.chapterIndex);
			// The chapter node only gates whether the chapter name is shown; the name itself comes
			// from the chapter info list at the same index. Without the node the row shows no
			// chapter name, so a recycled row keeps nothing of the note it showed before.
			if (null != syNode) {
				ChapterInfo chapterInfo = mArrayOfChapterInfo.get(noteInfo.chapterIndex);
				mainTitleTextView.setText(noteInfo.noteTitle);
				subTitleTextView.setText(chapterInfo.chapterName);
			} else {
				mainTitleTextView.setText(noteInfo.noteTitle);
				subTitleTextView.setText("");
			}
			return convertView;
		}
	}

}
