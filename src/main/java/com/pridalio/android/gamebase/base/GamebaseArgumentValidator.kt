package com.pridalio.android.gamebase.base

object GamebaseArgumentValidator {
    private const val INVALID_PARAMETER = 3

    /**
     * Returns an error naming the argument when it is null, otherwise null.
     */
    fun validate(argument: Any?, name: String): GamebaseException? =
        if (argument == null) {
            GamebaseError.newErrorWithAppendMessage(GamebaseArgumentValidator::class.java.name, INVALID_PARAMETER, "'$name' is null")
        } else {
            null
        }
}
