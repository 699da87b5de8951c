/*
 * Tests VideoActivity built straight from the extras the catalog gives it. A trial opens the app's
 * raw video resource; a downloaded video opens a file path under external storage. The note is
 * kept per chapter, so trial and downloaded videos of one chapter share it. It is saved when the
 * screen is left by the back key, by home, or when the video ends in portrait. In landscape, the
 * end of the video rewinds it instead, keeps the screen open and saves nothing.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video screen, opened with the extras CatalogFragment gives it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Test
    public void playsTrialOrDownloadedVideoAndKeepsTheChapterNote() {
        MainActivity main = TestSupport.startMain();
        VideoNoteHelper notes = VideoNoteHelper.getSharedInstance();
        // The note helper is a shared singleton, so chapters 0 and 1 are cleared first.
        notes.setNote(0, null);
        notes.setNote(1, null);

        VideoActivity trial = open(0, true, null).get();
        // The literal resource ID is tied to raw/trial_video on the next line, so a changed ID
        // fails there rather than passing by chance.
        assertEquals("android.resource://" + trial.getPackageName() + "/2131099648", video(trial).getVideoURIString());
        assertEquals("raw/trial_video", trial.getResources().getResourceTypeName(2131099648) + "/"
                + trial.getResources().getResourceEntryName(2131099648));
        note(trial).setText("第一課的筆記");
        trial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(trial.isFinishing());

        // The path is built as the catalog builds it: storage path, then unit name, then .mp4. The
        // file does not need to exist for the path to be set.
        String file = FileUtility.getExternalStoragePath(main) + PurchaseListAdapter.getUnitName(0) + ".mp4";
        VideoActivity downloaded = open(0, false, file).get();
        assertEquals(file, video(downloaded).getVideoPath());
        assertEquals("第一課的筆記", note(downloaded).getText().toString());
        note(downloaded).setText("改過的筆記");
        shadowOf(downloaded).clickMenuItem(android.R.id.home);
        assertTrue(downloaded.isFinishing());

        assertEquals("改過的筆記", note(open(0, true, null).get()).getText().toString());
        // Chapter 1's cleared note shows as empty text.
        assertEquals("", note(open(1, true, null).get()).getText().toString());
    }

    @Test
    public void videoEndClosesAndSavesTheNoteInPortraitAndRewindsInLandscape() {
        TestSupport.startMain();
        VideoNoteHelper.getSharedInstance().setNote(1, null);
        ActivityController<VideoActivity> controller = open(1, true, null);
        note(controller.get()).setText("看完再寫");
        // The end of the video is simulated by calling the listener directly with null.
        video(controller.get()).getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
        assertEquals("看完再寫", VideoNoteHelper.getSharedInstance().getNoteOfChapter(1));
        // The portrait screen is fully torn down before the qualifiers change.
        controller.pause().stop().destroy();

        // Activities built after this line get the landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        VideoActivity land = open(1, true, null).get();
        VideoView view = (VideoView) land.findViewById(R.id.videoview1);
        view.seekTo(5000);
        note(land).setText("橫向");
        video(land).getOnCompletionListener().onCompletion(null);
        assertFalse(land.isFinishing());
        assertEquals(0, view.getCurrentPosition());
        // The landscape note was not saved; the portrait note remains.
        assertEquals("看完再寫", VideoNoteHelper.getSharedInstance().getNoteOfChapter(1));
    }

    /**
     * The file extra is put only when a file is given; setup() runs the activity through create,
     * start, resume and visible.
     */
    private static ActivityController<VideoActivity> open(int chapter, boolean trial, String file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra(VideoActivity.CHAPTER_INDEX, chapter);
        if (file != null) intent.putExtra(VideoActivity.VIDEO_FILENAME, file);
        intent.putExtra(VideoActivity.VIDEO_IS_TRIAL, trial);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    private static ShadowVideoView video(VideoActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoview1));
    }

    private static EditText note(VideoActivity activity) {
        return (EditText) activity.findViewById(R.id.edittext_note);
    }
}
