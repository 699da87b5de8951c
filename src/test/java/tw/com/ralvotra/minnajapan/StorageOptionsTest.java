/*
 * Checks the video storage choice in the drawer's storage screen. A shadow of the app context
 * reports a second external files dir as the memory card whenever its static field is set. The
 * test mounts the card, picks it, removes it and picks the device again. After each step it checks
 * which radio button is checked or enabled and what StorageHelper returns as the index and path.
 * The card field is static and lives for the whole run, so the test clears it both before and
 * after.
 */
package tw.com.ralvotra.minnajapan;

import android.os.Environment;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageOptionsTest.ShadowContextWithCard.class)
public class StorageOptionsTest {
    /** Robolectric 4.18.1 gives a context one external files dir only; this one adds the card's when set. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowContextWithCard extends ShadowContextImpl {
        /**
         * Null means no card. It is static because the shadow is created by the framework and the
         * test cannot reach its instance.
         */
        static File sCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File primary = getExternalFilesDir(type);
            return sCard == null ? new File[] {primary} : new File[] {primary, sCard};
        }
    }

    @Test
    public void theCardCanBeChosenOnlyWhenMountedAndTheChoiceIsKept() {
        ShadowContextWithCard.sCard = null;
        MainActivity activity = TestSupport.startMain();
        String device = FileUtility.getExternalStoragePath(activity);
        TestSupport.openDrawerItem(activity, R.id.nav_video_storage_setting);
        // With only one dir, the device option is checked and the card option is disabled.
        assertTrue(radio(activity, R.id.radio_storage_device).isChecked());
        assertFalse(radio(activity, R.id.radio_storage_card).isEnabled());

        File card = ShadowEnvironment.addExternalDir("card");
        ShadowContextWithCard.sCard = card;
        // Adding the card dir alone is not enough to enable the card option: its state must also
        // be mounted.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // The screen is opened again so that it reads the dirs and card state anew.
        TestSupport.openDrawerItem(activity, R.id.nav_video_storage_setting);
        RadioButton cardButton = radio(activity, R.id.radio_storage_card);
        assertTrue(cardButton.isEnabled());
        cardButton.performClick();
        assertEquals(1, StorageHelper.getAppStorageIndex(activity));
        // The stored path is the card's absolute path with a trailing slash appended.
        assertEquals(card.getAbsolutePath() + "/", StorageHelper.getAppStoragePath(activity));

        // Taken out: the choice still shows, but the videos go to the device until the card is back.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        TestSupport.openDrawerItem(activity, R.id.nav_video_storage_setting);
        assertTrue(radio(activity, R.id.radio_storage_card).isChecked());
        assertFalse(radio(activity, R.id.radio_storage_card).isEnabled());
        // The index stays 1, so the card still shows as checked, but the path falls back to the
        // device path read at the start.
        assertEquals(device, StorageHelper.getAppStoragePath(activity));

        radio(activity, R.id.radio_storage_device).performClick();
        assertEquals(0, StorageHelper.getAppStorageIndex(activity));
        // Reset so that later tests in the same run see no card.
        ShadowContextWithCard.sCard = null;
    }

    private static RadioButton radio(MainActivity activity, int id) {
        return (RadioButton) activity.findViewById(id);
    }
}
