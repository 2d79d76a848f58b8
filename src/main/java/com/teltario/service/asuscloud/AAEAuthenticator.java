/*
 * Registers and signs in accounts against the cloud service and returns the outcome as Bundles for
 * the account framework. The constructor builds a device identifier from the MD5 of the phone's
 * device id, or of the Wi-Fi MAC address when no device id is readable, and records the local
 * Wi-Fi IPv4 address. AAERegiste and ASUSAccountLogin put a JSON payload into a parameter map,
 * pass it to a static client service, and then read back that service's status through static
 * getters. Each fnStart call is therefore followed directly by its getters. AAEAuthentication gets
 * a server area URL, from shared preferences or a fresh lookup, logs in, and joins the returned
 * tickets and server lists into one "@@"-separated token string.
 */
package com.teltario.service.asuscloud;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.service.asuscloud.client.AAEGetServiceArea;
import com.teltario.service.asuscloud.client.AAERegisteService;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.ASUSAccountLoginService;
import com.teltario.service.asuscloud.client.ASUSWebStorage;
import com.teltario.service.asuscloud.client.LoginAAE;
import com.teltario.service.asuscloud.client.Provision;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AAEAuthenticator {
    /**
     * The three counts are static, so all instances share them, and every successful
     * AAEAuthentication overwrites them.
     */
    private static int mSIPCount = 0;
    private static int mStunCount = 0;
    private static int mTurnCount = 0;

    private String mstrServerAreaURL = null;
    private String mstrCUSID = null;
    private String mstrDeviceID = null;
    private String mstrDeviceTicket = null;
    private String mstrUserTicket = null;

    /**
     * Stays null when neither a device id nor a MAC address can be read, and is then passed to
     * LoginAAE as null.
     */
    private String mUniqueID_MD5 = null;
    private String [] mSIPServer = null;
    private String [] mStunServer = null;
    private String [] mTurnServer = null;
    private String mSSOFlag = null;
    /**
     * Local Wi-Fi address in dotted form, sent during registration only when the external address
     * lookup returns null.
     */
    private String ipAddress = null;

    private Context mContext;
    public AAEAuthenticator(Context context) {
        mContext = context;

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        // The device id is read only when READ_PHONE_STATE is granted; without it the MAC address
        // fallback below is used.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
        }
        if (imei != null)
            mUniqueID_MD5 = AESEncryptor.convertToMD5(imei);



        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wif = wm.getConnectionInfo();

        if(ipAddress == null && wif != null)
            ipAddress = intToIp(wif.getIpAddress());

        // Fall back to the MAC address when no device id is available
        if (mUniqueID_MD5 == null)
        {
            String strMACAddress = null;
            if (wif != null)
                strMACAddress = wif.getMacAddress();
            if (strMACAddress != null)
                mUniqueID_MD5 = AESEncryptor.convertToMD5(strMACAddress);
        }
    }

    /**
     * Emits the lowest byte first, which matches the byte order of WifiInfo.getIpAddress(); for
     * example 0x0100A8C0 becomes 192.168.0.1.
     */
    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Status 1 counts as success here, and any other status also stores the service's description
     * under RegistReturn. If building the payload throws, the Bundle is returned empty, with no
     * RegistResult key.
     */
    public Bundle AAERegiste(String strName, String strPWD, String strCR)
    {
        Bundle result = new Bundle();

        Map <String, String> m = new HashMap <String, String>();
        m.put("AppID", "YOUR_APP_ID");
        m.put("AppKey", "YOUR_APP_KEY");
        m.put("ApiID", "w000000012");

        JSONObject tokens = new JSONObject();
        try {
            tokens.put("login", strName);
            tokens.put("passwd", strPWD);
            tokens.put("country", strCR);
            // This is a blocking network request; any failure gives null, and the local Wi-Fi
            // address is sent in its place.
            String externalIP = getExternalIP();
            Log.d("AAEAuthenticator","externalIP:" + externalIP);
            if(externalIP == null)
                tokens.put("ip", ipAddress);
            else
                tokens.put("ip", externalIP);
            tokens.put("sso_flag", "0,1");
            tokens.put("provision", Provision.main(mContext));
            tokens.put("client_sid", ASUSWebStorage.SID);
            tokens.put("sn", Build.SERIAL);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        m.put("ParaJson", tokens.toString());
        AAERegisteService.fnStart(m);

        int status = AAERegisteService.fnIsSuccess();
        result.putInt("RegistResult", status );

        if (status != 1) {
            String returnData = AAERegisteService.fneGetRegistStatusDesc();
            result.putString("RegistReturn", returnData);
        }
        return result;
    }

    /**
     * Requests "/json" from the host in the host.ipinfo.io system property, falling back to the
     * lookup service's default host. Only a 200 response body is parsed. The result is its "ip"
     * field, or null when the field is absent or any exception occurs.
     */
    private String getExternalIP(){

        HttpClient httpclient = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        String externalIP = null;
        try
        {
            httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(System.getProperty("host.ipinfo.io", "http://ipinfo.io") + "/json");
            response = httpclient.execute(httpget);
            if(response.getStatusLine().getStatusCode() == 200){
                entity = response.getEntity();
            }

            if (entity != null)
            {
                String content = convertStreamToString(entity.getContent());
                Log.d("AAEAuthenticator","content:" + content);
                externalIP = new JSONObject(content).optString("ip",null);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return externalIP;
    }

    /**
     * Appends a newline after every line, so the result always ends with one unless the stream is
     * empty. On a read error it returns the text read so far. The stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Writes its status under the same RegistResult key as registration. Only status 0 adds the
     * description under RegistReturn, and if building the payload throws, the Bundle is returned
     * empty.
     */
    public Bundle ASUSAccountLogin(String strName, String strPWD)
    {


        Bundle result = new Bundle();

        Map <String, String> m = new HashMap <String, String>();
        m.put("AppID", "YOUR_APP_ID");
        m.put("AppKey", "YOUR_APP_KEY");
        m.put("ApiID", "w000000011");

        JSONObject tokens = new JSONObject();
        try {
            tokens.put("login", strName);
            tokens.put("passwd", strPWD);
            tokens.put("sn", Build.SERIAL);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        m.put("ParaJson", tokens.toString());
        ASUSAccountLoginService.fnStart(m);

        int status = ASUSAccountLoginService.fnIsSuccess();
        result.putInt("RegistResult", status );

        if (status == 0) {
            String returnData = ASUSAccountLoginService.fneGetLoginStatusDesc();
            result.putString("RegistReturn", returnData);
        }
        return result;
    }

    public Bundle AAEAuthentication(String strName, String strPWD, int authenticationType)
    {

        Bundle result = new Bundle();

        // The cached ServerArea value lets a login skip the service area lookup.
        SharedPreferences accountPref = mContext.getSharedPreferences("pref.asus.account.authenticator", Context.MODE_PRIVATE);
        mstrServerAreaURL = accountPref.getString("ServerArea", null);
        if(mstrServerAreaURL == null){

// Get Service Area
            AAEGetServiceArea.fnStart(strName, strPWD);
            int status = AAEGetServiceArea.fnIsSuccess();
            // A non-zero lookup status returns an error Bundle whose token is "@@", then the MD5
            // of the lower-cased password, then "@@error@@0", with an empty area at the front.
            if (status != 0)
            {
                result.putInt("errorCode", status );
                result.putString("ssoflag", null);
                String tokenString = "@@" + AESEncryptor.convertToMD5(strPWD.toLowerCase()) + "@@" + "error" + "@@" + "0";
                result.putString("com.teltario.asusservice.aae", tokenString);
                return result;
            }

            mstrServerAreaURL = AAEGetServiceArea.fneGetServerAreaURL();
            if (mstrServerAreaURL == null)
            {
                Log.e("AAEAuthenticator", "======= Error!! Failed to get Service Area URL. =======");
                // Error code 10 comes back without a token string or an ssoflag entry.
                result.putInt("errorCode", 10);
                return result;
            }
            else
            {
                // The scheme is added before caching, so the stored preference already holds a
                // usable URL.
                mstrServerAreaURL = "https://" + mstrServerAreaURL;
            }
        }


// Login AAE

        LoginAAE.fnStart(mstrServerAreaURL, mUniqueID_MD5, strName, strPWD);

        int status = LoginAAE.fnIsSuccess();

        // Status 2 with a cached server area: drop the cache and retry with a fresh lookup
        if ((2 == status)&&(accountPref.getString("ServerArea", null))!=null)
        {
            SharedPreferences.Editor editor = accountPref.edit();
            editor.putString( "ServerArea", null);
            editor.commit();
            result = AAEAuthentication(strName, strPWD, authenticationType);
        }else if (status != 0)
        {
            result.putInt("errorCode", status );
            result.putString("ssoflag", null);
            String tokenString = "@@" + AESEncryptor.convertToMD5(strPWD.toLowerCase()) + "@@" + "error" + "@@" + "0";
            result.putString("com.teltario.asusservice.aae", tokenString);
        }else
        {
            // The area is cached only after a successful login, so an area that failed is never
            // stored.
            SharedPreferences.Editor editor = accountPref.edit();
            editor.putString( "ServerArea", mstrServerAreaURL);
            editor.commit();
            mstrCUSID = LoginAAE.fnGetCUSID();
            mstrDeviceID = LoginAAE.fnGetDeviceID();
            mstrDeviceTicket = LoginAAE.fnGetDeviceTicket();
            mstrUserTicket = LoginAAE.fnGetUserTicket();
            mSIPCount = LoginAAE.fnGetSIPCount();
            mStunCount = LoginAAE.fnGetSTUNCount();
            mTurnCount = LoginAAE.fnGetTURNCount();
            mSIPServer = LoginAAE.fnGetSIPServer();
            mStunServer = LoginAAE.fnGetSTUNServer();
            mTurnServer = LoginAAE.fnGetTURNServer();

            // The token layout is
            // URL@@CUSID@@DeviceID@@DeviceTicket@@UserTicket@@SIPcount@@STUNcount@@TURNcount, then
            // each server, then the password MD5 and the SSO flag. For example, counts 1, 0 and 1
            // give "...@@1@@0@@1@@sip1@@turn1@@md5@@flag". The counts come before the lists so a
            // reader splitting on "@@" knows how many entries belong to each list.
            String [] temp = {
                    mstrCUSID,
                    mstrDeviceID,
                    mstrDeviceTicket,
                    mstrUserTicket,
                    String.valueOf(mSIPCount),
                    String.valueOf(mStunCount),
                    String.valueOf(mTurnCount)
            };
            StringBuilder tokenStringBuilder = new StringBuilder(mstrServerAreaURL);
            int i;
            for (i = 0; i < temp.length; i++) {
                tokenStringBuilder.append("@@").append(temp[i]);
            }
            // Each loop relies on its array holding at least as many entries as the matching
            // count; a shorter array throws ArrayIndexOutOfBoundsException.
            for (i = 0; i < mSIPCount; i++) {
                tokenStringBuilder.append("@@").append(mSIPServer[i]);
            }
            for (i = 0; i < mStunCount; i++) {
                tokenStringBuilder.append("@@").append(mStunServer[i]);
            }
            for (i = 0; i < mTurnCount; i++) {
                tokenStringBuilder.append("@@").append(mTurnServer[i]);
            }
            tokenStringBuilder.append("@@").append(AESEncryptor.convertToMD5(strPWD.toLowerCase()));

            mSSOFlag = LoginAAE.fnGetSSOFlag();
            tokenStringBuilder.append("@@").append(mSSOFlag);
            final String tokenString = tokenStringBuilder.toString();
            result.putString("ssoflag", mSSOFlag);

            // The account name and type are added only on success, so error Bundles never carry
            // them.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, strName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.asusservice");
            result.putString("com.teltario.asusservice.aae", tokenString);
        }

        return result;

    }

}
