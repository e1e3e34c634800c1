package com.lantenex.jxyc.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lantenex.jxyc.models.City

class CityRefreshReceiver(val owner: CityRefreshReceiverFactory): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // Only a refresh_cities broadcast carrying a data extra replaces mCities, and old
            // entries are cleared first.
            if (intent.action == ".action.refresh_cities" && intent.hasExtra("data")) {
                val list = intent.getParcelableArrayListExtra<City>("data")
                owner.fragment.mCities.clear()
                owner.fragment.mCities.addAll(list)
            }
        }
    }
}
