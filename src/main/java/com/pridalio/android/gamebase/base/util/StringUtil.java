/*
 * True for null or zero-length strings; whitespace counts as content.
 */
package com.pridalio.android.gamebase.base.util;

public class StringUtil {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
