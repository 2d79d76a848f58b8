/*
 * Pairs the status of one call with the single file or album it returned, so a caller can check
 * the code before using the file.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

/** The status of an AuCloud call that answers one file (or album). */
public class AuCloudFileInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final MsgObj.FileObj file;

    public AuCloudFileInfoResponse(AuCloudSimplefieldResponse status, MsgObj.FileObj file) {
        this.status = status;
        this.file = file;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public MsgObj.FileObj getFile() {
        return file;
    }
}
