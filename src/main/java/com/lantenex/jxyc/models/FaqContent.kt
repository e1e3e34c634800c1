/*
 * Answer item in a multi-type FAQ list, reporting item type 1.
 */
package com.lantenex.jxyc.models

import com.chad.library.adapter.base.entity.MultiItemEntity

data class FaqContent(
    var value: String
) : MultiItemEntity {
    override fun getItemType(): Int{
        return 1
    }
}
