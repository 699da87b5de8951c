/*
 * Turns a raw device-independent bitmap (info header, optional palette, pixels) into a complete
 * BMP file. It prefixes the 14-byte file header, reading the bit depth and used-colour count out
 * of the DIB to work out where pixel data begins.
 */
package tw.com.ralvotra.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BMPGenerator {
	// 用於將32位的int變數從small-endian方式變成big-endian，或者逆過來
	static final int swapEndian(int value)
	{
		// Reverses the four bytes so that DataOutputStream, which writes big-endian, puts a
		// little-endian value on disk; e.g. 0x00000436 is written as 36 04 00 00.
		int b1 = (value >> 0) & 0xff;
		int b2 = (value >> 8) & 0xff;
		int b3 = (value >> 16) & 0xff;
		int b4 = (value >> 24) & 0xff;

		return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}
	
	// BMP位元圖檔頭長度為 14 bytes
	final static int BITMAP_FILE_HEADER_SIZE = 14;
	// BMP的Info頭長度為 40 bytes
	final static int BITMAP_INFO_HEADER_SIZE = 40;

	// 將所給資料加上BMP檔頭後回傳
	public static byte[] encodeBMP(byte[] dib) throws IOException {
		int sizeOfBMP = BITMAP_FILE_HEADER_SIZE + dib.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(sizeOfBMP);
		DataOutputStream dout = new DataOutputStream(bytes);

		// BMP檔頭開始
		dout.writeByte('B');
		dout.writeByte('M');
		dout.writeInt(swapEndian(sizeOfBMP));
		dout.writeInt(0); // reserved
		// BMP檔頭結束

		ByteArrayInputStream bi = new ByteArrayInputStream(dib);
		// Offset 14 of the info header holds the 2-byte bit count; skipping 16 more after reading
		// it lands on the 4-byte used-colour count at offset 32, both little-endian.
		bi.skip(14);
		int lowByte = bi.read()&0xFF;
		int highByte = bi.read()&0xFF;
		int biBitCount = (highByte<<8)|(lowByte<<0);
		bi.skip(16);
		lowByte = bi.read()&0xFF;
		highByte = bi.read()&0xFF;
		int thirdByte = bi.read()&0xFF;
		int fourthByte = bi.read()&0xFF;
		bi.close();
		int biClrUsed = (fourthByte<<24) |(thirdByte<<16)|(highByte<<8)| (lowByte<<0);
		int noOfColor = 0;
		// Palette entries are the used-colour count if set, else 2^bits for depths up to 8, else
		// none; an 8-bit DIB with count 0 gives a pixel offset of 14+40+256*4 = 1078, a 24-bit one
		// 54.
		if(biClrUsed > 0) 
		{
			noOfColor = biClrUsed;
		}else
		{
			if(biBitCount > 8)
				noOfColor = 0;
			else
				noOfColor = 1<<biBitCount;
		}
		dout.writeInt(swapEndian(BITMAP_FILE_HEADER_SIZE+BITMAP_INFO_HEADER_SIZE+ noOfColor*4));
		dout.write(dib, 0, dib.length);

		byte[] out = bytes.toByteArray();
		bytes.close();

		// The header writes total 14 bytes, so the output must be exactly 14 plus the DIB length.
		if (out.length != sizeOfBMP) throw new RuntimeException("bad math");

		return out;
	}

	private BMPGenerator() { } // do not instance
}
