/*
 * Generic tree node with a parent link and a child list created on first add.
 */
package tw.com.ralvotra.utility;

import java.util.ArrayList;

public class SyTreeNode<T> {
    SyTreeNode<T> mParent;
    T mData;
    ArrayList<SyTreeNode<T>> mChildren;

    public SyTreeNode(T mData) {
        this.mData = mData;
    }

    public final SyTreeNode<T> getParent() {
        return mParent;
    }

    public void setParent(SyTreeNode<T> mParent) {
        this.mParent = mParent;
    }

    public void addChild(SyTreeNode<T> child) {
        if (mChildren == null) {
            mChildren = new ArrayList<SyTreeNode<T>>();
        }
        mChildren.add(child);
        child.setParent(this);
    }

    public void insertChildAt(int index, SyTreeNode<T> child)
            throws IndexOutOfBoundsException {
        // Appending at the end goes through addChild, which creates the list; any other index
        // needs an existing list and an index within its bounds.
        if (index == getNumberOfChildren()) {
            addChild(child);
        } else {
            mChildren.add(index, child);
        }
        child.setParent(this);
    }

    public void removeChildAt(int index) throws IndexOutOfBoundsException {
        // The removed child is detached by clearing its parent.
        mChildren.remove(index).setParent(null);
    }

    public final ArrayList<SyTreeNode<T>> getChildren() {
        // A childless node returns a new empty list on each call, so adding to that list attaches
        // nothing.
        if (mChildren == null) {
            return (new ArrayList<SyTreeNode<T>>());
        } else {
            return mChildren;
        }
    }

    public void setChildren(ArrayList<SyTreeNode<T>> children) {
        // Replaces the list without updating any child's mParent.
        this.mChildren = children;
    }

    public int getNumberOfChildren() {
        if (mChildren == null) {
            return 0;
        } else {
            return mChildren.size();
        }
    }

    public T getData() {
        return mData;
    }

    public final void setData(T mData) {
        this.mData = mData;
    }
}
