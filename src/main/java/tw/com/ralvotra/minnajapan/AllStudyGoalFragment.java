/*
 * Lists every study goal from every chapter of the shared book as one flat, scrolling list, and
 * opens the tapped goal in StudyGoalActivity. The adapter's constructor loads the chapter list
 * into this fragment's field. Its count, row-text and click lookups all walk that same list in the
 * same order, and all of them skip chapters whose goal list is null. A flat row position is turned
 * back into a chapter index plus a goal index within that chapter, and these are passed on as the
 * "ChapterIndex" and "StudyGoalIndex" extras.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AllStudyGoalFragment extends Fragment {
	
	private ListView mListView;
	private AllStudyGoalListAdapter mListAdapter;
	/**
	 * Set by the adapter's constructor and read by every one of the adapter's lookups.
	 */
	private ArrayList<ChapterInfo> mArrayOfChapterInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_all_study_goal, container, false);
		this.mListView = (ListView) rootView.findViewById(R.id.listview1);
		
        this.mListAdapter = new AllStudyGoalListAdapter(getActivity());
        this.mListView.setAdapter(this.mListAdapter);        
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        this.mListView.setOnItemClickListener(new OnItemClickListener() {
           	
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {       
            	// A null result means the position lies past the last goal, and the tap is then
            	// ignored.
            	StudyGoalInfo studyGoalInfo = mListAdapter.getStudyGoalInfo(position);            	         	
            	if (studyGoalInfo != null) {
            		Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
    		        Bundle bundle = new Bundle();
    		        bundle.putInt("ChapterIndex", studyGoalInfo.chapterIndex);
    		        bundle.putInt("StudyGoalIndex",studyGoalInfo.itemIndex);
    		        intent.putExtras(bundle);
    				startActivity(intent);
            	}
            }
        });
        
        return rootView;
	}

	public class AllStudyGoalListAdapter extends BaseAdapter {
		
		private final Context mContext;	

		public AllStudyGoalListAdapter(Context context) {
			this.mContext = context;	
			
			MinnaBook minnaBook = MinnaBook.getSharedInstance();
			mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
			
		}
		
		/**
		 * Maps a flat row position to its chapter and in-chapter goal index by adding up goal
		 * counts chapter by chapter. For goal counts 3, null and 2 with position 4: the first
		 * chapter gives a sum of 3, and 4 is not below it; the null chapter is skipped; the third
		 * gives a sum of 5, so the result is that chapter's index with item index 4 - 3 = 1.
		 * Returns null when the position is at or past the total.
		 */
		public StudyGoalInfo getStudyGoalInfo(int position) {
			StudyGoalInfo studyGoalInfo = null;
			
			int itemCount = 0;
			for (ChapterInfo chapterInfo:mArrayOfChapterInfo) {
				if (null == chapterInfo.arrayOfStudyGoals)
					continue;

				// sumCount is the number of goals in this chapter and in all earlier chapters that
				// have a non-null goal list.
				int sumCount = itemCount + chapterInfo.arrayOfStudyGoals.size() ;
				if (position < sumCount) {
					studyGoalInfo= new StudyGoalInfo();
					studyGoalInfo.chapterIndex = chapterInfo.chapterIndex;
					studyGoalInfo.itemIndex = position - itemCount;
					break;
				}
				itemCount = sumCount;
			}
			
			return studyGoalInfo;
		}
		
		/**
		 * The total across chapters, which is exactly the range that getStudyGoalInfo and getItem
		 * can resolve.
		 */
		public int getCount() {
			int itemCount = 0;
			
			for (ChapterInfo chapterInfo:mArrayOfChapterInfo) {
				if (null != chapterInfo.arrayOfStudyGoals)
					itemCount += chapterInfo.arrayOfStudyGoals.size();
			}			
			
			return itemCount;
		}

		/**
		 * Same walk as getStudyGoalInfo, so a row's text and its click target always point at the
		 * same goal.
		 */
		public String getItem(int position) {
			String item = null;
			int itemCount = 0;
			
			for (ChapterInfo chapterInfo:mArrayOfChapterInfo) {
				if (null == chapterInfo.arrayOfStudyGoals)
					continue;

				int sumCount = itemCount + chapterInfo.arrayOfStudyGoals.size() ;
				if (position < sumCount) {
					item = chapterInfo.arrayOfStudyGoals.get(position - itemCount);
					break;
				}
				itemCount = sumCount;
			}
			
			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
        	View _convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_chapter_cell, parent, false);
			
			String studyGoal = getItem(position);
						
			TextView textViewChapterName = (TextView) _convertView.findViewById(R.id.textview_chaptername);
			textViewChapterName.setText(studyGoal);		
			
			return _convertView;
		}
	}

	public class StudyGoalInfo {
		public int chapterIndex;
		public int itemIndex;
	}
}
