package com.pridalio.android.gamebase.base.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts the library's coroutines. Without a dispatcher they run on the main thread, where the
 * library's callbacks are delivered.
 */
object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob())

    fun launch(tag: String = "CoroutineLauncher", block: suspend CoroutineScope.() -> Unit): Job =
        launchWithTag(tag, Dispatchers.Main, block)

    fun launchWithTag(tag: String, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(dispatcher + CoroutineName(tag), block = block)
}
