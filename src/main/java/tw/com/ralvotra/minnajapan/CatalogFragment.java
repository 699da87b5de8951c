package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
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
import android.widget.ListView;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Lists the chapters; a tap opens the chapter, and a long-press menu opens the chapter's video.
 */
public class CatalogFragment extends Fragment {
	
	private ListView mListView;
	private CatalogListAdapter mListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_catalog, container, false);
		this.mListView = (ListView) rootView.findViewById(R.id.listview1);
		
        this.mListAdapter = new CatalogListAdapter(getActivity());
        this.mListView.setAdapter(this.mListAdapter);        
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        registerForContextMenu(this.mListView);
        
        this.mListView.setOnItemClickListener(new OnItemClickListener() {
           	
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {       
            	// The row position is the chapter index, because the adapter shows
            	// MinnaBook's chapter list in order, the list ContentActivity reads it from.
            	Intent intent = new Intent(getActivity(), ContentActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putInt("ChapterIndex", position);
            	intent.putExtras(bundle);
            	startActivity(intent);
            }
        });
        
        return rootView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, R.id.item_video, Menu.NONE, getResources().getString(R.string.watch_video)); 
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.item_video:
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo(); 
				int chapterIndex = info.position;
				
				Intent intent = new Intent(getActivity(), VideoActivity.class);
				intent.putExtra(VideoActivity.CHAPTER_INDEX, chapterIndex);
				
				// The downloaded video is played only for a purchased unit whose file is on the
				// chosen storage; anything else, including a chapter with no unit (null product
				// ID), gets the trial video.
				boolean bIsTrial = true;
				String productID = PurchaseListAdapter.getProductID(chapterIndex);
				if (productID != null && PurchasedProductHelper.getSharedInstance().isProductPurchased(productID)) {
					// Same "<storage path><unit name>.mp4" name PurchaseFragment downloads to; the
					// storage path ends with a slash.
					String videoFilename = StorageHelper.getAppStoragePath(getActivity())
							+ PurchaseListAdapter.getUnitName(chapterIndex) + ".mp4";
					if (FileUtility.isFileExist(videoFilename)) {
						bIsTrial = false;
						intent.putExtra(VideoActivity.VIDEO_FILENAME, videoFilename);
					}
				}
				intent.putExtra(VideoActivity.VIDEO_IS_TRIAL, bIsTrial);
				startActivity(intent);
				
				// Returning true marks the item as handled so it is not passed on.
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
}
