package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.network.GamebaseRequestHandle

/**
 * Receives the response to one request, or the transport error that ended it.
 */
fun interface GamebaseResponseCallback {
    fun onResponse(requestHandle: GamebaseRequestHandle, response: GamebaseResponse?, error: GamebaseException?)
}
