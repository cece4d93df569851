package com.pridalio.android.gamebase

import android.app.Activity

/**
 * Told when a popup web view closed by itself (its close button, a failure), not by closeWebView.
 * Gamebase.WebView drops each popup it showed through that popup's own close callback, so nothing
 * is left to do here; image notice popups, which it did not show, close without touching it.
 */
object WebViewCloseHandler {
    fun onClosed(activity: Activity) {
    }
}
