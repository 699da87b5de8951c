/*
 * Loads a book's record tree from a file and serves image data and image counts from it. load
 * reads headers only through buildTree, which nests each record under the innermost open node
 * using a stack of remaining child counts. Leaf bytes stay in the file, and getLeafData reads them
 * later from each item's mPosition and mSize. getData finds the image folder (NDIMG, else NDPIC)
 * among the root's children and caches it in mImgRoot. It then finds the leaf by ID, decrypts
 * modes 1 and 2, and adds a BMP file header to DIB data. load must run first, since lookups start
 * at mRoot.
 */
package tw.com.ralvotra.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class SyBook<T> extends MebookData {
    /**
     * Read-type bits for readSyItem; BT_HEAD_ONLY skips leaf bytes, the others choose which leaf
     * bytes to keep.
     */
    final static int BT_ALL = 256;
    final static int BT_HEAD_ONLY = 512;
    final static int BT_DATA_INCLUDE = 1024;
    final static int BT_DATA_EXCLUDE = 2048;
    /**
     * Bit flags for findNode: match node children, match leaf children, and descend into node
     * children.
     */
    final static int FIND_NODE = 1;
    final static int FIND_LEAF = 2;
    final static int FIND_ALL = 4;

    SyTreeNode<T> mImgRoot = null;
    private SyTreeNode<T> mRoot;
    private String mBookFileName;

    /**
     * Supplies the object each record is read into; buildTree casts it to SyItem and keeps it as
     * that node's data, so each call needs its own instance.
     */
    protected abstract T getT();

    public SyBook(int encMode){
        super(encMode);
    }
    final static String T_NODE_IMG = "NDIMG";
    final static String T_NODE_PIC = "NDPIC";

    @Override
    public SyItem getData(String strID, int dataType, SyInputStream stream) throws MebookException {
        if (DATA_TXT == dataType && strID.compareTo(ARTICLE) == 0) {
            throw new MebookException();
        }

        SyItem de = null;
        if (DATA_IMG == dataType) {
            // Same lookup as the overload without a stream, except that leaf bytes come from the
            // caller's stream; there is no IMG_COUNT branch here, so such requests return null.
            SyTreeNode<T> root = mImgRoot;
            if (root == null) {
                root = findNode(T_NODE_IMG, FIND_NODE);
                if (root == null) {
                    root = findNode(T_NODE_PIC, FIND_NODE);
                }
                if (root != null) {
                    mImgRoot = root;
                }
            }
            if (root != null) {
                SyTreeNode<T> node = findNode(root, strID, FIND_LEAF);
                if (node != null) {
                    SyItem item = (SyItem) node.getData();
                    byte[] leafData = getLeafData(item, stream);
                    if ((mEncMode > 0) && (mEncMode < 3)) {
                        SyDecrypt.decrypt(mEncMode, leafData);
                    }
                    if (SyItem.isDIB(item)) {
                        try {
                            leafData = BMPGenerator.encodeBMP(leafData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        de = new SyItem(leafData, SyItem.TAG_FLAG_TYPE_BMP);
                    } else {
                        de = new SyItem(leafData, item);
                    }
                }
            }
        }

        return de;
    }

    @Override
    public SyItem getData(String strID, int dataType) throws MebookException {
        // A text request for ARTICLE throws; any other text request falls through and returns
        // null.
        if (DATA_TXT == dataType && strID.compareTo(ARTICLE) == 0) {
            throw new MebookException();
        }

        SyItem de = null;
        if (DATA_IMG == dataType) {
            SyTreeNode<T> root = mImgRoot;
            if (root == null) {
                // Only the root's direct node children are searched, and the first hit is cached
                // so later calls skip the search.
                root = findNode(T_NODE_IMG, FIND_NODE);
                if (root == null) {
                    root = findNode(T_NODE_PIC, FIND_NODE);
                }
                if (root != null) {
                    mImgRoot = root;
                }
            }
            if (root != null) {
                SyTreeNode<T> node = findNode(root, strID, FIND_LEAF);
                if (node != null) {
                    SyItem item = (SyItem) node.getData();
                    byte[] leafData = getLeafData(item);
                    // Decryption works in place on the freshly read bytes; other modes leave them
                    // as stored.
                    if ((mEncMode > 0) && (mEncMode < 3)) {
                        SyDecrypt.decrypt(mEncMode, leafData);
                    }
                    // A DIB gets a BMP file header and is retagged as BMP so toBitmap accepts it;
                    // if encoding throws, the raw DIB is still returned under the BMP tag.
                    if (SyItem.isDIB(item)) {
                        try {
                            leafData = BMPGenerator.encodeBMP(leafData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        de = new SyItem(leafData, SyItem.TAG_FLAG_TYPE_BMP);
                    } else {
                        de = new SyItem(leafData, item);
                    }
                }
            }
        } else if (IMG_COUNT == dataType) {
            SyTreeNode<T> root = mImgRoot;
            if (root == null) {
                root = findNode(T_NODE_IMG, FIND_NODE);
                if (root == null) {
                    root = findNode(T_NODE_PIC, FIND_NODE);
                }
                if (root != null) {
                    mImgRoot = root;
                }
            }
            if (root == null) {
                de = new SyItem(0);
            } else {
                // Counts only the leaf children of the image folder, so sub-folders are excluded;
                // the count travels in the returned item's mItem, and a missing folder reports 0.
                int count = 0;
                ArrayList<SyTreeNode<T>> children = root.getChildren();
                for (SyTreeNode<T> node : children) {
                    SyItem item = (SyItem) node.getData();
                    if (!SyItem.isNode(item)) {
                        ++count;
                    }
                }
                de = new SyItem(count);
            }
        }
        return de;
    }

    public final SyTreeNode<T> getRootNode() {
        return mRoot;
    }

    public final SyTreeNode<T> findNode(String strID, int nFindWay) {
        return findNode(mRoot, strID, nFindWay);
    }

    // 藉由項目ID來找子項目
    public final SyTreeNode<T> findNode(SyTreeNode<T> root, String strID, int nFindWay) {
        // Walks root's children in order, checking each child for a match before descending into
        // it under FIND_ALL, so the first match in depth-first order wins. Root itself is never
        // compared, and a null root or no match returns null.
        SyTreeNode<T> node = root;
        if (node != null) {
            boolean findNode;
            boolean findLeaf;
            SyTreeNode<T> pNode = null;
            ArrayList<SyTreeNode<T>> children = node.getChildren();
            for (SyTreeNode<T> childNode : children) {
                T item = childNode.getData();
                boolean childIsNode = SyItem.isNode((SyItem) item);
                findNode = (nFindWay & FIND_NODE) != 0 && childIsNode;
                findLeaf = (nFindWay & FIND_LEAF) != 0 && !childIsNode;
                if (findNode || findLeaf) {
                    if (((SyItem) item).mID.compareTo(strID) == 0) {
                        pNode = childNode;
                        break;
                    }
                }
                if ((nFindWay & FIND_ALL) != 0 && childIsNode) {
                    SyTreeNode<T> nodeOfTarget = findNode(childNode, strID, nFindWay);
                    if (nodeOfTarget != null) {
                        pNode = nodeOfTarget;
                        break;
                    }
                }
            }

            node = pNode;
        }
        return node;
    }

    // Push內容的容器
    private void pushStack(Stack<SyTreeNode<T>> stack, SyTreeNode<T> node) {
        SyItem item = (SyItem) node.getData();
        item.mItemCount = item.mItem;
        stack.push(node);
    }

    // 判斷節點內的子項目是否load完成，若完成就Pop掉
    private void checkStackAndPop(Stack<SyTreeNode<T>> stack) {
        // Finishing a node's last child pops that node and counts it as one finished child of its
        // parent, cascading upward. For example, with root(1) > A(1) > leaf, the leaf brings A to
        // 0, A is popped, and root drops to 0 and is popped too. An empty stack, as after a leaf
        // root, throws EmptyStackException, which ends the cascade.
        try {
            SyTreeNode<T> treeNode = stack.peek();
            if (treeNode != null) {
                SyItem de = (SyItem) treeNode.getData();
                if (--de.mItemCount == 0) {
                    stack.pop();
                    checkStackAndPop(stack);
                }
            }
        } catch (EmptyStackException ignored) {
        }
    }

    boolean buildTree(SyItemInputStream en, int nBuildType)
            throws IOException {
        SyTreeNode<T> pNode;
        final Stack<SyTreeNode<T>> stack = new Stack<SyTreeNode<T>>();
        // Reads records until readSyItem returns false or the stack empties after the root; every
        // path that doesn't throw returns true.
        for (; ; ) {
            T des = getT();
            if (en.readSyItem((SyItem) des, nBuildType)) {
                pNode = new SyTreeNode<T>(des);
                // The first record read becomes the root; later ones attach under the innermost
                // node still awaiting children.
                if (mRoot == null) {
                    mRoot = pNode;
                } else {
                    // Records after the root's last child are left unread.
                    if (stack.empty()) return true;
                    SyTreeNode<T> peek = stack.peek();
                    peek.addChild(pNode);
                }

                // A node with children becomes the new parent; an empty node or a leaf completes
                // one child of the current parent.
                if (SyItem.isNode((SyItem)des)) {
                    if (((SyItem)des).mItem > 0) pushStack(stack, pNode);
                    else checkStackAndPop(stack);
                } else {
                    checkStackAndPop(stack);
                }
            } else return true;
        }
    }

    final byte[] getLeafData(SyItem des, SyInputStream stream) {
        byte[] data = null;
        // Reads mSize bytes at mPosition from the caller's stream without closing it; returns null
        // if des is null or already carries leaf data.
        if (des != null && des.mLeafData == null) {
            try {
                data = new byte[des.mSize];
                stream.seek(des.mPosition);
                stream.read(data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    final byte[] getLeafData(SyItem des) {
        byte[] data = null;
        // Opens mBookFileName on each call and returns null if des is null or already carries
        // data; if opening or reading throws, the array allocated here is still returned.
        if (des != null && des.mLeafData == null) {
            data = new byte[des.mSize];
            try (SyInputStream dis = new SyInputStream(mBookFileName)) {
                dis.seek(des.mPosition);
                dis.read(data);
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    public boolean load(String strFileName, long iPos, int size) {
        super.load(strFileName, iPos, size);
        boolean ok = false;
        try (SyItemInputStream dis = new SyItemInputStream(strFileName)) {
            dis.setCharsetName("UTF-16LE");
            dis.seek(iPos);
            ok = buildTree(dis, BT_HEAD_ONLY);
            // Kept for later leaf reads; mImgRoot is reset so the next image request searches the
            // new tree.
            mBookFileName = strFileName;
            mImgRoot = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }

    public boolean load(SyInputStream stream, long position, int size) {
        boolean ok = false;
        // Opens a new stream on the caller's file name instead of reading the caller's stream, and
        // leaves mBookFileName unchanged.
        try (SyItemInputStream dis = new SyItemInputStream(stream.mFileName)) {
            dis.setCharsetName("UTF-16LE");
            dis.seek(position);
            ok = buildTree(dis, BT_HEAD_ONLY);
            dis.close();
            mImgRoot = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }
}
