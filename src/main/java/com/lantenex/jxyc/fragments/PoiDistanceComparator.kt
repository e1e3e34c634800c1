/*
 * Orders POIs by ascending distance value, so sorting puts the smallest distance first.
 */
package com.lantenex.jxyc.fragments

import com.amap.api.services.core.PoiItem

internal class PoiDistanceComparator : Comparator<PoiItem> {
    override fun compare(first: PoiItem, second: PoiItem): Int =
            compareValues(first.distance, second.distance)
}
