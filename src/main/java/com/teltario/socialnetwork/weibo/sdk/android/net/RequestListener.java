package com.teltario.socialnetwork.weibo.sdk.android.net;

import com.teltario.socialnetwork.weibo.sdk.android.WeiboException;

/**
 * @Description: Request interface
 */
public interface RequestListener {

    /**
     * Request complete
     * @param response
     */
    public void onComplete(String response);

    /**
     * Error
     * @param e
     */
    public void onError(WeiboException e);
}
