package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Reports the end of an operation: null on success, the error otherwise.
 */
fun interface GamebaseCallback {
    fun onCallback(exception: GamebaseException?)
}
