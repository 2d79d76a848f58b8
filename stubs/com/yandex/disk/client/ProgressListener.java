// Stand-in for the Yandex Disk WebDAV client's ProgressListener (transfer progress and cancel).
package com.yandex.disk.client;

public interface ProgressListener {
    void updateProgress(long loaded, long total);

    boolean hasCancelled();
}
