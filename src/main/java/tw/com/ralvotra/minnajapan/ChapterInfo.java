package tw.com.ralvotra.minnajapan;

import java.util.ArrayList;

public class ChapterInfo {
	public int chapterType;
	public int chapterIndex;		// chapter index used in chapter node array
	public String chapterName;		// chapter name
	public String chapterTInfo;
	/**
	 * May be null; lists that walk the goals skip such chapters.
	 */
	public ArrayList<String> arrayOfStudyGoals;	// Study Goals in this chapter	
}
