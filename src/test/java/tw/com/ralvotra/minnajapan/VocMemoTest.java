/*
 * Tests the vocabulary memo screen, which shows one word at a time. The first test steps through
 * chapter 0 and checks the hidden answer, the reveal, the page HTML, and the dialog that closes
 * the screen at the last word. The second test stars two words through WordMarkDAO and checks that
 * the toolbar's mark filter steps through only the starred words, and then only the others, each
 * ending with its own dialog.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VocMemoTest {
    @Test
    public void memoRevealsStepsAndTellsTheEnd() {
        // Row 1 of chapter 0's vocabulary tab opens the memo screen.
        Intent intent = TestSupport.vocabularyRowIntent(0, 1);
        assertEquals(VocMemoActivity.class.getName(), intent.getComponent().getClassName());
        // Set before the screen is built, so that its player has media info for the book's audio.
        TestSupport.letAudioPlay();
        VocMemoActivity activity = Robolectric.buildActivity(VocMemoActivity.class, intent).setup().get();
        TestSupport.idle();
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(activity, activity.findViewById(R.id.btn_content_play));
        View answer = activity.findViewById(R.id.layout_answer);
        View question = activity.findViewById(R.id.btn_question_mark);
        assertEquals("わたし", word(activity));
        assertEquals(View.INVISIBLE, answer.getVisibility());
        question.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // The question mark hides itself once the answer is shown.
        assertEquals(View.INVISIBLE, question.getVisibility());
        String html = shadowOf((WebView) activity.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("line-height:140%;"));
        // The tone ⓪ shows as ⓞ here too.
        assertTrue(html.contains("私") && html.contains("ⓞ") && html.contains("我"));

        next(activity);
        assertEquals("がくせい", word(activity));
        // Moving to the next word hides the answer again and brings back the question mark.
        assertEquals(View.INVISIBLE, answer.getVisibility());
        assertEquals(View.VISIBLE, question.getVisibility());
        next(activity);
        next(activity);
        next(activity);
        assertEquals("かいしゃいん", word(activity));
        // Going past the last word shows no toast; the end is told by a dialog.
        assertNull(ShadowToast.getLatestToast());
        AlertDialog dialog = lastDialog(R.string.msg_reach_last_voc);
        // The dialog's neutral button closes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void markFilterStepsThroughTheStarredOrTheOtherWords() {
        TestSupport.startMain();
        WordMarkDAO dao = WordMarkDAO.getSharedInstance();
        // Stars are set before the screen is built, so it reads them when it opens.
        dao.setWordMarkValue(0, "がくせい", 1);
        dao.setWordMarkValue(0, "かいしゃいん", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocMemoActivity.class).putExtra("ChapterIndex", 0);
        VocMemoActivity activity = Robolectric.buildActivity(VocMemoActivity.class, intent).setup().get();
        TestSupport.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // "Marked": the unmarked current word gives way to the first starred one.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_toggle_voc_mark, 0));
        assertEquals("がくせい", word(activity));
        next(activity);
        assertEquals("かいしゃいん", word(activity));
        next(activity);
        // Moving past the last starred word shows the marked-words end dialog.
        lastDialog(R.string.msg_reach_last_marked_voc);

        // "Unmarked": from a starred word the search wraps to the first unstarred one.
        toolbar.getMenu().performIdentifierAction(R.id.action_toggle_voc_mark, 0);
        // わたし and せんせい are the chapter's words that have no star.
        assertEquals("わたし", word(activity));
        next(activity);
        assertEquals("せんせい", word(activity));
        next(activity);
        lastDialog(R.string.msg_reach_last_unmarked_voc);
    }

    private static String word(VocMemoActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewName)).getText().toString();
    }

    private static void next(VocMemoActivity activity) {
        activity.findViewById(R.id.btn_next_arrow).performClick();
    }

    private static AlertDialog lastDialog(int messageId) {
        // The latest dialog must be on screen and must show the given message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
