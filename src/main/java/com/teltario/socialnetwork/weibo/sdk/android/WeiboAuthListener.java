/*
 * Callbacks for how the authorize page ends: success values, a load error, cancel or an exception.
 */
package com.teltario.socialnetwork.weibo.sdk.android;

import android.os.Bundle;

/**
 * Outcome of the OAuth 2 authorize page.
 */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
