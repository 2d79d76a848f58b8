// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.BaseHelper (not on Maven Central): a request that is sent when processed.
package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

public abstract class BaseHelper {
    /** Sends the request to the config's hosts; a reply status other than 0 comes back as APIException. */
    public abstract ApiResponse process(ApiConfig cfg) throws APIException;
}
