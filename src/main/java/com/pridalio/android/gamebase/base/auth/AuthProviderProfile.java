package com.pridalio.android.gamebase.base.auth;

/**
 * The profile that a provider may give with its credential.
 */
public interface AuthProviderProfile {
}
