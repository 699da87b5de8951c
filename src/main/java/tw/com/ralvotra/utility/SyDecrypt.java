/*
 * XOR-decodes leaf bytes in place according to an encryption mode.
 */
package tw.com.ralvotra.utility;

public class SyDecrypt {
    public static void decrypt(int nEncMode, byte[] pMem) {
        char pStr[] = "DECRYPT_KEY_PLACEHOLDER".toCharArray();
        int bufLen = pMem.length;
        int nKeyLength = new String(pStr).length();

        // Modes 1 and 3 flip the top bit of each byte, and modes 2 and 4 XOR byte k with key
        // character k mod key length; any other mode changes nothing.
        if ((1 == nEncMode) || (3 == nEncMode)) // no key
        {
            for (int k = 0; k < bufLen; k++) {
                pMem[k] ^= 0x80;
            }
        } else if ((2 == nEncMode) || (4 == nEncMode)) // with key
        {
            for (int k = 0; k < bufLen; k++) {
                pMem[k] ^= pStr[k % nKeyLength];
            }

        }
    } // decrypt();

    private SyDecrypt() { /*do not instance*/ }
}
