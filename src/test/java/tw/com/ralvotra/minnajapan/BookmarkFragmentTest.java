/*
 * Adds a bookmark for each of three content types on the same chapter and item, then restarts the
 * main screen. Through the bookmark drawer it checks that the three rows come back newest first,
 * that each row opens its page, and that a deletion is kept after another restart.
 */
package tw.com.ralvotra.minnajapan;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {
    @Test
    public void pageBookmarksSurviveARestartAreListedOpenedAndDeleted() {
        MainActivity main = TestSupport.startMain();
        TestSupport.letAudioPlay();
        // Types 0, 1 and 2 mark the same chapter and item, so the three entries differ only by
        // type.
        for (int type = 0; type < 3; type++) {
            TestSupport.startPage(main, type, 1, 1).findViewById(R.id.btn_content_bookmark).performClick();
        }

        // A restart reloads them from their file; the list shows the newest first.
        main = TestSupport.startMain();
        ListView list = TestSupport.openDrawerItem(main, R.id.nav_bookmark);
        String[] titles = {"老師的書", "誰的雨傘", "詢問所有人：だれの～ですか"};
        assertEquals(3, list.getAdapter().getCount());
        for (int row = 0; row < 3; row++) {
            assertEquals(titles[row], TestSupport.rowText(list, row, R.id.textview_maintitle));
            assertEquals("第2課　這是什麼", TestSupport.rowText(list, row, R.id.textview_subtitle));
            list.performItemClick(null, row, row);
            // Newest first: row 0 is type 2, row 1 is type 1 and row 2 is type 0, hence 2 - row.
            TestSupport.assertStartedPage(main, 2 - row, 1, 1);
        }

        // Deleting row 1 (type 1) leaves types 2 and 0, so row 1 now shows the type 0 title.
        TestSupport.deleteRow(main, 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(titles[2], TestSupport.rowText(list, 1, R.id.textview_maintitle));
        // A fresh start reloads from the file, so a count of 2 proves the deletion was saved.
        TestSupport.startMain();
        assertEquals(2, BookmarkHelper.getSharedInstance().getNumberOfBookmarks());
    }
}
