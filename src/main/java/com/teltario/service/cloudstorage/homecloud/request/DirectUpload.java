/*
 * Uploads a local file straight into a device folder through the web relay. The URL carries the
 * token, folder id, name and offset, and the body streams the file from that offset. The answer is
 * then checked and read like the answers to the XML requests.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

/** Sends a file's bytes from an offset into a device folder; answers the new file's id. */
public class DirectUpload extends HcRequest<String> {
    private final File mFile;
    private final long mOffset;

    public DirectUpload(UserContext userContext, ApiConfig config, File file, String folderId, String name, long offset) {
        // Folder id and name are percent-encoded; the offset is written as a plain number.
        super(userContext, "https://" + config.webRelay + "/webrelay/directupload/" + config.token + "/?pa="
                + Uri.encode(folderId) + "&na=" + Uri.encode(name) + "&offset=" + offset);
        mFile = file;
        mOffset = offset;
    }

    @Override
    protected HttpUriRequest createHttpRequest() throws HcOperationException {
        try {
            FileInputStream in = new FileInputStream(mFile);
            in.skip(mOffset);
            HttpPost post = new HttpPost(getURL());
            // The body length is what remains past the offset: a 5000-byte file sent from offset
            // 2000 gives 3000 bytes.
            post.setEntity(new InputStreamEntity(in, mFile.length() - mOffset));
            return post;
        } catch (IOException e) {
            // A missing or unreadable file becomes 206.
            throw new HcOperationException(206, e.toString());
        }
    }

    @Override
    public String onReceiveResponse(HttpResponse response) throws HcOperationException {
        return HcAwsRequest.text(HcAwsRequest.answer(response), "id");
    }
}
