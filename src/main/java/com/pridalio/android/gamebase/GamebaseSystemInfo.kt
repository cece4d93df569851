package com.pridalio.android.gamebase

import android.content.Context

/**
 * What the library knows of the device and app: set up by Gamebase with the application context.
 */
class GamebaseSystemInfo private constructor() {
    val osCodeForGamebaseServer = "AOS"
    val gamebaseLanguage = GamebaseLanguage()

    internal fun initialize(applicationContext: Context) {
        gamebaseLanguage.context = applicationContext
    }

    /**
     * The library's texts, read from res/values/strings.xml by resource name.
     */
    class GamebaseLanguage internal constructor() {
        internal var context: Context? = null

        fun getLocalizedStringValue(key: String): String =
            context!!.getString(R.string::class.java.getField(key).getInt(null))
    }

    companion object {
        private val instance = GamebaseSystemInfo()

        @JvmStatic
        fun getInstance(): GamebaseSystemInfo = instance
    }
}
