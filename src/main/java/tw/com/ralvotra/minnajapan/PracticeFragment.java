/*
 * Lists the distinct practice set names from the bundled database and opens PracticeActivity for
 * the tapped set. Set names are read once in onCreateView into mArrayOfSets, and the database is
 * closed before the list is built. The adapter reads that list directly, so the screen shows only
 * what was loaded when the view was created.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class PracticeFragment extends Fragment {
	
	private ListView mListView;
	private PracticeListAdapter mListAdapter;
	private DatabaseHelper mDbHelper;
	private ArrayList<String> mArrayOfSets;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_practice,
				container, false);
		
		mDbHelper = new DatabaseHelper(getActivity());
		try {
			// A failure is only logged; the query runs only when openDataBase returns a database,
			// otherwise the list stays empty.
			mDbHelper.createDataBase();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		mArrayOfSets = new ArrayList<String>();
		SQLiteDatabase myDatabase = mDbHelper.openDataBase();
		if (myDatabase != null) {
			String query = "SELECT DISTINCT [set] FROM sequence ORDER BY test_order";
			Cursor cursor = null;
			try {
				cursor = myDatabase.rawQuery(query, null);
				if (cursor.moveToFirst()){
					do {
						mArrayOfSets.add(cursor.getString(0));
					} while (cursor.moveToNext());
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

		// Closed before building the list, because the set names are already held in memory.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		mListView = (ListView)rootView.findViewById(R.id.listview1);
		mListAdapter = new PracticeListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a position outside the loaded list.
				if ((position >= 0) && (position < mArrayOfSets.size())) {
					String setName = mArrayOfSets.get(position);
					
					Intent i = new Intent(getActivity(), PracticeActivity.class);
					Bundle bundle = new Bundle();
					// PracticeActivity reads this key with getStringExtra to pick which questions
					// to load.
					bundle.putString(PracticeActivity.SET_NAME, setName);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public class PracticeListAdapter extends BaseAdapter {
		private Context mContext;

		public PracticeListAdapter(Context context) {

			mContext = context;
		}

		@Override
		public int getCount() {
			// Returns zero instead of failing if the list was never created.
			return (null != mArrayOfSets) ? mArrayOfSets.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return ((null != mArrayOfSets) ? mArrayOfSets.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				// Reuses the chapter cell layout; the set name goes into its chapter-name text
				// view.
				convertView = inflater.inflate(R.layout.layout_chapter_cell, parent,
						false);
			}
			String setName = getItem(position);
			TextView textViewChapterName = (TextView) convertView.findViewById(R.id.textview_chaptername);
			textViewChapterName.setText(setName);

			return convertView;
		}
	}

}
