package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.webkit.WebView

/**
 * Handles a URL that a web view is about to load; true when it did.
 */
interface CustomSchemeHandler {
    fun shouldHandleCustomScheme(activity: Activity, view: WebView?, url: String?): Boolean
}
