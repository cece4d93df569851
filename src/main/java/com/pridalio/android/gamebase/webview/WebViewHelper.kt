/*
 * Declares WebViewHelper as an empty class with no fields, methods or constructor parameters.
 */
package com.pridalio.android.gamebase.webview

class WebViewHelper
