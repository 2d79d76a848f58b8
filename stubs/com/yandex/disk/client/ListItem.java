// Stand-in for the Yandex Disk WebDAV client's ListItem: one entry of a listing.
package com.yandex.disk.client;

public class ListItem {
    private final String displayName;
    private final String fullPath;
    private final boolean collection;
    private final String contentType;
    private final long etime;
    private final long lastUpdated;
    private final long contentLength;

    public ListItem(String displayName, String fullPath, boolean collection, String contentType,
            long etime, long lastUpdated, long contentLength) {
        this.displayName = displayName;
        this.fullPath = fullPath;
        this.collection = collection;
        this.contentType = contentType;
        this.etime = etime;
        this.lastUpdated = lastUpdated;
        this.contentLength = contentLength;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getContentType() {
        return contentType;
    }

    /** Creation time in seconds. */
    public long getEtime() {
        return etime;
    }

    /** Last change in milliseconds. */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String toString() {
        return "ListItem{" + fullPath + (collection ? "/" : " " + contentLength + " " + contentType) + "}";
    }
}
