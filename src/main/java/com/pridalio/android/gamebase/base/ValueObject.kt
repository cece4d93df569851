/*
 * Turns JSON text into an object of a given class through one shared Gson.
 */
package com.pridalio.android.gamebase.base

import com.google.gson.Gson

object ValueObject {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(json: String, classOfT: Class<T>): T = gson.fromJson(json, classOfT)
}
