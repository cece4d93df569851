package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.protocol.GamebaseRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GamebaseTest : GamebaseTestBase() {

    @Test
    fun initializeConnectsReadsLaunchingInfoAndJoinsTheManagers() {
        initialize()

        assertTrue(Gamebase.isInitialized())
        // TermsManager got the launching info: showTermsView opens the terms popup.
        Gamebase.Terms.showTermsView(activity, null)
        awaitMain { Gamebase.WebView.popup != null }
        // GamebaseToastIap and ImageNoticeManager answer through the same start.
        val items = awaitData { Gamebase.Purchase.requestItemListAtIAPConsole(activity, it) }
        assertEquals(3, items.data!!.size)
        server.imageNotices.put("pageList", JSONArray())
        assertNull(awaitCallback { Gamebase.ImageNotice.showImageNotices(activity, null, it, null) })
    }

    @Test
    fun initializeWithAnUnreachableServerFailsAndLeavesTheLibraryUninitialized() {
        val port = server.port
        server.stop(1000)
        val error = awaitCallback { Gamebase.initialize(activity, "ws://127.0.0.1:$port", it) }
        assertNotNull(error)
        assertEquals(1, awaitData { Gamebase.Terms.queryTerms(it) }.error!!.code)
    }

    @Test
    fun responsesMeetTheirRequestsByTransactionId() {
        val socket = WebSocketClient(serverUrl)
        assertNull(awaitCallback { socket.connect(it) })
        val launching = arrayOfNulls<JSONObject>(1)
        val notices = arrayOfNulls<JSONObject>(1)
        socket.sendRequest(GamebaseRequest("getLaunching")) { _, response, _ -> launching[0] = JSONObject(response!!.getResponseJson()) }
        socket.sendRequest(GamebaseRequest("getImageNotices")) { _, response, _ -> notices[0] = JSONObject(response!!.getResponseJson()) }
        awaitMain { launching[0] != null && notices[0] != null }
        assertTrue(launching[0]!!.has("launching"))
        assertTrue(notices[0]!!.has("pageList"))
    }

    @Test
    fun aDroppedConnectionFailsThePendingRequests() {
        val started = CountDownLatch(1)
        val dropping = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onMessage(conn: WebSocket, message: String) = conn.close()
        }
        dropping.start()
        started.await()
        try {
            val socket = WebSocketClient("ws://127.0.0.1:${dropping.port}")
            assertNull(awaitCallback { socket.connect(it) })
            val first = CallbackResult<Unit>()
            val second = CallbackResult<Unit>()
            socket.sendRequest(GamebaseRequest("getLaunching")) { _, response, error -> first.deliver(null, error); assertNull(response) }
            socket.sendRequest(GamebaseRequest("getLaunching")) { _, _, error -> second.deliver(null, error) }
            awaitMain { first.calls > 0 && second.calls > 0 }
            assertNotNull(first.error)
            assertNotNull(second.error)
            assertEquals(1, first.calls)
        } finally {
            dropping.stop(1000)
        }
    }
}
