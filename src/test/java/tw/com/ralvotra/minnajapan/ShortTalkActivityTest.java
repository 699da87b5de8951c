/*
 * Opens the second short talk from chapter tab 1 and checks the parts where it differs from the
 * conversation pages. These are the slice its link plays, the one Chinese toggle, and bookmark and
 * note keys that start with type 2. It then removes chapter 0's short talk node from the shared
 * SydWrapper and checks that such a chapter shows a single page.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What differs from the conversation pages: the list key, the item type 2 and one toggle alone. */
@RunWith(RobolectricTestRunner.class)
public class ShortTalkActivityTest {
    @Test
    public void tabOpensThePageWhoseLinkToggleBookmarkAndNoteUseShortTalkKeys() {
        MainActivity main = TestSupport.startMain();
        TestSupport.letAudioPlay();
        ListView list = TestSupport.tabList(main, 1, R.id.btn_shorttalk);
        // Row 1 is the second of two short talks, hence the title "短對話 2/2".
        list.performItemClick(null, 1, 1);
        ShortTalkActivity talk = TestSupport.startNext((Activity) list.getContext(), ShortTalkActivity.class);
        assertEquals("短對話 2/2", talk.getSupportActionBar().getTitle());

        TestSupport.assertLinkPlaysSlice(talk, 39000, 39900);   // the book's last slice

        shadowOf(talk).clickMenuItem(R.id.action_toggle_chinese);
        String html = TestSupport.pageHtml(talk);
        // The Chinese rules are added just before </style>, and the extension rules are never
        // added on this page.
        assertTrue(html.contains("}" + ConversationActivityTest.CHINESE_RULES + "</style>"));
        assertFalse(html.contains(ConversationActivityTest.EXTENSION_RULES));

        // The keys are type 2, then 1 and 1 for the row opened.
        TestSupport.assertBookmarkToggles(talk, 2, 1, 1);
        TestSupport.writeNote(talk, "筆記");
        // The note takes the short talk's title as its title.
        assertEquals("老師的書", NoteHelper.getSharedInstance().getNote(2, 1, 1).noteTitle);
        assertEquals(View.VISIBLE, TestSupport.page(talk).findViewById(R.id.btn_show_note).getVisibility());
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(talk, talk.findViewById(R.id.btn_content_play));

        // A chapter without short talks shows one empty page (the next startMain reads the book again).
        SydWrapper syd = SydWrapper.getSharedInstance();
        SyTreeNode<SyItem> chapter = syd.findChapterNodeWithIndex(0);
        // Removing the node changes only the shared in-memory tree, not the stored book.
        chapter.getChildren().remove(syd.findShortTalkNode(chapter));
        ShortTalkActivity empty = (ShortTalkActivity) TestSupport.startPage(main, 2, 0, 0);
        assertEquals("短對話 1/1", empty.getSupportActionBar().getTitle());
        // The test passes here only if the press on the empty page throws nothing.
        empty.findViewById(R.id.btn_content_bookmark).performClick();
    }
}
