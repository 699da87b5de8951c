/*
 * Drives one vocabulary test in VocTestActivity through answering, resuming, redoing and recovery,
 * all under the same intent. The question position and correct count live in the shared
 * VocTestStateHelper, so they outlast each rebuilt activity. A right answer, then a wrong one,
 * then the statistic dialog's positive button check how that state moves. Last, a corrupt saved
 * question order is written to the order file to check that the test still starts.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VocTestTest {
    @Test
    public void answersAreMarkedCountedResumedAndRedone() throws IOException {
        Intent intent = TestSupport.vocabularyRowIntent(1, 2);
        assertEquals(VocTestActivity.class.getName(), intent.getComponent().getClassName());
        VocTestStateHelper state = VocTestStateHelper.getSharedInstance();
        // The helper is shared, so position 0 is set first so that state left by other runs does
        // not leak in.
        state.setCurrentPos(1, 0);
        TestSupport.letAudioPlay();
        VocTestActivity activity = Robolectric.buildActivity(VocTestActivity.class, intent).setup().get();
        TestSupport.idle();
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(activity, activity.findViewById(R.id.btn_content_play));
        String first = word(activity);
        // Each question offers four choice rows.
        assertEquals(4, list(activity).getAdapter().getCount());

        answer(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_correct_icon).getVisibility());
        assertEquals(1, state.getCorrectCount(1));
        // The position moves to 1 on answering, before the next arrow is pressed.
        assertEquals(1, state.getCurrentPos(1));
        activity.findViewById(R.id.btn_next_arrow).performClick();
        String second = word(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview_correct_icon).getVisibility());

        // Reopened mid-test: the same question order and the count are kept.
        activity = Robolectric.buildActivity(VocTestActivity.class, intent).setup().get();
        // The second question shows again, so the saved order and position 1 were both reloaded.
        assertEquals(second, word(activity));
        assertEquals(1, state.getCorrectCount(1));
        answer(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_wrong_icon).getVisibility());
        assertEquals(1, state.getCorrectCount(1));
        // A wrong answer still moves the position from 1 to 2 but leaves the count at 1.
        assertEquals(2, state.getCurrentPos(1));

        activity.findViewById(R.id.btn_test_statistic).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String statistic = RuntimeEnvironment.getApplication().getString(R.string.msg_voc_test_statistic);
        // After two answers, one right and one wrong, the message is the resource's format filled
        // with 4, 2, 1 and 1.
        assertEquals(String.format(statistic, 4, 2, 1, 1), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Redoing goes back to the first question and zeroes the count and position.
        assertEquals(first, word(activity));
        assertEquals(0, state.getCorrectCount(1));
        assertEquals(0, state.getCurrentPos(1));

        // Mid-test with an unreadable saved order: the test goes on in a new order.
        state.setCurrentPos(1, 2);
        // A single zero byte replaces the saved order, so it cannot be read back as the stored
        // order.
        try (FileOutputStream order = new FileOutputStream(FileUtility.getExternalStoragePath(activity) + "VocTestUnit1_QOrder.ser")) {
            order.write(0);
        }
        activity = Robolectric.buildActivity(VocTestActivity.class, intent).setup().get();
        assertEquals(4, list(activity).getAdapter().getCount());
        assertFalse(word(activity).isEmpty());
    }

    private static ListView list(VocTestActivity activity) {
        return (ListView) activity.findViewById(R.id.listview1);
    }

    private static String word(VocTestActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewName)).getText().toString();
    }

    /** Picks the row whose word is (or is not) the question's: the answer's place is random. */
    private static void answer(VocTestActivity activity, boolean right) {
        ListAdapter answers = list(activity).getAdapter();
        for (int i = 0; i < answers.getCount(); i++) {
            // Takes the first row whose name equals the shown word, or differs from it when right
            // is false; if no row qualifies, nothing is clicked.
            if (((VocInfo) answers.getItem(i)).vocName.equals(word(activity)) == right) {
                list(activity).performItemClick(null, i, i);
                return;
            }
        }
    }
}
