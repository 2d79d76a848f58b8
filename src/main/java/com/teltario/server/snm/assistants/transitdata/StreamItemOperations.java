/*
 * Declares the add and update calls for a stream item's data row; TransitDataOperations supplies
 * both bodies, which source subclasses inherit.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;

/**
 * Operations of the sources whose streamitem rows carry extra rows.
 */
public interface StreamItemOperations {
    void addStreamItemData(SocialNetworkStreamItem item);

    void updateStreamItemData(SocialNetworkStreamItem item);
}
