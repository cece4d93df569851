package com.pridalio.android.gamebase.internal

import com.pridalio.android.gamebase.launching.data.LaunchingInfo

/**
 * Told each time new launching info arrives from the server.
 */
abstract class LaunchingInfoListener {
    abstract fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo)
}
