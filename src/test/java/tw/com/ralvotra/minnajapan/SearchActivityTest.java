/*
 * Opens SearchActivity from the main menu and runs two searches. A term found in three kinds of
 * content gives three rows in one chapter, and each row must start its own page. A term found
 * nowhere leaves the result list empty.
 */
package tw.com.ralvotra.minnajapan;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void aQueryFindsEachKindWhichOpensAndNoMatchEmptiesTheList() {
        MainActivity main = TestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = TestSupport.startNext(main, SearchActivity.class);
        EditText input = (EditText) search.findViewById(R.id.search_edit_text);
        ListView list = (ListView) search.findViewById(R.id.listview_search_result);

        // 山田 is in a goal's text, a conversation's text and a short talk's title, all in chapter 1.
        input.setText("山田");
        // Sending IME_ACTION_SEARCH runs the search as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String[] titles = {"我是～：わたしは～です", "在教室見面", "山田的自我介紹"};
        assertEquals(3, list.getAdapter().getCount());
        for (int row = 0; row < 3; row++) {
            assertEquals(titles[row], TestSupport.rowText(list, row, R.id.textview_maintitle));
            assertEquals("第1課　自我介紹", TestSupport.rowText(list, row, R.id.textview_subtitle));
            list.performItemClick(null, row, row);
            // The row number is passed as the first key, so the rows are expected in order 0, 1,
            // 2, each at keys 0, 0 for the rest.
            TestSupport.assertStartedPage(search, row, 0, 0);
        }

        input.setText("沒有這個字");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getAdapter().getCount());
    }
}
