package com.pridalio.android.gamebase.terms

import android.util.Base64
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

internal object TermsUtil {
    /**
     * The terms page hands its agreements as URL-safe Base64 of their JSON.
     */
    fun decodeQueryTerms(encodedQueryTerms: String): String =
        String(Base64.decode(encodedQueryTerms, Base64.URL_SAFE), Charsets.UTF_8)

    fun newNullResponseError(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.terms.GamebaseTerms", 8999, "response is null")
}
