package com.lantenex.jxyc.adapters

import com.contrarywind.adapter.WheelAdapter

/**
 * Wheel items read straight from the list, so later changes to it show on the next draw.
 */
class ArrayStringWheelAdapter(private val items: List<String>) : WheelAdapter<String> {

    override fun getItemsCount(): Int = items.size

    override fun getItem(index: Int): String = if (index in items.indices) items[index] else ""
}
