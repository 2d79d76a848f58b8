/*
 * One shared helper that writes a single debug log line for each connection event.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.util.Log;

/** Connection statistics of the HomeCloud calls; written to the log. */
public class SendLogHelper {
    private static final SendLogHelper INSTANCE = new SendLogHelper();
    private Context mContext;

    public static SendLogHelper getSendLogHelperInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void sendLog(String event, String deviceId, int code, String info, String startDate, long ms,
            String extra1, String extra2) {
        // For example, ("login", "d1", 0, "ok", "t0", 120, "", "") logs "login device=d1 code=0
        // start=t0 used=120ms ok". The extras follow info with no separator, and null ones print
        // as "null".
        Log.d("SendLogHelper", event + " device=" + deviceId + " code=" + code + " start=" + startDate + " used=" + ms
                + "ms " + info + extra1 + extra2);
    }
}
