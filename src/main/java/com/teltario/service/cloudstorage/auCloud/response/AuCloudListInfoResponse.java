/*
 * Carries one page of a listing: the call's status, the page's files and whether another page
 * follows, so a caller can tell whether to ask again.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

/** The status of an AuCloud call that answers one page of a list. */
public class AuCloudListInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final MsgObj.FileObj[] list;
    private final boolean hasNextPage;

    public AuCloudListInfoResponse(AuCloudSimplefieldResponse status, MsgObj.FileObj[] list, boolean hasNextPage) {
        this.status = status;
        this.list = list;
        this.hasNextPage = hasNextPage;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public MsgObj.FileObj[] getList() {
        return list;
    }

    public boolean getHasNextpage() {
        return hasNextPage;
    }
}
