/*
 * Opens one encrypted book file through a single shared instance and exposes its item tree for
 * navigation and on-demand reading. openSydFile reads the header, loads the word book tree from
 * the header's data position, decrypts the STYLES and FRMTBL leaves right away, and keeps the
 * NDIMG node for later image lookups. Every later lookup walks that tree from its root. Chapters
 * are the root's node-type children other than NDIMG. Leaves below them carry text that is read
 * from the open stream, decrypted and cached on the item only when asked for. Methods that check
 * the open flag return null, false or -1 until a file is open, and closeSydFile drops the tree and
 * closes the stream.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds at most one open book at a time, because opening another closes the current one first; all
 * stream reads go through the single mInputStream field.
 */
public class SydWrapper {
    // SydWrapper singleton
    private static SydWrapper _sharedInstance = new SydWrapper();

    // Static frequenly used internal tags
    public final static String TAG_TINFO = "TINFO";
    /**
     * In this class's own tree walks, tag and item IDs are compared with compareToIgnoreCase, so
     * case in the file does not matter there.
     */
    public final static String TAG_STYLES = "STYLES";
    /**
     * NDIMG is also the only node-type root child left out of the chapter names and chapter
     * indices below.
     */
    public final static String TAG_NDIMG = "NDIMG";
    public final static String TAG_FRMTBL = "FRMTBL";
    /**
     * The low four bits select a read mode for SyWordBook.load; openSydFile passes RWF_TYPE_ALL,
     * which is zero, so the head-only and data-only bits are both clear.
     */
    public final static int RWF_TYPE_MASK = 0x0000000F;
    public final static int RWF_TYPE_ALL = 0;
    public final static int RWF_TYPE_HEAD_ONLY = (1 << 0);
    public final static int RWF_TYPE_DATA_ONLY = (1 << 1);

    // instance resources
    private SyInputStream mInputStream = null;
    /**
     * Set only after the whole load succeeds, so the guarded lookups keep returning null while
     * openSydFile is still building the tree.
     */
    private boolean mIsSydOpened = false;
    /**
     * Root of all item data; every lookup and leaf read below dereferences it.
     */
    private SyWordBook<SyItem> mWordBook = null;
    private SyTreeNode<SyItem> mCssStylesNode = null;
    private SyTreeNode<SyItem> mImageNode = null;
    private SyTreeNode<SyItem> mFrameTableNode = null;
    /**
     * Decoded from the FRMTBL leaf at open time; null when no file is open or the book has no
     * FRMTBL leaf.
     */
    private int[] mFrameTableArray = null;
    /**
     * Kept so that getBookID and getCorrespondingMP3Filename can derive names from the path of the
     * open book.
     */
    private String mSydFilename = null;

    // getters
    public static SydWrapper getSharedInstance() {
        // The instance is created when the class loads, so this never returns null.
        return SydWrapper._sharedInstance;
    }
    public boolean isSydOpened() {
        return this.mIsSydOpened;
    }

    public SyWordBook<SyItem> getWordBook() {
        return this.mWordBook;
    }

    // ***************************************** Public Methods *****************************************
    /**
     * Open Syd file (initialize module)
     * @return true if it succeeds, otherwise, false is returned.
     */
    public boolean openSydFile(final String sydFilename) {
        if(sydFilename == null) {
            return false;
        }
        // Any previous book is closed before anything is read, so a failed open leaves no earlier
        // book in place.
        if(this.mIsSydOpened == true) {
            this.closeSydFile();
        }

        boolean bRet = false;

        try {
            // A missing file throws FileNotFoundException, which is caught below and leaves bRet
            // false.
            this.mInputStream = new SyInputStream(sydFilename);

            MebookHeader header = new MebookHeader();
            try {
                // The header is read from offset zero and supplies the encoding mode for the book
                // and the position where the tree data starts.
                header.load(this.mInputStream, 0L);

                // The anonymous subclass tells the generic book how to create a fresh SyItem for
                // each entry it reads.
                SyWordBook<SyItem> wordBook = new SyWordBook<SyItem>(header.mEncodeMode) {
                    @Override
                    public SyItem getT() {
                        return new SyItem();
                    }
                };

                // The tree is loaded in full (RWF_TYPE_ALL) from the header's data position; on
                // false, none of the tag lookups below run.
                bRet = wordBook.load(this.mInputStream, header.mDataPosition, RWF_TYPE_ALL);
                if(bRet == true) {
                    // Assigned before the tag lookups because they, and every later call, read
                    // through this field.
                    this.mWordBook = wordBook;//! Many other operations are using this mWordBook

                    //> STYLES
                    this.mCssStylesNode = this.mWordBook.findNode(TAG_STYLES, SyBook.FIND_LEAF);
                    if(this.mCssStylesNode != null) {
                        SyItem nodeItem = this.mCssStylesNode.getData();
                        byte[] pData = this.mWordBook.getLeafData(nodeItem, this.mInputStream);
                        SyDecrypt.decrypt(this.mWordBook.mEncMode, pData);
                        // A trailing NUL character (two zero bytes, UTF-16LE) in the style data
                        // is replaced by a space, so the decoded text does not end in a NUL.
                        if(pData.length >= 2 && pData[pData.length - 2] == 0 && pData[pData.length - 1] == 0) {
                            pData[pData.length - 2] = ' ';
                        }
                        nodeItem.mLeafData = pData;
                    }

                    //> NDIMG
                    this.mImageNode = this.mWordBook.findNode(TAG_NDIMG, SyBook.FIND_NODE);

                    //> FRMTBL
                    this.mFrameTableNode = this.mWordBook.findNode(TAG_FRMTBL, SyBook.FIND_LEAF);
                    if(this.mFrameTableNode != null) {
                        SyItem nodeItem = this.mFrameTableNode.getData();
                        byte[] pData = this.mWordBook.getLeafData(nodeItem, this.mInputStream);
                        SyDecrypt.decrypt(this.mWordBook.mEncMode, pData);
                        nodeItem.mLeafData = pData;

                        // little-endian 32-bit entries
                        int nCount = nodeItem.mItem >> 2;
                        int nDataCount = (pData != null) ? (pData.length >> 2) : 0;
                        if(nCount > nDataCount) {
                            nCount = nDataCount;
                        }
                        if(nCount < 0) {
                            nCount = 0;
                        }
                        this.mFrameTableArray = new int[nCount]; 
                        for(int i = 0; i < nCount; i++) {
                            // Each entry is built low byte first, so bytes 01 02 00 00 give
                            // 0x00000201, which is 513; masking with 0xFF keeps bytes above 0x7F
                            // from sign-extending.
                            int nPos = (i << 2);
                            int a1 = pData[nPos] & 0x000000FF;
                            int a2 = pData[nPos + 1] & 0x000000FF;
                            int a3 = pData[nPos + 2] & 0x000000FF;
                            int a4 = pData[nPos + 3] & 0x000000FF;
                            this.mFrameTableArray[i] = (a4 << 24) | (a3 << 16) | (a2 << 8) | a1; 
                        }
                    }//::FRMTBL
                }//::wordBook load success
            } catch (MebookException e) {
                // A header or book format error ends the open here with false, and the open flag
                // and file name stay unset.
                e.printStackTrace();
                return false;
            }

        } catch (FileNotFoundException e) {
            // A missing file is only logged; bRet is still false, so the cleanup branch below
            // runs.
            e.printStackTrace();
        }
        if(bRet == true) {
            this.mIsSydOpened = true;
            // The name is stored only on success, so the name-derived helpers return null after a
            // failed open.
            this.mSydFilename = new String(sydFilename);
        }
        else {
            // A failed load closes the stream it opened.
            this.closeSydFile();
        }

        return bRet;
    }
    public void closeSydFile() {
        // Can be called when nothing is open, since each field is simply cleared and the stream is
        // closed only if present.
        this.mIsSydOpened = false;

        this.mSydFilename = null;

        this.mWordBook = null;
        // The book's picture node and frame table go with it, so neither outlives the close.
        this.mImageNode = null;
        this.mFrameTableArray = null;

        if(this.mInputStream != null) {
            try {
                this.mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }//try-catch
            // The field is cleared even when close threw, so a second call does not try to close
            // the stream again.
            this.mInputStream = null;
        }
    }
    public String getSydFilename() {
        return this.mSydFilename;
    }

    /**
     * Get Book ID that was contained within loaded filename. The data is extracted by all characters between last '.' and last '/'
     * For example: sydfilename is 'sdcard/MEBOOKPptx/5/abc.syd', the 'abc' portion will be returned by this function
     * @return
     */
    public String getBookID() {
        String bookID = null;
        if(this.mSydFilename != null) {
            // The last dot and the last slash bound the ID; e.g. "books/x.y.syd" gives posDot 9
            // and posSlash 5, so substring(6, 9) is "x.y". With no slash, posSlash is -1 and the
            // ID starts at index 0.
            int posDot = this.mSydFilename.lastIndexOf(".");
            int posSlash = this.mSydFilename.lastIndexOf("/");
            bookID = this.mSydFilename.substring(posSlash + 1, posDot);
        }
        return bookID;
    }
    /**
     * Get corresponding MP3 file name.
     * For example: sydfilename is 'sdcard/MEBOOKPptx/5/abc.syd', then 'sdcard/MEBOOKPptx/5/abc.mp3' will be returned.
     * @return
     */
    public String getCorrespondingMP3Filename() {
        String mp3Filename = null;
        if(this.mSydFilename != null) {
            // Everything after the last dot is replaced, so "x.y.syd" becomes "x.y.mp3".
            int posDot = this.mSydFilename.lastIndexOf(".");
            String filenameWithoutExt = this.mSydFilename.substring(0, posDot);
            mp3Filename= filenameWithoutExt + ".mp3";
        }
        return mp3Filename;
    }

    /**
     * () Get the associated int-array for frame table of this page/chapter.
     * () The returned int array is unmodifiable.
     * @return
     */
    public int[] getFrameTableArray() {
        if(this.mIsSydOpened == false) {
            return null;
        }
        // The field itself is returned, not a copy.
        return this.mFrameTableArray;
    }

    /**
     * () Get the NSD format data of internal tag 'STYES', which may contains CSS style desc.
     * () The existence of STYLES data is optional which means the returned data depends on file content.)
     * @return
     */
    public String getCssStyleData() {
        // This checks the STYLES node rather than the open flag; it is null when open found no
        // STYLES leaf.
        if(this.mCssStylesNode == null) {
            return null;
        }

        String cssStyles = null;
        try {
            SyItem nodeItem = this.mCssStylesNode.getData();
            // Bytes are decoded two per code unit as UTF-16LE, the same layout the open step
            // assumed when it replaced the trailing NUL.
            cssStyles = new String(nodeItem.mLeafData, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cssStyles;
    }

    public Bitmap getPictureImage(String fileName) {

        Bitmap bitmapImage = null;
        // mImageNode is null when the book has no NDIMG node and after closeSydFile, so this check
        // also keeps the method from running on a closed book.
        if(this.mImageNode == null) {
            return null;
        }

        // The picture is searched for among the leaves of the NDIMG node by file name.
        SyTreeNode<SyItem> imageNode = mWordBook.findNode(this.mImageNode, fileName, SyBook.FIND_LEAF);
        if(imageNode != null) {
            SyItem nodeItem = imageNode.getData();
            byte[] pData = null;
            // Image bytes are read from the stream and decrypted only when the item has no cached
            // (already plain) data, and the decrypted bytes are not stored on the item, so each
            // such call reads the file again.
            if(nodeItem.mLeafData == null) {
                pData = mWordBook.getLeafData(nodeItem, this.mInputStream);
                SyDecrypt.decrypt(mWordBook.mEncMode, pData);
            }
            else {
                pData = nodeItem.mLeafData;
            }
            if(pData != null) {
                // The length is the smaller of the item's recorded size and the bytes read, and
                // never below zero; e.g. mSize 5000 with 4096 bytes read decodes 4096.
                // decodeByteArray returns null for data it cannot decode.
                int nLength = Math.max(0, Math.min(nodeItem.mSize, pData.length));
                bitmapImage = BitmapFactory.decodeByteArray(pData, 0, nLength);
            }
        }

        return bitmapImage;
    }

    /**
     * Lists the IDs of chapters in tree order. For root children [STYLES leaf, A node, NDIMG node,
     * B node], the result is [A, B].
     */
    public ArrayList<String> getArrayOfChapterNames() {
        if(this.mIsSydOpened == false) {
            return null;
        }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if(rootNode == null) {
            return null;
        }

        ArrayList<String> arrayOfChapterNames = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChapters = rootNode.getChildren();
        // The same NDIMG skip appears in findChapterNodeWithIndex and getChapterIndex, so
        // positions in this list match the indices those methods use.
        String exceptionId = TAG_NDIMG; //exception case
        for(SyTreeNode<SyItem> node : listOfChapters) {
            SyItem item = node.getData();
            if(SyItem.isNode(item) == true) {
                if(item.mID.compareToIgnoreCase(exceptionId) != 0) {
                    arrayOfChapterNames.add(item.mID);  //id is ascii-string
                }
            }
        }
        // An empty result becomes null, so callers must test for null rather than for an empty
        // list.
        if(arrayOfChapterNames.size() == 0) {
            return null;
        }
        else {
            return arrayOfChapterNames;
        }
    }

    /**
     * Looks up the chapter at the given index, finds its TINFO leaf, loads and caches that leaf's
     * bytes, and decodes them as UTF-16LE; any missing step yields null.
     */
    public String getChapterInfoData(int chapterIndex) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        String chapterInfoData = null;

        SyTreeNode<SyItem> chapterNode = findChapterNodeWithIndex(chapterIndex);
        if(chapterNode != null) {
            SyTreeNode<SyItem> curNode = findChildLeaf(TAG_TINFO, chapterNode);
            // loadLeafData caches the decrypted bytes on the item, so TINFO stays in memory until
            // the chapter data is freed.
            if(curNode != null && loadLeafData(curNode) == true) {
                byte[] pData = getLeafData(curNode);
                try {
                    chapterInfoData = new String(pData, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return chapterInfoData;
    }

    /**
     * Searches only the direct children of the parent. Nested nodes are skipped, not searched, and
     * the first leaf whose ID matches wins.
     */
    public SyTreeNode<SyItem> findChildLeaf(String tagName, SyTreeNode<SyItem> parentNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(parentNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }
            if(nodeItem.mID.compareToIgnoreCase(tagName) == 0) {
                return child;
            }
        }

        return null;
    }

    /**
     * Unlike the index-based lookups, this one does not exclude NDIMG, so a name that matches it
     * returns the image node.
     */
    public SyTreeNode<SyItem> findChapterNode(String name) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        /* validation checking is avoided for efficiency */
        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if(rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> listOfChapters = rootNode.getChildren();
            for(SyTreeNode<SyItem> chapterNode: listOfChapters) {
                SyItem nodeItem = chapterNode.getData();
                if(SyItem.isNode(nodeItem) == true) {
                    if(nodeItem.mID.compareToIgnoreCase(name) == 0) {
                        return chapterNode;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Counts only node-type children other than NDIMG. With root children [STYLES leaf, A, NDIMG,
     * B], index 1 returns B and index 2 returns null.
     */
    public SyTreeNode<SyItem> findChapterNodeWithIndex(int nChapterIndex) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        /* validation checking is avoided for efficiency */
        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if(rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> listOfChapters = rootNode.getChildren();

            int index = 0;
            String exceptionId = TAG_NDIMG; //exception case
            for(SyTreeNode<SyItem> chapterNode : listOfChapters) {
                SyItem nodeItem = chapterNode.getData();
                if(SyItem.isNode(nodeItem) == true) {
                    if(nodeItem.mID.compareToIgnoreCase(exceptionId) != 0) {//exception case
                        if(index == nChapterIndex) {
                            return chapterNode;
                        }
                        index++;
                    }
                }
            }
        }

        return null;
    }//::findChapterNodeWithIndex(int nChapterIndex)

    /**
     * Returns -1 when no file is open, when no chapter matches, or when the name is NDIMG, because
     * that node is never compared against the name.
     */
    public int getChapterIndex(String name) {
        if(this.mIsSydOpened == false) {
            return -1;
        }

        /* validation checking is avoided for efficiency */
        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if(rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> listOfChapters = rootNode.getChildren();

            int index = 0;//current index

            String exceptionId = TAG_NDIMG; //exception case
            for(SyTreeNode<SyItem> chapterNode: listOfChapters) {
                SyItem nodeItem = chapterNode.getData();
                if(SyItem.isNode(nodeItem) == true) {

                    if(nodeItem.mID.compareToIgnoreCase(exceptionId) != 0) //exception case
                    {
                        if(nodeItem.mID.compareToIgnoreCase(name) == 0) {
                            return index;
                        }
                        index++;
                    }
                }
            }
        }

        return -1;
    }

    /*-----------------------------------*/

    /**
     * (node) Load all data under this chapter/page node, including sub-sub-level leaves.
     * (init) This data is the display/renderring-data which should be loaded after chapter node is selected.
     * @param chapterNode
     * @return
     */
    public boolean loadChapterData(SyTreeNode<SyItem> chapterNode) {
        // Adds only the open-flag check to loadAllDataUnderNode.
        if(this.mIsSydOpened == false || chapterNode == null) {
            return false;
        }

        return loadAllDataUnderNode(chapterNode);//return
    }

    /**
     * (node) Load all data under this node, including sub-sub-level leaves.
     * @param node
     * @return
     */
    public boolean loadAllDataUnderNode(SyTreeNode<SyItem> node) {
        // This method does not check the open flag itself. It walks depth-first, loading each
        // leaf, and returns true for any non-null node even if some leaf loads fail.
        if(node == null)
            return false;

        ArrayList<SyTreeNode<SyItem>> listOfChildNodes  = node.getChildren();

        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                loadAllDataUnderNode(childNode);//recursively
            }
            else {
                loadLeafData(childNode);
            }
        }

        return true;
    }//::loadAllDataUnderNode

    /**
     * (leaf) Load data (SyItem) under this leaf node.
     * @param leaf
     * @return
     */
    public boolean loadLeafData(SyTreeNode<SyItem> leaf) {
        // The do-while(false) serves as a block that break can leave early, so there is one return
        // point.
        boolean bRet = false;
        if(leaf == null)
            return bRet;

        do
        {
            SyItem item = leaf.getData();
            // Nodes carry no leaf data, so they report false.
            if(SyItem.isNode(item) == true) {
                break;
            }

            // Bytes already cached are reused without reading the stream again, and the call
            // reports success.
            if(item.mLeafData != null) {
                bRet = true;
                break;
            }

            // The bytes are read from the open stream, decrypted in place, and cached on the item
            // for later getLeafData and getTopicData calls.
            byte[] pData = this.mWordBook.getLeafData(item, this.mInputStream);
            SyDecrypt.decrypt(this.mWordBook.mEncMode, pData);
            item.mLeafData = pData;
            bRet = true;

        } while(false);

        return bRet;
    }//::loadLeafData

    /**
     * (leaf) Get the actual leaf-data, which contains the decoded string byty-stream.
     * @param leaf
     * @return
     */
    public byte[] getLeafData(SyTreeNode<SyItem> leaf) {
        // Returns only the cached bytes and does no I/O, so it is null until loadLeafData or a
        // chapter load has run on that leaf.
        byte[] pData = null;

        do
        {
            if(leaf == null)
                break;

            SyItem item = leaf.getData();
            if(SyItem.isNode(item) == true)
                break;
            pData = item.mLeafData;

        } while(false);

        return pData;
    }

    /**
     * (node) Free data (SyItem) under all leaf-nodes which belong to this chapter-node (including sub-sub-level leaves).
     * @param chapterNode
     * @return
     */
    public boolean freeChapterData(SyTreeNode<SyItem> chapterNode) {
        // Adds only the open-flag check to freeAllDataUnderNode.
        if(this.mIsSydOpened == false || chapterNode == null) {
            return false;
        }

        return freeAllDataUnderNode(chapterNode);
    }
    
    /**
     * (node) Free all data (SyItem) under this node
     * @param node
     * @return
     */
    public boolean freeAllDataUnderNode(SyTreeNode<SyItem> node) {
        // Clears the cached bytes of every leaf below the node, recursing through nested nodes; it
        // always returns true for a non-null node.
        if(node == null) {
            return false;
        }

        ArrayList<SyTreeNode<SyItem>> listOfChildNodes  = node.getChildren();

        for(SyTreeNode<SyItem> childNode: listOfChildNodes) {
            SyItem nodeItem = childNode.getData();
            if(SyItem.isNode(nodeItem) == true) {
                freeAllDataUnderNode(childNode);//recursively
            }
            else {
                // With the bytes dropped, the next loadLeafData call reads and decrypts this leaf
                // from the stream again.
                nodeItem.mLeafData = null;
            }
        }
        return true;
    }

    /**
     * (node) Load all actual topic-data (SyItem) under this node, including sub-sub-level data.
     * @param node
     * @return
     */
    public boolean loadTopicData(SyTreeNode<SyItem> node) {
        if(this.mIsSydOpened == false || node == null) {
            return false;
        }

        // Has the same checks and effect as loadChapterData.
        return this.loadAllDataUnderNode(node);
    }

    /**
     * (leaf) Load the actual topic-data (SyItem) under this leaf-node.
     * (ex.1) textData = getTopicData(courseNode);
     * (ex,2) textData = getTopicData(findChapterNode("chapter_name"));
     * @param leafTopic
     * @return
     */
    public String getTopicData(SyTreeNode<SyItem> leafTopic) {
        if(this.mIsSydOpened == false || leafTopic == null) {
            return null;
        }
        String topicData = null;

        SyItem item = leafTopic.getData();
        // A node has no text of its own, so null is returned rather than loading its children.
        if(SyItem.isNode(item) == true) {
            return null;
        }

        // The leaf is loaded on demand, and the bytes stay cached on the item after decoding until
        // freed.
        if(item.mLeafData == null) {
            if(loadLeafData(leafTopic) == false) {
                return null;
            }
        }

        try {
            topicData = new String(item.mLeafData, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return topicData;
    }
    /*-----------------------------------*/


    /**
     * @param chapterNode
     * @return
     */
    public ArrayList<String> getArrayOfStudyGoals(SyTreeNode<SyItem> chapterNode) {
        // Collects the IDs of the chapter's direct leaf children except TINFO, in tree order;
        // nested nodes are skipped, and an empty result becomes null.
        if(this.mIsSydOpened == false || chapterNode == null) {
            return null;
        }

        ArrayList<String> arrayOfStudyGoals = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChildNodes  = chapterNode.getChildren();
        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                continue;
            }

            if(item.mID.compareToIgnoreCase(TAG_TINFO) != 0) {
                arrayOfStudyGoals.add(item.mID);
            }
        }

        if(arrayOfStudyGoals.size() == 0) {
            return null;
        }
        else {
            return arrayOfStudyGoals;
        }
    }

    /**
     * Returns the first direct leaf child whose ID matches goalName without regard to case; nested
     * nodes are never matched.
     */
    public SyTreeNode<SyItem> findStudyGoal(String goalName, SyTreeNode<SyItem> chapterNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(chapterNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = chapterNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }

            if(nodeItem.mID.compareToIgnoreCase(goalName) == 0) {
                return child;
            }
        }

        return null;
    }
    
    /*-----------------------------------*/
    public ArrayList<String> getArrayOfVocs(SyTreeNode<SyItem> studyGoalNode) {
        // Collects the IDs of all direct leaf children in tree order with no exclusions; an empty
        // result becomes null.
        if(this.mIsSydOpened == false || studyGoalNode == null) {
            return null;
        }

        ArrayList<String> arrayOfVocs = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChildNodes  = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                continue;
            }

            arrayOfVocs.add(item.mID);
        }

        if(arrayOfVocs.size() == 0) {
            return null;
        }
        else {
            return arrayOfVocs;
        }
    }

    /**
     * Returns the first direct node-type child whose ID is "voc" without regard to case, or null.
     */
    public SyTreeNode<SyItem> findVocNode(SyTreeNode<SyItem> studyGoalNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(studyGoalNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                if(nodeItem.mID.compareToIgnoreCase("voc") == 0) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Searches only the direct leaf children of vocNode for a case-insensitive ID match; the first
     * match wins.
     */
    public SyTreeNode<SyItem> findVocLeaf(String vocName, SyTreeNode<SyItem> vocNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(vocNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = vocNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }

            if(nodeItem.mID.compareToIgnoreCase(vocName) == 0) {
                return child;
            }
        }

        return null;
    }
    
    /*-----------------------------------*/
    public ArrayList<String> getArrayOfConversations(SyTreeNode<SyItem> studyGoalNode) {
        // Uses the same collection rule as getArrayOfVocs: all direct leaf IDs, with an empty
        // result returned as null.
        if(this.mIsSydOpened == false || studyGoalNode == null) {
            return null;
        }

        ArrayList<String> arrayOfConversations = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChildNodes = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                continue;
            }

            arrayOfConversations.add(item.mID);
        }

        if(arrayOfConversations.size() == 0) {
            return null;
        }
        else {
            return arrayOfConversations;
        }
    }

    /**
     * Returns the first direct node-type child whose ID is "dialogue" without regard to case, or
     * null.
     */
    public SyTreeNode<SyItem> findConversationNode(SyTreeNode<SyItem> studyGoalNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(studyGoalNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                if(nodeItem.mID.compareToIgnoreCase("dialogue") == 0) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first direct leaf child of conversationNode whose ID matches conversationName
     * without regard to case.
     */
    public SyTreeNode<SyItem> findConversationLeaf(String conversationName, SyTreeNode<SyItem> conversationNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(conversationNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = conversationNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }

            if(nodeItem.mID.compareToIgnoreCase(conversationName) == 0) {
                return child;
            }
        }

        return null;
    }
    
    /*-----------------------------------*/
    public ArrayList<String> getArrayOfShortTalks(SyTreeNode<SyItem> studyGoalNode) {
        // Collects every direct leaf ID in tree order; nested nodes are skipped, and an empty
        // result becomes null.
        if(this.mIsSydOpened == false || studyGoalNode == null) {
            return null;
        }

        ArrayList<String> arrayOfShortTalks = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChildNodes = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                continue;
            }

            arrayOfShortTalks.add(item.mID);
        }

        if(arrayOfShortTalks.size() == 0) {
            return null;
        }
        else {
            return arrayOfShortTalks;
        }
    }

    /**
     * Returns the first direct node-type child whose ID is "shorttalk" without regard to case, or
     * null.
     */
    public SyTreeNode<SyItem> findShortTalkNode(SyTreeNode<SyItem> studyGoalNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(studyGoalNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                if(nodeItem.mID.compareToIgnoreCase("shorttalk") == 0) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first direct leaf child of shortTalkNode whose ID matches shortTalkName without
     * regard to case.
     */
    public SyTreeNode<SyItem> findShortTalkLeaf(String shortTalkName, SyTreeNode<SyItem> shortTalkNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(shortTalkNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = shortTalkNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }

            if(nodeItem.mID.compareToIgnoreCase(shortTalkName) == 0) {
                return child;
            }
        }

        return null;
    }
    
    /*-----------------------------------*/
    public ArrayList<String> getArrayOfExplains(SyTreeNode<SyItem> studyGoalNode) {
        // Collects every direct leaf ID in tree order; nested nodes are skipped, and an empty
        // result becomes null.
        if(this.mIsSydOpened == false || studyGoalNode == null) {
            return null;
        }

        ArrayList<String> arrayOfExplains = new ArrayList<String>();
        ArrayList<SyTreeNode<SyItem>> listOfChildNodes = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> childNode : listOfChildNodes) {
            SyItem item = childNode.getData();
            if(SyItem.isNode(item) == true) {
                continue;
            }

            arrayOfExplains.add(item.mID);
        }

        if(arrayOfExplains.size() == 0) {
            return null;
        }
        else {
            return arrayOfExplains;
        }
    }

    /**
     * Returns the first direct node-type child whose ID is "setsumei" without regard to case, or
     * null.
     */
    public SyTreeNode<SyItem> findExplainNode(SyTreeNode<SyItem> studyGoalNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(studyGoalNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = studyGoalNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                if(nodeItem.mID.compareToIgnoreCase("setsumei") == 0) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first direct leaf child of explainNode whose ID matches explainName without
     * regard to case.
     */
    public SyTreeNode<SyItem> findExplainLeaf(String explainName, SyTreeNode<SyItem> explainNode) {
        if(this.mIsSydOpened == false) {
            return null;
        }

        if(explainNode == null) {
            return null;
        }

        ArrayList<SyTreeNode<SyItem>> children = explainNode.getChildren();
        for(SyTreeNode<SyItem> child : children) {
            SyItem nodeItem = child.getData();
            if(SyItem.isNode(nodeItem) == true) {
                continue;
            }

            if(nodeItem.mID.compareToIgnoreCase(explainName) == 0) {
                return child;
            }
        }

        return null;
    }

}//::SydWrapper
