/*
 * Passes debug, verbose and warning messages to the platform log under the caller's tag;
 * @JvmStatic lets Java call them as static methods.
 */
package com.pridalio.android.gamebase.base.log

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
