package com.lantenex.jxyc.fragments

/**
 * Shared callback for when the address changes; invoking it has no effect.
 */
object MainFragmentAddressChangeCallback : () -> Unit {
    override fun invoke() {
        // no action needed
    }
}
