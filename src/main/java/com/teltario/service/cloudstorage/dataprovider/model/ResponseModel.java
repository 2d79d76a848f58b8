/*
 * Carries a response's result, account and device fields across processes by writing them into a
 * Parcel as one JSON string and parsing that string back. writeToParcel builds a JSONObject from
 * the fields and writes its text. The Parcel constructor, reached through CREATOR, copies each key
 * back into its field. A key missing from the JSON leaves a list empty and a number at 0, except
 * autosyncState, which falls back to -1.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.utils.UserGsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseModel implements Parcelable {
    public int resultCode;
    public int ErrMsg;
    public String resultText;
    public String accountType;
    public String accountName;
    public String authTokenType;
    public int isLogin;
    public List<String> deviceNameList = new ArrayList<String>();
    public List<String> deviceIDList = new ArrayList<String>();
    public List<Integer> deviceStateList = new ArrayList<Integer>();
    /**
     * -1 is both the initial value and the fallback when a parcel lacks the key.
     */
    public int autosyncState = -1;
    public String token;
    public int isFirstRequest;

    public ResponseModel() {
    }

    /**
     * Reads exactly one string, matching the single string written by writeToParcel. If that
     * string is not valid JSON, the stack trace is printed and every field keeps its initial
     * value.
     */
    public ResponseModel(Parcel in) {
        String temp = in.readString();
        Log.d("DevUser", "ResponseModel, parecel in string read");
        JSONObject msgJsonObject;

        try {
            msgJsonObject = new JSONObject(temp);
            // A fresh list replaces the default only when the key holds an array; otherwise the
            // empty list from the field initializer stays.
            if (msgJsonObject.has("deviceNameList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceNameList");
                if (fileslist != null) {
                    this.deviceNameList = new ArrayList<String>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceNameList.add(fileslist.optString(i));
                    }
                }
            }

            if (msgJsonObject.has("deviceIDList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceIDList");
                if (fileslist != null) {
                    this.deviceIDList = new ArrayList<String>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceIDList.add(fileslist.optString(i));
                    }
                }
            }

            if (msgJsonObject.has("deviceStateList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceStateList");
                if (fileslist != null) {
                    this.deviceStateList = new ArrayList<Integer>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        // optInt coerces each entry, so an entry that is not a number becomes 0.
                        deviceStateList.add(fileslist.optInt(i));
                    }
                }
            }
            // optInt and optString give 0 and the empty string for missing keys.
            this.resultCode = msgJsonObject.optInt("resultCode");
            this.ErrMsg = msgJsonObject.optInt("ErrMsg");
            this.accountName = msgJsonObject.optString("accountName");
            this.isLogin = msgJsonObject.optInt("isLogin");
            this.resultText = msgJsonObject.optString("resultText");
            this.accountType = msgJsonObject.optString("accountType");
            this.authTokenType = msgJsonObject.optString("authTokenType");
            this.accountName = msgJsonObject.optString("accountName");
            // The explicit fallback keeps -1 when the key is absent, unlike the other ints, which
            // fall back to 0.
            this.autosyncState = msgJsonObject.optInt("autosyncState",-1);
            this.token = msgJsonObject.optString("token");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing special such as a file descriptor is written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        JSONObject msgJsonObject = new JSONObject();
        try {
            // A list is written only when it is non-null; a null list on the sending side arrives
            // as an empty list, because the reader keeps its initialized one.
            if (this.deviceNameList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceNameList.size(); i++) {
                    storagessArray.put(this.deviceNameList.get(i));
                }
                msgJsonObject.put("deviceNameList", storagessArray);
            }

            if (this.deviceIDList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceIDList.size(); i++) {
                    storagessArray.put(this.deviceIDList.get(i));
                }
                msgJsonObject.put("deviceIDList", storagessArray);
            }

            if (this.deviceStateList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceStateList.size(); i++) {
                    storagessArray.put(this.deviceStateList.get(i));
                }
                msgJsonObject.put("deviceStateList", storagessArray);
            }
            msgJsonObject.put("resultCode", this.resultCode);
            msgJsonObject.put("ErrMsg", this.ErrMsg);
            msgJsonObject.put("isLogin", this.isLogin);
            // put with a null value removes the key, so a null string field arrives as an empty
            // string after optString.
            msgJsonObject.put("resultText", this.resultText);
            msgJsonObject.put("accountType", this.accountType);
            msgJsonObject.put("authTokenType", this.authTokenType);
            msgJsonObject.put("accountName", this.accountName);
            msgJsonObject.put("autosyncState", this.autosyncState);
            msgJsonObject.put("token", this.token);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("DevUser", "RequestModel, JSONException: " + e.toString());
        }
        // The whole object travels as a single string, so the reader must read exactly one string,
        // in this position.
        out.writeString(msgJsonObject.toString());
    }

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the JSON-reading constructor.
     */
    public static final Parcelable.Creator<ResponseModel> CREATOR
            = new Parcelable.Creator<ResponseModel>() {
        @Override
        public ResponseModel createFromParcel(Parcel in) {
            return new ResponseModel(in);
        }

        @Override
        public ResponseModel[] newArray(int size) {
            return new ResponseModel[size];
        }
    };

    /**
     * Serializes through UserGsonUtils, not through the JSONObject used for parcelling.
     */
    @Override
    public String toString() {
        return UserGsonUtils.toJson(this);
    }
}
