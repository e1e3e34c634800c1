/*
 * A no-argument lambda that does nothing and returns Unit when invoked.
 */
package com.lantenex.jxyc.fragments

internal val PoiOnNextEmptyAction = {

}
