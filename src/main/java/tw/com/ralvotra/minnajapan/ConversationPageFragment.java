/*
 * Renders one conversation page as HTML in a WebView, together with its title, a bookmark marker
 * and a note button. The caller must pass the page data through setConversationPageInfo before the
 * view is created, because onCreateView only reads those fields. showContent rebuilds the HTML
 * from the raw page text and the font, extension and Chinese options. The option setters re-render
 * only while mRootView is set, which is between onCreateView and onDestroyView. Links whose host
 * is mebook are sent to the delegate as audio intervals, and the WebView loads every other link
 * itself.
 */
package tw.com.ralvotra.minnajapan;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ConversationPageFragment extends Fragment {

	/**
	 * Receives audio-interval requests from mebook links; while it is null, such links are
	 * consumed without playing anything.
	 */
	private ContentPageDelegate mDelegate;

	private int mChapterIndex;
	private int mConversationIndex;
	private String mTitleText;
	private String mPageText;
	private int mAudioBeginTime;
	private int mAudioEndTime;
	private boolean mIsBookmarkExist;
	private boolean mIsNoteExist;
	
	private int mFontSizePercent;
	private boolean mShowExtension;
	private boolean mShowChinese;
	
	private View mRootView;

	public void setConversationPageDelegate(ContentPageDelegate delegate) {
		
		mDelegate = delegate;
	}
	
	/**
	 * Only stores the values and touches no views, so changes made after the view exists do not
	 * show until it is rebuilt.
	 */
	public void setConversationPageInfo(int chapterIndex, int conversationIndex, String titleText, String pageText,
										int audioBeginTime, int audioEndTime,
										boolean isBookmarkExist, boolean isNoteExist,
										int nFontSizePercent, boolean bShowExtension, boolean bShowChinese) {
		
		mChapterIndex = chapterIndex;
		mConversationIndex = conversationIndex;
		
		mTitleText = titleText;
		mPageText = pageText;
		
		mAudioBeginTime = audioBeginTime;
		mAudioEndTime = audioEndTime;
		
		mIsBookmarkExist = isBookmarkExist;
		mIsNoteExist = isNoteExist;
		
		mFontSizePercent = nFontSizePercent;
		mShowExtension = bShowExtension;
		mShowChinese = bShowChinese;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        mRootView = inflater.inflate(R.layout.fragment_conversation_page, container, false);
        
        //set conversation
        showContent(mRootView, mPageText);
        
        //set topic text
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        if (titleTextView != null) {
        	
        	titleTextView.setText(mTitleText);
        }
        
        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
        	
        	// INVISIBLE rather than GONE keeps the marker's space in the layout, so hiding it does
        	// not shift the other views.
        	imageViewBookmark.setVisibility(mIsBookmarkExist ? View.VISIBLE : View.INVISIBLE);
        }
        
        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
        	
        	btnShowNote.setVisibility(mIsNoteExist ? View.VISIBLE : View.INVISIBLE);
        	
        	btnShowNote.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

		            NoteHelper noteHelper = NoteHelper.getSharedInstance();
		            // The note is fetched on every click instead of being cached, so a note saved
		            // after the page was built still shows. The alert appears only when both the
		            // note and its text are non-null.
		            NoteInfo noteInfo = noteHelper.getNote(1, mChapterIndex, mConversationIndex);
		            if (noteInfo != null && noteInfo.noteData != null) {
		            	
		    			GlobalHelper.showAlertMessage(getActivity(), noteInfo.noteData, getActivity().getResources().getString(R.string.note_content));
		            }				
				}
			});
        }
        
        WebView webView = (WebView) mRootView.findViewById(R.id.content_webview);
        webView.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {

        		// Returning true stops the WebView from loading the URL; only mebook links are
        		// consumed here.
        		boolean bHandled = true;
        		
        		Uri uri = Uri.parse(url);
        		// Links with host "mebook" carry the audio interval as query=begin and
        		// fragment=end, for example mebook?1200#3400 plays 1200 to 3400. A mebook URL with no
        		// query or fragment, or a non-numeric value, throws here.
        		if(true == "mebook".equals(uri.getHost())) {
        			
        			int nBeginTime = Integer.parseInt(uri.getQuery());
        			int nEndTime = Integer.parseInt(uri.getFragment());
        			if (mDelegate != null) {
        				mDelegate.playIntervalAudio(nBeginTime, nEndTime);
        			}
        		}
        		else {
        			// Any other link is returned as unhandled and left to the WebView's default
        			// loading.
        			bHandled = false;
        		}
        		
        		return bHandled;
        	}
        });
        
        return mRootView;
    }
    
    @Override
    public void onDestroyView() {
    	
    	super.onDestroyView();
    	
    	// Cleared so that the option setters below stop re-rendering a view that no longer exists.
    	mRootView = null;
    }
    
    public void changeFontSize(int nFontSizePercent) {
    	
    	// Re-renders only when the size really changes; calling with the current value, for
    	// example 140, does nothing.
    	if (mFontSizePercent != nFontSizePercent) {
    		
    		mFontSizePercent = nFontSizePercent;
    		
    		if (mRootView != null) {
    			showContent(mRootView, mPageText);
    		}
    	}
    }
    
    public void showHideExtension(boolean bShow) {
    	
    	// Unlike changeFontSize, this re-renders even when the value is unchanged.
    	mShowExtension = bShow;
    	
		if (mRootView != null) {
			showContent(mRootView, mPageText);
		}
    }
    
    public void showHideChinese(boolean bShow) {
    	
    	mShowChinese = bShow;
    	
		if (mRootView != null) {
			showContent(mRootView, mPageText);
		}
    }
    
    public String getTitleText() {
    	
    	return mTitleText;
    }
    
    public int getAudioBeginTime() {
    	return mAudioBeginTime;
    }
    
    public int getAudioEndTime() {
    	return mAudioEndTime;
    }
    
    public boolean isBookmarkExist() {
    	
    	return mIsBookmarkExist;
    }
    
    public void showBookmark() {
    	
        // Needs mRootView, so call it only while the view exists. The flag is also set, so a view
        // created again later still shows the marker.
        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
        	
        	imageViewBookmark.setVisibility(View.VISIBLE);
        }
        
        mIsBookmarkExist = true;
    }
    
    public void hideBookmark() {
    	
        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
        	
        	imageViewBookmark.setVisibility(View.INVISIBLE);
        }
        
        mIsBookmarkExist = false;
    }
    
    public void showNoteButton() {
    	
        // Like showBookmark, this needs a live view. The flag keeps the state for the next
        // onCreateView.
        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
        	
        	btnShowNote.setVisibility(View.VISIBLE);
        }
        
        mIsNoteExist = true;
    }
    
    public void hideNoteButton() {
    	
        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
        	
        	btnShowNote.setVisibility(View.INVISIBLE);
        }
        
        mIsNoteExist = false;
    }

	/**
	 * Builds the complete HTML from the raw text and the current option fields. The asset base URL
	 * makes relative references in that HTML resolve to the app's bundled assets.
	 */
	private void showContent(View rootView, String contentData) {

		WebView webView = (WebView) rootView.findViewById(R.id.content_webview);
		if (webView != null) {

			GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
			String webText = globalHelper.formulateWebTextWithOptions(contentData, mFontSizePercent, mShowExtension, mShowChinese);

			webView.loadDataWithBaseURL("file:///android_asset/", webText, "text/html", "utf-8", "");

			// make web view transparent
			webView.setBackgroundColor(0);
		}
	}
}
