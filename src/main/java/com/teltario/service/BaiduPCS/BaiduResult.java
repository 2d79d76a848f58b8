/*
 * Keeps the three token strings unchanged and builds the JSON only in toString, so a new object is
 * made on each call.
 */
package com.teltario.service.BaiduPCS;

import org.json.JSONException;
import org.json.JSONObject;

/** The Baidu auth token as stored on the account: JSON with the keys that cloudstorage reads. */
class BaiduResult {
    private final String mAccessToken;
    private final String mRefreshToken;
    /**
     * Kept as the string it was given. It is neither parsed nor converted.
     */
    private final String mExpiresIn;

    BaiduResult(String accessToken, String refreshToken, String expiresIn) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresIn = expiresIn;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null. So a null refresh token gives JSON that
        // has no ASUS_BAIDUPCS_REFRESH_TOKEN key, rather than a null entry.
        try {
            json.put("ASUS_BAIDUPCS_TOKEN", mAccessToken);
            json.put("ASUS_BAIDUPCS_REFRESH_TOKEN", mRefreshToken);
            json.put("ASUS_BAIDUPCS_EXPIRES_IN", mExpiresIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
