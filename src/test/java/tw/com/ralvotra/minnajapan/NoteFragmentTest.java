/*
 * Checks the note flow end to end under Robolectric. Notes are written on two pages, and the note
 * drawer list is checked for row count, order, titles and the page each row starts. Emptying one
 * note and deleting the other's row are then checked against NoteHelper's shared store. Each step
 * depends on the notes written by the steps before it.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NoteFragmentTest {
    @Test
    public void notesAreWrittenListedOpenedEmptiedAndDeleted() {
        MainActivity main = TestSupport.startMain();
        TestSupport.letAudioPlay();
        // The text is written with surrounding spaces, and the assertion below expects it stored
        // trimmed.
        TestSupport.writeNote(TestSupport.startPage(main, 0, 0, 0), "  第一則  ");
        // The page is kept because it is written to again later, to empty its note and check its
        // note button.
        Activity talk = TestSupport.startPage(main, 1, 1, 1);
        TestSupport.writeNote(talk, "第二則");
        assertEquals("第一則", NoteHelper.getSharedInstance().getNote(0, 0, 0).noteData);

        // Newest first, the item's title over its chapter; a row opens the item's screen.
        ListView list = TestSupport.openDrawerItem(main, R.id.nav_note);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the second note written (keys 1, 1, 1), which shows the newest-first order.
        assertEquals("誰的雨傘", TestSupport.rowText(list, 0, R.id.textview_maintitle));
        assertEquals("第2課　這是什麼", TestSupport.rowText(list, 0, R.id.textview_subtitle));
        list.performItemClick(null, 0, 0);
        TestSupport.assertStartedPage(main, 1, 1, 1);
        list.performItemClick(null, 1, 1);
        TestSupport.assertStartedPage(main, 0, 0, 0);

        // Emptied, a note is deleted and its page's note button hides.
        assertEquals("第二則", TestSupport.writeNote(talk, "").getStringExtra(NoteActivity.NOTE_NOTE_DATA));
        assertNull(NoteHelper.getSharedInstance().getNote(1, 1, 1));
        assertEquals(View.INVISIBLE, TestSupport.page(talk).findViewById(R.id.btn_show_note).getVisibility());

        // Only the note at keys 0, 0, 0 is left after emptying the other, so row 0 is that note.
        TestSupport.deleteRow(main, 0);
        assertEquals(0, list.getAdapter().getCount());
        // The count is read again after a new start of MainActivity, not only from the adapter.
        TestSupport.startMain();
        assertEquals(0, NoteHelper.getSharedInstance().getNumberOfNotes());
    }
}
