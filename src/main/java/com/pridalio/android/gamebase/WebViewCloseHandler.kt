package com.pridalio.android.gamebase

import android.app.Activity

/**
 * Told when a popup web view closed by itself (its close button, a failure), not by closeWebView.
 */
object WebViewCloseHandler {
    fun onClosed(activity: Activity) {
        Gamebase.WebView.onClosed()
    }
}
