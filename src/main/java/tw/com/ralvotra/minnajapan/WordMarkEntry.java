/*
 * Plain holder for one words-table row: its row id, word, chapter index and mark value.
 */
package tw.com.ralvotra.minnajapan;

// ------------------------------------------------------------
//      WordMark Entry 類
// ------------------------------------------------------------
public class WordMarkEntry {
    public long rowId;
    public String word;
    public int chapterIndex;
    public int markValue;
}
