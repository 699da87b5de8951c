/*
 * Keeps one map of per-chapter note text in memory, keyed by strings such as Chapter_3, and
 * mirrors it to a file with Java object serialization. loadNotesFromFile has to run first, because
 * it records the path that every later save writes to. After that, setNote rewrites the whole map
 * to that file whenever a note is added, changed or cleared, while getNoteOfChapter only reads
 * memory. One shared instance, returned by getSharedInstance, is created when the class loads.
 */
package tw.com.ralvotra.minnajapan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

import tw.com.ralvotra.utility.FileUtility;

public class VideoNoteHelper {
	private HashMap<String, String> mMapOfNotes;
	private String mFilenameForNotes;
	
	private static VideoNoteHelper _sharedInstance = new VideoNoteHelper();
	
	public static VideoNoteHelper getSharedInstance() {
		return _sharedInstance;
	}

	public VideoNoteHelper() {
		mMapOfNotes = new HashMap<String, String>();
	}
	
	//@param fullFilename: The file to stored info
	//return : The notes were loaded successfully
	public boolean loadNotesFromFile(String fullFilename) {
		boolean bRet = false;
		
		//prepare filename for saving notes
		mFilenameForNotes = new String(fullFilename);
		
		//If the file does not exist, there is nothing to load
		if( FileUtility.isFileExist(fullFilename) == false ) {
			// The path recorded above is kept even though the file is absent, so the first later
			// save creates the file.
			bRet = false;
		} else {	
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(fullFilename);
				try {
					ObjectInputStream is = new ObjectInputStream(fs);
					// On success the loaded map replaces the in-memory one entirely; on any
					// failure the previous map stays and the method returns false.
					mMapOfNotes = (HashMap<String, String>) is.readObject();
					bRet = true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} finally {
					// Closing the file stream also covers an object stream whose header failed.
					fs.close();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		return bRet;
	}
	
	public boolean saveNotesToFile() {
		boolean bRet = false;
		// Returns false without writing until loadNotesFromFile has supplied a path.
		if( mFilenameForNotes == null || mFilenameForNotes.length() == 0 )
			return bRet;
		if( mMapOfNotes == null ) return bRet;
		bRet = false;
		FileOutputStream fs;
		try {
			// The whole map is written each time, replacing the file's previous contents.
			fs = new FileOutputStream(mFilenameForNotes);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fs);
				os.writeObject(mMapOfNotes);
				os.close();
			} finally {
				fs.close();
			}
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	public int getNumberOfNotes() {
		return (mMapOfNotes == null)? 0 : mMapOfNotes.size();
	}
	
	public String getNoteOfChapter(int chapterIdx) {
		String szKey = String.format("Chapter_%d", chapterIdx);
		String szSaved = mMapOfNotes.get(szKey);
		return szSaved;
	}
	
	public void setNote(int chapterIdx, String szNote) {
		String szKey = String.format("Chapter_%d", chapterIdx);
		// Null or empty text clears the note: its entry is removed, and the file is rewritten only
		// if an entry existed.
		if( szNote != null && szNote.length() > 0 ) {
			//Check saved value
			String szSaved = mMapOfNotes.get(szKey);
			// Equal text skips the write, so leaving a chapter without edits causes no file I/O.
			if( szSaved == null || (szSaved.compareTo(szNote) != 0) ) {
				//The note is new or changed
				mMapOfNotes.put(szKey, szNote);
				saveNotesToFile();
			}
		} else {
			if( mMapOfNotes.get(szKey) != null ) {
				//remove from dictionary
				mMapOfNotes.remove(szKey);
				saveNotesToFile();
			}
		}
	}
}
