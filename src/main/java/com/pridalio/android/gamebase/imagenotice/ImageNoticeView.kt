package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.text.TextUtils
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.webview.PopupWebViewOptions
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.webview.PopupWebView

/**
 * Shows the image notices in a popup web view, one image per page. A tap on a page with a click
 * scheme goes to the event callback; the close callback is told once, when the popup closes.
 */
object ImageNoticeView {
    private var popup: PopupWebView? = null
    private var closeError: GamebaseException? = null

    fun show(
        activity: Activity,
        config: ImageNoticeConfiguration?,
        info: ImageNoticeInfo,
        closeCallback: GamebaseCallback,
        eventCallback: GamebaseDataCallback<String>
    ) {
        val pages = info.pageList.orEmpty()
        val background = TextUtils.htmlEncode((config ?: ImageNoticeConfiguration()).backgroundColor)
        val html = pages.joinToString("", "<html><body style=\"margin:0;background:$background\">", "</body></html>") { page ->
            val image = "<img src=\"${TextUtils.htmlEncode(page.imageUrl.orEmpty())}\" style=\"width:100%\">"
            page.clickScheme?.let { "<a href=\"${TextUtils.htmlEncode(it)}\">$image</a>" } ?: image
        }
        val options = PopupWebViewOptions("about:blank").apply {
            contentMode = "DEFAULT_HTML"
            htmlData = html
        }
        closeError = null
        popup = PopupWebView(activity, options, { error ->
            popup = null
            closeCallback.onCallback(closeError ?: error)
        }, pages.mapNotNull { it.clickScheme }, eventCallback)
    }

    /**
     * Closes the open popup; its close callback gets the given error.
     */
    fun close(error: GamebaseException?) {
        val openPopup = popup ?: return
        popup = null
        closeError = error
        openPopup.dismiss()
    }
}
