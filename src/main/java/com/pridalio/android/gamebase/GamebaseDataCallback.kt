package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Reports the result of an operation: the data on success, the error otherwise.
 */
fun interface GamebaseDataCallback<T> {
    fun onCallback(data: T?, exception: GamebaseException?)
}
