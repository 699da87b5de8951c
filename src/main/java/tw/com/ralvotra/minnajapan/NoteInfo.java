/*
 * Serializable note keyed by type, chapter index and item index.
 */
package tw.com.ralvotra.minnajapan;

import java.io.Serializable;

public class NoteInfo implements Serializable {
	/**
	 * Must stay unchanged for saved notes to load.
	 */
	private static final long serialVersionUID = 20150414;

	public int noteType;	// 0: Study Goal, 1:Conversation, 2:Short Talk
	public int chapterIndex;
	public int itemIndex;
	public String noteTitle;
	public String noteData;
}
