/*
 * A getImageNotices request with no parameters and no payload.
 */
package com.pridalio.android.gamebase.imagenotice.request

import com.pridalio.android.gamebase.protocol.GamebaseRequest

class ImageNoticeInfoRequest : GamebaseRequest("getImageNotices")
