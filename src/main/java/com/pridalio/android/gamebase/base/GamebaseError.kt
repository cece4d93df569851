/*
 * Builds GamebaseExceptions in two message forms: one taken from a cause's message, the other made
 * of the code followed by a given text.
 */
package com.pridalio.android.gamebase.base

/**
 * Builds the library's errors.
 */
object GamebaseError {
    @JvmStatic
    @JvmOverloads
    fun newError(domain: String, code: Int, cause: Throwable? = null): GamebaseException =
        GamebaseException(domain, code, cause?.message ?: "error $code", cause)

    @JvmStatic
    fun newErrorWithAppendMessage(domain: String, code: Int, message: String?): GamebaseException =
        GamebaseException(domain, code, "error $code : $message")
}
