package com.pridalio.android.gamebase.base.network

/**
 * Names the request that a response answers.
 */
class GamebaseRequestHandle(val transactionId: String)
