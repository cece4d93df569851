package com.pridalio.android.gamebase.auth

/**
 * The web-view login provider that Gamebase.login creates.
 */
internal class AuthMemberWebViewLogin : AuthMemberWebViewLoginBase()
