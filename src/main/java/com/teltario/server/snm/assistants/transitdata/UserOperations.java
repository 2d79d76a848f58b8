/*
 * Declares the avatar add and update calls; TransitDataOperations supplies both bodies, which the
 * source subclasses inherit.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Operations of the sources whose user rows carry extra rows.
 */
public interface UserOperations {
    void addUserAvator(SocialNetworkUser user);

    void updateUserAvator(SocialNetworkUser user);
}
