package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.GamebaseStubServer

/**
 * Starts the stand-in Gamebase server on a free loopback port and an Activity for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GamebaseTestBase {
    protected lateinit var server: GamebaseStubServer
    protected lateinit var activity: Activity
    protected val serverUrl get() = "ws://127.0.0.1:${server.port}"

    @Before
    fun startServer() {
        server = GamebaseStubServer(0)
        server.startAndWait()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Gamebase.logout(activity, null)
    }

    @After
    fun stopServer() {
        server.stop(1000)
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    protected fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /** Starts an operation and returns the error that its callback got. */
    protected fun awaitCallback(start: (GamebaseCallback) -> Unit): GamebaseException? {
        val result = CallbackResult<Unit>()
        start { result.deliver(null, it) }
        awaitMain { result.calls > 0 }
        return result.error
    }

    /** Starts an operation and returns what its data callback got. */
    protected fun <T> awaitData(start: (GamebaseDataCallback<T>) -> Unit): CallbackResult<T> {
        val result = CallbackResult<T>()
        start { data, error -> result.deliver(data, error) }
        awaitMain { result.calls > 0 }
        return result
    }

    /** The web views of the open popups, the newest last. */
    protected fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun collect(view: View) {
            if (view is WebView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.window.decorView)
        return found
    }

    /** What the newest popup's page does when it goes to url: its client decides. */
    protected fun navigate(url: String): Boolean {
        val webView = webViews().last()
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
    }

    protected fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Logs in with the result that the sign-in activity gives for session. */
    protected fun login(session: String): AuthToken {
        val result = CallbackResult<AuthToken>()
        Gamebase.login(activity, "appleid") { token, error -> result.deliver(token, error) }
        val started = shadowOf(activity).nextStartedActivityForResult
        Gamebase.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("authSession", session))
        awaitMain { result.calls > 0 }
        return result.data!!
    }

    protected fun initialize() {
        assertNull(awaitCallback { Gamebase.initialize(activity, serverUrl, it) })
    }

    class CallbackResult<T> {
        @Volatile var calls = 0
        var data: T? = null
        var error: GamebaseException? = null

        fun deliver(data: T?, error: GamebaseException?) {
            this.data = data
            this.error = error
            calls++
        }
    }
}
