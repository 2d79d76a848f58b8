/*
 * Holds a token string, a refresh token and an absolute expiry time in epoch milliseconds, where 0
 * means no expiry is enforced.
 */
package com.teltario.socialnetwork.weibo.sdk.android;

import android.text.TextUtils;

/**
 * An OAuth 2 access token with the time it expires (0: not known).
 */
public class Oauth2AccessToken {
	private String mToken = "";
	private String mRefreshToken = "";
	private long mExpiresTime = 0;

	public void setToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	/** Seconds from now, as the redirect gives them. */
	public void setExpiresIn(String expiresIn) {
		// An empty or "0" value leaves the old expiry as it was; "3600" gives now plus 3,600,000
		// ms.
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		}
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public boolean isSessionValid() {
		// With an expiry of 0, only a non-empty token is required.
		return !TextUtils.isEmpty(mToken) && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
	}
}
