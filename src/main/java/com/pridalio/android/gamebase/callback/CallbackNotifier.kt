/*
 * Posts each callback to a Handler on the main looper, so the callback runs on the main thread
 * after the caller returns, even when the caller is already on that thread. Callbacks posted from
 * one thread run in the order they were posted.
 */
package com.pridalio.android.gamebase.callback

import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Delivers callbacks on the main thread.
 */
object CallbackNotifier {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun notifyCallback(callback: GamebaseCallback, exception: GamebaseException?) {
        mainHandler.post { callback.onCallback(exception) }
    }

    fun <T> notifyDataCallback(callback: GamebaseDataCallback<T>, data: T?, exception: GamebaseException?) {
        mainHandler.post { callback.onCallback(data, exception) }
    }
}
