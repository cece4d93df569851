/*
 * Fronts the library as one singleton. initialize opens a WebSocketClient, fetches the launching
 * info and only then fills the volatile fields with the socket, terms, image notice and purchase
 * helpers, setting launchingInfo last so that isInitialized turns true after the rest is in place.
 * login, withdraw and the nested objects read those fields, so they depend on initialize having
 * called back with null. Before that, login and showImageNotices report a not-initialized error,
 * the listener and close calls do nothing, and the Terms and Purchase calls pass the empty state
 * on to their null checkers. Every server call goes through send, which turns a socket error or an
 * unsuccessful response into a GamebaseException for the caller.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import com.pridalio.android.gamebase.auth.AuthMemberWebViewLogin
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.auth.AuthCredential
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.webview.PopupWebViewOptions
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.protocol.GamebaseRequest
import com.pridalio.android.gamebase.protocol.GamebaseResponse
import com.pridalio.android.gamebase.terms.TermsManager
import com.pridalio.android.gamebase.terms.TermsNullChecker
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.terms.listener.TermsListener
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastiap.ToastIapNullChecker
import com.pridalio.android.gamebase.webview.PopupWebView
import org.json.JSONObject

/**
 * The library's entry for the game. Callbacks arrive on the main thread.
 */
object Gamebase {
    private const val DOMAIN = "com.pridalio.android.gamebase.Gamebase"
    /**
     * Codes for the errors raised here under DOMAIN; errors that come from the socket or the
     * provider keep their own domain and code.
     */
    private const val NOT_INITIALIZED = 1
    private const val AUTH_LOGIN_CANCELED = 3001
    private const val AUTH_NOT_LOGGED_IN = 3002

    /**
     * Filled by initialize only after getLaunching succeeds; callers copy it into a local so that
     * the null check and the use see the same value.
     */
    @Volatile private var webSocket: WebSocketClient? = null
    @Volatile private var launchingInfo: LaunchingInfo? = null
    @Volatile private var termsManager: TermsManager? = null
    @Volatile private var imageNoticeManager: ImageNoticeManager? = null
    @Volatile private var toastIap: GamebaseToastIap? = null
    /**
     * Replaced on every login call; logout, withdraw and onActivityResult reach whichever provider
     * was created last, or nothing before the first login.
     */
    @Volatile internal var authProvider: AuthProvider? = null
    /**
     * Set by a successful login and cleared by logout or a successful withdraw; getUserID and
     * withdraw read it.
     */
    @Volatile private var authToken: AuthToken? = null

    /**
     * Connects to the Gamebase server at serverUrl, reads the launching info and sets up terms,
     * image notices and purchases; the callback then gets null, or the error that stopped it.
     */
    fun initialize(activity: Activity, serverUrl: String, callback: GamebaseCallback?) {
        // Cleared first so that isInitialized reports false while this call is in progress,
        // including when initialize is called again.
        launchingInfo = null
        GamebaseSystemInfo.getInstance().initialize(activity.applicationContext)
        // Both need the application context before terms state or localized strings are read; on
        // first run PreferencesUtil also makes its key here.
        PreferencesUtil.initialize(activity.applicationContext)
        // A new socket for each call; webSocket keeps the previous one until the launching info
        // arrives on this socket.
        val socket = WebSocketClient(serverUrl)
        // connect reports the open or the first failure; on failure the callback gets that error
        // and no field is written.
        socket.connect { connectError ->
            if (connectError != null) {
                callback?.onCallback(connectError)
                return@connect
            }
            // The launching info is fetched before any field is set, so a failed request leaves
            // everything as it was and hands the server or socket error to the callback.
            send(socket, GamebaseRequest("getLaunching"), { response ->
                val info = LaunchingInfo(response.getResponseJson())
                // The terms manager starts from the terms state saved in earlier runs; each getter
                // returns null for a key that was never written.
                val terms = TermsManager(
                    socket,
                    PreferencesUtil.getEncryptedInt("terms_sequence"),
                    PreferencesUtil.getEncryptedString("terms_version"),
                    PreferencesUtil.getEncryptedString("terms_update_payload")
                )
                // The helpers are published before launchingInfo so that, once isInitialized is
                // true, every field it guards is already set.
                webSocket = socket
                termsManager = terms
                imageNoticeManager = ImageNoticeManager(socket)
                toastIap = GamebaseToastIap()
                // The terms manager sees the new launching info before the game learns that
                // initialize succeeded.
                terms.onLaunchingInfoUpdate(info)
                launchingInfo = info
                callback?.onCallback(null)
            }, { callback?.onCallback(it) })
        }
    }

    fun isInitialized(): Boolean = launchingInfo != null

    /**
     * Converts the callbacks' convention, where null means success, into a boolean.
     */
    fun isSuccess(exception: GamebaseException?): Boolean = exception == null

    /**
     * The signed-in user's id, "" before login.
     */
    fun getUserID(): String = authToken?.userId ?: ""

    /**
     * Signs in through the provider's web page, then with the server; the callback gets the token.
     */
    fun login(activity: Activity, providerName: String, callback: GamebaseDataCallback<AuthToken>?) {
        // Read once so that both values stay fixed for this call even if initialize runs again
        // meanwhile.
        val info = launchingInfo
        val socket = webSocket
        if (info == null || socket == null) {
            callback?.onCallback(null, notInitializedError())
            return
        }
        // When idP or the provider's entry is missing, null is passed and
        // AuthProviderConfiguration falls back to an empty object, so its getters return null.
        val configuration = AuthProviderConfiguration(providerName, info.idP?.optJSONObject(providerName), info.gamebaseUrl)
        // A new web-view provider for each login; it is stored before login starts so that
        // onActivityResult can forward the sign-in result to it.
        val provider = AuthMemberWebViewLogin()
        authProvider = provider
        provider.initialize(activity.applicationContext, configuration)
        provider.login(activity, configuration, object : AuthProvider.LoginCallback {
            override fun onSuccess(credential: AuthCredential?, profile: AuthProviderProfile?) {
                // The provider's access token and one-time session go to the server under
                // providerName; with a null credential, JSONObject.put(null) leaves both keys out.
                val payload = JSONObject()
                    .put("providerName", providerName)
                    .put("accessToken", credential?.getAccessToken())
                    .put("authSession", credential?.getAuthSession())
                send(socket, GamebaseRequest("login", payload = payload), { response ->
                    val token = ValueObject.fromJson(response.getResponseJson(), AuthToken::class.java)
                    // The old user id is taken before the token is replaced so the terms manager
                    // can see a change of user; it is null on the first login.
                    val previousUserId = authToken?.userId
                    authToken = token
                    termsManager?.onAuthTokenUpdate(token, previousUserId, null)
                    callback?.onCallback(token, null)
                }, { callback?.onCallback(null, it) })
            }

            // Provider failures are passed on unchanged, keeping the provider's own domain and
            // code.
            override fun onFail(exception: GamebaseException) {
                callback?.onCallback(null, exception)
            }

            // A cancel becomes an AUTH_LOGIN_CANCELED error with a null token, so the game handles
            // it like any other failure.
            override fun onCancel() {
                callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, AUTH_LOGIN_CANCELED, "login canceled"))
            }
        })
    }

    /**
     * Signs out locally only: the provider is told without a callback, the token is dropped and
     * the callback gets null at once, and no request goes to the server.
     */
    fun logout(activity: Activity, callback: GamebaseCallback?) {
        authProvider?.logout(activity, null)
        authToken = null
        callback?.onCallback(null)
    }

    /**
     * Deletes the user on the server, then signs out.
     */
    fun withdraw(activity: Activity, callback: GamebaseCallback?) {
        // Without a token or a socket, the call fails with AUTH_NOT_LOGGED_IN and nothing is sent.
        val token = authToken
        val socket = webSocket
        if (token == null || socket == null) {
            callback?.onCallback(GamebaseError.newErrorWithAppendMessage(DOMAIN, AUTH_NOT_LOGGED_IN, "not logged in"))
            return
        }
        // The local sign-out runs only after the server confirms, so a failed request leaves the
        // user signed in.
        send(socket, GamebaseRequest("withdraw", mapOf("userId" to token.userId)), {
            authProvider?.withdraw(activity, null)
            authToken = null
            callback?.onCallback(null)
        }, { callback?.onCallback(it) })
    }

    /**
     * What the game's Activity forwards from its own onActivityResult.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result goes to the last login provider and to the newest open popup, whichever
        // exist; requestCode is not checked here.
        authProvider?.onActivityResult(requestCode, resultCode, data)
        WebView.newest()?.onActivityResult(requestCode, resultCode, data)
    }

    private fun notInitializedError() =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, NOT_INITIALIZED, "Gamebase is not initialized. Please initialize Gamebase first.")

    /**
     * The single path for server calls. A socket error goes to onError unchanged, and a response
     * that is not a success becomes an error that carries the request's transaction id. The !!
     * relies on WebSocketClient always passing either an error or a response.
     */
    private fun send(
        socket: WebSocketClient,
        request: GamebaseRequest,
        onSuccess: (GamebaseResponse) -> Unit,
        onError: (GamebaseException) -> Unit
    ) {
        socket.sendRequest(request) { _, response, error ->
            when {
                error != null -> onError(error)
                response!!.isSuccess() -> onSuccess(response)
                else -> onError(response.createError(DOMAIN, request.getTransactionId()))
            }
        }
    }

    /**
     * Thin wrappers: the null checkers receive the initialized flag and the manager, which may be
     * null; before initialize, addListener and removeListener are dropped without notice.
     */
    object Terms {
        fun showTermsView(activity: Activity?, callback: GamebaseDataCallback<GamebaseDataContainer>?) =
            TermsNullChecker.showTerms(isInitialized(), termsManager, activity, callback)

        fun queryTerms(callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) =
            TermsNullChecker.queryTerms(isInitialized(), termsManager, callback)

        fun updateTerms(configuration: GamebaseUpdateTermsConfiguration?, callback: GamebaseCallback?) =
            TermsNullChecker.updateTerms(isInitialized(), termsManager, configuration, callback)

        fun addListener(listener: TermsListener) {
            termsManager?.addListener(listener)
        }

        fun removeListener(listener: TermsListener) {
            termsManager?.removeListener(listener)
        }
    }

    object ImageNotice {
        fun showImageNotices(
            activity: Activity,
            configuration: ImageNoticeConfiguration?,
            closeCallback: GamebaseCallback?,
            eventCallback: GamebaseDataCallback<String>?
        ) {
            // Read once so that the check and the call use the same manager.
            val manager = imageNoticeManager
            if (manager == null) {
                closeCallback?.onCallback(notInitializedError())
                return
            }
            manager.requestImageNoticeInfo(activity, configuration, closeCallback, eventCallback)
        }

        fun closeImageNotices(activity: Activity) {
            imageNoticeManager?.closeImageNotice(activity)
        }
    }

    /**
     * Each call passes the purchase helper, which is null before initialize, and its arguments to
     * ToastIapNullChecker unchanged.
     */
    object Purchase {
        fun requestItemListPurchasable(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) =
            ToastIapNullChecker.requestPurchasableItems(toastIap, activity, callback)

        fun requestItemListAtIAPConsole(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) =
            ToastIapNullChecker.requestConsoleItems(toastIap, activity, callback)

        fun requestPurchase(activity: Activity?, gamebaseProductId: String?, developerPayload: String?, callback: GamebaseDataCallback<PurchasableReceipt>?) =
            ToastIapNullChecker.requestPurchaseByProductId(toastIap, activity, gamebaseProductId, developerPayload, callback)

        fun requestPurchase(activity: Activity?, itemSeq: Long, callback: GamebaseDataCallback<PurchasableReceipt>?) =
            ToastIapNullChecker.requestPurchaseBySeq(toastIap, activity, itemSeq, callback)

        fun requestItemListOfNotConsumed(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableReceipt>>?) =
            ToastIapNullChecker.requestNotConsumedItems(toastIap, activity, callback)

        fun requestActivatedPurchases(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableReceipt>>?) =
            ToastIapNullChecker.requestActivatedPurchases(toastIap, activity, callback)

        fun requestRetryTransaction(activity: Activity?, callback: GamebaseDataCallback<PurchasableRetryTransactionResult>?) =
            ToastIapNullChecker.requestRetryTransaction(toastIap, activity, callback)
    }

    /**
     * Popups shown by showWebView; they need no initialize, and each is tracked from creation
     * until it closes or closeWebView picks it.
     */
    object WebView {
        // The popups shown here that are still open, the newest last.
        private val popups = mutableListOf<PopupWebView>()

        /**
         * Shows url in a popup web view over the activity. URLs starting with one of schemeList go
         * to eventCallback; closeCallback is told when the popup closes.
         */
        fun showWebView(
            activity: Activity,
            url: String,
            configuration: GamebaseWebViewConfiguration? = null,
            closeCallback: GamebaseCallback? = null,
            schemeList: List<String>? = null,
            eventCallback: GamebaseDataCallback<String>? = null
        ) {
            // GamebaseSystemInfo gets a context here as well, because showWebView does not require
            // initialize to have run.
            GamebaseSystemInfo.getInstance().initialize(activity.applicationContext)
            // With no configuration the builder defaults apply: fullscreen style, calc rule 0, 0 x
            // 0 dp, and the navigation bar shown.
            val config = configuration ?: GamebaseWebViewConfiguration.newBuilder().build()
            val options = PopupWebViewOptions(url).apply {
                // sizeType is set only for STYLE_POPUP, while width, height and the bar flag are
                // copied for both styles.
                if (config.style == GamebaseWebViewConfiguration.STYLE_POPUP) {
                    sizeType = config.popupCalcRule
                }
                widthDp = config.popupWidthDp
                heightDp = config.popupHeightDp
                navigationBarVisible = config.navigationBarVisible
            }
            // lateinit lets the close callback refer to its own popup, which exists only once the
            // constructor returns.
            lateinit var popup: PopupWebView
            popup = PopupWebView(activity, options, { error ->
                synchronized(popups) { popups.remove(popup) }
                closeCallback?.onCallback(error)
            }, schemeList.orEmpty(), eventCallback)
            // Every access to popups is synchronized on the list itself.
            synchronized(popups) { popups.add(popup) }
        }

        /**
         * Closes the newest popup that is still open.
         */
        fun closeWebView(activity: Activity) {
            // The popup is taken out under the lock and dismissed outside it; with no open popup
            // nothing happens. If dismiss also fires the close callback, that remove finds nothing
            // and does nothing.
            synchronized(popups) { popups.removeLastOrNull() }?.dismiss()
        }

        internal fun newest(): PopupWebView? = synchronized(popups) { popups.lastOrNull() }
    }
}
