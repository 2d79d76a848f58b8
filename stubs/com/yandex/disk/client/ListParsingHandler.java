// Stand-in for the Yandex Disk WebDAV client's ListParsingHandler: TransportClient hands it each
// entry of a listing, then the number of entries it accepted on each page.
package com.yandex.disk.client;

public abstract class ListParsingHandler {
    /** Returns true when the item is taken; only taken items count in onPageFinished. */
    public abstract boolean handleItem(ListItem item);

    public void onPageFinished(int itemsOnPage) {
    }
}
