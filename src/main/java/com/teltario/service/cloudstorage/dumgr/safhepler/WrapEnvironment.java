/*
 * Returns a fixed root path without checking that it exists or is mounted.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import java.io.File;

/**
 * The storage root of the device that holds the removable card folder "MicroSD"
 * (the "/Removable/MicroSD" root that CloudBase checks for).
 */
class WrapEnvironment {
    static File getEpadExternalStorageDirectory() {
        return new File("/Removable");
    }
}
