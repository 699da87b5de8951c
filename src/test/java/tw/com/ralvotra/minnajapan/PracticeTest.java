/*
 * Runs one practice set through its whole cycle. The set is picked from the drawer's practice
 * list, and the intent that list starts is captured. PracticeActivity is built twice from that
 * intent. The first instance steps forward and back and shows an answer. The second checks that
 * the saved position in PracticeStateHelper brings back the question last shown.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    /**
     * The set name is both the SET_NAME extra and the key under which PracticeStateHelper keeps
     * the position.
     */
    private static final String SET_2 = "練習二：日常生活";

    @Test
    public void aSetStepsInOrderShowsAnswersAndResumes() {
        MainActivity main = TestSupport.startMain();
        // Resetting the saved position to 0 makes the set open on its first question, whatever an
        // earlier run stored.
        PracticeStateHelper.getSharedInstance().setCurrentPos(SET_2, 0);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_practice, 0));
        // Idling lets the fragment transaction started by the drawer action run, so the sets list
        // exists.
        TestSupport.idle();
        ListView sets = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listview1);
        assertEquals(2, sets.getAdapter().getCount());
        assertEquals("練習一：自我介紹", sets.getAdapter().getItem(0));
        assertEquals(SET_2, sets.getAdapter().getItem(1));
        // The row's click is expected to start PracticeActivity rather than switch in place, so
        // the started intent is read from the shadow.
        sets.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SET_2, intent.getStringExtra(PracticeActivity.SET_NAME));

        // Building from the captured intent hands the activity the same SET_NAME extra the list
        // sent.
        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class, intent).setup().get();
        assertEquals("我每天早上六點起床。", question(activity));
        assertFalse(activity.findViewById(R.id.btn_prev_arrow).isEnabled());
        activity.findViewById(R.id.btn_show_answer).performClick();
        // The shadow returns the HTML last loaded into the answer WebView, so the answer and its
        // styling rule can be checked as text.
        String html = shadowOf((WebView) activity.findViewById(R.id.answer_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("わたしは毎朝六時に起きます。"));
        assertTrue(html.contains("line-height:140%;"));

        // Test order is qid 4, 7, 5, 6.
        String[] inOrder = {"昨天我去了圖書館。", "我和朋友一起吃午餐。", "這本書很有趣。"};
        // Three presses walk from the first question to the fourth and last.
        for (String expected : inOrder) {
            activity.findViewById(R.id.btn_next_arrow).performClick();
            assertEquals(expected, question(activity));
        }
        assertFalse(activity.findViewById(R.id.btn_next_arrow).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_prev_arrow).isEnabled());
        activity.findViewById(R.id.btn_prev_arrow).performClick();
        assertEquals("我和朋友一起吃午餐。", question(activity));
        assertTrue(activity.findViewById(R.id.btn_next_arrow).isEnabled());
        // The set is left on its last question before the activity is rebuilt, so the position
        // saved is index 3.
        activity.findViewById(R.id.btn_next_arrow).performClick();

        // Reopened, the set returns to the question last shown.
        activity = Robolectric.buildActivity(PracticeActivity.class, intent).setup().get();
        assertEquals("這本書很有趣。", question(activity));
        assertFalse(activity.findViewById(R.id.btn_next_arrow).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_prev_arrow).isEnabled());
    }

    /**
     * Reads the question text the activity shows now.
     */
    private static String question(PracticeActivity activity) {
        return ((TextView) activity.findViewById(R.id.questionTextView)).getText().toString();
    }
}
