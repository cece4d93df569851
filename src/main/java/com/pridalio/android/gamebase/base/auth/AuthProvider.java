/*
 * Declares the contract Gamebase uses for a login provider. Gamebase calls initialize with the
 * application context before login and passes the same configuration to both. It maps
 * LoginCallback's success, failure and cancel to its own callback. It forwards every activity
 * result to onActivityResult, and it calls logout and withdraw with a null callback, so a provider
 * has to accept null there.
 */
package com.pridalio.android.gamebase.base.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * A login provider: signs the user in with an external account and hands back its credential.
 */
public interface AuthProvider {
    String getProviderName();

    String getUserId();

    String getAccessToken();

    AuthProviderProfile getProfile();

    GamebaseException getInitializeException();

    boolean isWebViewLogin();

    void initialize(Context applicationContext, AuthProviderConfiguration authProviderConfiguration);

    void login(Activity activity, AuthProviderConfiguration authProviderConfiguration, LoginCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void logout(Activity activity, LogoutCallback callback);

    void withdraw(Activity activity, WithdrawCallback callback);

    interface LoginCallback {
        void onSuccess(AuthCredential credential, AuthProviderProfile profile);

        void onFail(GamebaseException exception);

        void onCancel();
    }

    interface LogoutCallback {
        void onSuccess();
    }

    interface WithdrawCallback {
        void onSuccess();
    }
}
