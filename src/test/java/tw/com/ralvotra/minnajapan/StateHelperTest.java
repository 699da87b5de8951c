/*
 * Checks the load and save rules of VocTestStateHelper and PracticeStateHelper on plain JUnit, in
 * a temporary folder. Each test fails a save and a load on a new helper, then sets a state. A
 * second helper reads that state back from the same file and keeps it when a later load fails.
 */
package tw.com.ralvotra.minnajapan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The load/save rules of VocTestStateHelper and PracticeStateHelper. */
public class StateHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void vocTestStatesAreSavedAtEachSetAndLoadedBack() throws IOException {
        VocTestStateHelper helper = new VocTestStateHelper();
        String file = new File(folder.getRoot(), "VocTestStates.ser").getPath();
        // A new helper has no file to save to, so the save fails; the file does not exist yet, so
        // the load fails too.
        assertFalse(helper.saveVocTestStatesToFile());
        assertFalse(helper.loadVocTestStatesFromFile(file));
        // The failed load still fixes the file these setters save to, as the second helper reading
        // it back shows.
        helper.setCurrentPos(3, 2);
        helper.setCorrectCount(3, 1);

        VocTestStateHelper loaded = new VocTestStateHelper();
        assertTrue(loaded.loadVocTestStatesFromFile(file));
        assertEquals(2, loaded.getCurrentPos(3));
        assertEquals(1, loaded.getCorrectCount(3));
        // A set never written reads 0 for both its position and its count.
        assertEquals(0, loaded.getCurrentPos(4));
        assertEquals(0, loaded.getCorrectCount(4));
        // An unreadable file keeps the states in memory.
        assertFalse(loaded.loadVocTestStatesFromFile(garbage()));
        assertEquals(2, loaded.getCurrentPos(3));
    }

    @Test
    public void practiceStatesAreSavedAtEachSetAndLoadedBack() throws IOException {
        PracticeStateHelper helper = new PracticeStateHelper();
        String file = new File(folder.getRoot(), "PracticeStates.ser").getPath();
        assertFalse(helper.savePracticeStatesToFile());
        assertFalse(helper.loadPracticeStatesFromFile(file));
        helper.setCurrentPos("練習二：日常生活", 3);

        PracticeStateHelper loaded = new PracticeStateHelper();
        assertTrue(loaded.loadPracticeStatesFromFile(file));
        assertEquals(3, loaded.getCurrentPos("練習二：日常生活"));
        // A set never written reads position 0.
        assertEquals(0, loaded.getCurrentPos("練習一：自我介紹"));
        // An unreadable file fails the load and keeps the states in memory, as it does for the
        // other helper.
        assertFalse(loaded.loadPracticeStatesFromFile(garbage()));
        assertEquals(3, loaded.getCurrentPos("練習二：日常生活"));
    }

    private String garbage() throws IOException {
        // Each call makes a new file with a unique name, holding bytes that are not a serialized
        // object.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not serialized".getBytes("UTF-8"));
        }
        return file.getPath();
    }
}
