/*
 * Parses the server's launching JSON once, in the constructor, into public final fields. Only
 * launching and app are required: invalid JSON, or either of them missing, throws JSONException. A
 * missing termsService or loginUrls gives null URLs and a false showTermsFlag, and idP is null
 * when absent.
 */
package com.pridalio.android.gamebase.launching.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching info of the server: launching.app.termsService, launching.app.idP (one entry per
 * login provider) and launching.app.loginUrls.
 */
public class LaunchingInfo {
    public final String termsUrl;
    public final boolean showTermsFlag;
    public final JSONObject idP;
    public final String gamebaseUrl;

    public LaunchingInfo(String launchingJson) throws JSONException {
        JSONObject app = new JSONObject(launchingJson).getJSONObject("launching").getJSONObject("app");
        JSONObject termsService = app.optJSONObject("termsService");
        termsUrl = termsService == null ? null : termsService.optString("termsUrl", null);
        showTermsFlag = termsService != null && termsService.optBoolean("showTermsFlag");
        idP = app.optJSONObject("idP");
        JSONObject loginUrls = app.optJSONObject("loginUrls");
        gamebaseUrl = loginUrls == null ? null : loginUrls.optString("gamebaseUrl", null);
    }
}
