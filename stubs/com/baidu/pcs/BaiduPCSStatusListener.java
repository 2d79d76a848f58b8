// Stand-in for the Baidu PCS Android SDK's BaiduPCSStatusListener (transfer progress and cancel),
// as called by dumgr/BaiDuPCS.
package com.baidu.pcs;

public interface BaiduPCSStatusListener {
    void onProgress(long bytes, long total);

    long progressInterval();

    boolean toContinue();
}
