package com.teltario.service.asuscloud.client;

/** Web-storage client values sent at sign-up. */
public class ASUSWebStorage {
    /** Client sid of this app (a placeholder like the AppID and AppKey). */
    public static String SID = "YOUR_CLIENT_SID";
}
