/*
 * Caches the user's device list, fetching it through GetDeviceList only on demand, and answers
 * lookups by id from that cache.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.request.GetDeviceList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The user's home devices, as the device directory lists them. */
public class HcDeviceManager {
    private final UserContext mUserContext;
    private List<HcDevice> mDevices;

    HcDeviceManager(UserContext userContext) {
        mUserContext = userContext;
    }

    /** Fetches the list anew when asked to or when none was fetched. */
    public synchronized List<HcDevice> getDevices(boolean refresh) throws HcOperationException {
        // A failed fetch leaves the previous list in place for later calls with refresh false,
        // because mDevices is assigned only after execute returns.
        if (refresh || mDevices == null) {
            try {
                mDevices = new GetDeviceList(mUserContext).execute();
            } catch (IOException e) {
                // An IOException from the request becomes 6003; an HcOperationException from the
                // answer passes through unchanged.
                throw new HcOperationException(6003, e.toString());
            }
        }
        // Returns a copy, so callers may change the list without touching the cache.
        return new ArrayList<HcDevice>(mDevices);
    }

    public HcDevice getHcDevice(String deviceId, boolean refresh) throws HcOperationException {
        // A linear search by exact id; it returns null when no device matches, including after a
        // refresh.
        for (HcDevice device : getDevices(refresh)) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }
}
