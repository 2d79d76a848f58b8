// Stand-in for the Live SDK's LiveUploadOperationListener, called on the executor given to uploadAsync.
package com.microsoft.live;

public interface LiveUploadOperationListener {
    void onUploadProgress(int total, int remaining, LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);

    void onUploadCompleted(LiveOperation operation);
}
