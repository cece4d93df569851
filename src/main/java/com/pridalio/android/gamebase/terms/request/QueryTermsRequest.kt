/*
 * A queryTerms request whose only parameter is the user id.
 */
package com.pridalio.android.gamebase.terms.request

import com.pridalio.android.gamebase.protocol.GamebaseRequest

class QueryTermsRequest(userId: String) : GamebaseRequest("queryTerms", mapOf("userId" to userId))
