/*
 * Tests that initialize connects to the test server and feeds the terms, purchase and image notice
 * features, and that a failed initialize leaves the library unusable. It also tests
 * WebSocketClient directly: responses must reach their requests by transaction id whatever the
 * arrival order, and a dropped connection must fail every pending request. The last two tests run
 * their own loopback websocket servers and stop them in finally.
 */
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
        awaitMain { webViews().isNotEmpty() }
        // GamebaseToastIap and ImageNoticeManager answer through the same start.
        val items = awaitData { Gamebase.Purchase.requestItemListAtIAPConsole(activity, it) }
        // Expects the billing store's catalogue to list three items.
        assertEquals(3, items.data!!.size)
        server.imageNotices.put("pageList", JSONArray())
        // With pageList empty, showImageNotices is expected to finish with a null error.
        assertNull(awaitCallback { Gamebase.ImageNotice.showImageNotices(activity, null, it, null) })
    }

    @Test
    fun initializeWithAnUnreachableServerFailsAndLeavesTheLibraryUninitialized() {
        val port = server.port
        // Stopping the server first leaves its port closed, so initialize cannot connect.
        server.stop(1000)
        val error = awaitCallback { Gamebase.initialize(activity, "ws://127.0.0.1:$port", it) }
        assertNotNull(error)
        // Afterwards a feature call such as queryTerms fails with code 1.
        assertEquals(1, awaitData { Gamebase.Terms.queryTerms(it) }.error!!.code)
    }

    /** A websocket server on a free loopback port that answers with onMessage. */
    private fun testServer(onMessage: (WebSocket, String) -> Unit): WebSocketServer {
        val started = CountDownLatch(1)
        // Port 0 lets the system pick a free port; after start, port reports the one that was
        // bound.
        val testServer = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onMessage(conn: WebSocket, message: String) = onMessage(conn, message)
        }
        testServer.start()
        // Waiting for onStart makes sure the server is listening before any client connects.
        started.await()
        return testServer
    }

    private fun connect(testServer: WebSocketServer): WebSocketClient {
        val socket = WebSocketClient("ws://127.0.0.1:${testServer.port}")
        assertNull(awaitCallback { socket.connect(it) })
        return socket
    }

    @Test
    fun responsesMeetTheirRequestsByTransactionId() {
        val inFlight = mutableListOf<JSONObject>()
        val reversing = testServer { conn, message ->
            synchronized(inFlight) {
                inFlight += JSONObject(message).getJSONObject("header")
                // Once both requests are in, each is answered with a copy of its own header marked
                // successful. The answers go out in reverse order, so the second request's answer
                // arrives first.
                if (inFlight.size == 2) inFlight.reversed().forEach { header ->
                    conn.send(JSONObject().put("header", JSONObject(header.toString()).put("isSuccessful", true)).toString())
                }
            }
        }
        try {
            val socket = connect(reversing)
            val answers = mutableMapOf<String, String>()
            for (api in listOf("first", "second")) {
                socket.sendRequest(GamebaseRequest(api)) { _, response, _ ->
                    answers[api] = JSONObject(response!!.getResponseJson()).getJSONObject("header").getString("apiId")
                }
            }
            awaitMain { answers.size == 2 }
            // Each callback gets the answer that carries its own apiId, so requests were matched
            // by transactionId rather than by arrival order.
            assertEquals(mapOf("first" to "first", "second" to "second"), answers)
        } finally {
            reversing.stop(1000)
        }
    }

    @Test
    fun aDroppedConnectionFailsThePendingRequests() {
        // The server closes the connection on the first message it receives, leaving both requests
        // unanswered.
        val dropping = testServer { conn, _ -> conn.close() }
        try {
            val socket = connect(dropping)
            val first = CallbackResult<Unit>()
            val second = CallbackResult<Unit>()
            socket.sendRequest(GamebaseRequest("getLaunching")) { _, response, error -> first.deliver(null, error); assertNull(response) }
            socket.sendRequest(GamebaseRequest("getLaunching")) { _, _, error -> second.deliver(null, error) }
            awaitMain { first.calls > 0 && second.calls > 0 }
            assertNotNull(first.error)
            assertNotNull(second.error)
            // The first request's callback runs exactly once, with an error and no response.
            assertEquals(1, first.calls)
        } finally {
            dropping.stop(1000)
        }
    }
}
