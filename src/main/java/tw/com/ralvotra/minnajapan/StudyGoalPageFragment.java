/*
 * Shows one study-goal page as HTML in a WebView with its title, a bookmark marker and a note
 * button, and turns taps on mebook links into audio interval requests sent to the delegate.
 * setStudyGoalPageInfo and setStudyGoalPageDelegate store state that onCreateView only reads, so
 * they are called before the view is built. Only the font size can change afterwards;
 * changeFontSize re-renders through GlobalHelper.formulateWebText while mRootView is non-null. The
 * bookmark and note methods update both the icon and the stored flag, so a recreated view shows
 * the same state.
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

public class StudyGoalPageFragment extends Fragment
{
    private int mChapterIndex;
    private int mStudyGoalIndex;
    private String mTitleText;
    private String mPageText;
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private boolean mIsBookmarkExist;
    private boolean mIsNoteExist;
    private int mFontSizePercent;
    /**
     * Receives interval playback requests; if null, mebook taps are still consumed but nothing
     * plays.
     */
    private ContentPageDelegate mDelegate;
    /**
     * Set in onCreateView and cleared in onDestroyView; a null value tells changeFontSize to only
     * store the new size.
     */
    private View mRootView;

    public void setStudyGoalPageDelegate(ContentPageDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * No view work happens here; the values take effect when the view is created.
     */
    public void setStudyGoalPageInfo(int chapterIndex, int studyGoalIndex, String titleText,
                                     String pageText, int audioBeginTime, int audioEndTime,
                                     boolean isBookmarkExist, boolean isNoteExist, int nFontSizePercent)
    {
        mChapterIndex = chapterIndex;
        mStudyGoalIndex = studyGoalIndex;
        mTitleText = titleText;
        mPageText = pageText;
        mAudioBeginTime = audioBeginTime;
        mAudioEndTime = audioEndTime;
        mIsBookmarkExist = isBookmarkExist;
        mIsNoteExist = isNoteExist;
        mFontSizePercent = nFontSizePercent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_study_goal_page, container, false);

        showContent(mRootView, mPageText);

        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        if (titleTextView != null) {
            titleTextView.setText(mTitleText);
        }

        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
            // INVISIBLE keeps the icon's space reserved, so toggling it does not reflow the
            // layout.
            imageViewBookmark.setVisibility(mIsBookmarkExist ? View.VISIBLE : View.INVISIBLE);
        }

        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
            btnShowNote.setVisibility(mIsNoteExist ? View.VISIBLE : View.INVISIBLE);
            btnShowNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NoteHelper noteHelper = NoteHelper.getSharedInstance();
                    // The note is fetched on each click, using first argument 0 plus the chapter
                    // and goal indexes; no dialog appears when the note or its data is null.
                    NoteInfo theNote = noteHelper.getNote(0, mChapterIndex, mStudyGoalIndex);
                    if (theNote != null && theNote.noteData != null) {
                        GlobalHelper.showAlertMessage(
                                getActivity(),
                                theNote.noteData,
                                getActivity().getResources().getString(R.string.note_content));
                    }
                }
            });
        }

        WebView contentWebView = (WebView) mRootView.findViewById(R.id.content_webview);
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bOverridden = true;
                // Example: host mebook, query 500 and fragment 2100 give playIntervalAudio(500,
                // 2100) and a true result, so the WebView stays on the page. A missing or
                // non-numeric part makes Integer.parseInt throw NumberFormatException.
                Uri uri = Uri.parse(url);
                // "mebook" links carry the audio interval as query (begin) and fragment (end)
                if (true == "mebook".equals(uri.getHost())) {
                    String query = uri.getQuery();
                    int nStartTime = Integer.parseInt(query);
                    String fragment = uri.getFragment();
                    int nEndTime = Integer.parseInt(fragment);
                    if (mDelegate != null) {
                        mDelegate.playIntervalAudio(nStartTime, nEndTime);
                    }
                } else {
                    // Other links return false and load normally in the WebView.
                    bOverridden = false;
                }
                return bOverridden;
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
    }

    public void changeFontSize(int nFontSizePercent)
    {
        // An unchanged size skips the reload.
        if (mFontSizePercent != nFontSizePercent) {
            mFontSizePercent = nFontSizePercent;
            if (mRootView != null) {
                showContent(mRootView, mPageText);
            }
        }
    }

    public String getTitleText()
    {
        return mTitleText;
    }

    public int getAudioBeginTime()
    {
        return mAudioBeginTime;
    }

    public int getAudioEndTime()
    {
        return mAudioEndTime;
    }

    public boolean isBookmarkExist()
    {
        return mIsBookmarkExist;
    }

    /**
     * Needs a created view, as mRootView is used without a null check; the flag carries the state
     * into a later onCreateView.
     */
    public void showBookmark()
    {
        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
            imageViewBookmark.setVisibility(View.VISIBLE);
        }
        mIsBookmarkExist = true;
    }

    public void hideBookmark()
    {
        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
            imageViewBookmark.setVisibility(View.INVISIBLE);
        }
        mIsBookmarkExist = false;
    }

    public void showNoteButton()
    {
        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
            btnShowNote.setVisibility(View.VISIBLE);
        }
        mIsNoteExist = true;
    }

    public void hideNoteButton()
    {
        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
            btnShowNote.setVisibility(View.INVISIBLE);
        }
        mIsNoteExist = false;
    }

    private void showContent(View rootView, String contentData)
    {
        WebView webView = (WebView) rootView.findViewById(R.id.content_webview);
        if (webView != null) {
            String webText;
            GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
            // Only the font size shapes the HTML here, so this page has no extension or Chinese
            // toggles.
            webText = globalHelper.formulateWebText(contentData, mFontSizePercent);
            // Relative references in the HTML resolve against the app's asset folder; the
            // zero-alpha color makes the WebView background transparent.
            webView.loadDataWithBaseURL("file:///android_asset/", webText, "text/html", "utf-8", "");
            webView.setBackgroundColor(0x00000000);
        }
    }
}
