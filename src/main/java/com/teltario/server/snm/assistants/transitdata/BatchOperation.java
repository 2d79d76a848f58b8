/*
 * Queues ContentProviderOperations in call order and sends them in a single applyBatch to the
 * authority given at construction. execute always empties the queue, whether or not the batch
 * succeeded.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.teltario.server.snm.utils.LogUtils;

import java.util.ArrayList;

/**
 * Collects provider operations for one authority and applies them together.
 */
public class BatchOperation {
    private static final String TAG = BatchOperation.class.getSimpleName();
    private final Context mContext;
    private final String mAuthority;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, String authority) {
        mContext = context;
        mAuthority = authority;
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    public int size() {
        return mOperations.size();
    }

    /**
     * Applies the queued operations in one batch and clears the queue; a failed batch is logged.
     */
    public void execute() {
        // An empty queue makes no provider call at all.
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mContext.getContentResolver().applyBatch(mAuthority, mOperations);
        } catch (Exception e) {
            LogUtils.e(TAG, "applyBatch failed: " + e);
        } finally {
            mOperations.clear();
        }
    }
}
