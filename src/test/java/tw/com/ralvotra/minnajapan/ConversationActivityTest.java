/*
 * Opens the second conversation of chapter index 0 from its tab and checks the page. Its title
 * shows the item's position, a voice link plays its slice, and the font button enlarges the text
 * and stores the choice. The menu toggles append hiding CSS rules after the book's style sheet.
 * Bookmark, note and replay controls also work.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.SydWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * The exact rule text each toggle must append; extension rules come before Chinese rules.
     */
    static final String EXTENSION_RULES = ".dialogue .box20{display:none;} .dialogue .vocbg, .dialogue .box01{display:none;}";
    static final String CHINESE_RULES = ".dialogue .box20{display:none;} .dialogue .trl{display:none;}";

    @Test
    public void tabOpensThePageWhichSpeaksSizesTogglesAndMarks() {
        MainActivity main = TestSupport.startMain();
        TestSupport.letAudioPlay();
        ListView list = TestSupport.tabList(main, 0, R.id.btn_conversation);
        // Row 1 of two, so the title reads 2/2.
        list.performItemClick(null, 1, 1);
        ConversationActivity talk = TestSupport.startNext((Activity) list.getContext(), ConversationActivity.class);
        assertEquals("會話 2/2", talk.getSupportActionBar().getTitle());

        // The link on this page covers 14000 to 15000 ms.
        TestSupport.assertLinkPlaysSlice(talk, 14000, 15000);
        talk.findViewById(R.id.btn_content_font).performClick();
        assertTrue(TestSupport.pageHtml(talk).contains("font-size:160%"));
        // One press gives font index 2, which renders as 160%, and the index is stored in
        // GlobalSettings under FontIndex.
        assertEquals(2, talk.getSharedPreferences("GlobalSettings", 0).getInt("FontIndex", -1));

        // Both toggles off: the book's style sheet stays whole, the hiding rules come after it.
        String css = SydWrapper.getSharedInstance().getCssStyleData();
        // The sheet ends on a complete rule, so the concatenation checked below is exact.
        assertTrue(css.endsWith("}"));
        shadowOf(talk).clickMenuItem(R.id.action_toggle_extension);
        shadowOf(talk).clickMenuItem(R.id.action_toggle_chinese);
        assertTrue(TestSupport.pageHtml(talk).contains(css + EXTENSION_RULES + CHINESE_RULES + "</style>"));
        // Turning the extension toggle off removes only its rules.
        shadowOf(talk).clickMenuItem(R.id.action_toggle_extension);
        assertTrue(TestSupport.pageHtml(talk).contains(css + CHINESE_RULES + "</style>"));

        // The bookmark and the note are keyed by type 1, chapter 0, item 1.
        TestSupport.assertBookmarkToggles(talk, 1, 0, 1);
        TestSupport.writeNote(talk, "筆記");
        assertEquals("你是學生嗎", NoteHelper.getSharedInstance().getNote(1, 0, 1).noteTitle);
        assertEquals(View.VISIBLE, TestSupport.page(talk).findViewById(R.id.btn_show_note).getVisibility());
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(talk, talk.findViewById(R.id.btn_content_play));
    }
}
