package com.pridalio.android.gamebase.imagenotice.data

/**
 * The image notices of the server, one page each.
 */
class ImageNoticeInfo(val pageList: List<Page>?) {
    class Page(val imageUrl: String?, val clickScheme: String?)
}
