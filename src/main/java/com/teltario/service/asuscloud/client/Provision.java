/*
 * Returns manufacturer, model and Android release joined by slashes, as maker/model/release.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Build;

/** Device provisioning value sent at sign-up. */
public class Provision {
    public static Object main(Context context) throws Exception {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
    }
}
