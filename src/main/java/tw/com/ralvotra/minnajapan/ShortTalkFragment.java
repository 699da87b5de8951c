/*
 * Shows the short talks of one chapter as a tappable list and opens ShortTalkActivity for the
 * chosen one. onCreateView takes the chapter index from the fragment arguments and maps it to a
 * chapter name through the shared MinnaBook. It then walks the shared SydWrapper tree from that
 * chapter's node to its short-talk node to get the talk titles. The inner adapter reads that list
 * straight from the outer fragment's field, so the list is filled before the adapter is attached.
 * A tap sends the chapter index and the tapped position to the next activity under the two keys
 * declared here.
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

public class ShortTalkFragment extends Fragment
{
    /**
     * These keys name the two ints placed in the Bundle that launches ShortTalkActivity.
     */
    public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
    public static final String SHORT_TALK_INDEX_KEY = "ShortTalkIndexKey";
    private int mChapterIndex;
    private ChapterInfo mChapterInfo = null;
    /**
     * Stays null when either tree lookup finds nothing; the adapter then reports zero rows and the
     * list shows empty.
     */
    private ArrayList<String> mArrayOfShortTalks = null;
    private ShortTalkListAdapter mListAdapter = null;
    private ListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to chapter 0, and so does the field's default when there
            // are no arguments at all.
            mChapterIndex = args.getInt(CHAPTER_INDEX_KEY, 0);
        }

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> arrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
        // The index must be within the chapter list, or get throws IndexOutOfBoundsException.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);


        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
        if (chapterNode != null) {
            SyTreeNode<SyItem> shortTalkNode = sydWrapper.findShortTalkNode(chapterNode);
            if (shortTalkNode != null) {
                mArrayOfShortTalks = sydWrapper.getArrayOfShortTalks(shortTalkNode);
            }
        }


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_short_talk, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listview1);
        mListAdapter = new ShortTalkListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ShortTalkActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(CHAPTER_INDEX_KEY, mChapterIndex);
                // The list position doubles as the short-talk index because the adapter shows the
                // list in its own order with no filtering.
                bundle.putInt(SHORT_TALK_INDEX_KEY, position);
                intent.putExtras(bundle);
                ShortTalkFragment.this.startActivity(intent);
            }
        });


        return rootView;

    }


    public class ShortTalkListAdapter extends BaseAdapter {
        private Context mContext;

        public ShortTalkListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return (mArrayOfShortTalks != null) ? mArrayOfShortTalks.size(): 0;
        }

        @Override
        public String getItem(int position) {
            return mArrayOfShortTalks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position itself, matching the index sent on click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse a recycled row when one is offered; new rows are inflated without attaching to
            // the parent because the ListView adds them itself.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.listview_content_item, parent, false);
            }

            String shortTalk = mArrayOfShortTalks.get(position);

            TextView textViewItem = (TextView) convertView.findViewById(R.id.textViewName);
            textViewItem.setText(shortTalk);
            return convertView;
        }
    }
}
