// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.GetMySyncFolderHelper (not on Maven Central): asks the info relay
// for the id of the account's root folder.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.exception.APIException;

public class GetMySyncFolderHelper extends BaseHelper {
    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new GetMySyncFolderResponse(postXml(cfg.infoRelay, "/folder/getmysyncfolder/",
                "<getmysyncfolder>" + tag("token", cfg.token) + tag("userid", cfg.userid) + "</getmysyncfolder>"));
    }
}
