package com.lantenex.jxyc.fragments

/**
 * Each call builds a new receiver bound to this factory's fragment.
 */
class CityRefreshReceiverFactory(val fragment: MainFragment): () -> CityRefreshReceiver {
    override fun invoke(): CityRefreshReceiver {
        return CityRefreshReceiver(this)
    }
}
