package tw.com.ralvotra.minnajapan;

import java.io.Serializable;

public class BookmarkInfo implements Serializable {
	
	/**
	 * Changing this value makes bookmark files written before unreadable.
	 */
	private static final long serialVersionUID = 20150413L;
	
	public int bookmarkType;		// 0:study goal, 1:conversation, 2:short talk
	public int chapterIndex;		// chapter index
	public int itemIndex;			// item index
	
}
