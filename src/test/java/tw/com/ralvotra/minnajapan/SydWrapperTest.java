/*
 * Tests SydWrapper on the sample book asset, which is copied into the app cache dir for each test.
 * A normal open is checked for chapter names, chapter info, goals, topic data, CSS, pictures,
 * frame table, book ID and MP3 name. A file with a changed first byte, or a file that does not
 * exist, must fail to open and must leave nothing opened. A leaf appended after the root's subtree
 * must not change the tree. Closing a book, or opening another one, must drop the picture and
 * frame table that were read before.
 */
package tw.com.ralvotra.minnajapan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SydWrapperTest {
    @Test
    public void theSampleBookReadsChaptersTopicsStylesPictureAndFrameTable() throws IOException {
        File book = copyBook();
        SydWrapper syd = new SydWrapper();
        assertTrue(syd.openSydFile(book.getPath()));
        assertEquals(Arrays.asList("第1課　自我介紹", "第2課　這是什麼"), syd.getArrayOfChapterNames());
        // Index 1 is the second chapter.
        assertEquals("wavetime=0:20:0-0:40:0", syd.getChapterInfoData(1));

        SyTreeNode<SyItem> chapter = syd.findChapterNodeWithIndex(1);
        assertEquals(Arrays.asList("指稱東西：これは～です", "詢問所有人：だれの～ですか"), syd.getArrayOfStudyGoals(chapter));
        String goal = syd.getTopicData(syd.findStudyGoal("指稱東西：これは～です", chapter));
        assertTrue(goal.contains("<wavetime=0:20:5-0:22:0></wavetime><span class=\"jp\">これは　ほんです。</span>"));

        String css = syd.getCssStyleData();
        assertTrue(css.contains(".dialogue"));
        // The CSS must end at its closing brace, with nothing after it.
        assertEquals('}', css.charAt(css.length() - 1));
        assertEquals(32, syd.getPictureImage("sample.png").getWidth());
        assertNull(syd.getPictureImage("none.png"));
        assertArrayEquals(new int[] {1, 2}, syd.getFrameTableArray());
        assertEquals("minnabook", syd.getBookID());
        // The MP3 name is the book ID plus .mp3, in the book's own directory.
        assertEquals(new File(book.getParentFile(), "minnabook.mp3").getPath(), syd.getCorrespondingMP3Filename());
    }

    @Test
    public void aFileThatIsNoBookIsNotOpened() throws IOException {
        File book = copyBook();
        SydWrapper syd = new SydWrapper();
        assertTrue(syd.openSydFile(book.getPath()));
        byte[] data = Files.readAllBytes(book.toPath());
        // With its first byte changed, the copy no longer opens as a book.
        data[0] = 'X';
        File other = new File(book.getParentFile(), "other.syd");
        Files.write(other.toPath(), data);
        assertFalse(syd.openSydFile(other.getPath()));
        assertFalse(syd.isSydOpened());
        // A failed open also drops the book that was opened before it.
        assertNull(syd.getArrayOfChapterNames());
        assertFalse(syd.openSydFile(new File(book.getParentFile(), "missing.syd").getPath()));
    }

    @Test
    public void anItemAfterTheRootsLastChildEndsTheTree() throws IOException {
        File book = copyBook();
        // One more leaf header (ID "X", text, no data) after the root's subtree.
        ByteBuffer item = ByteBuffer.allocate(148).put(0, (byte) 'X').putInt(128, 148).putInt(132, 1);
        Files.write(book.toPath(), item.array(), StandardOpenOption.APPEND);
        SydWrapper syd = new SydWrapper();
        assertTrue(syd.openSydFile(book.getPath()));
        // Even with the extra item, the tree keeps only the two chapters under the root.
        assertEquals(Arrays.asList("第1課　自我介紹", "第2課　這是什麼"), syd.getArrayOfChapterNames());
    }

    @Test
    public void aClosedOrReopenedBookKeepsNoPictureOrFrameTableOfTheOneBefore() throws IOException {
        File book = copyBook();
        byte[] data = Files.readAllBytes(book.toPath());
        // The copy's FRMTBL leaf is renamed XRMTBL, so the copy has no frame table.
        data[new String(data, "ISO-8859-1").indexOf(new String("FRMTBL".getBytes("UTF-16LE"), "ISO-8859-1"))] = 'X';
        File other = new File(book.getParentFile(), "other.syd");
        Files.write(other.toPath(), data);
        SydWrapper syd = new SydWrapper();
        assertTrue(syd.openSydFile(book.getPath()));
        syd.closeSydFile();
        // After close, the picture is no longer returned, even though it was in the book.
        assertNull(syd.getPictureImage("sample.png"));
        assertTrue(syd.openSydFile(book.getPath()));
        // Opened without closing first. The null frame table shows that the first book's table was
        // not kept, while the picture is read from the new file.
        assertTrue(syd.openSydFile(other.getPath()));
        assertNull(syd.getFrameTableArray());
        assertEquals(32, syd.getPictureImage("sample.png").getWidth());
    }

    private static File copyBook() throws IOException {
        // Every test starts from a fresh copy of the asset under the same name, minnabook.syd.
        File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minnabook.syd");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("minnabook.syd")) {
            Files.copy(in, book.toPath());
        }
        return book;
    }
}
