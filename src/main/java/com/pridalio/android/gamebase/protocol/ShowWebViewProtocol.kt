/*
 * Opens the URI's link query parameter through Gamebase.WebView.showWebView, with a configuration
 * that carries only the style given at construction. A URI without link is ignored, yet
 * WebProtocolHandler still reports it as handled.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.base.web.WebProtocolHandler

/**
 * gamebase://showwebview?link=URL opens URL in a web view of the given style.
 */
class ShowWebViewProtocol(private val style: Int) : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        val link = uri.getQueryParameter("link") ?: return
        Gamebase.WebView.showWebView(activity, link, GamebaseWebViewConfiguration.newBuilder().setStyle(style).build())
    }
}
