/*
 * One record of the book file: header fields read by SyItemInputStream, tree-building scratch
 * state, and optionally the record's bytes. The low four bits of mFlag give its type, which the
 * static predicates test. toString decodes text by type, and toBitmap/toDrawable decode JPEG or
 * BMP bytes through BitmapFactory.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.UnsupportedEncodingException;

public class SyItem {
    /**
     * Every valid record must declare this header size, which isValidate checks.
     */
    static final int SY_HD_SIZE = 148;

    public static final int TAG_FLAG_TYPE_BMP = 10;
    final static int MAX_CHILD_ITEM = 10000;
    final static int SY_TAG_LEN = 64;
    final static int TAG_FLAG_TYPE_TXT = 1;
    final static int TAG_FLAG_TYPE_NODE = 0;
    /**
     * mFlag & 15 is the type; BMP (10), which SyBook assigns to converted DIBs, still fits the
     * mask.
     */
    final static int TAG_FLAG_TYPE_MASK = 15;
    final static int TAG_FLAG_TYPE_WORD = 2;
    final static int TAG_FLAG_TYPE_LONG = 3;
    final static int TAG_FLAG_TYPE_WCHAR = 4;
    final static int TAG_FLAG_TYPE_DIB = 5;
    final static int TAG_FLAG_TYPE_BYTE = 6;
    final static int TAG_FLAG_TYPE_STRUCT = 7;
    final static int TAG_FLAG_TYPE_JPG = 8;
    final static int TAG_FLAG_TYPE_TABLE = 9;

    public int mHdSize;
    /**
     * Child count for a node; IMG_COUNT results also reuse it to carry the image count.
     */
    public int mItem;

// ---------------------------------------------------------------------------

    public transient int mItemCount;    // for tree build

    public int mValue;
    /**
     * mSize and mPosition locate a leaf's bytes in the file: the length, and the offset just past
     * the record header.
     */
    public int mSize;
    public long mPosition;

// ---------------------------------------------------------------------------

    public String mID;
    public int mFlag;
    /**
     * Null until the bytes are loaded; SyBook reads from the file only while it is null.
     */
    public byte[] mLeafData;

    public SyItem() {
    }

    public SyItem(byte[] mLeafData, int flag) {
        this.mLeafData = mLeafData;
        this.mFlag = flag;
    }

    public SyItem(int child) {
        this.mItem = child;
    }

    public SyItem(byte[] mLeafData) {
        this.mLeafData = mLeafData;
        this.mFlag = SyItem.TAG_FLAG_TYPE_TXT;
    }

    /**
     * Copies the type and child count but not the ID or position, so the result is a standalone
     * value holder.
     */
    public SyItem(byte[] mLeafData, SyItem item) {
        this.mLeafData = mLeafData;
        this.mFlag = item.mFlag;
        this.mItem = item.mItem;
    }

    public static int getSyType(SyItem de) {
        // e.g. flag 0x25 gives 5, a DIB.
        return de.mFlag & TAG_FLAG_TYPE_MASK;
    } // getSyType();

    public static boolean isByte(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_BYTE;
    }

    public static boolean isDIB(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_DIB;
    }

    public static boolean isNode(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_NODE;
    }

    public static boolean isBmp(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_BMP;
    }

    public static boolean isJpg(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_JPG;
    }

    public static boolean isTxt(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_TXT;
    }

    public static boolean isType(SyItem de, int nType) {
        // nType is masked too, so a read-type word such as BT_DATA_INCLUDE | 8 compares as 8
        // (JPEG).
        return getSyType(de) == (nType & TAG_FLAG_TYPE_MASK);
    }

    public static boolean isValidate(SyItem des) {
        // Rejects a header size other than 148, a negative count or size, and any node with more
        // than 10000 children.
        boolean valid =
                (des.mHdSize == SY_HD_SIZE)
                        && (des.mItem >= 0)
                        && (!isNode(des) || (des.mItem <= MAX_CHILD_ITEM))
                        && (des.mSize >= 0);
        return (valid);
    }

    public static boolean isWchar(SyItem de) {
        return getSyType(de) == TAG_FLAG_TYPE_WCHAR;
    }

    @Override
    public final String toString() {
        String string = null;
        String charsetName = "Big5";
        try {
            // Wide-char text decodes as UTF-16LE and plain text as Big5; any other type returns
            // its ID instead of its bytes.
            if (isWchar(this)) {
                charsetName = "UTF-16LE";
            } else if (isTxt(this)) {
                charsetName = "Big5";
            } else {
                string = mID;
                return string;
            }
            string = new String(mLeafData, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    public final BitmapDrawable toDrawable() throws MebookException {
        byte[] data = mLeafData;
        // Requires loaded JPEG or BMP bytes; BitmapFactory returns null for data it can't decode.
        if (data.length <= 0) throw new MebookException();
        if (!(isJpg(this) || isBmp(this))) throw new MebookException();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return new BitmapDrawable(bitmap);
    }

    public final Bitmap toBitmap() throws MebookException {
        byte[] data = mLeafData;
        if (data.length <= 0) throw new MebookException();
        if (!(isJpg(this) || isBmp(this))) throw new MebookException();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap;
    }
}
