package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SyInputStream extends RandomAccessFile {
    // SyBook opens its own item reader on the same file, so the name is kept.
    final String mFileName;
    // The header is ASCII and the item tree UTF-16LE; each reader sets its own before reading.
    private String mCharsetName = "US-ASCII";

    public SyInputStream(String name) throws FileNotFoundException {
        super(name, "r");
        mFileName = name;
    }

    public void setCharsetName(String charsetName) {
        mCharsetName = charsetName;
    }

    // Fixed-size fields are NUL-padded, so the text ends at the first NUL character.
    public String readFixedString(int n) throws IOException {
        byte[] data = new byte[n];
        // A short read means the end of the file; the empty string ends the item tree cleanly.
        if (read(data) < n) {
            return "";
        }
        String text = new String(data, mCharsetName);
        int pos = text.indexOf('\0');
        return (pos < 0) ? text : text.substring(0, pos);
    }

    // The title is wide text whatever charset the header is read with, so a Chinese title
    // survives the ASCII header.
    public String readFixedWideString(int n) throws IOException {
        byte[] data = new byte[n];
        readFully(data);
        String text = new String(data, "UTF-16LE");
        int pos = text.indexOf('\0');
        return (pos < 0) ? text : text.substring(0, pos);
    }

    public int readDigit(int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            int c = readUnsignedByte();
            // An IOException is what the header reader catches; a NumberFormatException would
            // escape it.
            if (c < '0' || c > '9') {
                throw new IOException("Not a digit: " + c);
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
