package com.pridalio.android.gamebase.base

import org.json.JSONObject

/**
 * An error of the library: the domain that raised it, its code and message, and the cause it wraps.
 */
class GamebaseException @JvmOverloads constructor(
    val domain: String,
    val code: Int,
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause) {

    override fun toString(): String = "GamebaseException(domain=$domain, code=$code, message=$message, cause=$cause)"

    companion object {
        /**
         * Reads {"domain", "code", "message"}; null or malformed JSON gives a plain error with code -1.
         */
        @JvmStatic
        fun from(json: String?): GamebaseException = try {
            val obj = JSONObject(json ?: throw IllegalArgumentException("error JSON is null"))
            GamebaseException(obj.optString("domain"), obj.optInt("code", -1), obj.optString("message"))
        } catch (e: Exception) {
            GamebaseException(GamebaseException::class.java.name, -1, "Unreadable error JSON: $json", e)
        }
    }
}
