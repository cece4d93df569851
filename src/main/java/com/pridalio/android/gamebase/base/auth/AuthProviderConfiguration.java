/*
 * Bundles a provider's name and the server URL with its idP entry from the launching info. Each
 * getter reads one fixed key with optString and returns null when that key is absent.
 */
package com.pridalio.android.gamebase.base.auth;

import org.json.JSONObject;

/**
 * A provider's settings, read from its entry of the launching info's idP (null when it has none).
 */
public class AuthProviderConfiguration {
    private final String providerName;
    private final JSONObject idP;
    private final String gamebaseUrl;

    public AuthProviderConfiguration(String providerName, JSONObject idP, String gamebaseUrl) {
        this.providerName = providerName;
        // Replacing null with an empty object means no getter needs its own null check, and a
        // missing entry reads as null throughout.
        this.idP = idP == null ? new JSONObject() : idP;
        this.gamebaseUrl = gamebaseUrl;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getGamebaseUrl() {
        return gamebaseUrl;
    }

    public String getCallbackUrl() {
        return idP.optString("callbackUrl", null);
    }

    public String getClientId() {
        return idP.optString("clientId", null);
    }

    public String getTokenKind() {
        return idP.optString("tokenKind", null);
    }

    public String getTitle() {
        return idP.optString("title", null);
    }

    public String getTitleBgColor() {
        return idP.optString("titleBgColor", null);
    }

    public String getTitleTextColor() {
        return idP.optString("titleTextColor", null);
    }
}
