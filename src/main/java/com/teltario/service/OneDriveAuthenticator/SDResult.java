/*
 * Keeps the three token strings unchanged and builds the JSON only in toString, so a new object is
 * made on each call.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

/** The OneDrive auth token as stored on the account: JSON with the keys that cloudstorage reads. */
class SDResult {
    private final String mAccessToken;
    private final String mRefreshToken;
    /**
     * Stored under the ASUS_SKYDRIVER_EXPIRES_IN key exactly as given, with no change of unit.
     */
    private final String mExpiresMillis;

    SDResult(String accessToken, String refreshToken, String expiresMillis) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresMillis = expiresMillis;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null. So a null refresh token gives JSON with
        // no ASUS_SKYDRIVER_REFRESH_TOKEN key.
        try {
            json.put("ASUS_SKYDRIVER_TOKEN", mAccessToken);
            json.put("ASUS_SKYDRIVER_REFRESH_TOKEN", mRefreshToken);
            json.put("ASUS_SKYDRIVER_EXPIRES_IN", mExpiresMillis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
