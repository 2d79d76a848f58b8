/*
 * Passes the worker thread's name on to IntentService and adds no behavior of its own.
 */
package com.teltario.photoclusteringservice;

import android.app.IntentService;

/**
 * Base of the clustering service: handles each start intent in turn on one worker thread, then
 * stops itself.
 */
public abstract class BounedIntentService extends IntentService {

    public BounedIntentService(String name) {
        super(name);
    }
}
