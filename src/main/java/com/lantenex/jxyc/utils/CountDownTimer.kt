/*
 * Lets the app's code use the platform's countdown timer under a shorter name.
 */
package com.lantenex.jxyc.utils

typealias CountDownTimer = android.os.CountDownTimer
