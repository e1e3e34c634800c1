/*
 * Callback receiving a driver's location update as a raw JSON object.
 */
package com.lantenex.jxyc.ui.common.listener

import org.json.JSONObject

interface DriverLocationListener {
    fun onDriverLocationChange(json: JSONObject)
}
