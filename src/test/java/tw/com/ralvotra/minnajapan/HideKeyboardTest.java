/*
 * Checks that the toolbar's keyboard item is visible on PracticeActivity and on VideoActivity.
 * Performing the item hides a soft keyboard shown for that screen's text field. Practice is opened
 * by set name; video is opened for chapter 0 in trial mode.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HideKeyboardTest {
    @Test
    public void theToolbarItemHidesTheKeyboardOnPracticeAndVideo() {
        TestSupport.startMain();
        Context app = RuntimeEnvironment.getApplication();
        Intent practice = new Intent(app, PracticeActivity.class)
                .putExtra(PracticeActivity.SET_NAME, "練習一：自我介紹");
        hidesFrom(Robolectric.buildActivity(PracticeActivity.class, practice).setup().get(), R.id.inputText);
        Intent video = new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.CHAPTER_INDEX, 0).putExtra(VideoActivity.VIDEO_IS_TRIAL, true);
        hidesFrom(Robolectric.buildActivity(VideoActivity.class, video).setup().get(), R.id.edittext_note);
    }

    private static void hidesFrom(Activity activity, int fieldId) {
        // Idling lets the toolbar menu be built before it is searched.
        TestSupport.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_practice_keyboard);
        assertTrue(item.isVisible());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager shadowImm = shadowOf(imm);
        EditText field = (EditText) activity.findViewById(fieldId);
        // Shows the keyboard first, so the hiding is actually observed rather than assumed.
        imm.showSoftInput(field, 0);
        assertTrue(shadowImm.isSoftInputVisible());
        // Goes through the toolbar menu as a tap would; true means the item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_practice_keyboard, 0));
        assertFalse(shadowImm.isSoftInputVisible());
    }
}
