// Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity (not served by any registry):
// a list item that names its own row type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
