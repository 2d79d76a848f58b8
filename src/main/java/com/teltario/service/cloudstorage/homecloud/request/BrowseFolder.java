/*
 * Lists one device folder. It posts a browse body with the tunnel's token, the user id and the
 * folder id to the info relay, then turns every entry element of the answer into a FileObj whose
 * parent is the browsed folder.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;
import java.util.List;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The entries of one folder of the device (folder 0 is its root). */
public class BrowseFolder extends HcAwsRequest<List<MsgObj.FileObj>> {
    private final String mFolderId;

    public BrowseFolder(UserContext userContext, ApiConfig config, String folderId) throws HcOperationException {
        super(userContext, "https://" + config.infoRelay + "/folder/browse/",
                xml("browse", "token", config.token, "userid", userContext.getUserId(), "folderid", folderId));
        mFolderId = folderId;
    }

    @Override
    public List<MsgObj.FileObj> onReceiveResponse(HttpResponse response) throws HcOperationException {
        // answer has already thrown for a non-200 HTTP code or a non-zero status. Entry elements
        // are found at any depth.
        NodeList nodes = answer(response).getElementsByTagName("entry");
        List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            // Only the exact text "1" means folder, or has-child below; a missing element counts
            // as no.
            boolean isFolder = "1".equals(text(entry, "isfolder"));
            MsgObj.FileObj file = new MsgObj.FileObj(text(entry, "display"), mFolderId, isFolder,
                    Long.parseLong(text(entry, "size")), Long.parseLong(text(entry, "lastwritetime")), "", false);
            file.setFileId(text(entry, "id"));
            // At the root this is "0", the id that was browsed.
            file.setParentId(mFolderId);
            file.setHasChild("1".equals(text(entry, "haschild")));
            files.add(file);
        }
        return files;
    }
}
