// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.ApiCookies (not on Maven Central): the client
// identification the callers put into cookies and URLs.
package net.yostore.aws.api.entity;

import net.yostore.aws.api.BaseApi;

public class ApiCookies {
    public static String sid = "teltario";
    public static String c_ClientType = "android";
    public static String v_ClientVersion = BaseApi.clientversion;
    public static String EEE_MANU_Maunfactory = android.os.Build.MANUFACTURER;
    public static String EEE_PROD_ProductModal = android.os.Build.MODEL;

    public String getSid() { return sid; }
    public String getC_ClientType() { return c_ClientType; }
    public String getV_ClientVersion() { return v_ClientVersion; }
    public String getEEE_MANU_Maunfactory() { return EEE_MANU_Maunfactory; }
    public String getEEE_PROD_ProductModal() { return EEE_PROD_ProductModal; }
}
