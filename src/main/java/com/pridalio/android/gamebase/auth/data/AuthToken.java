package com.pridalio.android.gamebase.auth.data;

/**
 * The signed-in user, read from the login response.
 */
public class AuthToken {
    public String userId;
}
