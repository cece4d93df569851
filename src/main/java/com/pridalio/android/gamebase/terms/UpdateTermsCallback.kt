/*
 * Turns the callback-style reply to a terms update into the result of a suspended coroutine,
 * resumed with a nullable error. A transport error, a null response or a response not marked
 * successful each resume with an error and return. Only a successful response resumes with null,
 * which callers read as success.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.network.GamebaseRequestHandle
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.protocol.GamebaseResponse
import com.pridalio.android.gamebase.protocol.GamebaseResponseCallback
import com.pridalio.android.gamebase.terms.request.UpdateTermsRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateTermsCallback(
    private val continuation: Continuation<GamebaseException?>,
    private val request: UpdateTermsRequest
) : GamebaseResponseCallback {
    private val LOG_TAG = "GamebaseTerms"

    override fun onResponse(reqHandle: GamebaseRequestHandle, response: GamebaseResponse?, error: GamebaseException?) {
        Logger.v(LOG_TAG, "UpdateTermsRequest() response : $response")

        if (!Gamebase.isSuccess(error)) {
            continuation.resume(error)
            return
        }

        if (response == null) {
            continuation.resume(TermsUtil.newNullResponseError())
            return
        }

        if (!response.isSuccess()) {
            // The error carries the terms category and the update request's transaction ID.
            continuation.resume(response.createError("com.pridalio.android.gamebase.terms.GamebaseTerms", request.getTransactionId()))
            return
        }

        continuation.resume(null)
    }
}
