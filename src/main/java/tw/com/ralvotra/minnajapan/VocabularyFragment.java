/*
 * Shows a three-item menu for one chapter (word list, memorization, test) and opens the matching
 * activity when an item is tapped. The chapter index arrives in the fragment arguments under
 * "ChapterIndex". Each launch forwards it under the same key. The inner adapter reads its titles
 * straight from the fragment's title list, so that list is built before the adapter is attached.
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

// ------------------------------------------------------------
//      單字檢視 Fragment
//      功能：
//              1. 顯示單字表、單字記憶、單字測驗的選單
// ------------------------------------------------------------
public class VocabularyFragment extends Fragment {

    // ------------------------------------------------------------
    // UI Variables
    // ------------------------------------------------------------
    private ListView                mListView;
    /**
     * An inner class, so it reads the fragment's title list directly instead of keeping its own
     * copy.
     */
    private VocUnitListAdapter      mListAdapter;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int                     mChapterIndex;

    /**
     * The title order defines the positions that the click handler dispatches on.
     */
    private ArrayList<String>       mArrayOfUnits;

    // ------------------------------------------------------------
    // onCreateView()
    // Initilize view components
    // ------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to chapter 0 when the key is absent.
            mChapterIndex = bundle.getInt("ChapterIndex", 0);
        }

        // (1) Build menu item titles (list, memo, test)
        mArrayOfUnits = new ArrayList<String>();
        // Index 0 is the list, 1 is memorization and 2 is the test; the click handler relies on
        // this order.
        mArrayOfUnits.add(getResources().getString(R.string.voc_list));
        mArrayOfUnits.add(getResources().getString(R.string.voc_memo));
        mArrayOfUnits.add(getResources().getString(R.string.voc_test));

        // (2) Configure UI component
        View rootView = inflater.inflate(R.layout.fragment_vocabulary, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listview1);
        // The activity serves as the context used to inflate each row.
        mListAdapter = new VocUnitListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        // Single-choice mode lets one row show as selected at a time.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Dispatches on the row position: 0, 1 and 2 each start a different activity.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 顯示單字表
                if (position == 0) {
                    // Each branch builds a fresh Bundle so the target activity receives the
                    // current chapter index.
                    Intent i = new Intent(getActivity(), VocListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    i.putExtras(bundle);
                    startActivity(i);
                }
                // 顯示單字記憶
                else if (1 == position) {
                    Intent i = new Intent(getActivity(), VocMemoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    i.putExtras(bundle);
                    startActivity(i);
                }
                // 顯示單字測驗
                else if (2 == position) {
                    // Any position other than 0 to 2 matches no branch and starts nothing.
                    Intent i = new Intent(getActivity(), VocTestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    i.putExtras(bundle);
                    startActivity(i);
                }

            }
        });

        return rootView;
    }

    // ----------------------------------------------------------
    // VocUnitListAdapter 類別
    // ----------------------------------------------------------
    public class VocUnitListAdapter extends BaseAdapter {
        /**
         * Used only to get an inflater for new rows.
         */
        private Context mContext;

        public VocUnitListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            int count = 0;
            // Returns 0 if the list has not been built yet, so the list view shows no rows.
            count = (mArrayOfUnits != null)? mArrayOfUnits.size() : 0;
            return count;
        }

        public String getItem(int position) {
            String unitName = mArrayOfUnits.get(position);
            return unitName;
        }

        public long getItemId(int position) {
            // The position also serves as the row ID.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_content_item,parent,false);
            }

            // (1) get current item title
            String unitName = mArrayOfUnits.get(position);
            // The title view is looked up each time because rows are recycled between positions.
            TextView textViewItem = (TextView) convertView.findViewById(R.id.textViewName);
            textViewItem.setText(unitName);

            return convertView;
        }
    }

}
