package com.pridalio.android.gamebase.protocol

import java.util.UUID
import org.json.JSONObject

/**
 * A request to the Gamebase server: its api id, parameters and payload under a new transaction id.
 */
open class GamebaseRequest(
    private val apiId: String,
    private val parameters: Map<String, Any?> = emptyMap(),
    private val payload: JSONObject? = null
) {
    private val transactionId = UUID.randomUUID().toString()

    fun getTransactionId(): String = transactionId

    fun toJsonString(): String = JSONObject()
        .put("header", JSONObject().put("apiId", apiId).put("transactionId", transactionId))
        .put("parameters", JSONObject(parameters))
        .put("payload", payload)
        .toString()
}
