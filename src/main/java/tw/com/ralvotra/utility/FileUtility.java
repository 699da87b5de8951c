/*
 * Static helpers over java.io.File for the app's external content folder, existence checks,
 * recursive deletion, renaming, and splitting '/'-separated path strings into folder, base name
 * and extension.
 */
package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility {
	// 取得外部儲存空間中的 content 資料夾路徑，建立失敗時回傳 null
	public static String getExternalStoragePath(Context context) {  
	 	String storagePath = null;  
		 	if (context != null) {  
		 		// Builds '<external files dir>/content/' and keeps the trailing slash in the
		 		// result; the mkdir result is ignored because the exists/isDirectory check below
		 		// decides success.
		 		File contentFolder = new File(context.getExternalFilesDir(null), "content");                         		
		 		String strContentPath = contentFolder.getPath() + "/";

		 		new File(strContentPath).mkdir();
			 	File aFile = new File(strContentPath);
			 	if( aFile.exists() && aFile.isDirectory() ) {
			 		storagePath = strContentPath;  
			 	}
			 	else
			 		storagePath = null;
		 	}
	 	return storagePath;
	}

	public static boolean isFileExist(String fullfilename) {
		File aFile = new File(fullfilename);
		return aFile.exists();
	}

	public static boolean isDirectoryExist(String dirname) {
		return new File(dirname).isDirectory();
	}

	// 要刪除資料夾(含底下檔案)時可以呼叫使用
	public static void deleteDirectory(String path) {
		File aFile = new File(path);
		// A path that is not a directory, including a plain file, is left untouched; subfolders
		// are emptied recursively before this folder's own delete.
		if (aFile.isDirectory()) {
			String[] children = aFile.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(aFile, children[i]);
				if( child.isDirectory() )
					deleteDirectory(child.getAbsolutePath());
				else
					child.delete();
			}
			aFile.delete();
		}
	}

	static public boolean deleteFile(String fullfilename) {
		File aFile = new File(fullfilename);
		return !aFile.exists() ? false : aFile.delete();
	}
	
	// 更改某個檔名
	public static boolean renameFile( String strOldFile, String strNewFile)
	{
		boolean bRet = false;
		File oldfile = new File(strOldFile );
		File tempfile = new File(strNewFile );
		bRet = oldfile.renameTo(tempfile);
		return bRet;
	}

	public static String getExtension(String fullfilename)
	{
		// With no dot lastIndexOf gives -1, so the whole string is returned; 'a/b.txt' gives
		// 'txt'.
		int dotPos = fullfilename.lastIndexOf(".");
		return fullfilename.substring(dotPos+1);
	}

	public static String getPureFilename(String fullfilename)
	{
		int dotPos = fullfilename.lastIndexOf(".");
		int start = fullfilename.lastIndexOf("/");
		// A dot counts only after the last slash: 'dir/book.sy' gives 'book', and 'dir.v/book'
		// also gives 'book'.
		return fullfilename.substring(start+1, dotPos > start ? dotPos : fullfilename.length());
	}

	public static String getPath(String fullfilename)
	{
		// The name needs a slash: 'dir/book.sy' gives 'dir'; with none, start is -1 and substring
		// throws.
		int start = fullfilename.lastIndexOf("/");
		return fullfilename.substring(0,start);
	}
}
