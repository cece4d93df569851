package com.pridalio.android.gamebase.terms.data

/**
 * The agreements that Gamebase.Terms.updateTerms sends.
 */
class GamebaseUpdateTermsConfiguration(
    val termsSeq: Int,
    val termsVersion: String?,
    val contents: List<GamebaseTermsContent>?
)
