/*
 * Abstract base for book data sources: it holds the encryption mode and the data-type constants
 * callers pass to getData. The load overloads and the stream getData report failure (false or
 * null) until a subclass overrides them.
 */
package tw.com.ralvotra.utility;

public abstract class MebookData {
    public final static int DATA_UNKNOW = 0;
    public final static int DATA_TXT = 1;
    public final static int DATA_IMG = 2;
    public final static int IMG_COUNT = 3;

    public final static String ARTICLE = "ARTICLE";
    public final static String FRAME_TABLE = "FRMTBL";
    /**
     * Read by SyBook to decide whether leaf bytes are decrypted.
     */
    public int mEncMode;

    public MebookData(int encMode){
        mEncMode = encMode;
    }

    // getData()是給使用者來取得各項資料用的
    // 例如 :
    // ARTICLE => 文字資料
    // DATA_IMG => 影像資料,需給它影像編號
    // IMG_COUNT => 若給它 IMG_COUNT，表示要求要有多少張影像
    public abstract SyItem getData(String strID, int dataType) throws MebookException;

    public boolean load(String strFileName, long iPos, int iSize) {
        return false;
    }

    public SyItem getData(String strID, int mode, SyInputStream is) throws MebookException {
        return null;
    }

    public boolean load(SyInputStream is, long position, int size) {
        return false;
    }
}
