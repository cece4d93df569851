package com.pridalio.android.gamebase.imagenotice

/**
 * How the image notices are shown: the CSS colour behind the images.
 */
class ImageNoticeConfiguration(val backgroundColor: String = "#000000")
