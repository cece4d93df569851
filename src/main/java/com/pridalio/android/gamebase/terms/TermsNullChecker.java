/*
 * Guards each terms operation (query, show and update) by checking, in a fixed order, that the SDK
 * is initialized, that a TermsManager exists and that the caller's arguments are usable, and only
 * then hands the call to the manager. The first check that fails logs a warning, passes a
 * GamebaseError to the callback if there is one, and returns, so the manager is never reached with
 * that input. Initialization and missing-manager failures use code 1 and bad caller arguments use
 * code 3. Callbacks may be null everywhere here, and a null callback simply means failures are
 * only logged.
 */
package com.pridalio.android.gamebase.terms;

import android.app.Activity;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.util.StringUtil;
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult;
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration;

public class TermsNullChecker {
    /**
     * Wraps the caller's callback instead of passing it on, so the result from the manager is
     * dropped quietly when no callback was given.
     */
    public static void queryTerms(boolean isInitialized,
                                  TermsManager terms,
                                  final GamebaseDataCallback<GamebaseQueryTermsResult> callback) {
        // Initialization is checked before the manager, so when both fail the caller sees the
        // initialization message, not the null-manager one.
        if (!isInitialized) {
            Logger.w("GamebaseTermsNullChecker", "Gamebase is not initialized. Please initialize Gamebase first.");
            if (callback != null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "Gamebase is not initialized. Please initialize Gamebase first."));
            }
            return;
        }

        if (terms == null) {
            Logger.w("GamebaseTermsNullChecker", "'terms' is null");
            if (callback != null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "'terms' is null"));
            }
            return;
        }

        // The wrapper forwards data and exception unchanged; its only job is the null check at
        // delivery time.
        terms.queryTerms(new GamebaseDataCallback<GamebaseQueryTermsResult>() {
            @Override
            public void onCallback(GamebaseQueryTermsResult data, GamebaseException exception) {
                if (callback != null) {
                    callback.onCallback(data, exception);
                }
            }
        });
    }

    /**
     * Adds an activity check, because the view needs an Activity to show on.
     */
    public static void showTerms(boolean isInitialized,
                                 TermsManager terms,
                                 Activity activity,
                                 GamebaseDataCallback<GamebaseDataContainer> callback) {
        if (!isInitialized) {
            Logger.w("GamebaseTermsNullChecker", "Gamebase is not initialized. Please initialize Gamebase first.");
            if (callback != null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "Gamebase is not initialized. Please initialize Gamebase first."));
            }
            return;
        }

        if (terms == null) {
            Logger.w("GamebaseTermsNullChecker", "'terms' is null");
            if (callback != null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "'terms' is null"));
            }
            return;
        }

        // Unlike the two checks above, a missing activity is the caller's argument error, so it
        // uses code 3 instead of 1.
        if (activity == null) {
            Logger.w("GamebaseTermsNullChecker", "activity is null");
            if (callback != null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        3,
                        "activity is null"));
            }
            return;
        }

        // The callback goes to the manager as given, without the null-guarding wrapper that
        // queryTerms and updateTerms use.
        terms.showTermsView(activity, callback);
    }

    /**
     * Checks the configuration object and then each field the manager needs, in order: sequence,
     * version, contents. Only the first failing field is reported.
     */
    public static void updateTerms(boolean isInitialized,
                                   TermsManager terms,
                                   GamebaseUpdateTermsConfiguration termsInfo,
                                   final GamebaseCallback callback) {
        if (!isInitialized) {
            Logger.w("GamebaseTermsNullChecker", "Gamebase is not initialized. Please initialize Gamebase first.");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "Gamebase is not initialized. Please initialize Gamebase first."));
            }
            return;
        }

        if (terms == null) {
            Logger.w("GamebaseTermsNullChecker", "'terms' is null");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        1,
                        "'terms' is null"));
            }
            return;
        }

        if (termsInfo == null) {
            Logger.w("GamebaseTermsNullChecker", "'GamebaseUpdateTermsConfiguration' is null");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        3,
                        "'GamebaseUpdateTermsConfiguration' is null"));
            }
            return;
        }

        // Only negative values are rejected, so a sequence of 0 passes; for example -1 fails here
        // and 0 goes on to the version check.
        if (termsInfo.getTermsSeq() < 0) {
            Logger.w("GamebaseTermsNullChecker", "'termsSeq' < 0");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        3,
                        "'termsSeq' < 0"));
            }
            return;
        }

        // Both a null version and an empty string "" are rejected with the same message.
        if (StringUtil.isNullOrEmpty(termsInfo.getTermsVersion())) {
            Logger.w("GamebaseTermsNullChecker", "'termsVersion' is null or empty");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        3,
                        "'termsVersion' is null or empty"));
            }
            return;
        }

        // The null test must come first: with a null list the || stops before size() is called,
        // which would otherwise throw. A list with one entry passes.
        if (termsInfo.getContents() == null || termsInfo.getContents().size() < 1) {
            Logger.w("GamebaseTermsNullChecker", "The list of 'contents' is null or empty.");
            if (callback != null) {
                callback.onCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.terms.GamebaseTermsNullChecker",
                        3,
                        "The list of 'contents' is null or empty."));
            }
            return;
        }

        // The configuration is unpacked into separate arguments, so the manager gets the values
        // read at this point, not the configuration object.
        terms.updateTerms(termsInfo.getTermsSeq(),
                termsInfo.getTermsVersion(),
                termsInfo.getContents(),
                new GamebaseCallback() {
                    @Override
                    public void onCallback(GamebaseException exception) {
                        if (callback != null) {
                            callback.onCallback(exception);
                        }
                    }
                });
    }
}
