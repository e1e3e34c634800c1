// Stand-in for BaseRecyclerViewAdapterHelper's AbstractExpandableItem (not served by any
// registry): a list item at some level that holds the sub items shown under it.
package com.chad.library.adapter.base.entity;

import java.util.List;

public abstract class AbstractExpandableItem<T> {
    protected List<T> mSubItems;

    public void setSubItems(List<T> list) {
        mSubItems = list;
    }

    public abstract int getLevel();
}
