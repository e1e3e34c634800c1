/*
 * Handles a click on one mode tab: only the clicked tab ends up selected and larger, the owner
 * switches to this tab's mode, resets to fragment 0 and re-queries POIs at the map center.
 */
package com.lantenex.jxyc.fragments

import android.view.View

internal class MainFragmentTabClickListener(
        private val module: ModuleTab, private val owner: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Clicking the already selected tab does nothing, so repeated taps don't reload the
        // fragment or repeat the search.
        if (v.isSelected) return
        owner.tabs.forEach {
            it.tab.isSelected = it.tab == v
            it.tab.textSize = if (it.tab.isSelected) 16f else 14f
        }
        owner.currentMode = module.mode
        owner.changeFragment(0)
        val pos = owner.aMap.cameraPosition.target
        //查询地图中心点附近的POI
        owner.getPoi(pos)
    }
}
