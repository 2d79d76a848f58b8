/*
 * Every method reports failure by throwing SNSException. Results come back as a String for a
 * reshare, as a list of SNSJob for the job queries, or as a boolean for the bookmark, follow and
 * flag actions.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.FlagParameters;
import com.teltario.socialnetwork.parameters.JobParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PostParameters;

import java.util.List;

/**
 * The LinkedIn operations the service calls beyond SocialNetworkOperation.
 */
public interface LinkedinEngineInterface extends SocialNetworkOperation {
    String reShare(PostParameters param) throws SNSException;

    List<SNSJob> getJobs() throws SNSException;

    List<SNSJob> getJobBookmarks() throws SNSException;

    boolean bookmarkJob(JobParameters param) throws SNSException;

    /**
     * Following a group post takes LikeParameters, the same parameter type used for likes, not a
     * type of its own.
     */
    boolean followPostOfGroup(LikeParameters param) throws SNSException;

    boolean flagPostOfGroup(FlagParameters param) throws SNSException;
}
