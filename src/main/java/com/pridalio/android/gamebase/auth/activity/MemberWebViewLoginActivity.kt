/*
 * Builds its whole layout in code: a title bar with the provider's title and a close button, above
 * a WebView that loads the url extra. Intent extras supply the title, colors, redirect URI and
 * start URL, and missing colors fall back to fixed defaults. LoginWebViewClient watches each
 * navigation the page makes and turns the redirect or a load error into the activity's result.
 */
package com.pridalio.android.gamebase.auth.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.pridalio.android.gamebase.R
import org.json.JSONObject

/**
 * Shows a provider's sign-in page under a title bar. When the page goes to the redirect URI, the
 * activity ends with RESULT_OK and the redirect's authSession, accessToken and authCode. Back or
 * close ends it with RESULT_CANCELED, a load error with RESULT_FIRST_USER and errorJsonString.
 */
class MemberWebViewLoginActivity : Activity() {
    private var redirectUri = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        redirectUri = intent.getStringExtra("redirectUri") ?: ""
        // Color.parseColor throws IllegalArgumentException for a malformed color, so a bad extra
        // stops onCreate.
        val titleTextColor = Color.parseColor(intent.getStringExtra("titleTextColor") ?: "#FFFFFFFF")

        val titleBar = LinearLayout(this).apply {
            setBackgroundColor(Color.parseColor(intent.getStringExtra("titleBgColor") ?: "#FF4B96E6"))
            addView(TextView(context).apply {
                text = intent.getStringExtra("title")
                setTextColor(titleTextColor)
                setPadding(PADDING, PADDING, PADDING, PADDING)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                setText(R.string.close_button_text)
                setTextColor(titleTextColor)
                setPadding(PADDING, PADDING, PADDING, PADDING)
                // finish without setResult leaves the result at RESULT_CANCELED.
                setOnClickListener { finish() }
            })
        }

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The client is set before loadUrl so that redirects of the first page already pass
            // through it.
            webViewClient = LoginWebViewClient()
            loadUrl(intent.getStringExtra("url") ?: "")
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Height 0 with weight 1 gives the WebView all the height below the title bar.
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }

    private inner class LoginWebViewClient : WebViewClient() {
        @Deprecated("Called by the newer overload on every API level.")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The match ignores case and only checks the start, so any path or query after the
            // redirect URI still counts; other URLs load normally because false is returned.
            if (!url.startsWith(redirectUri, ignoreCase = true)) {
                return false
            }
            val redirect = Uri.parse(url)
            val data = Intent()
            // Only the parameters present in the redirect go into the result, so a missing one
            // reads as null to the receiver.
            listOf("authSession", "accessToken", "authCode").forEach { key ->
                redirect.getQueryParameter(key)?.let { data.putExtra(key, it) }
            }
            setResult(RESULT_OK, data)
            finish()
            // Returning true keeps the WebView from loading the redirect page itself.
            return true
        }

        @Deprecated("Called by the newer overload for the main frame.")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            val error = JSONObject()
                .put("domain", MemberWebViewLoginActivity::class.java.name)
                .put("code", errorCode)
                .put("message", "$description ($failingUrl)")
            setResult(RESULT_FIRST_USER, Intent().putExtra("errorJsonString", error.toString()))
            finish()
        }
    }

    companion object {
        /**
         * setPadding takes pixels, so this is 24 px on every screen density.
         */
        private const val PADDING = 24
    }
}
