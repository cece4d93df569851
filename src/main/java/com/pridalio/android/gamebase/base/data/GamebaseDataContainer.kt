package com.pridalio.android.gamebase.base.data

/**
 * Result data handed to the game as a JSON string.
 */
class GamebaseDataContainer(val jsonString: String)
