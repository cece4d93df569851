/*
 * Runs a login that happens inside a web-view activity and turns its result into an auth
 * credential. initialize checks the context and configuration and keeps the provider name. login
 * then builds a redirect URI and a login URL with query parameters, and starts the login activity
 * for a result. onActivityResult reads the session, token or code that comes back, builds an
 * AuthCredential and reports it through the callback that login stored. Because providerName is
 * set only by a successful initialize, calling login without it fails with error 3009.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthCredential
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.GamebaseArgumentValidator
import com.pridalio.android.gamebase.base.log.Logger
import java.net.URI
import java.util.Locale

internal abstract class AuthMemberWebViewLoginBase : AuthProvider {

    //region members

    private var providerName: String? = null
    /**
     * Holds the callback between login and onActivityResult. It is cleared after each reported
     * outcome, so a later result with no pending login is ignored.
     */
    private var loginCallback: AuthProvider.LoginCallback? = null
    private var credential: AuthCredential? = null
    /**
     * Holds the first validation failure from initialize, or null when both arguments passed.
     */
    private var initError: GamebaseException? = null

    //endregion

    override fun getProviderName(): String? {
        return this.providerName
    }

    override fun getUserId(): String? {
        return getUnsupportedString()
    }

    /**
     * Returns the access token if the credential has one, and otherwise falls back to the one-time
     * auth session.
     */
    override fun getAccessToken(): String? {
        credential?.getAccessToken()?.let {
            return it
        }
        credential?.getAuthSession()?.let {
            return it
        }
        return null
    }

    override fun getProfile(): AuthProviderProfile? {
        return getUnsupportedProfile()
    }

    override fun getInitializeException(): GamebaseException? {
        return initError
    }

    override fun isWebViewLogin(): Boolean {
        return true
    }

    override fun initialize(applicationContext: Context, authProviderConfiguration: AuthProviderConfiguration) {
        Logger.d(TAG, "initialize()")

        // Each check stops at its first failure, so providerName stays null unless both the
        // context and the configuration are valid.
        initError = GamebaseArgumentValidator.validate(applicationContext, "applicationContext")
        if (initError != null) return

        initError = GamebaseArgumentValidator.validate(authProviderConfiguration, "authProviderConfiguration")
        if (initError != null) return

        providerName = authProviderConfiguration.getProviderName()
    }

    /**
     * Open so subclasses can launch a different login activity. That activity must return the
     * result codes and extras that onActivityResult reads.
     */
    open fun getLoginActivityClass(): Class<*> {
        return MemberWebViewLoginActivity::class.java
    }

    override fun login(activity: Activity, authProviderConfiguration: AuthProviderConfiguration, callback: AuthProvider.LoginCallback?) {

        // Builds the redirect URI. Its scheme is the package name plus the provider name with
        // underscores removed, while host and path come from the configured callback URL. For
        // example, package com.example.game and provider hangamejp_email with an empty callback
        // path give scheme tcgb.com.example.game.hangamejpemail and path /oauth/callback. It
        // returns null when the provider name or callback URL is missing or the URL does not
        // parse.
        fun buildRedirectUri(providerName: String?, configuration: AuthProviderConfiguration?): String? {
            var callbackPath: String?
            var callbackHost: String?
            try {
                if (providerName == null) throw NullPointerException()
                val callbackUrl = configuration?.getCallbackUrl() ?: throw NullPointerException()
                val uri = URI(callbackUrl)
                callbackPath = uri.path
                callbackHost = uri.host
            } catch (e: Exception) {
                Logger.w(TAG, "'callbackUrl' is not exist in launchingInfo.")
                return null
            }

            if (callbackPath.isNullOrEmpty()) callbackPath = "/oauth/callback"
            val packageName = activity.applicationContext.packageName
            val schemeName = String.format(DEFAULT_CALLBACK_URI, packageName, providerName!!.replace("_", ""))
            return URI(schemeName, callbackHost, callbackPath, null, null).toString()
        }

        Logger.d(TAG, "login()")

        // Stored before any check, so early failures below can report through it and then clear
        // it.
        loginCallback = callback

        val intent = Intent(activity, getLoginActivityClass())

        // Build redirect uri.
        val redirectUri: String
        try {
            // A null result from buildRedirectUri makes the non-null assertion throw here, and the
            // catch turns that into error 3009.
            redirectUri = buildRedirectUri(providerName, authProviderConfiguration)!!
        } catch (e: Exception) {
            val error = GamebaseException(DOMAIN, -1, "'callbackUrl' is not exist in launchingInfo.")
            loginCallback?.onFail(GamebaseError.newError(DOMAIN, 3009, error))
            loginCallback = null
            return
        }

        var queryString: String? = ""
        // Build query parameters
        val startLoginParameters = HashMap<String, Any?>().apply {
            put("socialNetworkingServiceCode", providerName)
            put("clientId", authProviderConfiguration.getClientId())
            put("svcUrl", redirectUri)
            authProviderConfiguration.getTokenKind()?.let { put("tokenKind", it) }

            // Provider specific parameters.
            when (providerName) {
                "appleid" -> put("socialNetworkingServiceSubCode", "sign_in_with_apple_js")
                "hangamejp" -> put("isMobile", true)
                "hangamejp_email" -> put("isMobile", true)
            }
        }.let {
            StringBuilder().apply {
                it.iterator().forEach { entries ->
                    append("&${entries.key}=${entries.value}")
                }
            }.let {
                // Drops the leading ampersand. If the map were empty, queryString would stay the
                // empty string.
                if (it.isNotEmpty()) queryString = it.substring(1)
            }
        }

        // Build login url.
        val loginUri: URI
        try {
            val gamebaseUrl = authProviderConfiguration.getGamebaseUrl() ?: throw NullPointerException()
            loginUri = URI(gamebaseUrl)
        } catch (e: Exception) {
            val error = GamebaseException(DOMAIN, -1, "'loginUrls.gamebaseUrl' is not exist in launchingInfo.")
            loginCallback?.onFail(GamebaseError.newError(DOMAIN, 3009, error))
            loginCallback = null
            return
        }
        // Keeps the scheme, authority and path of gamebaseUrl and discards any query or fragment
        // it had, putting the built parameters in their place.
        val authProviderLoginUri = URI(loginUri.scheme, loginUri.authority, loginUri.path, queryString, null)

        // Build title string.
        val title = authProviderConfiguration.getTitle() ?: StringBuilder().run {
            // Root locale keeps the upper-casing independent of the device language. For example,
            // appleid gives "APPLEID Login", and a null provider gives "GAMEBASE Login".
            append((providerName ?: "GAMEBASE").toUpperCase(Locale.ROOT))
            append(" Login")
            toString()
        }

        // Pass values to intent.
        intent.apply {
            putExtra("title", title)
            // Default colors are ARGB hex strings, used when the configuration gives none.
            putExtra("titleBgColor", authProviderConfiguration.getTitleBgColor() ?: "#FF4B96E6")
            putExtra("titleTextColor", authProviderConfiguration.getTitleTextColor() ?: "#FFFFFFFF")
            putExtra("url", authProviderLoginUri.toString())
            putExtra("redirectUri", redirectUri)
        }

        // This request code is the only one onActivityResult handles.
        activity.startActivityForResult(intent, INTENT_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (loginCallback == null) {
            Logger.v(TAG, "login callback is null. do not proceed further sign-in process.")
            return
        }

        when (requestCode) {
            INTENT_REQUEST_CODE -> {
                when (resultCode) {
                    RESULT_FINISH -> {
                        val authSession = intent?.getStringExtra("authSession")
                        val accessToken = intent?.getStringExtra("accessToken")
                        val authorizationCode = intent?.getStringExtra("authCode")

                        // Only the session and the access token are checked here. An authorization
                        // code on its own does not count as success.
                        if (authSession.isNullOrEmpty() && accessToken.isNullOrEmpty()) {
                            val error = GamebaseException(DOMAIN, -1, "AuthMemberWebViewLoginBase finished with success, but 'authSession' or 'accessToken' or 'authCode' is not exist.")
                            loginCallback?.onFail(GamebaseError.newError(DOMAIN, 3009, error))
                            return
                        }

                        val credentials = HashMap<String, Any>().apply {
                            // Maps the web-view extras to credential keys: authSession becomes
                            // member_one_time_session, accessToken becomes access_token, and
                            // authCode becomes authorization_code. Absent values are left out.
                            put("provider_name", providerName!!)
                            when (providerName) {
                                "appleid" -> put("sub_code", "sign_in_with_apple_js")
                                "hangame" -> {
                                    // For hangame, sub_code is the OS code reported by
                                    // GamebaseSystemInfo, in lower case.
                                    put("sub_code", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer.toLowerCase(Locale.ROOT))
                                }
                            }

                            authSession?.let {
                                put("member_one_time_session", it)
                                Logger.v(TAG, "authSession : (hidden)")
                            }
                            accessToken?.let {
                                put("access_token", it)
                                Logger.v(TAG, "accessToken : (hidden)")
                            }
                            authorizationCode?.let {
                                put("authorization_code", it)
                                Logger.v(TAG, "authCode : (hidden)")
                            }
                        }

                        credential = AuthCredential(credentials)

                        loginCallback?.onSuccess(credential, null)
                    }
                    RESULT_CANCEL -> {
                        loginCallback?.onCancel()
                    }
                    else -> {
                        // Any result code other than OK or canceled is treated as a failure. The
                        // error is rebuilt from the JSON string the activity returned and wrapped
                        // as 3009.
                        val errorJsonString = intent?.getStringExtra("errorJsonString")
                        val error: GamebaseException = GamebaseException.from(errorJsonString)
                        loginCallback?.onFail(GamebaseError.newError(DOMAIN, 3009, error))
                    }
                }
            }
            else -> return
        }
        // Reached only for this provider's own request code. Results meant for other request codes
        // return earlier and leave the pending callback in place.
        loginCallback = null
    }

    /**
     * Always returns null; not supported by this provider.
     */
    open fun getUnsupportedString(): Nothing? {
        return null
    }

    /**
     * Always returns null; not supported by this provider.
     */
    open fun getUnsupportedProfile(): Nothing? {
        return null
    }

    /**
     * Clears only the locally held credential and reports success at once. The shown code makes no
     * network call.
     */
    override fun logout(activity: Activity, callback: AuthProvider.LogoutCallback?) {
        Logger.d(TAG, "logout()")

        credential = null

        callback?.onSuccess()
    }

    /**
     * Like logout, this only drops the local credential before reporting success.
     */
    override fun withdraw(activity: Activity, callback: AuthProvider.WithdrawCallback?) {
        Logger.d(TAG, "withdraw()")

        credential = null

        callback?.onSuccess()
    }

    companion object {
        private const val TAG = "AuthMemberWebViewLoginBase"
        private const val DOMAIN = "com.pridalio.android.gamebase.auth.AuthMemberWebViewLoginBase"
        private const val INTENT_REQUEST_CODE = 38503
        /**
         * Two placeholders: the application package name, then the provider name with its
         * underscores removed.
         */
        private const val DEFAULT_CALLBACK_URI = "tcgb.%s.%s"
        private const val RESULT_FINISH = Activity.RESULT_OK
        private const val RESULT_CANCEL = Activity.RESULT_CANCELED
    }
}
