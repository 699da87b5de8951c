/*
 * Lists the study goals of one chapter and opens StudyGoalActivity for the tapped goal.
 * onCreateView reads the chapter index from the arguments and maps it to a chapter name through
 * the shared MinnaBook. It then asks the shared SydWrapper for the goal strings under that
 * chapter's node. The inner adapter reads the outer mArrayOfStudyGoals field, so the list is
 * filled before the adapter is attached. The click handler passes the chapter index and the tapped
 * position to the activity.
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

public class StudyGoalFragment extends Fragment {
    public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
    public static final String STUDY_GOAL_INDEX_KEY = "StudyGoalIndex";
    /**
     * Stays at chapter 0 when there are no arguments or the key is missing.
     */
    private int mChapterIndex = 0;
    private ChapterInfo mChapterInfo = null;
    /**
     * Null when the chapter node is not found; getCount and getItem then treat the list as empty.
     */
    private ArrayList<String> mArrayOfStudyGoals = null;
    private StudyGoalListAdapter mListAdapter = null;
    private ListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mChapterIndex = args.getInt(CHAPTER_INDEX_KEY, 0);
        }

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
        // The chapter index must fall within the chapter list, or get throws
        // IndexOutOfBoundsException.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);


        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
        if (chapterNode != null) {
            mArrayOfStudyGoals = sydWrapper.getArrayOfStudyGoals(chapterNode);
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_study_goal, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listview1);
        mListAdapter = new StudyGoalListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(CHAPTER_INDEX_KEY, mChapterIndex);
                // The position serves as the study-goal index because rows follow the list order
                // unchanged.
                bundle.putInt(STUDY_GOAL_INDEX_KEY, position);
                intent.putExtras(bundle);
                StudyGoalFragment.this.startActivity(intent);
            }
        });


        return rootView;

    }
    public class StudyGoalListAdapter extends BaseAdapter {
        private Context mContext;

        public StudyGoalListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return (mArrayOfStudyGoals != null)?mArrayOfStudyGoals.size():0;
        }

        @Override
        public String getItem(int position) {
            return (mArrayOfStudyGoals != null)?mArrayOfStudyGoals.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, matching the index sent on click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; new rows are inflated without attaching, since the
            // ListView adds them itself.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.listview_content_item, parent, false);
            }

            String studyGoal = mArrayOfStudyGoals.get(position);

            TextView textViewItem = (TextView) convertView.findViewById(R.id.textViewName);
            textViewItem.setText(studyGoal);
            return convertView;
        }
    }
}
