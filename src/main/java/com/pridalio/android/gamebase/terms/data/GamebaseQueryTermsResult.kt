package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The terms of the server with the user's agreements.
 */
class GamebaseQueryTermsResult(
    val termsSeq: Int,
    val termsVersion: String?,
    val contents: List<GamebaseTermsContent>?
) {
    companion object {
        @JvmStatic
        fun from(json: String): GamebaseQueryTermsResult = ValueObject.fromJson(json, GamebaseQueryTermsResult::class.java)
    }
}
