/*
 * Wraps one server response. The constructor parses the JSON and keeps its header, so invalid JSON
 * or a missing header throws JSONException right there. Every read from the header uses org.json's
 * opt methods, so a missing field reads as empty, false or a default number instead of throwing.
 */
package com.pridalio.android.gamebase.protocol;

import com.pridalio.android.gamebase.base.GamebaseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One response of the Gamebase server. Its header carries the transaction id, whether the call
 * succeeded, and the server's result code and message.
 */
public class GamebaseResponse {
    private final String responseJson;
    private final JSONObject header;

    public GamebaseResponse(String responseJson) throws JSONException {
        this.responseJson = responseJson;
        this.header = new JSONObject(responseJson).getJSONObject("header");
    }

    public String getTransactionId() {
        return header.optString("transactionId");
    }

    public boolean isSuccess() {
        return header.optBoolean("isSuccessful");
    }

    public String getResponseJson() {
        return responseJson;
    }

    public String getErrorDescription() {
        return "resultCode : " + header.optInt("resultCode") + ", resultMessage : " + header.optString("resultMessage");
    }

    public GamebaseException toGamebaseException(String domain, String api) {
        // A missing resultCode becomes -1 here and in createError, whereas getErrorDescription
        // shows it as 0. With api "queryTerms" and resultMessage "busy", the message is
        // "queryTerms failed : busy".
        return new GamebaseException(domain, header.optInt("resultCode", -1), api + " failed : " + header.optString("resultMessage"));
    }

    public GamebaseException createError(String domain, String transactionId) {
        return new GamebaseException(domain, header.optInt("resultCode", -1),
                header.optString("resultMessage") + " (transactionId : " + transactionId + ")");
    }

    @Override
    public String toString() {
        return responseJson;
    }
}
