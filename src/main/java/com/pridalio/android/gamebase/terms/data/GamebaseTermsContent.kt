package com.pridalio.android.gamebase.terms.data

/**
 * One item of the terms and whether the user agreed to it.
 */
data class GamebaseTermsContent @JvmOverloads constructor(
    val termsContentSeq: Int,
    val agreed: Boolean,
    val name: String? = null,
    val required: Boolean = false
)
