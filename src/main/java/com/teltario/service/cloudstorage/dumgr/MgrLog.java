/*
 * One static flag copied from MyLog.DEBUG when this class initializes.
 */
package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.MyLog;

/**
 * Logging switch of the download and upload managers; the same switch as MyLog.DEBUG.
 */
public class MgrLog {
    public static final boolean DBG = MyLog.DEBUG;
}
