/*
 * Tests the web sign-in path of Gamebase.login under Robolectric. Login starts a sign-in activity
 * for result. The test builds that activity itself from the captured intent, acts on its title bar
 * or web view, and then passes the activity's result to Gamebase.onActivityResult. One shared
 * result collects every callback in a test, so each assertion reads the latest delivery.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
class AuthTest : GamebaseTestBase() {
    private val result = CallbackResult<AuthToken>()

    /** Starts Gamebase.login and returns the intent of the sign-in activity it started. */
    private fun startLogin(): Intent {
        Gamebase.login(activity, "appleid") { token, error -> result.deliver(token, error) }
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in activity is started with request code 38503, and signIn hands the result
        // back under that same code, so the two must change together.
        assertEquals(38503, started.requestCode)
        return started.intent
    }

    /** Runs the sign-in activity, lets page act on its web view, and forwards its result to Gamebase. */
    private fun signIn(intent: Intent, page: (MemberWebViewLoginActivity, ViewGroup, WebView) -> Unit) {
        // setup runs the activity's lifecycle, so its title bar and web view exist before page
        // acts on them.
        val login = Robolectric.buildActivity(MemberWebViewLoginActivity::class.java, intent).setup().get()
        // The casts assume that the content root's first child holds the title bar at index 0 and
        // the web view at index 1; any other layout makes every test fail with a
        // ClassCastException.
        val root = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        page(login, root.getChildAt(0) as ViewGroup, root.getChildAt(1) as WebView)
        // Every page action passed here is expected to finish the sign-in activity.
        assertTrue(login.isFinishing)
        Gamebase.onActivityResult(38503, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        awaitMain { result.calls > 0 }
    }

    @Test
    fun loginThroughTheSignInPageGivesTheUser() {
        initialize()
        val intent = startLogin()
        val redirectUri = intent.getStringExtra("redirectUri")!!
        // The redirect URI is built from a fixed prefix, the app's package name and the provider
        // code, and the sign-in URL repeats it as svcUrl.
        assertEquals("tcgb.${activity.packageName}.appleid://login.gamebase.invalid/oauth/callback", redirectUri)
        val url = Uri.parse(intent.getStringExtra("url"))
        assertEquals("https://login.gamebase.invalid/login", url.buildUpon().clearQuery().build().toString())
        assertEquals("appleid", url.getQueryParameter("socialNetworkingServiceCode"))
        assertEquals("stub-appleid-client", url.getQueryParameter("clientId"))
        assertEquals(redirectUri, url.getQueryParameter("svcUrl"))

        signIn(intent) { _, titleBar, webView ->
            assertEquals("APPLEID Login", (titleBar.getChildAt(0) as TextView).text.toString())
            assertEquals(intent.getStringExtra("url"), shadowOf(webView).lastLoadedUrl)
            // The web view client must intercept a load of the redirect URI that carries
            // authSession; that session becomes the provider's access token checked below.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$redirectUri?authSession=session-1"))
        }

        assertNull(result.error)
        assertEquals(result.data!!.userId, Gamebase.getUserID())
        assertEquals("session-1", Gamebase.authProvider!!.accessToken)
    }

    @Test
    fun aClosedOrBackedOutSignInIsACancel() {
        initialize()
        // Clicking the title bar's second child and pressing back both end in error 3001, and
        // afterwards no user id is set.
        signIn(startLogin()) { _, titleBar, _ -> titleBar.getChildAt(1).performClick() }
        assertEquals(3001, result.error!!.code)

        signIn(startLogin()) { login, _, _ -> login.onBackPressed() }
        assertEquals(3001, result.error!!.code)
        assertEquals("", Gamebase.getUserID())
    }

    @Test
    fun aRedirectWithoutSessionOrTokenOrALoadErrorFails() {
        initialize()
        val intent = startLogin()
        // A redirect that carries only authCode, with neither a session nor a token, fails with
        // 3009.
        signIn(intent) { _, _, webView ->
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "${intent.getStringExtra("redirectUri")}?authCode=code-1")
        }
        assertEquals(3009, result.error!!.code)

        // A load error on the sign-in page also yields 3009, and the web view's error code, here
        // -2, is kept as the cause's code.
        signIn(startLogin()) { _, _, webView ->
            shadowOf(webView).webViewClient.onReceivedError(webView, -2, "host not found", intent.getStringExtra("url"))
        }
        assertEquals(3009, result.error!!.code)
        assertEquals(-2, (result.error!!.cause as GamebaseException).code)

        startLogin()
        // A result code that is neither OK nor canceled, with no intent, gives the cause code -1.
        Gamebase.onActivityResult(38503, Activity.RESULT_FIRST_USER, null)
        assertEquals(-1, (result.error!!.cause as GamebaseException).code)
    }

    @Test
    fun launchingInfoWithoutCallbackUrlOrGamebaseUrlFailsWithoutSignIn() {
        // Without the provider's callbackUrl in the launching info, login fails with 3009.
        server.launching.getJSONObject("idP").getJSONObject("appleid").remove("callbackUrl")
        initialize()
        val missingCallback = awaitData<AuthToken> { Gamebase.login(activity, "appleid", it) }
        assertEquals(3009, missingCallback.error!!.code)

        server.launching.getJSONObject("idP").getJSONObject("appleid").put("callbackUrl", "https://login.gamebase.invalid/oauth/callback")
        // With callbackUrl restored but loginUrls removed, no gamebaseUrl is available; initialize
        // runs again so that the changed launching info is read.
        server.launching.remove("loginUrls")
        initialize()
        val missingLoginUrl = awaitData<AuthToken> { Gamebase.login(activity, "appleid", it) }
        assertEquals(3009, missingLoginUrl.error!!.code)
        // nextStartedActivityForResult takes from a queue, so a start by either failed login would
        // still be waiting there; null shows that neither of them started an activity.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun logoutAndWithdrawSignOutAndWithdrawDeletesTheUser() {
        initialize()
        val first = login("same-session")
        assertNull(awaitCallback { Gamebase.logout(activity, it) })
        assertEquals("", Gamebase.getUserID())
        assertNull(Gamebase.authProvider!!.accessToken)
        // After logout, logging in with the same session gives back the same user id; after
        // withdraw, the same session gives a new user id.
        assertEquals(first.userId, login("same-session").userId)

        assertNull(awaitCallback { Gamebase.withdraw(activity, it) })
        assertEquals("", Gamebase.getUserID())
        assertNull(Gamebase.authProvider!!.accessToken)
        assertNotEquals(first.userId, login("same-session").userId)
    }
}
