/*
 * Exercises the web view popup through Robolectric shadows: show opens it and waits until a
 * WebView appears under the decor view, and each test then calls the client callbacks directly,
 * clicks the popup's buttons, or moves the main looper's clock forward. Close results gather in
 * closes and scheme events in events for the whole test, so their counts keep rising across
 * repeated shows. popupRoot climbs two parents from the newest WebView to reach the view whose
 * layout params carry the popup's size.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

class PopupWebViewTest : GamebaseTestBase() {
    private val closes = CallbackResult<Unit>()
    private val events = mutableListOf<String>()

    private fun show(configuration: GamebaseWebViewConfiguration, schemes: List<String> = emptyList()) {
        // schemes defaults to empty, so only tests that pass a list get events for their own
        // schemes.
        Gamebase.WebView.showWebView(activity, URL, configuration, { closes.deliver(null, it) }, schemes) { url, _ -> events += url!! }
        awaitMain { webViews().isNotEmpty() }
    }

    /**
     * Assumes the WebView sits two levels below the popup's root; a change in how the popup layout
     * nests its views changes what this returns.
     */
    private fun popupRoot() = webViews().last().parent.parent as View

    /**
     * Moves the looper clock forward by half a second, so posts scheduled for later run as well;
     * idle() alone runs only what is already due.
     */
    private fun layOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun hiddenNavigationBar() = GamebaseWebViewConfiguration.newBuilder().setNavigationBarVisible(false).build()

    @Test
    fun showSizesThePopupAndLoadsTheUrl() {
        // With a default builder, the popup takes its parent's full size, so its layout params
        // match the parent's measured width and height.
        show(GamebaseWebViewConfiguration.newBuilder().build())
        layOut()
        val screen = popupRoot().parent as View
        assertEquals(screen.width, popupRoot().layoutParams.width)
        assertEquals(screen.height, popupRoot().layoutParams.height)
        assertEquals(URL, shadowOf(webViews().last()).lastLoadedUrl)
        Gamebase.WebView.closeWebView(activity)

        // Style 1 with calc rule 1 sizes the popup in dp: at a density of 1.5, 200 dp becomes 300
        // px and 150 dp becomes 225 px.
        show(GamebaseWebViewConfiguration.newBuilder().setStyle(1).setPopupCalcRule(1).setPopupWidthDp(200).setPopupHeightDp(150).build())
        layOut()
        val density = activity.resources.displayMetrics.density
        assertEquals(Math.round(200 * density), popupRoot().layoutParams.width)
        assertEquals(Math.round(150 * density), popupRoot().layoutParams.height)
    }

    @Test
    fun theNavigationBarShowsTheTitleGoesBackAndCloses() {
        show(GamebaseWebViewConfiguration.newBuilder().build())
        val webView = webViews().last()
        val backButton = popupRoot().findViewById<View>(R.id.back_button)
        // Feeds a title to the chrome client as a loaded page would; the bar shows it, and the
        // back button stays invisible while there is no history to go back to.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Notice")
        assertEquals("Notice", popupRoot().findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals(View.INVISIBLE, backButton.visibility)

        // canGoBack is set before the history update, so when the client sees the new entry the
        // back button turns visible; clicking it calls goBack once.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "https://page.gamebase.invalid/second", false)
        assertEquals(View.VISIBLE, backButton.visibility)
        backButton.performClick()
        awaitMain { shadowOf(webView).goBackInvocations == 1 }

        popupRoot().findViewById<View>(R.id.close_button).performClick()
        awaitMain { closes.calls > 0 }
        assertNull(closes.error)
        assertTrue(webViews().isEmpty())
        // Idling after the close shows that the callback ran exactly once, not again from a later
        // post.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closes.calls)
    }

    @Test
    fun schemesReachTheEventCallbackAndShowWebViewOpensTheLink() {
        show(GamebaseWebViewConfiguration.newBuilder().build(), listOf("mygame://"))

        navigate("mygame://reward?id=3")
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("mygame://reward?id=3"), events)

        assertTrue(navigate("gamebase://showwebview?link=https%3A%2F%2Fpage.gamebase.invalid%2Flinked"))
        awaitMain { webViews().size == 2 }
        assertEquals("https://page.gamebase.invalid/linked", shadowOf(webViews().last()).lastLoadedUrl)
    }

    @Test
    fun noPageStartWithinTenSecondsCloses() {
        show(GamebaseWebViewConfiguration.newBuilder().build())
        // Moves the clock past ten seconds with no page start reported, so the popup closes on its
        // own with code 7002.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        awaitMain { closes.calls > 0 }
        assertEquals(7002, closes.error!!.code)
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun loadAndHttpErrorsOfTheMainUrlCloseWithoutANavigationBar() {
        // With the navigation bar hidden, a load error on the main URL closes the popup with code
        // 7003 instead of leaving it open.
        show(hiddenNavigationBar())
        var webView = webViews().last()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request(URL), error)
        awaitMain { closes.calls > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7003, closes.error!!.code)
        // Exactly one close, even after the extra idle.
        assertEquals(1, closes.calls)

        show(hiddenNavigationBar())
        webView = webViews().last()
        // An HTTP error on the main URL, even with a null response, also closes with 7003; closes
        // counts across both shows, hence the wait for calls > 1.
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, request(URL), null)
        awaitMain { closes.calls > 1 }
        assertEquals(7003, closes.error!!.code)
    }

    @Test
    fun anSslErrorAsksFirstNeverLoadsThePageAndCloses() {
        show(hiddenNavigationBar())
        val webView = webViews().last()
        val sslError = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), URL)
        val answers = mutableListOf<String>()
        // Records which handler method the popup calls, so the test can check that proceed is
        // never called.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, sslError)

        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.ssl_error_popup_title), shadowOf(dialog).title.toString())
        assertEquals(activity.getString(R.string.ssl_error_popup_message), shadowOf(dialog).message.toString())
        // The positive button answers the handler with cancel only, and the popup stays open: no
        // close has been reported yet.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), answers)
        assertEquals(0, closes.calls)

        // With a null handler the dialog still appears, and its negative button closes the popup
        // with code 7003.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, null, sslError)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitMain { closes.calls > 0 }
        assertEquals(7003, closes.error!!.code)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun aChosenFileReachesThePage() {
        show(GamebaseWebViewConfiguration.newBuilder().build())
        val webView = webViews().last()
        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // onShowFileChooser returns true and starts the params' intent for a result with request
        // code 38601.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen += it }, params))
        assertEquals(38601, shadowOf(activity).nextStartedActivityForResult.requestCode)

        val file = Uri.parse("content://media/external/images/1")
        // Passing that code to Gamebase.onActivityResult routes the chosen file back to the page's
        // ValueCallback exactly once.
        Gamebase.onActivityResult(38601, Activity.RESULT_OK, Intent().setData(file))

        assertEquals(listOf(file), chosen.single()!!.toList())
    }

    @Test
    fun closeWebViewClosesTheOpenPopup() {
        show(GamebaseWebViewConfiguration.newBuilder().build())
        Gamebase.WebView.closeWebView(activity)
        awaitMain { closes.calls > 0 }
        assertNull(closes.error)
        assertTrue(webViews().isEmpty())
    }

    companion object {
        private const val URL = "https://page.gamebase.invalid/notice"
    }
}
