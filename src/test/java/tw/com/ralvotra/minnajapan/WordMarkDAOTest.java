/*
 * Checks WordMarkDAO's mark storage: writes fail before open, a word's first write inserts a row
 * and later writes update that row. Marks are kept per number, and values survive a close and a
 * new instance.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WordMarkDAOTest {
    @Test
    public void aMarkIsInsertedOnceThenUpdatedAndKeptInTheFile() {
        Context app = RuntimeEnvironment.getApplication();
        WordMarkDAO dao = new WordMarkDAO(app);
        // Writes fail until open is called.
        assertFalse(dao.setWordMarkValue(0, "わたし", 1));
        dao.open();
        assertNull(dao.getRecord(0, "わたし"));
        assertTrue(dao.setWordMarkValue(0, "わたし", 1));
        long rowId = dao.getRecord(0, "わたし").rowId;
        assertTrue(dao.setWordMarkValue(0, "わたし", 0));
        WordMarkEntry entry = dao.getRecord(0, "わたし");
        // The same rowId shows the second write updated the row in place.
        assertEquals(rowId, entry.rowId);
        assertEquals(0, entry.markValue);
        // An empty word is refused.
        assertFalse(dao.setWordMarkValue(0, "", 1));

        assertTrue(dao.setWordMarkValue(0, "がくせい", 1));
        assertTrue(dao.setWordMarkValue(1, "ほん", 1));
        // Key 0 holds わたし at 0 and がくせい at 1, so only the nonzero mark is counted.
        assertEquals(1, dao.getMarkedWordCount(0));
        assertEquals(1, dao.getMarkedWordCount(1));
        // Marks are per key, so がくせい under key 1 stays 0.
        assertEquals(0, dao.getWordMarkValue(1, "がくせい"));
        dao.close();
        // A closed DAO reads 0 even for a stored mark.
        assertEquals(0, dao.getWordMarkValue(0, "がくせい"));

        WordMarkDAO reopened = new WordMarkDAO(app);
        reopened.open();
        assertEquals(1, reopened.getWordMarkValue(0, "がくせい"));
        assertEquals(0, reopened.getWordMarkValue(0, "わたし"));
        reopened.close();
    }
}
