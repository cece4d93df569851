package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.network.GamebaseRequestHandle
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.protocol.GamebaseResponse
import com.pridalio.android.gamebase.protocol.GamebaseResponseCallback
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeView
import com.pridalio.android.gamebase.imagenotice.request.ImageNoticeInfoRequest
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo

/**
 * A class that manages operations for the Gamebase image notice module.
 * <pre>
 * The module internally uses a websocket connection.
 */
class ImageNoticeManager internal constructor(
        /**
         * A [WebSocketClient] instance to send requests and receive responses with Gamebase server.
         */
        private val webSocket: WebSocketClient) {

    /**
     * 이미지 공지사항 조회.
     */
    private fun requestImageNoticeInfoInternal(callback: GamebaseDataCallback<ImageNoticeInfo?>) {
        Logger.d(NOTICE_TAG, "requestImageNoticeInfoInternal()")

        // Calls callback exactly once: with the parsed info on success, otherwise with null info
        // and an error.
        val responseCallback = GamebaseResponseCallback { _: GamebaseRequestHandle, response: GamebaseResponse?, error: GamebaseException? ->
            var error = error
            var imageNoticeInfo: ImageNoticeInfo? = null
            if (error == null) {
                // A missing response with no transport error is turned into error 8999, so this
                // case is not reported as a success.
                if (response == null) {
                    Logger.w(NOTICE_TAG, "Request getImageNotices failed (response:null)")
                    error = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseImageNotice", 8999, "response is null")
                } else if (response.isSuccess()) {
                    Logger.v(NOTICE_TAG, "Request getImageNotices successful.")
                    // Info comes only from a successful response; it can still be null if parsing
                    // yields nothing.
                    imageNoticeInfo = ValueObject.fromJson(response.getResponseJson(), ImageNoticeInfo::class.java)
                } else {
                    Logger.w(NOTICE_TAG, "Request getImageNotices failed (" + response.getErrorDescription() + ")")
                    error = response.toGamebaseException("com.pridalio.android.gamebase.GamebaseImageNotice", "getLaunchingStatus")
                }
            }
            callback.onCallback(imageNoticeInfo, error)
        }
        val request = ImageNoticeInfoRequest()
        webSocket.sendRequest(request, responseCallback)
    }

    /**
     * 이미지 공지사항 조회.
     *
     * <pre>
     * Requests the image notices from the server and shows them when there is at least one page.
     *
     * @param activity   activity
     * @param config     ImageNoticeConfiguration
     * @param onCallback callback This method has a callback parameter. It is called when the popup is closed or the request ends without showing it.
     * @param callback   callback This method has a callback parameter. It receives the events of the image notice popup.
     */
    fun requestImageNoticeInfo(
            activity: Activity,
            config: ImageNoticeConfiguration?,
            onCallback: GamebaseCallback?,
            callback: GamebaseDataCallback<String>?) {
        Logger.d(NOTICE_TAG, "requestImageNoticeInfo()")

        // Call the method to get ImageNoticeInfo from the server.
        requestImageNoticeInfoInternal(object : GamebaseDataCallback<ImageNoticeInfo?> {
            override fun onCallback(imageNoticeInfo: ImageNoticeInfo?, error: GamebaseException?) {
                handleImageNoticeInfo(imageNoticeInfo, error)
            }

            // Called when a response is received from the server.
            private fun handleImageNoticeInfo(imageNoticeInfo: ImageNoticeInfo?, error: GamebaseException?) {
                // A failed request ends here: the popup is not shown and onCallback receives the
                // error.
                if (!Gamebase.isSuccess(error)) {
                    Logger.w(NOTICE_TAG, "requestImageNoticeInfo failed : $error")
                    onCallback?.onCallback(error)
                    return
                }
                // Missing info and an empty page list both end without an error and without a
                // popup. onCallback(null) therefore means either "nothing to show" or a normal
                // close.
                if (imageNoticeInfo == null) {
                    onCallback?.onCallback(null)
                    return
                }
                if (imageNoticeInfo.pageList == null || imageNoticeInfo.pageList.size < 1) {
                    Logger.v(NOTICE_TAG, "imageNoticeInfo.pageList.isNullOrEmpty()")
                    onCallback?.onCallback(null)
                    return
                }
                Logger.v(NOTICE_TAG, "imageNoticeInfo : $imageNoticeInfo")
                // Only a non-empty page list reaches the popup. From here onCallback fires when
                // the popup closes, and callback fires for each popup event.
                ImageNoticeView.show(activity, config, imageNoticeInfo, object : GamebaseCallback {
                    // Called when the popup is closed.
                    override fun onCallback(error: GamebaseException?) {
                        Logger.d(NOTICE_TAG, "requestImageNoticeInfo.onClose()")
                        onCallback?.onCallback(error)
                    }
                }, object : GamebaseDataCallback<String> {
                    // Called when the popup sends an event.
                    override fun onCallback(uri: String?, error: GamebaseException?) {
                        Logger.d(NOTICE_TAG, "requestImageNoticeInfo.onEvent($uri)")
                        callback?.onCallback(uri, error)
                    }
                })
            }
        })
    }

    /**
     * 이미지 공지사항 강제 종료
     *
     * Closes the image notices that are currently displayed.
     */
    fun closeImageNotice(activity: Activity) {
        ImageNoticeView.close(null)
    }

    companion object {
        private const val NOTICE_TAG = "GamebaseImageNotice"
    }
}
