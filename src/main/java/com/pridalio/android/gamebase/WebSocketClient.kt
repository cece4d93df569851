/*
 * Pairs a library WebSocket client with a table of pending callbacks keyed by transaction id.
 * connect stores a one-shot callback that the first open or failure takes. sendRequest registers
 * its callback before sending so that a reply arriving at once is still matched. Every ending,
 * whether a reply, a send exception or a failure, goes through complete, which removes the entry
 * before posting.
 */
package com.pridalio.android.gamebase

import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.network.GamebaseRequestHandle
import com.pridalio.android.gamebase.protocol.GamebaseRequest
import com.pridalio.android.gamebase.protocol.GamebaseResponse
import com.pridalio.android.gamebase.protocol.GamebaseResponseCallback
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import org.java_websocket.handshake.ServerHandshake

/**
 * The connection to the Gamebase server. Requests go out as JSON text frames; each response is
 * matched to its request by transaction id and handed to that request's callback once, on the main
 * thread. A transport failure ends every pending request with an error.
 */
class WebSocketClient(serverUrl: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = ConcurrentHashMap<String, GamebaseResponseCallback>()
    /**
     * getAndSet(null) lets only the first of open, close or error report the connect result; later
     * events find null.
     */
    private val connectCallback = AtomicReference<GamebaseCallback?>(null)

    private val socket = object : org.java_websocket.client.WebSocketClient(URI(serverUrl)) {
        override fun onOpen(handshake: ServerHandshake?) {
            connectCallback.getAndSet(null)?.let { mainHandler.post { it.onCallback(null) } }
        }

        // A reply whose transaction id is not pending, because it already failed or was never
        // sent, is dropped in complete.
        override fun onMessage(message: String) {
            val response = GamebaseResponse(message)
            complete(response.getTransactionId(), response, null)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            // Close also fires after a failed connect, so the connect callback and every pending
            // request get SOCKET_ERROR with the close code and reason.
            fail(GamebaseError.newErrorWithAppendMessage(DOMAIN, SOCKET_ERROR, "connection closed ($code) $reason"))
        }

        override fun onError(ex: Exception) {
            fail(GamebaseError.newError(DOMAIN, SOCKET_ERROR, ex))
        }
    }

    fun connect(callback: GamebaseCallback) {
        connectCallback.set(callback)
        socket.connect()
    }

    fun sendRequest(request: GamebaseRequest, callback: GamebaseResponseCallback) {
        val transactionId = request.getTransactionId()
        // Registered before the send so that a fast reply finds its callback.
        pending[transactionId] = callback
        try {
            socket.send(request.toJsonString())
        } catch (e: Exception) {
            // A send that throws, for example on a socket that is not open, ends that request with
            // SOCKET_ERROR.
            complete(transactionId, null, GamebaseError.newError(DOMAIN, SOCKET_ERROR, e))
        }
    }

    private fun complete(transactionId: String, response: GamebaseResponse?, error: GamebaseException?) {
        // remove is atomic, so when a reply and a failure race for one id, only the first ends it.
        val callback = pending.remove(transactionId) ?: return
        mainHandler.post { callback.onResponse(GamebaseRequestHandle(transactionId), response, error) }
    }

    private fun fail(error: GamebaseException) {
        connectCallback.getAndSet(null)?.let { mainHandler.post { it.onCallback(error) } }
        // ConcurrentHashMap allows complete to remove entries while the key view is being
        // iterated.
        pending.keys.forEach { complete(it, null, error) }
    }

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.WebSocketClient"
        private const val SOCKET_ERROR = 110
    }
}
