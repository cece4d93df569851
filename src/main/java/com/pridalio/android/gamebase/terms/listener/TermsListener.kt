package com.pridalio.android.gamebase.terms.listener

/**
 * A listener of terms events, registered through Gamebase.Terms.addListener.
 */
interface TermsListener
