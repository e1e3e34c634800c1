/*
 * Callback receiving the current list of nearby drivers as one batch.
 */
package com.lantenex.jxyc.ui.common.listener

import com.lantenex.jxyc.models.NearbyDriver

interface DriverOrientationListener {
    fun onDriverOrientations(drivers: MutableList<NearbyDriver>)
}
