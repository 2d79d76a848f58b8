/*
 * Extends SocialNetworkOperation with two private-message reads, one with no arguments and one
 * taking a user id. Both return lists of SNSPrivateMessage and may throw SNSException.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.exception.SNSException;

import java.util.List;

/**
 * The Tencent Weibo operations the service calls beyond SocialNetworkOperation; the Tencent Weibo engine (tencentweibo.TencentWeiboDispatcher) implements it.
 */
public interface TencentWeiboEngineInterface extends SocialNetworkOperation {
    List<SNSPrivateMessage> getPrivateMessagesHomeTimeline() throws SNSException;

    List<SNSPrivateMessage> getPrivateMessagesUserTimeline(String userId) throws SNSException;
}
