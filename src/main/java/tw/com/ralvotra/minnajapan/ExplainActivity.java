/*
 * Shows one explanation topic of a chapter in a WebView at the user's saved font size. onCreate
 * reads the font index from preferences and the chapter and study-goal indices from the intent. It
 * then walks the SydWrapper tree from the chapter node to the explain node, picks one name from
 * the explain list, and finds that name's leaf. The leaf's topic text becomes mPageText. When any
 * lookup finds nothing, mPageText stays null and is still passed to showContent.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class ExplainActivity extends AppCompatActivity {
    
    /**
     * Font percentages indexed by the saved font index; index 1 gives 140.
     */
    private static final int[] _fontSize = { 120, 140, 160, 180, 200 };

    private static final String GLOBAL_SETTINGS = "GlobalSettings";    
    private static final String PREF_FONT_INDEX = "FontIndex";
    
    private int mCrrFontIndex = 1;	//140%
    
    private int mChapterIndex;
    private int mStudyGoalIndex;
    
    private ChapterInfo mChapterInfo;
    private String mPageText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(getResources().getString(R.string.title_activity_explain));
        }        
        
        SharedPreferences sharedPref = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
        // A saved index replaces the field's default; with nothing saved it is 1, which is 140
        // percent.
        mCrrFontIndex = sharedPref.getInt(PREF_FONT_INDEX, 1);
        
        Intent intent = getIntent();
        // Both extras default to 0, which selects the first chapter and the first explain.
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        mStudyGoalIndex = intent.getIntExtra("StudyGoalIndex", 0);
        
		MinnaBook minnaBook = MinnaBook.getSharedInstance();
		ArrayList<ChapterInfo> arrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
        // get throws IndexOutOfBoundsException if the chapter index is outside the list.
        mChapterInfo = arrayOfChapterInfo.get(mChapterIndex);

        if (mChapterInfo != null) {
    		
    		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
    		SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
    		if (chapterNode != null) {
    			
		
    			SyTreeNode<SyItem> explainNode = sydWrapper.findExplainNode(chapterNode);
    			if (explainNode != null) {
    				
    				ArrayList<String> arrayOfExplains = sydWrapper.getArrayOfExplains(explainNode);
    				if (arrayOfExplains != null && arrayOfExplains.size() > 0) {
    					
	                    String explainName;
	                    // A goal index outside the list falls back to entry 0; for example, 5 with
	                    // three explains picks the first.
	                    if ((mStudyGoalIndex >= 0) && (mStudyGoalIndex < arrayOfExplains.size())) {	                    	
	                    	
	                    	explainName = arrayOfExplains.get(mStudyGoalIndex);
	                    	
	                    }
	                    else {	//default to the first explain

	                    	explainName = arrayOfExplains.get(0);
	                    }

	            		SyTreeNode<SyItem> explainLeaf = sydWrapper.findExplainLeaf(explainName, explainNode);
	            		if (explainLeaf != null) {
	            			
	            			mPageText = sydWrapper.getTopicData(explainLeaf);
	            		}
    				}
    			}
    		}
        }
		
		// Called even when no topic was found, so it can receive null.
		showContent(mPageText);	        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean bHandled = false;
        switch (item.getItemId()) {
            
            case android.R.id.home:
                //go back
                finish();

                bHandled = true;
                break;    
                
            default:
            	{
            		bHandled = super.onOptionsItemSelected(item);
            	}
            	
            	break;
        }
        
        return bHandled;
    }
    
	private void showContent(String pageText) {

		WebView webView = (WebView) findViewById(R.id.content_webview);
		if (webView != null) {

			GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
			// The stored index picks the percentage; for example, index 2 renders at 160.
			String webText = globalHelper.formulateWebText(pageText, _fontSize[mCrrFontIndex]);

			webView.loadDataWithBaseURL("file:///android_asset/", webText, "text/html", "utf-8", "");

			// make web view transparent
			webView.setBackgroundColor(0);
		}
	}	  
}
