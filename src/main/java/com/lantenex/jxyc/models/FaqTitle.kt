/*
 * Expandable FAQ heading with item type 0 and level 0, holding its FaqContent rows as sub-items.
 */
package com.lantenex.jxyc.models

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

data class FaqTitle(
    var value: String,
    var list: List<FaqContent>
) : AbstractExpandableItem<FaqContent>(), MultiItemEntity {

    /**
     * Sub-items are kept apart from list.
     */
    override fun setSubItems(list: MutableList<FaqContent>) {
        super.setSubItems(list)
    }

    override fun getItemType(): Int{
        return 0
    }

    override fun getLevel(): Int{
        return 0
    }
}
