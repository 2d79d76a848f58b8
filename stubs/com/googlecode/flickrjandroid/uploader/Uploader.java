// Stand-in for flickrj-android's com.googlecode.flickrjandroid.uploader.Uploader: a multipart POST
// of the photo to /services/upload/ on up.flickr.com (the system property "host.up.flickr.com"
// points it elsewhere), OAuth-signed by scribe with the thread's RequestContext token; answers the
// new photo's id from the XML reply.
package com.googlecode.flickrjandroid.uploader;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Uploader {
    private final String apiKey;
    private final String sharedSecret;

    public Uploader(String apiKey, String sharedSecret) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
    }

    public String upload(String filename, InputStream in, UploadMetaData metaData) throws IOException, FlickrException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only title and description become form fields in this stub, while flickrj's Uploader
        // also sends the tags and the public, friend and family flags from its metadata.
        if (metaData != null && metaData.getTitle() != null) part(body, boundary, "title", null, metaData.getTitle().getBytes("UTF-8"));
        if (metaData != null && metaData.getDescription() != null) {
            part(body, boundary, "description", null, metaData.getDescription().getBytes("UTF-8"));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) file.write(buf, 0, n);
        part(body, boundary, "photo", filename, file.toByteArray());
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

        OAuthRequest request = new OAuthRequest(Verb.POST,
                System.getProperty("host.up.flickr.com", "https://up.flickr.com") + "/services/upload/");
        request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        request.addPayload(body.toByteArray());
        OAuth oauth = RequestContext.getRequestContext().getOAuth();
        if (oauth != null && oauth.getToken() != null) {
            OAuthInterface.service(apiKey, sharedSecret, null).signRequest(
                    new Token(oauth.getToken().getOauthToken(), oauth.getToken().getOauthTokenSecret()), request);
        }
        String reply = REST.send(request).getBody();
        Matcher id = Pattern.compile("<photoid>([^<]+)</photoid>").matcher(reply);
        if (id.find()) return id.group(1);
        Matcher err = Pattern.compile("<err code=\"([^\"]*)\" msg=\"([^\"]*)\"").matcher(reply);
        throw err.find() ? new FlickrException(err.group(1), err.group(2)) : new FlickrException("0", reply);
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name, String filename, byte[] data)
            throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename != null ? "; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream" : "")
                + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write("\r\n".getBytes("UTF-8"));
    }
}
