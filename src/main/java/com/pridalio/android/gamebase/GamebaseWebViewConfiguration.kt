package com.pridalio.android.gamebase

/**
 * How Gamebase.WebView.showWebView shows a page. Style STYLE_FULLSCREEN fills the screen; style
 * STYLE_POPUP sizes it by popupCalcRule: 0 by ratio of the screen, 1 by popupWidthDp x popupHeightDp.
 */
class GamebaseWebViewConfiguration private constructor(
    val style: Int,
    val popupCalcRule: Int,
    val popupWidthDp: Int,
    val popupHeightDp: Int,
    val navigationBarVisible: Boolean
) {
    class Builder internal constructor() {
        private var style = STYLE_FULLSCREEN
        private var popupCalcRule = 0
        private var popupWidthDp = 0
        private var popupHeightDp = 0
        private var navigationBarVisible = true

        fun setStyle(style: Int) = apply { this.style = style }
        fun setPopupCalcRule(rule: Int) = apply { popupCalcRule = rule }
        fun setPopupWidthDp(widthDp: Int) = apply { popupWidthDp = widthDp }
        fun setPopupHeightDp(heightDp: Int) = apply { popupHeightDp = heightDp }
        fun setNavigationBarVisible(visible: Boolean) = apply { navigationBarVisible = visible }

        fun build() = GamebaseWebViewConfiguration(style, popupCalcRule, popupWidthDp, popupHeightDp, navigationBarVisible)
    }

    companion object {
        const val STYLE_FULLSCREEN = 0
        const val STYLE_POPUP = 1

        @JvmStatic
        fun newBuilder() = Builder()
    }
}
