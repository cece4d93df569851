package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.net.Uri
import android.webkit.WebView

/**
 * Runs the protocol registered for a URL's scheme and host.
 */
class WebProtocolHandler : CustomSchemeHandler {
    private val protocols = HashMap<String, Protocol>()

    fun interface Protocol {
        fun handle(activity: Activity, view: WebView?, uri: Uri)
    }

    fun setProtocol(scheme: String, host: String, protocol: Protocol) {
        // Registering the same scheme and host again replaces the earlier protocol.
        protocols["$scheme://$host"] = protocol
    }

    override fun shouldHandleCustomScheme(activity: Activity, view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val protocol = protocols["${uri.scheme}://${uri.host}"] ?: return false
        protocol.handle(activity, view, uri)
        return true
    }
}
