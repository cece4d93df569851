/*
 * STAND-IN for the Gamebase server, which can't be had here. It is not the server's code: a small
 * websocket server on loopback that speaks the library's JSON protocol. It serves the launching
 * info and image notices of launching.json and imagenotices.json beside it, gives each login
 * credential a user (the same credential, the same user), keeps each user's agreements to the terms
 * of terms.json, and deletes a user on withdraw.
 */
package stubs.server

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class GamebaseStubServer(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
    /** Served as launching.app; a test may change it before Gamebase.initialize. */
    val launching = JSONObject(resource("launching.json"))
    /** Served to getImageNotices; a test may change it. */
    val imageNotices = JSONObject(resource("imagenotices.json"))
    private val terms = JSONObject(resource("terms.json"))
    private val users = ConcurrentHashMap<String, String>()
    private val agreements = ConcurrentHashMap<String, JSONObject>()
    private val started = CountDownLatch(1)

    private class Refusal(val code: Int, message: String) : Exception(message)

    /** Starts the server and returns its port once it listens. */
    fun startAndWait(): Int {
        start()
        started.await()
        return port
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onMessage(conn: WebSocket, message: String) {
        val request = JSONObject(message)
        val header = request.getJSONObject("header")
        val response = try {
            handle(header.getString("apiId"), request.optJSONObject("parameters") ?: JSONObject(), request.optJSONObject("payload"))
                .put("header", JSONObject().put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS"))
        } catch (e: Refusal) {
            JSONObject().put("header", JSONObject().put("isSuccessful", false).put("resultCode", e.code).put("resultMessage", e.message))
        }
        response.getJSONObject("header").put("transactionId", header.getString("transactionId"))
        conn.send(response.toString())
    }

    private fun handle(apiId: String, parameters: JSONObject, payload: JSONObject?): JSONObject = when (apiId) {
        "getLaunching" -> JSONObject().put("launching", JSONObject().put("app", launching))
        "getImageNotices" -> JSONObject(imageNotices.toString())
        "login" -> {
            val login = payload ?: JSONObject()
            val credential = login.optString("accessToken", null) ?: login.optString("authSession", null)
                ?: throw Refusal(INVALID_PARAMETER, "no access token or auth session")
            JSONObject().put("userId", users.getOrPut("${login.optString("providerName")}:$credential") { UUID.randomUUID().toString() })
        }
        "withdraw" -> {
            val userId = knownUser(parameters)
            users.values.remove(userId)
            agreements.remove(userId)
            JSONObject()
        }
        "queryTerms" -> {
            val agreed = agreements[knownUser(parameters)] ?: JSONObject()
            val result = JSONObject(terms.toString())
            val contents = result.getJSONArray("contents")
            for (i in 0 until contents.length()) {
                val content = contents.getJSONObject(i)
                content.put("agreed", agreed.optBoolean(content.getInt("termsContentSeq").toString()))
            }
            JSONObject().put("terms", result)
        }
        "updateTerms" -> {
            val userId = knownUser(parameters)
            if (parameters.optInt("termsSeq", -1) != terms.getInt("termsSeq")) {
                throw Refusal(UNKNOWN_TERMS, "unknown termsSeq ${parameters.opt("termsSeq")}")
            }
            val agreed = agreements.getOrPut(userId) { JSONObject() }
            val contents = payload?.optJSONArray("contents") ?: throw Refusal(INVALID_PARAMETER, "no contents")
            for (i in 0 until contents.length()) {
                val content = contents.getJSONObject(i)
                agreed.put(content.getInt("termsContentSeq").toString(), content.getBoolean("agreed"))
            }
            JSONObject()
        }
        else -> throw Refusal(UNKNOWN_API, "unknown apiId $apiId")
    }

    private fun knownUser(parameters: JSONObject): String {
        val userId = parameters.optString("userId")
        if (userId !in users.values) throw Refusal(UNKNOWN_USER, "unknown userId $userId")
        return userId
    }

    companion object {
        const val INVALID_PARAMETER = 400
        const val UNKNOWN_API = 404
        const val UNKNOWN_USER = 410
        const val UNKNOWN_TERMS = 411

        private fun resource(name: String) = GamebaseStubServer::class.java.getResource(name)!!.readText()
    }
}

/** Starts the stand-in on the port given (0 or none: a free port) and runs until stopped. */
fun main(args: Array<String>) {
    val port = GamebaseStubServer(args.firstOrNull()?.toInt() ?: 0).startAndWait()
    println("Gamebase stand-in server: ws://127.0.0.1:$port")
}
