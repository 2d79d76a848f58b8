/*
 * An immutable device record that GetDeviceList fills from the id, name and accesscode children of
 * one device element.
 */
package com.teltario.service.cloudstorage.homecloud;

/** A home device of the user, as the device list names it. */
public class HcDevice {
    private final String mId;
    private final String mName;
    private final String mAccessCode;

    /**
     * Any value may be null when the answer lacks that child, since HcAwsRequest.text returns null
     * in that case.
     */
    public HcDevice(String id, String name, String accessCode) {
        mId = id;
        mName = name;
        mAccessCode = accessCode;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAccessCode() {
        return mAccessCode;
    }
}
