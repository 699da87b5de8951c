/*
 * Tests the main chapter list. A tap starts ContentActivity with the ChapterIndex extra. The
 * long-press menu's video item starts VideoActivity in trial mode with no file name unless two
 * things hold: the unit's product is purchased and its mp4 exists in app storage. Only then does
 * it pass the file path and clear the trial flag.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Test
    public void aTapOpensTheChapterAndTheVideoItemPlaysTheDownloadOnlyForAPurchasedUnitWhoseFileExists() throws IOException {
        MainActivity activity = TestSupport.startMain();
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        // Row 1 must give ChapterIndex 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chapter = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(1, chapter.getIntExtra("ChapterIndex", -1));

        // Chapter 1 is not purchased, so it plays the trial with no file name.
        Intent trial = watchVideo(activity, 1);
        assertEquals(VideoActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals(1, trial.getIntExtra(VideoActivity.CHAPTER_INDEX, -1));
        assertTrue(trial.getBooleanExtra(VideoActivity.VIDEO_IS_TRIAL, false));
        assertNull(trial.getStringExtra(VideoActivity.VIDEO_FILENAME));

        // Buying unit 0 alone is not enough: with no file yet, it still plays the trial.
        PurchasedProductHelper.getSharedInstance().addProductID(PurchaseListAdapter.getProductID(0));
        assertTrue(watchVideo(activity, 0).getBooleanExtra(VideoActivity.VIDEO_IS_TRIAL, false));

        // The path is the app storage path plus the unit name plus .mp4; an empty file is enough
        // to count as downloaded.
        File video = new File(StorageHelper.getAppStoragePath(activity) + PurchaseListAdapter.getUnitName(0) + ".mp4");
        assertTrue(video.createNewFile());
        Intent downloaded = watchVideo(activity, 0);
        assertFalse(downloaded.getBooleanExtra(VideoActivity.VIDEO_IS_TRIAL, true));
        assertEquals(video.getPath(), downloaded.getStringExtra(VideoActivity.VIDEO_FILENAME));
        assertEquals(0, downloaded.getIntExtra(VideoActivity.CHAPTER_INDEX, -1));
    }

    /** Long-presses the row and picks the menu's only item, the video. */
    private static Intent watchVideo(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        TestSupport.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.watch_video), menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
