/*
 * An updateTerms request with termsSeq and userId as parameters and the agreements' JSON as
 * payload.
 */
package com.pridalio.android.gamebase.terms.request

import com.pridalio.android.gamebase.protocol.GamebaseRequest
import org.json.JSONObject

class UpdateTermsRequest(termsSeq: Int, userId: String, payload: JSONObject) :
    GamebaseRequest("updateTerms", mapOf("termsSeq" to termsSeq, "userId" to userId), payload)
