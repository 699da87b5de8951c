/*
 * Walks the study goal screens from app start. It opens the drawer's list of all goals, then a
 * chapter's goal list in ContentActivity, then one StudyGoalActivity page. On that page it checks
 * the title, the voice link, replay, the font-size cycle, the bookmark, the note and the explain
 * screen. The steps share the started MainActivity and the shared bookmark and note singletons, so
 * each step sees what the steps before it saved.
 */
package tw.com.ralvotra.minnajapan;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudyGoalActivityTest {
    @Test
    public void listsOpenTheGoalWhosePageSpeaksSizesMarksAndExplains() {
        MainActivity main = TestSupport.startMain();
        TestSupport.letAudioPlay();
        // The all-goals list runs through both chapters: row 2 is the second chapter's first goal.
        ListView all = TestSupport.openDrawerItem(main, R.id.nav_studygoal);
        // Four rows, two goals for each of the two chapters.
        assertEquals(4, all.getAdapter().getCount());
        all.performItemClick(null, 2, 2);
        // Type 0 is study goal; the page should open with chapter 1 and item 0.
        TestSupport.assertStartedPage(main, 0, 1, 0);

        // Catalog row 0 opens chapter 0; row 1 of its list is that chapter's second goal, hence
        // the title 2/2.
        TestSupport.openDrawerItem(main, R.id.nav_catalog).performItemClick(null, 0, 0);
        ContentActivity content = TestSupport.startNext(main, ContentActivity.class);
        ((ListView) content.findViewById(R.id.listview1)).performItemClick(null, 1, 1);
        StudyGoalActivity goal = TestSupport.startNext(content, StudyGoalActivity.class);
        assertEquals("學習目標 2/2", goal.getSupportActionBar().getTitle());
        // Begin and end are in milliseconds, as they appear in the voctime link.
        TestSupport.assertLinkPlaysSlice(goal, 3500, 5000);   // the second goal's 0:03:5-0:05:0
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(goal, goal.findViewById(R.id.btn_content_play));
        // A link without a host, such as a mail link, is left to the WebView.
        WebView webView = (WebView) TestSupport.page(goal).findViewById(R.id.content_webview);
        // Returning false leaves the load to the WebView itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:teacher@example.com"));

        // 140 % at first, then each tap the next size, wrapping to 120 %, saved for the other screens.
        for (int tap = 0; tap < 4; tap++) {
            goal.findViewById(R.id.btn_content_font).performClick();
            // Taps 0, 1 and 2 give 160, 180 and 200 %; tap 3 wraps to 120 %.
            assertTrue(TestSupport.pageHtml(goal).contains("font-size:" + (tap < 3 ? 160 + 20 * tap : 120) + "%"));
        }
        // After the wrap the saved index is 0; the default -1 would show that nothing was saved.
        assertEquals(0, goal.getSharedPreferences("GlobalSettings", 0).getInt("FontIndex", -1));

        // The page is bookmark type 0, chapter 0, item 1.
        TestSupport.assertBookmarkToggles(goal, 0, 0, 1);
        assertEquals("詢問身分：～ですか",
                TestSupport.writeNote(goal, "筆記").getStringExtra(NoteActivity.NOTE_NOTE_TITLE));
        // The note is stored under the same type, chapter and item as the bookmark, and its title
        // is the goal's name.
        assertEquals("筆記", NoteHelper.getSharedInstance().getNote(0, 0, 1).noteData);
        assertEquals(View.VISIBLE, TestSupport.page(goal).findViewById(R.id.btn_show_note).getVisibility());

        shadowOf(goal).clickMenuItem(R.id.action_explain);
        ExplainActivity explain = TestSupport.startNext(goal, ExplainActivity.class);
        String html = shadowOf((WebView) explain.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("句尾的「か」"));
        // The explain page uses the font size saved by the taps, which is 120 % after the wrap.
        assertTrue(html.contains("font-size:120%"));
    }
}
