/*
 * Plain JUnit tests of BookmarkHelper and NoteHelper, using temporary files. Each list refuses a
 * second entry with the same type, chapter and item. Remove reports whether a match was found.
 * Save writes only to the file named by an earlier load. A reload gives the entries back newest
 * first.
 */
package tw.com.ralvotra.minnajapan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The load, save and duplicate rules of the bookmark and note lists. */
public class BookmarkNoteHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bookmarksAreOnePerItemNewestFirstAndRoundTripThroughTheirFile() throws Exception {
        File file = folder.newFile();
        BookmarkHelper helper = new BookmarkHelper();
        assertTrue(helper.addBookmark(mark(0, 0, 1)));
        // Save has no target until a load names a file.
        assertFalse(helper.saveBookmarksToFile());                  // no file named yet
        // Loading an empty file fails, clears the mark added above (the count is then 0) and still
        // names the file.
        assertFalse(helper.loadBookmarksFromFile(file.getPath()));  // empty file: an empty list
        assertEquals(0, helper.getNumberOfBookmarks());
        assertTrue(helper.addBookmark(mark(0, 0, 1)));
        assertFalse(helper.addBookmark(mark(0, 0, 1)));             // same type, chapter and item
        // Differs only in type, so it counts as a new item.
        assertTrue(helper.addBookmark(mark(1, 0, 1)));
        assertTrue(helper.addBookmark(mark(2, 1, 0)));
        // Removal matches on type, chapter and item; the second attempt finds nothing.
        assertTrue(helper.removeBookmark(mark(1, 0, 1)));
        assertFalse(helper.removeBookmark(mark(1, 0, 1)));
        assertTrue(helper.saveBookmarksToFile());

        BookmarkHelper reloaded = new BookmarkHelper();
        assertTrue(reloaded.loadBookmarksFromFile(file.getPath()));
        assertEquals(2, reloaded.getNumberOfBookmarks());
        // Index 0 is the last one added (type 2), because the list runs newest first.
        assertEquals(2, reloaded.getBookmark(0).bookmarkType);
        assertTrue(reloaded.isBookmarkExist(mark(0, 0, 1)));
        assertFalse(reloaded.saveBookmarksToFile());                // nothing changed since loading
    }

    @Test
    public void notesAreOnePerItemNewestFirstAndRoundTripThroughTheirFile() throws Exception {
        // The file is never created, so the first load fails, yet the path is kept: the save below
        // succeeds.
        File file = new File(folder.getRoot(), "notes.ser");
        NoteHelper helper = new NoteHelper();
        assertFalse(helper.loadNotesFromFile(file.getPath()));
        assertTrue(helper.addNote(note(0, 1, 0, "a")));
        // A second note for the same item is refused, so "a" stays, as the lookup further down
        // shows.
        assertFalse(helper.addNote(note(0, 1, 0, "b")));
        assertTrue(helper.addNote(note(1, 1, 0, "c")));
        assertTrue(helper.addNote(note(2, 0, 1, "d")));
        // Matching ignores noteData, so null is enough to remove.
        assertTrue(helper.removeNote(note(1, 1, 0, null)));
        assertFalse(helper.removeNote(note(1, 1, 0, null)));
        assertTrue(helper.saveNotesToFile());

        NoteHelper reloaded = new NoteHelper();
        assertTrue(reloaded.loadNotesFromFile(file.getPath()));
        assertEquals(2, reloaded.getNumberOfNotes());
        assertEquals("d", reloaded.getNote(0).noteData);
        // Looks a note up by type, chapter and item rather than by position.
        assertEquals("a", reloaded.getNote(0, 1, 0).noteData);

        // Three bytes are not a readable stream: the load fails and leaves the list empty rather
        // than keeping the old notes.
        Files.write(file.toPath(), new byte[] {1, 2, 3});           // unreadable: an empty list
        assertFalse(reloaded.loadNotesFromFile(file.getPath()));
        assertEquals(0, reloaded.getNumberOfNotes());
    }

    /**
     * Sets only the fields the helpers compare on.
     */
    private static BookmarkInfo mark(int type, int chapter, int item) {
        BookmarkInfo info = new BookmarkInfo();
        info.bookmarkType = type;
        info.chapterIndex = chapter;
        info.itemIndex = item;
        return info;
    }

    private static NoteInfo note(int type, int chapter, int item, String data) {
        NoteInfo info = new NoteInfo();
        info.noteType = type;
        info.chapterIndex = chapter;
        info.itemIndex = item;
        info.noteData = data;
        return info;
    }
}
