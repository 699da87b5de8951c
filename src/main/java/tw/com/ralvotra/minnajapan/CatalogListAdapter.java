/*
 * Supplies one row per chapter of the shared book, showing the chapter name, with list positions
 * matching chapter-list positions one to one.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CatalogListAdapter extends BaseAdapter{

	private final Context mContext;	
	private ArrayList<ChapterInfo> mArrayOfChapterInfo;

	public CatalogListAdapter(Context context) {
		this.mContext = context;
		
		MinnaBook minnaBook = MinnaBook.getSharedInstance();
		mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
	}

	/**
	 * The count and the items come straight from the shared chapter list read in the constructor.
	 */
	public int getCount() {
		return mArrayOfChapterInfo.size();
	}

	public ChapterInfo getItem(int position) {
		return mArrayOfChapterInfo.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each call inflates a new cell and sets its text to the name of the chapter at the same
	 * position in the chapter list.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        	
    	View _convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_chapter_cell, parent, false);
		
		ChapterInfo chapterInfo = mArrayOfChapterInfo.get(position);
					
		TextView textViewChapterName = (TextView) _convertView.findViewById(R.id.textview_chaptername);
		textViewChapterName.setText(chapterInfo.chapterName);		
		
		return _convertView;
	}
}
