/*
 * Renders one short-talk page as HTML in a WebView with a title, a bookmark marker and a note
 * button, and turns taps on mebook links into audio playback requests. The owner calls
 * setShortTalkPageInfo, and setShortTalkPageDelegate for audio, before the view is created, since
 * onCreateView only reads the stored fields. The font size, extension and Chinese flags feed
 * GlobalHelper.formulateWebTextWithOptions. Each setter that changes them re-renders only while
 * mRootView is non-null, that is between onCreateView and onDestroyView. The bookmark and note
 * methods update both the visible icon and the flag that a later onCreateView reads.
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

public class ShortTalkPageFragment extends Fragment
{
    private int mChapterIndex;
    private int mShortTalkIndex;
    private String mTitleText;
    private String mPageText;
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private boolean mIsBookmarkExist;
    private boolean mIsNoteExist;
    private boolean mShowExtension;
    private boolean mShowChinese;
    private int mFontSizePercent;
    /**
     * Receives playIntervalAudio calls from page links; when null, those taps are still consumed
     * but nothing plays.
     */
    private ContentPageDelegate mDelegate;
    /**
     * Non-null only while the view exists; cleared in onDestroyView so the setters skip
     * re-rendering a torn-down view.
     */
    private View mRootView;

    public void setShortTalkPageDelegate(ContentPageDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Stores page state only; nothing is drawn until onCreateView or one of the re-rendering
     * setters runs.
     */
    public void setShortTalkPageInfo(int chapterIndex, int shortTalkIndex, String titleText,
                                     String pageText, int audioBeginTime, int audioEndTime,
                                     boolean isBookmarkExist, boolean isNoteExist,
                                     int nFontSizePercent, boolean bShowExtension, boolean bShowChinese)
    {
        mChapterIndex = chapterIndex;
        mShortTalkIndex = shortTalkIndex;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_short_talk_page, container, false);
        showContent(mRootView, mPageText);

        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        if (titleTextView != null) {
            titleTextView.setText(mTitleText);
        }

        ImageView imageViewBookmark = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if (imageViewBookmark != null) {
            // INVISIBLE rather than GONE keeps the icon's space, so toggling the bookmark does not
            // reflow the layout.
            imageViewBookmark.setVisibility(mIsBookmarkExist ? View.VISIBLE : View.INVISIBLE);
        }

        ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if (btnShowNote != null) {
            btnShowNote.setVisibility(mIsNoteExist ? View.VISIBLE : View.INVISIBLE);
            btnShowNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NoteHelper noteHelper = NoteHelper.getSharedInstance();
                    // The note is fetched on each click, using first argument 2 plus the chapter
                    // and short-talk indexes, rather than cached; no dialog appears when the note
                    // or its data is null.
                    NoteInfo theNote = noteHelper.getNote(2, mChapterIndex, mShortTalkIndex);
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
                // Example: a link with host mebook, query 1200 and fragment 3400 calls
                // playIntervalAudio(1200, 3400) and returns true, so the WebView does not
                // navigate. Integer.parseInt throws NumberFormatException if either part is absent
                // or not a decimal integer.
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
                    // Any other host returns false, letting the WebView load the link itself.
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
        // Equal sizes skip the reload, avoiding a needless WebView refresh.
        if (mFontSizePercent != nFontSizePercent) {
            mFontSizePercent = nFontSizePercent;
            if (mRootView != null) {
                showContent(mRootView, mPageText);
            }
        }
    }

    public void showHideExtension(boolean bShow)
    {
        // Unlike changeFontSize, this always re-renders, even when the flag is unchanged.
        mShowExtension = bShow;
        if (mRootView != null) {
            showContent(mRootView, mPageText);
        }
    }

    public void showHideChinese(boolean bShow)
    {
        mShowChinese = bShow;
        if (mRootView != null) {
            showContent(mRootView, mPageText);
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
     * Requires a created view, since mRootView is dereferenced without a check; the flag is kept
     * so a later onCreateView shows the same state.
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

    /**
     * Builds the HTML from the raw page text and the current font, extension and Chinese fields,
     * so changes to those fields show only on the next call.
     */
    private void showContent(View rootView, String contentData)
    {
        WebView webView = (WebView) rootView.findViewById(R.id.content_webview);
        if (webView != null) {
            String webText;
            GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
            webText = globalHelper.formulateWebTextWithOptions(contentData, mFontSizePercent, mShowExtension, mShowChinese);
            // A base URL on the app's assets lets relative references in the generated HTML
            // resolve to bundled files; the zero-alpha color makes the WebView transparent over
            // the layout.
            webView.loadDataWithBaseURL("file:///android_asset/", webText, "text/html", "utf-8", "");
            webView.setBackgroundColor(0x00000000);
        }
    }
}
