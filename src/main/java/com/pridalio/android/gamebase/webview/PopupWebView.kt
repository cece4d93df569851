/*
 * Shows a web page in a centered popup drawn over an activity's content and removes it again. The
 * constructor hides the action bar, adds a dimmed full-screen layer with the inflated popup, sizes
 * the popup on each global layout, and then runs setupLayout to wire the navigation bar, buttons
 * and WebView and to load the URL. A 10-second timer closes the popup with an error unless a page
 * starts loading first. Every close goes through dismissPopup, which restores the action bar,
 * removes the views, destroys the WebView and notifies the callback. The inner clients send page
 * events, URL checks, load errors and file choosing back to this class.
 */
package com.pridalio.android.gamebase.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.webkit.ClientCertRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi

import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.WebViewCloseHandler
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.coroutine.CoroutineLauncher
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog
import com.pridalio.android.gamebase.base.ui.SimpleToast
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.base.webview.FilePathUtil
import com.pridalio.android.gamebase.base.webview.PopupWebViewOptions
import com.pridalio.android.gamebase.callback.CallbackNotifier
import com.pridalio.android.gamebase.protocol.ShowWebViewProtocol

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

import kotlin.math.roundToInt

/**
 * Holds one popup from creation to dismissal; its state is only valid while the views it added to
 * the activity are attached.
 */
@SuppressLint("NewApi")
class PopupWebView(
    mActivity: Activity,
    private val popupOptions: PopupWebViewOptions,
    private val callback: GamebaseCallback?,
    private val schemes: List<String>,
    private val dataCallback: GamebaseDataCallback<String>?,
) {
    /**
     * Host activity; it receives the overlay views, dialogs and file-chooser results.
     */
    private var activity: Activity
    /**
     * Full-screen layer added over the activity content; it is the parent of the popup.
     */
    private var rootLayout: FrameLayout
    /**
     * Inflated popup; it is null before the init coroutine runs and after dismissal.
     */
    private var popupRootLayout: LinearLayout? = null
    /**
     * Action bar visibility saved before hiding it. Null means no action bar was found, so
     * dismissPopup leaves the bar alone.
     */
    private var actionBarVisible: Boolean? = null
    /**
     * Height of the action bar when it was visible, otherwise 0.
     */
    private var actionBarHeight = 0
    /**
     * Read by the error handlers. When false, the popup closes itself on a main-page load error.
     */
    private var navigationBarVisible = true
    private var webView: WebView? = null
    private var backButton: View? = null
    private var closeButton: View? = null
    private var titleView: TextView? = null
    private var customTitle: String? = null
    private var url: String? = null
    private var customSchemeHandler: CustomSchemeHandler? = null
    private var backEnabled = false
    /**
     * Optional observer that gets page events and can take over URL loading before the custom
     * scheme handler.
     */
    private var pageListener: PopupPageListener? = null

    // Timeout 설정 관련
    private val timeoutMillis: Long = 10 * 1000 // 10 seconds
    /**
     * Timeout coroutine started in init and cancelled by onPageStarted or dismissPopup.
     */
    private var job: Job? = null

    /**
     * Checked together with uploadMessage in the request-code 38600 path of onActivityResult.
     */
    private var uploadCallback: ValueCallback<*>? = null
    private var uploadMessage: ValueCallback<Uri?>? = null

    /**
     * Set by onShowFileChooser and answered once in onActivityResult for request code 38601, then
     * cleared.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * All view work is posted to the main dispatcher, so the constructor returns before the popup
     * exists.
     */
    init {
        activity = mActivity
        rootLayout = FrameLayout(activity)

        // Converts dp to px with the display density of the activity
        val scale = { activity: Activity, dpi: Int ->
            val context = activity.applicationContext
            dpi * context.resources.displayMetrics.density
        }

        // Saves the action bar state and hides the bar, adds the overlay and popup, installs the
        // sizing listener, builds the content and starts the timeout.
        CoroutineLauncher.launchWithTag(
            "GamebasePopupWebView.show",
            Dispatchers.Main
        ) {
            // AppCompat is reached through reflection. A missing class or a non-AppCompat activity
            // throws, which falls back to the platform action bar in the catch block.
            val actionBarState: Pair<Boolean?, Int> = try {
                val kClass = Class.forName("androidx.appcompat.app.AppCompatActivity")
                val kActivity = kClass.cast(activity)
                val getSupportActionBarMethod = kClass.getDeclaredMethod("getSupportActionBar")
                val kActionBar = getSupportActionBarMethod.invoke(kActivity)
                // A null support action bar gives (null, 0), so nothing is restored on dismissal.
                if (kActionBar == null) {
                    Pair(null, 0)
                } else {
                    val kActionBarClass = Class.forName("androidx.appcompat.app.ActionBar")

                    val isShowingMethod = kActionBarClass.getDeclaredMethod("isShowing")
                    val visible = isShowingMethod.invoke(kActionBar) as Boolean?
                    val getHeightMethod = kActionBarClass.getDeclaredMethod("getHeight")
                    val height = getHeightMethod.invoke(kActionBar) as Int?
                    val actionBarHeight = height ?: 0
                    val hideMethod = kActionBarClass.getDeclaredMethod("hide")
                    hideMethod.invoke(kActionBar)
                    // The height is kept only when the bar was showing; for example, visible with
                    // height 168 gives (true, 168), and hidden gives (false, 0).
                    Pair(visible, if (visible == true) actionBarHeight else 0)
                }
            } catch (e: Exception) {
                // The platform bar is hidden before its height is read, and the height is dropped
                // anyway unless the bar was showing.
                val visible = activity.actionBar?.isShowing
                activity.actionBar?.hide()
                val actionBarHeight = activity.actionBar?.height ?: 0
                Pair(visible, if (visible == true) actionBarHeight else 0)
            }
            actionBarVisible = actionBarState.first
            actionBarHeight = actionBarState.second

            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )

            rootLayout.apply {
                // An empty click listener makes the overlay clickable, so it consumes taps meant
                // for the views under the popup.
                setOnClickListener {}
                setBackgroundColor(Color.parseColor("#80000000"))
            }
            // addContentView places the overlay above the activity's existing content without
            // replacing it.
            activity.addContentView(rootLayout, params)

            popupRootLayout = (activity.layoutInflater.inflate(
                R.layout.activity_web_popup,
                null
            ) as LinearLayout)
            rootLayout.addView(popupRootLayout)
            // The popup size depends on the overlay's measured size, so it is computed after
            // layout and not here.
            val vto = rootLayout.viewTreeObserver
            if (vto.isAlive) {
                // Global layout fires again after each layout change, including the one caused by
                // setting the params below.
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Size type 0 scales the parent: 1000×2000 px with ratios 0.8 and 0.5
                        // gives 800×1000. Type 1 converts dp with density and caps at the parent:
                        // 400 dp at density 3.0 is 1200 px, capped to 1000 on a 1000 px wide
                        // parent. Any other type gives 0×0.
                        val result: Pair<Float, Float> = when (popupOptions.getSizeType()) {
                            // Size as a ratio of the parent layout
                            0 -> Pair(rootLayout.width * popupOptions.getWidthRatio(), rootLayout.height * popupOptions.getHeightRatio())
                            // Size in dp, limited to the parent layout
                            1 -> Pair(minOf(rootLayout.width.toFloat(), scale(activity, popupOptions.getWidthDp())), minOf(rootLayout.height.toFloat(), scale(activity, popupOptions.getHeightDp())))
                            else -> Pair(0.0f, 0.0f)
                        }

                        val width = result.first
                        val height = result.second

                        navigationBarVisible = popupOptions.isNavigationBarVisible()
                        // setupLayout marks a hidden bar INVISIBLE, so it still takes its space.
                        // Its height is added to the popup so the web content keeps the requested
                        // height.
                        val navigationBarHeight = if (!navigationBarVisible) {
                            popupRootLayout?.findViewById<View>(R.id.navigation_bar)?.height ?: 0
                        } else {
                            0
                        }

                        val w: Int = width.roundToInt()
                        // Example: a requested height of 1000 with a hidden 120 px bar gives h =
                        // 1120.
                        val h: Int = height.roundToInt() + navigationBarHeight

                        // Returning when the size is unchanged stops the listener from setting new
                        // params on every layout pass, which would trigger layout again without
                        // end.
                        if (popupRootLayout == null || popupRootLayout!!.layoutParams.width == w && popupRootLayout!!.layoutParams.height == h) {
                            return
                        }

                        Logger.v(TAG, "Parent Layout size : (" + rootLayout.width + ", " + rootLayout.height + ")")
                        Logger.v(TAG, "density : (" + activity.applicationContext.resources.displayMetrics.density + ")")
                        Logger.v(TAG, "web view layout width : " + popupRootLayout!!.layoutParams.width + " -> " + w)
                        Logger.v(TAG, "web view layout height : " + popupRootLayout!!.layoutParams.height + " -> " + h)

                        // Centers the popup in the overlay; half the hidden bar's height goes to
                        // the bottom margin, so with a 120 px bar it is moved up by 60 px.
                        popupRootLayout!!.layoutParams =
                            FrameLayout.LayoutParams(w, h, Gravity.CENTER)
                        (popupRootLayout?.layoutParams as FrameLayout.LayoutParams?)?.let { params ->
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                params.bottomMargin + navigationBarHeight / 2 // Top & Bottom shows same distance
                            )
                        }
                    }
                })
            }
            // The navigation bar, buttons, title and WebView are all looked up inside this
            // container.
            val popupWebViewContainer: ViewGroup = popupRootLayout!!.findViewById(R.id.layout_webview_popup)

            setupLayout(popupWebViewContainer, popupOptions)

            // withTimeout of 10 000 ms wraps a 20 000 ms delay, so it ends in
            // TimeoutCancellationException unless the job is cancelled first by onPageStarted or
            // dismissPopup.
            job = CoroutineLauncher.launch {
                try {
                    withTimeout(timeoutMillis) {
                        delay(timeoutMillis * 2)
                    }
                } catch (e: TimeoutCancellationException) {
                    // On timeout the popup closes with error code 7002, and the close handler is
                    // notified because isRequested is false.
                    dismissPopup(
                        GamebaseError.newError(
                            DOMAIN,
                            7002,
                            e
                        ), false
                    )
                }
            }
        }
    }

    /**
     * Closes the popup at the caller's request: the callback gets no error, and
     * WebViewCloseHandler is not notified.
     */
    fun dismiss() {
        dismissPopup(null, true)
    }

    /**
     * Single teardown path for the close button, back navigation, timeout and load errors.
     * exception goes to the callback, and isRequested is true only when the call comes from
     * dismiss().
     */
    private fun dismissPopup(exception: GamebaseException?, isRequested: Boolean) {
        // Stops the timeout so it cannot start a second dismissal.
        if (job != null && job!!.isActive) {
            job!!.cancel()
        }

        CoroutineLauncher.launchWithTag(
            "GamebasePopupWebView.dismiss",
            Dispatchers.Main
        ) {
            // Puts the action bar back into the state saved in init, using AppCompat reflection
            // first and the platform action bar if that throws.
            if (actionBarVisible != null) {
                try {
                    val kClass = Class.forName("androidx.appcompat.app.AppCompatActivity")
                    val kActivity = kClass.cast(activity)
                    val getSupportActionBarMethod =
                        kClass.getDeclaredMethod("getSupportActionBar")
                    val kActionBar = getSupportActionBarMethod.invoke(kActivity)
                    val kActionBarClass = Class.forName("androidx.appcompat.app.ActionBar")

                    if (actionBarVisible == true) {
                        kActionBar?.let {
                            val showMethod = kActionBarClass.getDeclaredMethod("show")
                            showMethod.invoke(kActionBar)
                        }
                    } else {
                        kActionBar?.let {
                            val hideMethod = kActionBarClass.getDeclaredMethod("hide")
                            hideMethod.invoke(kActionBar)
                        }
                    }
                } catch (ex: Exception) {
                    if (actionBarVisible == true) {
                        activity.actionBar?.show()
                    } else {
                        activity.actionBar?.hide()
                    }
                }
            }

            // Cleared so a repeated dismissal does not touch the action bar again.
            actionBarVisible = null

            // The popup is detached from the overlay, and the overlay from the activity content,
            // before the WebView is destroyed.
            rootLayout.removeView(popupRootLayout)
            val parent = rootLayout.parent as ViewManager?
            parent?.removeView(popupRootLayout)
            parent?.removeView(rootLayout)
            popupRootLayout = null
            webView?.destroy()

            // A null exception reports success, for example after the user closes the popup.
            if (callback != null) {
                CallbackNotifier.notifyCallback(callback, exception)
            }

            // Only closes that did not come from dismiss() reach WebViewCloseHandler.
            if (!isRequested) {
                WebViewCloseHandler.onClosed(activity)
            }
        }
    }

    /**
     * Registers a ShowWebViewProtocol in popup style on the handler under "gamebase" and
     * "showwebview".
     */
    private fun registerProtocolHandler(handler: WebProtocolHandler) {
        handler.setProtocol(
            "gamebase",
            "showwebview",
            ShowWebViewProtocol(GamebaseWebViewConfiguration.STYLE_POPUP)
        )
    }

    /**
     * Reads the options into fields and views on the main dispatcher, then configures the WebView
     * and loads the content. The back and close listeners set here call onBackPressed and
     * dismissPopup.
     */
    private fun setupLayout(parentLayout: ViewGroup, options: PopupWebViewOptions) {
        CoroutineLauncher.launchWithTag(
            "GamebasePopupWebView.onCreate()",
            Dispatchers.Main
        ) {
            url = options.getUrl()

            // The options' scheme handler must also be a WebProtocolHandler, because it is cast
            // before the protocol is registered.
            customSchemeHandler = options.getSchemeHandler()
            registerProtocolHandler(customSchemeHandler as WebProtocolHandler)

            webView = parentLayout.findViewById(R.id.webview)
            backButton = parentLayout.findViewById(R.id.back_button)
            closeButton = parentLayout.findViewById(R.id.close_button)
            titleView = parentLayout.findViewById(R.id.title_view)

            val navigationBar: View? = parentLayout.findViewById(R.id.navigation_bar)

            customTitle = options.getTitle()
            // -1 means no custom color or height is set; the layout defaults are kept.
            val customNavigationBackground = options.getNavigationBarColor(-1)
            val customNavigationHeight = options.getNavigationBarHeight(-1)

            // 0 means no custom drawable; the images from the layout stay.
            @DrawableRes var customBackImage = 0
            @DrawableRes var customCloseImage = 0

            navigationBarVisible = options.isNavigationBarVisible()

            // The back button is allowed unless the options turn it off; updateBackButton still
            // hides it while there is no history.
            backEnabled = options.isBackButtonVisible(true)
            customBackImage = options.getBackButtonImage(customBackImage)
            customCloseImage = options.getCloseButtonImage(customCloseImage)

            if (navigationBar != null) {
                if (navigationBarVisible) {
                    navigationBar.visibility = View.VISIBLE
                } else {
                    // INVISIBLE, not GONE, keeps the bar's space in the layout, which the sizing
                    // listener in init adds back to the popup height.
                    navigationBar.visibility = View.INVISIBLE
                }

                if (customNavigationBackground != -1) {
                    navigationBar.setBackgroundColor(customNavigationBackground)
                }

                if (customNavigationHeight != -1) {
                    val layoutParams = navigationBar.layoutParams
                    // The height is given in dp; for example, 48 dp at 480 dpi becomes 144 px.
                    layoutParams.height = dpToPx(customNavigationHeight.toFloat(), parentLayout.context).toInt()
                    navigationBar.layoutParams = layoutParams
                }
            }

            if (backButton != null) {
                if (customBackImage != 0) {
                    val backImage: ImageView = parentLayout.findViewById(R.id.back_button_image)
                    backImage.setImageResource(customBackImage)
                }

                // The back button walks the page history and closes the popup when the history is
                // empty.
                backButton!!.setOnClickListener { onBackPressed() }
            }

            if (closeButton != null) {
                if (customCloseImage != 0) {
                    val closeImage: ImageView = parentLayout.findViewById(R.id.close_button_image)
                    closeImage.setImageResource(customCloseImage)
                }

                // Closing with the button reports no error but does notify the close handler.
                closeButton!!.setOnClickListener { dismissPopup(null, false) }
            }

            // Shows the custom title at once, or an empty title until the page sends one.
            applyTitle(null)
            updateBackButton()
            // configureWebView throws if the layout has no WebView, so the loading below always
            // has one.
            configureWebView(webView)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val isDebugMode = options.isDebugMode()
                WebView.setWebContentsDebuggingEnabled(isDebugMode)
            }

            if (url != null) {
                // The starting URL goes to the custom scheme handler first; if the handler takes
                // it, nothing is loaded.
                if (shouldOverrideUrl(webView, url)) {
                    return@launchWithTag
                }

                val type = options.getContentMode()

                // The content mode is matched without regard to case. "DEFAULT_HTML" loads the
                // options' HTML with no base URL, and any other value loads url. The HTML is
                // loaded only when url is not null.
                when {
                    type.equals("DEFAULT", ignoreCase = true) -> webView?.loadUrl(url!!)
                    type.equals("DEFAULT_HTML", ignoreCase = true) -> webView?.loadDataWithBaseURL(null, options.getHtmlData(), "text/html", "utf-8", null)
                    else -> webView?.loadUrl(url!!)
                }
            }
        }
    }

    /**
     * Installs this popup's clients, so page events and errors come back to this instance, and
     * sets the page settings before anything loads.
     */
    private fun configureWebView(view: WebView?) {
        if (view == null) {
            throw NullPointerException()
        }

        view.webViewClient = PopupWebViewClient()
        view.webChromeClient = PopupWebChromeClient()

        view.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true

            loadWithOverviewMode = false
            useWideViewPort = true

            // File and content URIs may be loaded, and pages may ask for extra windows.
            allowFileAccess = true
            allowContentAccess = true
            setSupportMultipleWindows(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets an HTTPS page load some HTTP content on API 21 and
                // above.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
    }

    /**
     * Also public so the host can forward the system back key to the popup.
     */
    fun onBackPressed() {
        CoroutineLauncher.launchWithTag(
            "GamebasePopupWebView.onBackPressed()",
            Dispatchers.Main
        ) {
            // Loading is stopped before going back, so the current page does not finish over the
            // earlier one.
            if (webView!!.canGoBack()) {
                webView!!.stopLoading()
                webView!!.goBack()
            } else {
                // With no history left, back closes the popup like the close button.
                dismissPopup(null, false)
            }
        }
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    fun setPageListener(listener: PopupPageListener?) {
        pageListener = listener
    }

    /**
     * Called after page finish and history updates; for example, the first page has no history, so
     * the button stays INVISIBLE while keeping its space.
     */
    private fun updateBackButton() {
        val button = backButton ?: return

        if (backEnabled && webView!!.canGoBack()) {
            button.visibility = View.VISIBLE
        } else {
            button.visibility = View.INVISIBLE
        }
    }

    /**
     * A non-empty custom title always wins; otherwise the page's title is shown, which may be
     * null.
     */
    private fun applyTitle(title: String?) {
        if (titleView == null) {
            return
        }

        if (TextUtils.isEmpty(customTitle)) {
            titleView!!.text = title
        } else {
            titleView!!.text = customTitle
        }
    }

    fun notifySchemeCallback(view: WebView?, url: String?) {
        // Without a callback or schemes, nothing happens, even for a null url.
        if (dataCallback == null || schemes.isEmpty()) {
            return
        }

        for (scheme in schemes) {
            // A null url throws here only once there is at least one scheme to compare.
            if (url == null) {
                throw NullPointerException()
            }

            // Locale.ROOT keeps the lowercasing the same on every device locale.
            val lowerUrl = url.lowercase(Locale.ROOT)
            val lowerScheme = scheme.lowercase(Locale.ROOT)
            val isStartWithScheme = lowerUrl.startsWith(lowerScheme)
            if (isStartWithScheme) {
                CallbackNotifier.notifyDataCallback(dataCallback, url, null)
                return
            }
        }
    }

    /**
     * Returns the custom scheme handler's verdict on url, or false when there is no handler; true
     * means the WebView must not load it.
     */
    fun shouldOverrideUrl(view: WebView?, url: String?): Boolean {
        Logger.d(TAG, "shouldOverrideUrlLoading($url)")

        var result = false

        if (customSchemeHandler != null) {
            result = customSchemeHandler!!.shouldHandleCustomScheme(activity, view, url)
        }

        return result
    }

    /**
     * Asks the user what to do about an SSL error. The second button closes the popup with code
     * 7003 only when the navigation bar is hidden and the error is for the starting URL; in every
     * other case the popup stays open.
     */
    fun showSslErrorDialog(handler: SslErrorHandler?, error: SslError?) {
        SimpleAlertDialog.show(
            activity,
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue(
                "ssl_error_popup_title"
            ),
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue(
                "ssl_error_popup_message"
            ),

            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue(
                "common_continue_button"
            ),
            // An untrusted certificate never loads the page: the popup only stays open.
            { _, _ -> handler?.cancel() },
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue(
                "common_negative_button"
            ),
            { _, _ ->
                // 네비게이션 바가 없는 상태에서는, 종료할 수 있는 방법이 없으므로, 종료합니다.
                if (!navigationBarVisible && url == error?.url?.toString()) {
                    // The SslError text is put into the exception message for the callback.
                    val returnError = GamebaseError.newError(
                        DOMAIN,
                        7003,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedSslError",
                            -1,
                            "SSL_ERROR : " + error.toString()
                        )
                    )
                    dismissPopup(returnError, false)
                }
            },
            false
        )
    }

    /**
     * Called by the host with the activity's results. Request code 38600 answers uploadMessage,
     * and 38601 answers filePathCallback; other codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Logger.d(TAG, "onActivityResult($requestCode, $resultCode, ${intent ?: "null)"}")

        // This path returns at once when neither upload callback is waiting.
        if (requestCode == 38600) {
            if (uploadMessage == null && uploadCallback == null) {
                return
            }

            // A cancelled pick or a missing intent gives a null result.
            var result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val filePath = FilePathUtil.getPath(
                    activity.applicationContext, result
                )
                result = Uri.parse("file://$filePath") ?: result
            }

            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
            }

            // Both fields are cleared, so a later result for this code is ignored.
            uploadCallback = null
            uploadMessage = null
        } else if (requestCode == 38601) {
            // The callback type is only used on API 21 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }

            if (filePathCallback == null) {
                return
            }

            // Operation on API >= 21
            filePathCallback!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    intent
                )
            )
            // Cleared after answering, so onShowFileChooser does not answer it a second time.
            filePathCallback = null
        }
    }

    /**
     * Scales by densityDpi / 160: at 480 dpi, 10 dp gives 30 px.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Inverse of dpToPx: at 480 dpi, 30 px gives 10 dp.
     */
    fun pxToDp(px: Float, context: Context): Float {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Sends the WebView's navigation, page and error events to the popup. The SDK checks make sure
     * each API level handles a URL in only one of the overloads.
     */
    inner class PopupWebViewClient : WebViewClient() {
        /**
         * Set in onPageStarted and used in onPageFinished to log the load time.
         */
        private var pageStartTime: Long = 0

        /**
         * For each URL, first reports a scheme match to dataCallback, then lets pageListener and
         * then the custom scheme handler cancel the load; a null request URL is checked as an
         * empty string.
         */
        @RequiresApi(21)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val url = if (request?.url == null) "" else request.url.toString()

                Logger.d(TAG, "shouldOverrideUrlLoading($url)")

                notifySchemeCallback(view, url)

                // The listener is asked before the custom scheme handler, so it can claim a URL
                // before the handler sees it.
                if (pageListener != null && pageListener!!.shouldOverrideUrl(view, url)) {
                    return true
                }

                if (shouldOverrideUrl(view, url)) {
                    return true
                }
            }

            // Returning the base result lets the WebView load URLs that were not claimed.
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The older overload runs the same checks only below API 24; from API 24 the request
         * overload does them, so reaching this one there skips straight to the base result.
         */
        @Suppress("deprecation")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d(TAG, "shouldOverrideUrlLoading($url)")

                notifySchemeCallback(view, url)

                if (pageListener != null && pageListener!!.shouldOverrideUrl(view, url)) {
                    return true
                }

                if (shouldOverrideUrl(view, url)) {
                    return true
                }
            }

            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * Any page start ends the timeout, so the 10-second limit only covers the wait for the
         * first page to begin loading.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            Logger.d(
                TAG,
                "onPageStarted($url)"
            )
            // Page 로딩 타임 아웃 타이머 캔슬
            job?.cancel()

            // 페이지 로드 시작 시간 저장
            pageStartTime = System.currentTimeMillis()
            // The listener is called before the base class.
            if (pageListener != null) {
                pageListener!!.onPageStarted2(view, url, favicon)
            }

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Logs the time since the last onPageStarted and refreshes the back button now that the
         * history may have changed.
         */
        override fun onPageFinished(view: WebView, url: String) {
            Logger.d(
                TAG,
                "onPageFinished($url)"
            )

            // 페이지 로드 종료 시간 계산
            val pageEndTime = System.currentTimeMillis()
            val loadTime = pageEndTime - pageStartTime

            Logger.d(TAG, "Page loading time: ${loadTime}ms")

            updateBackButton()

            if (pageListener != null) {
                pageListener!!.onPageFinished2(view, url)
            }

            super.onPageFinished(view, url)
        }

        /**
         * History changes without a full page load still refresh the back button.
         */
        override fun doUpdateVisitedHistory(
            view: WebView?, url: String?, isReload: Boolean
        ) {
            Logger.v(TAG, "doUpdateVisitedHistory : $url")
            updateBackButton()

            super.doUpdateVisitedHistory(view, url, isReload)
        }

        /**
         * Logs the request and error, then, when the navigation bar is hidden and the failing URL
         * is exactly the starting URL, closes with code 7003; errors on other resources leave the
         * popup open.
         */
        @RequiresApi(23)
        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Local extension helpers that turn a null request or error into an empty string,
                // so the log always builds.
                fun WebResourceRequest?.dump() = this?.let {
                    """
                        
                        URL : ${it.url}
                        """.trimIndent()
                } ?: ""

                fun WebResourceError?.dump() = this?.let {
                    """
                        
                        ErrorCode : ${it.errorCode}
                        """.trimIndent() + """
                        
                        Description : ${it.description}
                        """.trimIndent()
                } ?: ""

                var desc = ""
                desc += request.dump()
                desc += error.dump()

                Logger.d(TAG, "onReceivedError > $desc")
            }

            super.onReceivedError(view, request, error)

            // With the navigation bar hidden there is no close button, so a failed main page has
            // to close the popup itself.
            if (!navigationBarVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (url == request?.url.toString()) {
                    val returnError = GamebaseError.newError(
                        DOMAIN,
                        7003,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedError",
                            error?.errorCode ?: -1,
                            describeError(error?.errorCode ?: -1, error?.description.toString())
                        )
                    )
                    dismissPopup(returnError, false)
                }
            }
        }

        /**
         * The older error callback. It logs and closes only below API 23, under the same
         * starting-URL and hidden-bar rules as the newer overload.
         */
        @Suppress("deprecation")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.d(
                    TAG,
                    "onReceivedError($errorCode, ${
                        description ?: "null"
                    }, ${failingUrl ?: "null"})"
                )
            }

            super.onReceivedError(view, errorCode, description, failingUrl)

            // From API 23 the newer overload calls this one for the main frame and closes the popup itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !navigationBarVisible && url == failingUrl) {
                val returnError = GamebaseError.newError(
                    DOMAIN,
                    7003,
                    GamebaseException(
                        "WebViewBaseClient.onReceivedError", errorCode,
                        describeError(errorCode, description.toString())
                    )
                )
                dismissPopup(returnError, false)
            }
        }

        /**
         * Turns a WebViewClient error code into its constant name and a short meaning, with the
         * raw description in parentheses. For example, ERROR_TIMEOUT (-8) with description "x"
         * gives "ERROR_TIMEOUT(-8) : Connection timed out(x)". Unknown codes become
         * ERROR_NOT_DEFINED.
         */
        private fun describeError(errorCode: Int, description: String): String {
            val (name, desc) = when (errorCode) {
                WebViewClient.ERROR_AUTHENTICATION ->
                    "ERROR_AUTHENTICATION" to "User authentication failed on server"
                WebViewClient.ERROR_BAD_URL ->
                    "ERROR_BAD_URL" to "Malformed URL"
                WebViewClient.ERROR_CONNECT ->
                    "ERROR_CONNECT" to "Failed to connect to the server"
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ->
                    "ERROR_FAILED_SSL_HANDSHAKE" to "Failed to perform SSL handshake"
                WebViewClient.ERROR_FILE ->
                    "ERROR_FILE" to "Generic file error"
                WebViewClient.ERROR_FILE_NOT_FOUND ->
                    "ERROR_FILE_NOT_FOUND" to "File not found"
                WebViewClient.ERROR_HOST_LOOKUP ->
                    "ERROR_HOST_LOOKUP" to "Server or proxy hostname lookup failed"
                WebViewClient.ERROR_IO ->
                    "ERROR_IO" to "Failed to read or write to the server"
                WebViewClient.ERROR_PROXY_AUTHENTICATION ->
                    "ERROR_PROXY_AUTHENTICATION" to "User authentication failed on proxy"
                WebViewClient.ERROR_REDIRECT_LOOP ->
                    "ERROR_REDIRECT_LOOP" to "Too many redirects"
                WebViewClient.ERROR_TIMEOUT ->
                    "ERROR_TIMEOUT" to "Connection timed out"
                WebViewClient.ERROR_TOO_MANY_REQUESTS ->
                    "ERROR_TOO_MANY_REQUESTS" to "Too many requests during this load"
                WebViewClient.ERROR_UNKNOWN ->
                    "ERROR_UNKNOWN" to "Generic error"
                WebViewClient.ERROR_UNSAFE_RESOURCE ->
                    "ERROR_UNSAFE_RESOURCE" to "Resource load was canceled by Safe Browsing"
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME ->
                    "ERROR_UNSUPPORTED_AUTH_SCHEME" to "Unsupported authentication scheme (not basic or digest)"
                WebViewClient.ERROR_UNSUPPORTED_SCHEME ->
                    "ERROR_UNSUPPORTED_SCHEME" to "Unsupported URI scheme"
                else ->
                    "ERROR_NOT_DEFINED" to "Not defined in WebViewClient.java"
            }

            return "$name($errorCode) : $desc($description)"
        }

        /**
         * Logs the URL and status, then closes with code 7003 when the navigation bar is hidden
         * and the HTTP error is for the starting URL.
         */
        @SuppressLint("NewApi")
        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            // The message stays empty below API 21, where request details are not read.
            val message = StringBuilder()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request?.url != null) {
                    message.append("url : ").append(request.url)
                }

                if (errorResponse != null) {
                    message.append(", ").append("http status code : ").append(errorResponse.statusCode)
                }
            }

            Logger.d(TAG, "onReceivedHttpError($message)")

            super.onReceivedHttpError(view, request, errorResponse)

            if (!navigationBarVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Exact string match; a redirected or sub-resource URL does not close the popup.
                if (url == request?.url?.toString()) {
                    val returnError = GamebaseError.newError(
                        DOMAIN,
                        7003,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedHttpError",
                            errorResponse?.statusCode ?: -1,
                            errorResponse.toString()
                        )
                    )
                    dismissPopup(returnError, false)
                }
            }
        }

        /**
         * The base class is not called; showSslErrorDialog decides between cancelling and closing.
         */
        override fun onReceivedSslError(
            view: WebView?, handler: SslErrorHandler?, error: SslError?
        ) {
            // Local helper; a null error logs as an empty string.
            fun SslError?.dump(): String = this?.let {
                val sb = StringBuilder()
                sb.append("url : ")
                sb.append(it.url)
                sb.append(", ssl error : ").append(it.toString())

                sb.toString()
            } ?: ""

            Logger.d(TAG, "onReceivedSslError(${error.dump()})")

            showSslErrorDialog(handler, error)
        }

        /**
         * Only logs the request; handling is left to the base WebViewClient.
         */
        @RequiresApi(23)
        override fun onReceivedClientCertRequest(
            view: WebView?, request: ClientCertRequest?
        ) {
            Logger.w(TAG, "onReceivedClientCertRequest : $request")

            super.onReceivedClientCertRequest(view, request)
        }
    }

    /**
     * Sends page titles to the title bar and opens the system file chooser for file inputs.
     */
    inner class PopupWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            // The title is set after the base call; a custom title still wins in applyTitle.
            applyTitle(title)
        }

        /**
         * Keeps the WebView's callback until onActivityResult gets request code 38601. Returning
         * true tells the WebView the chooser has opened.
         */
        @SuppressLint("NewApi")
        override fun onShowFileChooser(
            mWebView: WebView?,
            valueCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser()")

            // Returns false below API 21, so the WebView gets no chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false
            }

            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                // A waiting callback is answered with null first, so the earlier request is closed
                // before the new one replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }

            filePathCallback = valueCallback

            // The intent comes from the WebView's chooser parameters, such as accept types and
            // multiple selection.
            val takePictureIntent = fileChooserParams?.createIntent()

            try {
                activity.startActivityForResult(
                    takePictureIntent,
                    38601
                )
            } catch (e: ActivityNotFoundException) {
                // With no app to handle the intent, the callback is dropped and a toast is shown;
                // returning false tells the WebView no chooser opened.
                filePathCallback = null

                e.printStackTrace()
                Logger.w(
                    TAG,
                    "Exception while opening file chooser activity : ${e.message}"
                )
                SimpleToast.showToast(activity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)

                return false
            }

            return true
        }
    }

    /**
     * Page hooks that PopupWebViewClient calls before its own handling.
     */
    interface PopupPageListener {
        /**
         * Called on each page start, after the timeout is cancelled.
         */
        fun onPageStarted2(view: WebView, url: String, favicon: Bitmap?)
        /**
         * Returning true stops the load before the custom scheme handler is asked.
         */
        fun shouldOverrideUrl(view: WebView, url: String): Boolean
        /**
         * Called after the back button is refreshed for the finished page.
         */
        fun onPageFinished2(view: WebView, url: String)
    }

    companion object {
        /**
         * Log tag for all messages from this popup.
         */
        private const val TAG = "GamebasePopupWebView"
        /**
         * Error domain attached to the 7002 and 7003 errors sent to the callback.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.webview.GamebasePopupWebView"
    }
}
