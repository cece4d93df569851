/*
 * Declares the callback for a new AuthToken along with the user ids it replaced.
 */
package com.pridalio.android.gamebase.auth.listener

import com.pridalio.android.gamebase.auth.data.AuthToken

interface AuthTokenUpdateListener {
    fun onAuthTokenUpdate(authToken: AuthToken, previousUserId: String?, previousGameUserId: String?)
}
