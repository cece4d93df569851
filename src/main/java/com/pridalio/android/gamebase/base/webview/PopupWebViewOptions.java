/*
 * Carries the settings of one popup web view as public fields that callers set directly, for
 * example through Kotlin's apply, with getters to read them. Primitive fields start at their
 * defaults, while the boxed fields use null to mean unset.
 */
package com.pridalio.android.gamebase.base.webview;

import com.pridalio.android.gamebase.base.web.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;

/**
 * What a PopupWebView shows and how. sizeType 0 sizes the popup by ratio of the screen, 1 by dp.
 * contentMode "DEFAULT" loads the URL, "DEFAULT_HTML" shows htmlData. A getter that takes a
 * default returns it while the value is unset.
 */
public class PopupWebViewOptions {
    public String url;
    public int sizeType = 0;
    /**
     * The default 1 fills the screen's width and height under sizeType 0.
     */
    public float widthRatio = 1f;
    public float heightRatio = 1f;
    public int widthDp;
    public int heightDp;
    public boolean navigationBarVisible = true;
    /**
     * Each options object gets its own WebProtocolHandler. That handler starts with no protocols,
     * so it handles no URL until setProtocol registers one.
     */
    public CustomSchemeHandler schemeHandler = new WebProtocolHandler();
    public String title;
    public Integer navigationBarColor;
    public Integer navigationBarHeight;
    /**
     * Boolean rather than boolean, so that an unset value can fall back to the caller's default.
     */
    public Boolean backButtonVisible;
    public Integer backButtonImage;
    public Integer closeButtonImage;
    public boolean debugMode;
    public String contentMode = "DEFAULT";
    public String htmlData;

    public PopupWebViewOptions(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getSizeType() {
        return sizeType;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    public float getHeightRatio() {
        return heightRatio;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    public boolean isNavigationBarVisible() {
        return navigationBarVisible;
    }

    public CustomSchemeHandler getSchemeHandler() {
        return schemeHandler;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The conditional unboxes the field only when it is not null, so an unset value returns the
     * default instead of throwing. The four getters below work the same way.
     */
    public int getNavigationBarColor(int defaultColor) {
        return navigationBarColor == null ? defaultColor : navigationBarColor;
    }

    public int getNavigationBarHeight(int defaultHeight) {
        return navigationBarHeight == null ? defaultHeight : navigationBarHeight;
    }

    public boolean isBackButtonVisible(boolean defaultVisible) {
        return backButtonVisible == null ? defaultVisible : backButtonVisible;
    }

    public int getBackButtonImage(int defaultImage) {
        return backButtonImage == null ? defaultImage : backButtonImage;
    }

    public int getCloseButtonImage(int defaultImage) {
        return closeButtonImage == null ? defaultImage : closeButtonImage;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getContentMode() {
        return contentMode;
    }

    public String getHtmlData() {
        return htmlData;
    }
}
