/*
 * Holds the terms state of one session: the terms URL and show flag from launching info, plus the
 * sequence, version and agreement payload last saved. showTermsView opens a popup web view and
 * parses its close redirect into a save. updateTerms saves agreements passed in by the caller.
 * Without a user ID a save is only written to encrypted preferences. Once an auth token with a
 * user ID arrives, onAuthTokenUpdate sends the held payload over the web socket. Queries and
 * updates run as coroutines that suspend on QueryTermsCallback or UpdateTermsCallback. When a
 * pending upload fails, registered TermsEventListener instances are told.
 */
package com.pridalio.android.gamebase.terms

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.listener.AuthTokenUpdateListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.coroutine.CoroutineLauncher
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.data.ResultPair
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.internal.LaunchingInfoListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.terms.listener.TermsEventListener
import com.pridalio.android.gamebase.terms.listener.TermsListener
import com.pridalio.android.gamebase.terms.request.QueryTermsRequest
import com.pridalio.android.gamebase.terms.request.UpdateTermsRequest
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject

internal class TermsManager(
    private val mWebSocket: WebSocketClient,
    termsSeq: Int? = null,
    termsVersion: String? = null,
    termsPayload: String? = null
) : LaunchingInfoListener(), AuthTokenUpdateListener {

    /**
     * Set only by onLaunchingInfoUpdate; while null or empty, showTermsView fails with error 2001.
     */
    private val termsUrl = AtomicReference<String?>(null)
    /**
     * -1 means no sequence is held; requestUpdateTerms resets it to -1 after a successful upload.
     */
    private val mTermsSeq = AtomicReference<Int>(-1)
    private val termsVersion = AtomicReference<String?>(null)
    private val termsPayload = AtomicReference<String?>(null)
    private val listeners = CopyOnWriteArraySet<TermsListener>()
    /**
     * True while a payload given at construction has not yet been sent; it decides whether a
     * failed upload clears storage and notifies listeners.
     */
    private val hasPendingUpdate = AtomicBoolean(false)
    /**
     * Set from launching info, cleared after a successful server update, and set from the
     * redirect's showtermsflag value; false makes showTermsView succeed without opening anything.
     */
    private val showTermsFlag = AtomicBoolean(false)
    /**
     * Guards against opening a second terms web view. It is set before the view opens and cleared
     * in the view's close callback.
     */
    private val webViewShowing = AtomicBoolean(false)
    /**
     * Rejects a second updateTerms call, with error 6924, until the first call's save reports
     * back.
     */
    private val updateInProgress = AtomicBoolean(false)

    /**
     * A non-null payload passed in marks an update that still has to be sent once a user ID is
     * known.
     */
    init {
        termsSeq?.let { this.mTermsSeq.set(it) }
        termsVersion?.let { this.termsVersion.set(it) }
        termsPayload?.let {
            this.termsPayload.set(it)
            hasPendingUpdate.set(true)
        }
    }

    private val LOG_TAG = "GamebaseTerms"
    private val GAMEBASE_CATEGORY = "com.pridalio.android.gamebase.terms.GamebaseTerms"

    /**
     * Returns the live flag object itself, so a caller that changes it changes the manager's
     * state.
     */
    fun getWebViewShowing(): AtomicBoolean = webViewShowing

    /**
     * Checks run in order: already agreed (flag false) succeeds with an empty JSON object, a
     * missing URL fails with 2001, and an open view fails with 6925. Only then is the popup shown,
     * 340 by 286 dp with no navigation bar.
     */
    fun showTermsView(activity: Activity, callback: GamebaseDataCallback<GamebaseDataContainer>?) {
        Logger.d(LOG_TAG, "showTermsView")

        if (!showTermsFlag.get()) {
            Logger.d(LOG_TAG, "Close terms view. Already agreed.")
            callback?.onCallback(GamebaseDataContainer(JSONObject().toString()), null)
            return
        }

        if (termsUrl.get().isNullOrEmpty()) {
            val errorMessage = "'showTermsFlag' is false or\n'launchingInfo' is null or\nthe 'termsUrl' is not exist in 'launching.app.termsService'."
            Logger.w(LOG_TAG, "Terms URL error : $errorMessage")

            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                GAMEBASE_CATEGORY,
                2001,
                errorMessage
            ))
            return
        }

        if (webViewShowing.get()) {
            val errorMessage = "Gamebase Terms WebView is already shown. Try to make and show it again. The multiple web views are not allowed."
            Logger.w(LOG_TAG, "Close terms view : $errorMessage")

            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                GAMEBASE_CATEGORY,
                6925,
                errorMessage
            ))
            return
        }

        webViewShowing.set(true)
        Gamebase.WebView.showWebView(
            activity,
            termsUrl.get()!!,
            GamebaseWebViewConfiguration.newBuilder()
                .setStyle(GamebaseWebViewConfiguration.STYLE_POPUP)
                .setPopupCalcRule(1)
                .setPopupWidthDp(340)
                .setPopupHeightDp(286)
                .setNavigationBarVisible(false)
                .build(),
            object : GamebaseCallback {
                // Called when the view closes. Only errors are passed on, because success is
                // reported from the redirect handler. The showing flag is cleared on every close.
                override fun onCallback(e: GamebaseException?) {
                    if (!Gamebase.isSuccess(e)) {
                        callback?.onCallback(null, e)
                    }
                    webViewShowing.set(false)
                }
            },
            listOf("gamebase://"),
            object : GamebaseDataCallback<String> {
                override fun onCallback(redirectUrl: String?, e: GamebaseException?) {
                    try {
                        if (Gamebase.isSuccess(e) && !redirectUrl.isNullOrEmpty()) {
                            // The close redirect carries the agreement result as "key=value" query parameters.
                            if (redirectUrl.startsWith("gamebase://termsclose")) {
                                val parameters = URI(redirectUrl).query
                                // A parameter with no '=', or a redirect with no query, throws
                                // here. The outer catch swallows it, so neither the save nor the
                                // callback happens.
                                val paramMap = parameters.split("&").map { param ->
                                    val keyValue = param.split("=")
                                    keyValue[0] to keyValue[1]
                                }

                                val agreePush = paramMap.find { it.first == "agreepush" }?.second
                                val showTermsFlag = paramMap.find { it.first == "showtermsflag" }?.second
                                // A missing termsseq becomes -1, and a value that is not a number
                                // throws and is swallowed by the outer catch.
                                val termsSeq = paramMap.find { it.first == "termsseq" }?.second?.toInt() ?: -1
                                val termsVersion = paramMap.find { it.first == "termsversion" }?.second ?: ""
                                // The encoded queryterms value is decoded by TermsUtil and becomes
                                // the saved payload; if it is missing, an empty object is saved.
                                val queryTerms = paramMap.find { it.first == "queryterms" }?.second?.let { encodedQueryTerms ->
                                    TermsUtil.decodeQueryTerms(encodedQueryTerms)
                                } ?: JSONObject().toString()
                                val contents = JSONObject(queryTerms)

                                Logger.v(LOG_TAG, "agreePush : $agreePush")
                                Logger.v(LOG_TAG, "showTermsFlag : $showTermsFlag")
                                Logger.v(LOG_TAG, "termsSeq : $termsSeq")
                                Logger.v(LOG_TAG, "termsVersion : $termsVersion")
                                Logger.v(LOG_TAG, "queryTerms : $queryTerms")
                                Logger.v(LOG_TAG, "contents : $contents")

                                // Only after a successful save is the show flag updated, the
                                // agreePush value reported and the web view closed. A value other
                                // than "true" or "false" leaves the flag as it was. On failure
                                // nothing is reported here. The local showTermsFlag hides the
                                // field, hence this@TermsManager.
                                saveTermsUpdate(termsSeq, termsVersion, contents, object : GamebaseCallback {
                                    override fun onCallback(e: GamebaseException?) {
                                        if (Gamebase.isSuccess(e)) {
                                            if (showTermsFlag == "true") {
                                                this@TermsManager.showTermsFlag.set(true)
                                            } else if (showTermsFlag == "false") {
                                                this@TermsManager.showTermsFlag.set(false)
                                            }

                                            // org.json drops a key put with a null value, so a
                                            // redirect without agreepush reports "{}".
                                            val result = GamebaseDataContainer(JSONObject().put("agreePush", agreePush).toString())
                                            Logger.v(LOG_TAG, "GamebaseDataContainer : $result")

                                            callback?.onCallback(result, null)
                                            Gamebase.WebView.closeWebView(activity)
                                        }
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        /* no-op */
                    }
                }
            }
        )
    }

    /**
     * Runs in a coroutine that suspends until QueryTermsCallback resumes it. On success the
     * response string is parsed, and its "terms" value is turned into the result.
     */
    fun queryTerms(callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
        CoroutineLauncher.launch("suspendQueryTermsRequest()") {
            val queryTerms = suspendQueryTermsRequest(mWebSocket, Gamebase.getUserID())
            val response = queryTerms.getFirst()
            val error = queryTerms.getSecond()

            if (!Gamebase.isSuccess(error)) {
                callback?.onCallback(null, error)
                return@launch
            }

            Logger.v(LOG_TAG, "suspendQueryTermsRequest() response : $response")

            val terms = JSONObject(response.toString()).getString("terms")
            Logger.v(LOG_TAG, "terms : $terms")

            callback?.onCallback(GamebaseQueryTermsResult.from(terms), null)
        }
    }

    /**
     * The in-progress flag is set here and cleared in the save's callback before the caller is
     * told. The payload has the form {"contents":[{"termsContentSeq":…,"agreed":…}]}; if building
     * the array throws, an empty array is sent instead.
     */
    fun updateTerms(
        termsSeq: Int,
        termsVersion: String,
        contentList: List<GamebaseTermsContent>,
        callback: GamebaseCallback?
    ) {
        if (updateInProgress.get()) {
            callback?.onCallback(
                GamebaseError.newError(
                    GAMEBASE_CATEGORY,
                    6924
                )
            )
            return
        }

        updateInProgress.set(true)

        val termsPayload = JSONObject()
        termsPayload.put("contents", try {
            JSONArray().apply {
                contentList.forEach { content ->
                    put(JSONObject().apply {
                        put("termsContentSeq", content.termsContentSeq)
                        put("agreed", content.agreed)
                    })
                }
            }
        } catch (e: Exception) {
            JSONArray()
        })

        saveTermsUpdate(termsSeq, termsVersion, termsPayload, object : GamebaseCallback {
            override fun onCallback(e: GamebaseException?) {
                updateInProgress.set(false)
                callback?.onCallback(e)
            }
        })
    }

    /**
     * Saves the values in memory first. With no user ID, they are written to encrypted preferences
     * and success is reported at once; onAuthTokenUpdate sends them later. With a user ID, they go
     * to the server, and on success the show flag is cleared and the version is stored.
     */
    fun saveTermsUpdate(
        termsSeq: Int,
        termsVersion: String,
        payload: JSONObject,
        callback: GamebaseCallback?
    ) {
        this.mTermsSeq.set(termsSeq)
        this.termsVersion.set(termsVersion)
        this.termsPayload.set(payload.toString())

        val userId = Gamebase.getUserID()
        if (userId.isNullOrEmpty()) {
            PreferencesUtil.putEncryptedInt("terms_sequence", this.mTermsSeq.get())
            PreferencesUtil.putEncryptedString("terms_version", this.termsVersion.get())
            // termsPayload here is the field set a few lines above, not the payload parameter.
            PreferencesUtil.putEncryptedString("terms_update_payload", termsPayload.get())
            callback?.onCallback(null)
            return
        }

        requestUpdateTerms(mWebSocket, termsSeq, userId, payload, object : GamebaseCallback {
            override fun onCallback(e: GamebaseException?) {
                if (Gamebase.isSuccess(e)) {
                    showTermsFlag.set(false)
                    PreferencesUtil.putEncryptedString("terms_version", this@TermsManager.termsVersion.get())
                }

                callback?.onCallback(e)
            }
        })
    }

    /**
     * Suspends the caller until QueryTermsCallback resumes it with the response text or an error.
     */
    suspend fun suspendQueryTermsRequest(
        webSocket: WebSocketClient,
        userId: String
    ) : ResultPair<String, GamebaseException> = suspendCoroutine { continuation ->
        Logger.v(LOG_TAG, "suspendQueryTermsRequest()")
        val request = QueryTermsRequest(userId)
        webSocket.sendRequest(request, QueryTermsCallback(continuation, request))
    }

    /**
     * Suspends until UpdateTermsCallback resumes it; a null result means the update succeeded.
     */
    suspend fun suspendUpdateTermsRequest(
        webSocket: WebSocketClient,
        termsSeq: Int,
        userId: String,
        payload: JSONObject
    ): GamebaseException? = suspendCoroutine { continuation ->
        Logger.v(LOG_TAG, "suspendUpdateTermsRequest($userId, $payload)")
        val request = UpdateTermsRequest(termsSeq, userId, payload)
        webSocket.sendRequest(request, UpdateTermsCallback(continuation, request))
    }

    /**
     * The callback runs before the cleanup below. Success drops the stored sequence and payload
     * but keeps the version. A failure clears storage, including the version, and notifies
     * listeners only when a pending update was in flight; otherwise storage is left untouched.
     */
    fun requestUpdateTerms(
        webSocket: WebSocketClient,
        termsSeq: Int,
        userId: String,
        payload: JSONObject,
        callback: GamebaseCallback? = null
    ) {
        CoroutineLauncher.launch("requestUpdateTerms()") {
            val error = suspendUpdateTermsRequest(webSocket, termsSeq, userId, payload)

            callback?.onCallback(error)

            if (Gamebase.isSuccess(error)) {
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_update_payload")
                termsPayload.set(null)
                this@TermsManager.mTermsSeq.set(-1)
                hasPendingUpdate.set(false)
            } else if (hasPendingUpdate.get()) {
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_version")
                PreferencesUtil.remove("terms_update_payload")
                hasPendingUpdate.set(false)
                notifyListeners(termsSeq, payload, error!!)
            }
        }
    }

    /**
     * Called with each launching info update; showTermsView can only open a view after this has
     * supplied a URL.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        this.termsUrl.set(launchingInfo.termsUrl)
        this.showTermsFlag.set(launchingInfo.showTermsFlag)
    }

    /**
     * Sends the held payload with the current sequence, but only when a payload exists and the new
     * token has a user ID. No callback is passed, so the result shows only through cleanup and
     * listeners.
     */
    override fun onAuthTokenUpdate(authToken: AuthToken, previousUserId: String?, previousGameUserId: String?) {
        val payload = termsPayload.get() ?: return
        val userId = authToken.userId

        if (userId.isNullOrEmpty()) {
            return
        }

        CoroutineLauncher.launch("onAuthTokenUpdate()") {
            val jsonPayload = JSONObject(payload)
            val seq = mTermsSeq.get()
            requestUpdateTerms(mWebSocket, seq, authToken.userId, jsonPayload)
        }
    }

    /**
     * The set ignores a listener added twice, and it can be iterated while listeners are added or
     * removed.
     */
    fun addListener(listener: TermsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TermsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Only listeners that also implement TermsEventListener are told; a missing version is passed
     * as "".
     */
    private fun notifyListeners(termsSeq: Int, payload: JSONObject, error: GamebaseException) {
        val termsVersion: String = termsVersion.get() ?: ""
        listeners.filterIsInstance<TermsEventListener>().forEach { listener ->
            listener.onTermsUpdateFailed(termsSeq, termsVersion, payload, error)
        }
    }
}
