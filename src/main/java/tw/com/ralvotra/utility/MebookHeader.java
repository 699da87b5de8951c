/*
 * Parses the fixed-layout book header at a given offset into public fields and reports how far the
 * header extends, so record reading can start at mDataPosition. Both load overloads run the same
 * field sequence. One reads from a caller's open stream, the other opens and closes its own stream
 * by file name.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MebookHeader {
	static final  int SIZE = 200;
	
	static final String SY_TAG = "SY";
	
	// 檔案內容代碼長度
	static final int CONTENTID_LENGTH = 10;
	// 章節資訊的長度
	static final int CHAPTER_INFO_SIZE = 40;
	// 檔案內容名稱長度
	static final int TITLENAME_LENGTH = 48;
	static final int BOOKID_LENGTH = 12;
	static final int SUBID_LENGTH = 8;
	// SD卡序號的長度
	static final int SDSERIALNO_LENGTH = 8;
	
	public int mMajorVersion;
	public int mMinorVersion;	
	public int mUIMode;
	public int mEncodeMode;
	public int mTrialDays;
	public int mChapterCount;
	public String mContentID;
	public String mTitleName;
	public String mBookID;
	public String mSubID;
	public long mDataPosition;
	
	// 讀取檔頭並回傳檔頭長度
	public long load(SyInputStream stream, long newpos) throws MebookException {
		final int  DIGIT = 2;
		long filePosition = 0;
		try {
			SyInputStream in = stream;
			// Sets US-ASCII for the fixed-length fields read below.
			in.setCharsetName("US-ASCII");
			in.seek( newpos );
			// A tag mismatch closes the caller's stream before throwing, so that stream can't be
			// reused afterwards.
			if (in.readFixedString(SY_TAG.length()).compareTo(SY_TAG) != 0) {
				in.close();
				throw new MebookException("Not a Mebook");
			}

			mContentID = in.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = in.readDigit(DIGIT);
			mMinorVersion = in.readDigit(DIGIT);
			mUIMode = in.readDigit(DIGIT);
			mEncodeMode = in.readDigit(DIGIT);
			mTrialDays = in.readDigit(DIGIT);
			// Skips DIGIT*2 = 4 positions between the trial days and the chapter count.
			in.seek( in.getFilePointer()+ (DIGIT*2));
			
			mChapterCount = in.readDigit(4);
			mTitleName = in.readFixedWideString(TITLENAME_LENGTH);
			mBookID = in.readFixedString(BOOKID_LENGTH);
			mSubID = in.readFixedString(SUBID_LENGTH);
			// At least one 40-byte chapter record is reserved: 0 chapters gives pointer + 62 + 40,
			// and 5 chapters gives pointer + 62 + 200.
			int chapterCount = mChapterCount==0 ? 1 : mChapterCount;
			mDataPosition = in.getFilePointer()+62+(chapterCount*CHAPTER_INFO_SIZE);
			// The returned length is relative to newpos; it stays 0 if an IOException is caught.
			filePosition = mDataPosition-newpos;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePosition;
	}

	public long load(String filename, long newpos) throws MebookException {
		final int  DIGIT = 2;
		long filePosition = 0;
		// Opens its own stream, which try-with-resources closes on every exit, including the throw
		// below.
		try (SyInputStream in = new SyInputStream(filename)) {
			in.setCharsetName("US-ASCII");
			in.seek( newpos );
			if (in.readFixedString(SY_TAG.length()).compareTo(SY_TAG) != 0) {
				in.close();
				throw new MebookException("Not a Mebook");
			}

			mContentID = in.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = in.readDigit(DIGIT);
			mMinorVersion = in.readDigit(DIGIT);
			mUIMode = in.readDigit(DIGIT);
			mEncodeMode = in.readDigit(DIGIT);
			mTrialDays = in.readDigit(DIGIT);
			in.seek( in.getFilePointer()+ (DIGIT*2));
			
			mChapterCount = in.readDigit(4);
			mTitleName = in.readFixedWideString(TITLENAME_LENGTH);
			mBookID = in.readFixedString(BOOKID_LENGTH);
			mSubID = in.readFixedString(SUBID_LENGTH);
			int chapterCount = mChapterCount==0 ? 1 : mChapterCount;
			mDataPosition = in.getFilePointer()+62+(chapterCount*CHAPTER_INFO_SIZE);
			in.close();
			filePosition = mDataPosition-newpos;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePosition;
	}
}
