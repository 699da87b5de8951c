/*
 * Keeps the app's bookmarks in one shared in-memory list and persists it to a file by Java
 * serialization. loadBookmarksFromFile must run first, since it records the file name that
 * saveBookmarksToFile writes to. Saving does nothing until an add or remove has set the modified
 * flag. New bookmarks go to the front of the list. Two bookmarks count as equal when type, chapter
 * index and item index all match, and this is the comparison that addBookmark, removeBookmark and
 * isBookmarkExist use.
 */
package tw.com.ralvotra.minnajapan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class BookmarkHelper {
	
	/**
	 * Created eagerly when the class loads, so getSharedInstance never returns null.
	 */
	private static BookmarkHelper _sharedInstance = new BookmarkHelper();
	
	private String mBookmarkFilename = null;
	private ArrayList<BookmarkInfo> mArrayOfBookmarks;		// Store bookmark array
	
	/**
	 * Set by each successful add or remove; saveBookmarksToFile writes only once this is true.
	 */
	private boolean mIsModified = false;
	
	public BookmarkHelper() {
		this.mArrayOfBookmarks = new ArrayList<BookmarkInfo>();
	}
	
	public static BookmarkHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public boolean loadBookmarksFromFile(String fullFilename) {
		boolean bRet = false;
		
		// save bookmark filename for later saveBookmarks
		this.mBookmarkFilename = new String(fullFilename);	
		
		// Cleared first, so a missing or unreadable file leaves an empty list rather than the
		// previous bookmarks.
		this.mArrayOfBookmarks.clear();
		
		// The file name is kept even when the file is absent, so a later save creates the file.
		if (false == FileUtility.isFileExist(fullFilename)) {
	        // No bookmarks, return false, this is normal
			bRet = false;
		} else {
			try {
				FileInputStream fs = new FileInputStream(fullFilename); // from file
				try {
					// Actual deserialization
					ObjectInputStream is = new ObjectInputStream(fs);
					// Method for deserialization object
					mArrayOfBookmarks = (ArrayList<BookmarkInfo>) is.readObject();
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
    
	
	public boolean saveBookmarksToFile() {
		boolean bRet = false;
		
		// Returns false without writing when no file name was loaded, nothing was modified, or the
		// list is null.
		if (this.mBookmarkFilename == null || this.mBookmarkFilename.length() == 0)
			return false;
		
		if (this.mIsModified == false)
			return false;
		
        if (this.mArrayOfBookmarks == null)
        	return false;
		
		try {
			FileOutputStream fs = new FileOutputStream(this.mBookmarkFilename);
			try {
				// Actual serialization
				ObjectOutputStream os = new ObjectOutputStream(fs);
				// Method for serialization object
				os.writeObject(this.mArrayOfBookmarks);
				os.close();
			} finally {
				fs.close();
			}
			// Reached only after both streams closed without an exception.
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public int getNumberOfBookmarks() {
		int count = 0;
		count = this.mArrayOfBookmarks == null ? 0 : this.mArrayOfBookmarks.size();
		return count;
	}
	
	public boolean addBookmark(BookmarkInfo bookmarkInfo) {
		if (bookmarkInfo != null) {
			for (BookmarkInfo oneBookmarkInfo:mArrayOfBookmarks) {
				if ((oneBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
						(oneBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
						(oneBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
					// bookmark duplicate!!!
					return false;
				}
			}
			// Inserted at index 0 so the newest bookmark is listed first; a null or duplicate
			// bookmark is rejected with false.
			mArrayOfBookmarks.add(0, bookmarkInfo);
			// set modified
			this.mIsModified = true;
			return true;
		}
			
		return false;
	}
	
	public boolean removeBookmark(BookmarkInfo bookmarkInfo) {
		if (bookmarkInfo != null) {
		    // Removes only the first entry that matches on all three fields.
		    for (int k=0; k<mArrayOfBookmarks.size(); ++k) {
		    	BookmarkInfo oneBookmarkInfo = mArrayOfBookmarks.get(k);
		    	if ((oneBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
						(oneBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
						(oneBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
		    		this.mArrayOfBookmarks.remove(k);
		    		// set modified
		    		this.mIsModified = true;
		    		return true;
		    	}
		    }
		}
		
		return false;
	}
	
	public boolean removeBookmarkAtIndex(int bookmarkIndex) {
        if (this.mArrayOfBookmarks != null && bookmarkIndex >= 0 && bookmarkIndex < this.mArrayOfBookmarks.size()) {
            this.mArrayOfBookmarks.remove(bookmarkIndex);
            // set modified
            this.mIsModified = true;
            return true;
        }
		
		return false;
	}	
	
	public boolean isBookmarkExist(BookmarkInfo bookmarkInfo) {	
		if (bookmarkInfo != null) {
			for (BookmarkInfo oneBookmarkInfo:mArrayOfBookmarks) {
				if ((oneBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
						(oneBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
						(oneBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
					// bookmark found
					return true;
				}
			}

		}
		
		return false;
	}
	
	/**
	 * Unlike the other lookups this has no range check, so an index outside 0..size-1 makes
	 * ArrayList.get throw IndexOutOfBoundsException.
	 */
	public BookmarkInfo getBookmark(int index) {
		return this.mArrayOfBookmarks.get(index);
	}
}
