/*
 * Tests how two shared singletons save to and load from .ser files in the external storage path.
 * PurchasedProductHelper keeps product IDs once each, ignoring case; a load replaces the IDs in
 * memory and leaves none when it fails. VideoNoteHelper writes its file only when a note changes;
 * a failed load leaves its notes untouched.
 */
package tw.com.ralvotra.minnajapan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The saved purchased product IDs and video notes. */
@RunWith(RobolectricTestRunner.class)
public class VideoHelpersTest {
    /**
     * Computed once for each test instance, from the test application.
     */
    private final String mDir = FileUtility.getExternalStoragePath(RuntimeEnvironment.getApplication());

    @Test
    public void purchasedIdsAreKeptOnceIgnoringCaseSavedAndLoaded() throws IOException {
        String unit1 = PurchaseListAdapter.PRODUCT_UNIT1;
        File file = new File(mDir, "PurIDsArchive.ser");
        PurchasedProductHelper helper = PurchasedProductHelper.getSharedInstance();
        helper.addProductID("left.over");
        // The file does not exist yet, so the load fails, and it also drops the ID added before
        // it.
        assertFalse(helper.loadProductIDsFromFile(file.getPath()));
        assertFalse(helper.isProductPurchased("left.over"));

        assertTrue(helper.addProductID(unit1));
        // The same ID in upper case counts as a duplicate, and the lookup on the next line ignores
        // case as well.
        assertFalse(helper.addProductID(unit1.toUpperCase()));
        assertTrue(helper.isProductPurchased(unit1.toUpperCase()));
        assertTrue(helper.saveProductIDsToFile());
        helper.addProductID(PurchaseListAdapter.PRODUCT_UNIT2);
        assertTrue(helper.loadProductIDsFromFile(file.getPath()));
        assertTrue(helper.isProductPurchased(unit1));
        // Loading replaces the set in memory with the saved set, so unit 2, added after the save,
        // is gone.
        assertFalse(helper.isProductPurchased(PurchaseListAdapter.PRODUCT_UNIT2));

        Files.write(file.toPath(), "not serialized".getBytes("UTF-8"));
        assertFalse(helper.loadProductIDsFromFile(file.getPath()));
        // A file that cannot be read as the saved form fails the load and leaves no IDs.
        assertFalse(helper.isProductPurchased(unit1));
    }

    @Test
    public void videoNotesAreWrittenWhenChangedAndLoaded() throws IOException {
        File file = new File(mDir, "VideoNotes.ser");
        VideoNoteHelper notes = VideoNoteHelper.getSharedInstance();
        assertFalse(notes.loadNotesFromFile(file.getPath()));
        notes.setNote(3, "a");
        assertTrue(file.delete());
        notes.setNote(3, "a");
        // Setting the same value again writes nothing, so the deleted file stays gone.
        assertFalse(file.exists());  // unchanged: not written again
        notes.setNote(3, "b");
        notes.setNote(4, "c");
        notes.setNote(4, "");
        assertTrue(file.exists());

        // A new instance, not the singleton, so the values seen come only from the file.
        VideoNoteHelper loaded = new VideoNoteHelper();
        assertTrue(loaded.loadNotesFromFile(file.getPath()));
        assertEquals("b", loaded.getNoteOfChapter(3));
        assertNull(loaded.getNoteOfChapter(4));

        // An unreadable file leaves the notes as they were.
        Files.write(file.toPath(), "not serialized".getBytes("UTF-8"));
        // Unlike the product IDs, the notes stay as they were when the load fails.
        assertFalse(loaded.loadNotesFromFile(file.getPath()));
        assertEquals("b", loaded.getNoteOfChapter(3));
    }
}
