/*
 * Holds the call's status next to the used and total quota in bytes, all fixed at construction.
 */
package com.teltario.service.cloudstorage.auCloud.response;

/** The status of an AuCloud quota call with the used and total bytes. */
public class AuCloudQuotaInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final long used;
    private final long total;

    public AuCloudQuotaInfoResponse(AuCloudSimplefieldResponse status, long used, long total) {
        this.status = status;
        this.used = used;
        this.total = total;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public long getQuotaUsed() {
        return used;
    }

    public long getQuotaTotal() {
        return total;
    }
}
