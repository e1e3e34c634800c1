/*
 * Pairs a tab TextView with an integer mode value.
 */
package com.lantenex.jxyc.fragments

import android.widget.TextView

data class ModuleTab(val tab: TextView, val mode: Int)
