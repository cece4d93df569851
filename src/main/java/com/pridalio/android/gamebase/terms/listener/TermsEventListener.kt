package com.pridalio.android.gamebase.terms.listener

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

/**
 * Told when a saved terms update could not be sent after login.
 */
interface TermsEventListener : TermsListener {
    fun onTermsUpdateFailed(termsSeq: Int, termsVersion: String, payload: JSONObject, error: GamebaseException)
}
