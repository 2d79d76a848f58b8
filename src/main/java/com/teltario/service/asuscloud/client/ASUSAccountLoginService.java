/*
 * Runs the sign-in through the shared AAERegisteService.post and keeps its status and desc in
 * fields of its own, apart from the sign-up results.
 */
package com.teltario.service.asuscloud.client;

import org.json.JSONObject;

import java.util.Map;

/** Account sign-in through the JSON web API; same form and reply as AAERegisteService. */
public class ASUSAccountLoginService {
    private static int mStatus = -1;
    private static String mDesc = null;

    public static void fnStart(Map<String, String> params) {
        JSONObject reply = AAERegisteService.post(params);
        // -1 when there was no reply or no readable status.
        mStatus = reply == null ? -1 : reply.optInt("status", -1);
        mDesc = reply == null ? null : reply.optString("desc", null);
    }

    public static int fnIsSuccess() {
        return mStatus;
    }

    public static String fneGetLoginStatusDesc() {
        return mDesc;
    }
}
