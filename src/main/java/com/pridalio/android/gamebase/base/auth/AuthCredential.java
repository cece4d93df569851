/*
 * Holds a provider's credential in a map copied at construction, so later changes to the caller's
 * map do not show here; the getters read fixed keys and cast the values to String.
 */
package com.pridalio.android.gamebase.base.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * What a provider hands back after login.
 */
public class AuthCredential {
    private final Map<String, Object> credential;

    public AuthCredential(Map<String, Object> credential) {
        this.credential = new HashMap<>(credential);
    }

    public String getAccessToken() {
        return (String) credential.get("access_token");
    }

    public String getAuthSession() {
        return (String) credential.get("member_one_time_session");
    }
}
