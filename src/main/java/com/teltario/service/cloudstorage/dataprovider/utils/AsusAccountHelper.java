/*
 * Static slots shared by the code that binds the service and the code that must wait for it.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;

import java.util.concurrent.CountDownLatch;

/**
 * The token helper service that DataProviderManager binds; the latch opens once it is connected.
 */
public class AsusAccountHelper {
    public static IAsusAccountHelper mService;
    /**
     * Starts at 1, so a single countDown releases every waiting await; a CountDownLatch cannot be
     * reset afterwards.
     */
    public static CountDownLatch mServiceCDownLatch = new CountDownLatch(1);
}
