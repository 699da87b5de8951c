/*
 * A single shared NoteHelper owns the list of notes and stores it as one serialized ArrayList in a
 * file. loadNotesFromFile must run first, since it records the filename that saveNotesToFile later
 * writes to. Adding, removing and replacing set a modified flag, and saving writes only while that
 * flag is set. Notes are matched by the triple of type, chapter index and item index; addNote
 * refuses a note whose triple is already present.
 */
package tw.com.ralvotra.minnajapan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;

import tw.com.ralvotra.utility.FileUtility;

public class NoteHelper {
	private static NoteHelper _sharedInstance = new NoteHelper();
	private String mNoteFilename = null;
	private ArrayList<NoteInfo> mArrayOfNotes = new ArrayList<NoteInfo>();
	private boolean mIsModified = false;
	
	public static NoteHelper getSharedInstance() {
		return _sharedInstance;
	}

	public boolean loadNotesFromFile(String fullFilename) {

		// Kept even when the file is missing or unreadable, so a later save creates the file at
		// this path.
		mNoteFilename = new String(fullFilename);
		// Cleared first so a failed load leaves an empty list rather than notes from an earlier
		// file.
		mArrayOfNotes.clear();
		boolean bRet;
		if (FileUtility.isFileExist(fullFilename) == false) {
			bRet = false;
		} else {
			try {
				FileInputStream fs = new FileInputStream(fullFilename);
				try {
					ObjectInputStream is = new ObjectInputStream(fs);
					try {
						// The object read from the file replaces the list instance outright.
						mArrayOfNotes = (ArrayList<NoteInfo>) is.readObject();
						bRet = true;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						bRet = false;
					}
				} finally {
					// Closing the file stream also covers an object stream whose header failed.
					fs.close();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				bRet = false;
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
			}
		}

		return bRet;
	}

	public boolean saveNotesToFile() {

		boolean bRet = false;
		// Returns false without writing when nothing changed or no filename is set, for example
		// when called before loadNotesFromFile.
		if ((null != mNoteFilename) && (mNoteFilename.length() != 0)
				&& (mIsModified) && (null != mArrayOfNotes)) {
			try {
				FileOutputStream fs = new FileOutputStream(mNoteFilename);
				try {
					ObjectOutputStream os = new ObjectOutputStream(fs);
					os.writeObject(mArrayOfNotes);
					// Closing the object stream flushes its buffered data; the finally then closes
					// the file stream as well.
					os.close();
				} finally {
					fs.close();
				}

				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
			}
		}
		return bRet;
	}

	public int getNumberOfNotes() {
		return ((null == mArrayOfNotes) ? 0 : mArrayOfNotes.size());
	}

	public NoteInfo getNote(int index) {
		// An index outside 0 to size minus 1 throws from the list.
		return mArrayOfNotes.get(index);
	}

	/**
	 * Returns the first note matching all three keys, or null when none does.
	 */
	public NoteInfo getNote(int noteType, int chapterIndex, int itemIndex) {
		NoteInfo searchedNote = null;
		Iterator<NoteInfo> it = mArrayOfNotes.iterator();
		while (it.hasNext()) {
			NoteInfo eachNoteInfo = it.next();
			if ((eachNoteInfo.noteType == noteType)
					&& (eachNoteInfo.chapterIndex == chapterIndex)
					&& (eachNoteInfo.itemIndex == itemIndex)) {
				searchedNote = eachNoteInfo;
				break;
			}
		}
		return searchedNote;
	}

	public boolean addNote(NoteInfo noteInfo) {
		boolean bRet = false;
		if (null != noteInfo) {
			Iterator<NoteInfo> it = mArrayOfNotes.iterator();
			while (it.hasNext()) {
				NoteInfo eachNoteInfo = it.next();
				if ((eachNoteInfo.noteType == noteInfo.noteType)
						&& (eachNoteInfo.chapterIndex == noteInfo.chapterIndex)
						&& (eachNoteInfo.itemIndex == noteInfo.itemIndex)) {
					return false;
				}
			}

			// Inserted at index 0 so the newest note becomes the first row in NoteFragment's list.
			mArrayOfNotes.add(0, noteInfo);
			mIsModified = true;
			bRet = true;
		}
		return bRet;
	}

	public boolean removeNote(NoteInfo noteInfo) {
		boolean bRet = false;
		if (null != noteInfo) {
			for (int i = 0; i < mArrayOfNotes.size(); i++) {
				NoteInfo eachNoteInfo = mArrayOfNotes.get(i);
				if ((eachNoteInfo.noteType == noteInfo.noteType)
						&& (eachNoteInfo.chapterIndex == noteInfo.chapterIndex)
						&& (eachNoteInfo.itemIndex == noteInfo.itemIndex)) {
					// Only the first match is removed.
					mArrayOfNotes.remove(i);
					mIsModified = true;
					return true;
				}
			}
		}
		return bRet;
	}

	public boolean removeNoteAtIndex(int noteIndex) {
		boolean bRet = false;
		// Out-of-range input such as -1 or an index equal to size returns false and leaves the
		// modified flag untouched.
		if ((null != mArrayOfNotes) && (noteIndex >= 0)
				&& (noteIndex < mArrayOfNotes.size())) {
			mArrayOfNotes.remove(noteIndex);
			mIsModified = true;
			bRet = true;
		}
		return bRet;
	}

	public boolean replaceNote(NoteInfo noteInfo, String newNoteText) {
		boolean bRet = false;
		if (null != noteInfo) {
			for (int i = 0; i < mArrayOfNotes.size(); i++) {
				NoteInfo eachNoteInfo = mArrayOfNotes.get(i);
				if ((eachNoteInfo.noteType == noteInfo.noteType)
						&& (eachNoteInfo.chapterIndex == noteInfo.chapterIndex)
						&& (eachNoteInfo.itemIndex == noteInfo.itemIndex)) {
					// An empty text removes the note; any other text replaces noteData on the
					// stored instance.
					eachNoteInfo.noteData = newNoteText;
					if (newNoteText.length() == 0) {
						mArrayOfNotes.remove(i);
					}

					mIsModified = true;
					return true;
				}
			}
		}
		return bRet;
	}
}
