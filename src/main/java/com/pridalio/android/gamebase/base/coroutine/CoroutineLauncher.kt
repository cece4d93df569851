package com.pridalio.android.gamebase.base.coroutine

import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts the library's coroutines. Without a dispatcher they run on the main thread, where the
 * library's callbacks are delivered. A coroutine that fails is logged under its tag.
 */
object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { context, e ->
        Logger.w("CoroutineLauncher", "${context[CoroutineName]?.name} failed : $e")
    })

    fun launch(tag: String = "CoroutineLauncher", block: suspend CoroutineScope.() -> Unit): Job =
        launchWithTag(tag, Dispatchers.Main, block)

    fun launchWithTag(tag: String, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(dispatcher + CoroutineName(tag), block = block)
}
