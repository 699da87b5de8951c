/*
 * Reads one SyItem record at a time from a book file: a fixed ID, five header ints, then the leaf
 * bytes, which are kept or skipped according to the read-type bits.
 */
package tw.com.ralvotra.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SyItemInputStream extends SyInputStream {
    public SyItemInputStream(String name) throws FileNotFoundException {
        super(name);
    }

    // 更換Int順序
    public static final int swabInt(int v) {
        // Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
        return (v >>> 24) | (v << 24) |
                ((v << 8) & 0x00FF0000) | ((v >> 8) & 0x0000FF00);
    }

    boolean readSyItem(SyItem des, int nReadType)
            throws IOException {
        boolean success = false;

        try {
            des.mID = readFixedString(256 / 2);
            // An empty ID marks the end of the records; mPosition is taken right after the header,
            // where leaf bytes start.
            if (des.mID != null && des.mID.length() != 0) {
                des.mHdSize = readInt();
                des.mFlag = readInt();
                des.mItem = readInt();
                des.mValue = readInt();
                des.mSize = readInt();
                des.mPosition = getFilePointer();
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        }

        if (SyItem.isValidate(des)) {
            if (!SyItem.isNode(des)) {
                // A leaf claiming more bytes than remain in the file ends reading; nodes carry no
                // bytes to skip or read.
                if (des.mSize > new File(mFileName).length() - des.mPosition) {
                    return success;
                }
                // BT_HEAD_ONLY wins over the other bits; otherwise data is kept for BT_ALL, for a
                // matching type under BT_DATA_INCLUDE, or for a non-matching type under
                // BT_DATA_EXCLUDE.
                if ((nReadType & SyBook.BT_HEAD_ONLY) != 0) {
                    skipBytes(des.mSize);
                } else if ((nReadType & SyBook.BT_ALL) != 0 ||
                        (((nReadType & SyBook.BT_DATA_INCLUDE) != 0) &&
                                SyItem.isType(des, nReadType)) ||
                        (((nReadType & SyBook.BT_DATA_EXCLUDE) != 0) &&
                                !SyItem.isType(des, nReadType))) {
                    des.mLeafData = new byte[des.mSize];
                    read(des.mLeafData);
                } else {
                    skipBytes(des.mSize);
                }
            }
            success = true;
        }

        return success;
    }
}
