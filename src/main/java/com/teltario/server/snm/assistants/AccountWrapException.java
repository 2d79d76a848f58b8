/*
 * Exception that AccountWrapper throws when a resolved account name is rejected.
 */
package com.teltario.server.snm.assistants;

import com.teltario.socialnetwork.model.SocialNetworkException;

public class AccountWrapException extends SocialNetworkException {

    public AccountWrapException(String detailMessage) {
        super(detailMessage);
    }

}
