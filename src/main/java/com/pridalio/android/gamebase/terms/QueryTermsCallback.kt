/*
 * Turns the callback-style reply to a terms query into the result of a suspended coroutine.
 * onResponse resumes the stored continuation with a ResultPair holding either the response text or
 * an error. The checks run in a fixed order: transport error, then null response, then a response
 * not marked successful, and only then the success path; each failing branch resumes and returns
 * at once.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.data.ResultPair
import com.pridalio.android.gamebase.base.network.GamebaseRequestHandle
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.protocol.GamebaseResponse
import com.pridalio.android.gamebase.protocol.GamebaseResponseCallback
import com.pridalio.android.gamebase.terms.request.QueryTermsRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class QueryTermsCallback(
    private val continuation: Continuation<ResultPair<String, GamebaseException>>,
    private val request: QueryTermsRequest
): GamebaseResponseCallback {
    private val LOG_TAG = "GamebaseTerms"

    override fun onResponse(requestHandle: GamebaseRequestHandle, response: GamebaseResponse?, error: GamebaseException?) {
        Logger.v(LOG_TAG, "QueryTermsRequest() response : $response")

        if (!Gamebase.isSuccess(error)) {
            continuation.resume(ResultPair(null, error))
            return
        }

        if (response == null) {
            continuation.resume(ResultPair(null, TermsUtil.newNullResponseError()))
            return
        }

        if (!response.isSuccess()) {
            // The error carries the terms category and the transaction ID of the original request,
            // so it can be matched to the call that produced it.
            continuation.resume(ResultPair(null, response.createError("com.pridalio.android.gamebase.terms.GamebaseTerms", request.getTransactionId())))
            return
        }

        // On success the first slot is the whole response converted to a string; the caller parses
        // it. If the resume call throws, the catch below resumes with error code 6999 under the
        // terms category instead.
        try {
            continuation.resume(
                ResultPair(
                    response.toString(),
                    null
                )
            )
        } catch (e: Exception) {
            continuation.resume(
                ResultPair(
                    null,
                    GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTerms",
                        6999,
                        "The 'terms' key is not exist in response."
                    )
                )
            )
        }
    }
}
