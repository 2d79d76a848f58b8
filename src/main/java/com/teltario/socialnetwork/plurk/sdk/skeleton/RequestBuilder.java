/*
 * Collects named parameters through with and an optional file through withFile; asJSONObject or
 * asJSONArray then runs send, which builds a signed POST and parses the body. Plain calls send the
 * parameters form-encoded in the body. Upload calls put them in the query string and send the file
 * as a hand-built multipart body. Failures of every kind surface as SNSException.
 */
package com.teltario.socialnetwork.plurk.sdk.skeleton;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.exception.SNSException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One call of the Plurk API: its parameters (and a picture for an upload), signed with the
 * user's token and posted; the JSON answer, or an SNSException with the server's error_text.
 */
public class RequestBuilder {
    private final PlurkOAuth plurkOAuth;
    private final String url;
    /**
     * Kept in insertion order; a key added twice is kept twice.
     */
    private final List<String[]> params = new ArrayList<String[]>();
    private String fileField;
    private File file;

    public RequestBuilder(PlurkOAuth plurkOAuth, String url) {
        this.plurkOAuth = plurkOAuth;
        this.url = url;
    }

    /** Adds a parameter; a null value is left out. */
    public RequestBuilder with(String key, Object value) {
        if (value != null) {
            // Values become strings here, so 5 is sent as "5" and true as "true".
            params.add(new String[] {key, String.valueOf(value)});
        }
        return this;
    }

    /** Sends the file as the multipart field; the other parameters go in the query. */
    public RequestBuilder withFile(String field, File file) {
        this.fileField = field;
        this.file = file;
        return this;
    }

    public JSONObject asJSONObject() throws SNSException {
        try {
            return new JSONObject(send());
        } catch (JSONException e) {
            // A body that is not a JSON object, such as a bare array, ends as UNKNOW_ERROR with
            // the parser's message.
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
        }
    }

    public JSONArray asJSONArray() throws SNSException {
        try {
            return new JSONArray(send());
        } catch (JSONException e) {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
        }
    }

    private String send() throws SNSException {
        OAuthRequest request = new OAuthRequest(Verb.POST, url);
        try {
            for (String[] p : params) {
                // OAuth 1.0a signs query and form-encoded body parameters but not a multipart
                // body, so with a file the parameters go in the query to be covered by the
                // signature.
                if (file != null) {
                    request.addQuerystringParameter(p[0], p[1]);
                } else {
                    request.addBodyParameter(p[0], p[1]);
                }
            }
            if (file != null) {
                // The boundary is made from the clock so that it is unlikely to appear inside the
                // file's bytes.
                String boundary = "----plurk" + System.currentTimeMillis();
                request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        body.write(buf, 0, n);
                    }
                } finally {
                    // Closed in finally so a failed read does not leave the file open.
                    in.close();
                }
                body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                request.addPayload(body.toByteArray());
            }
            // Signing comes after every parameter is added, since the signature covers them.
            plurkOAuth.signRequest(request);
            Response response = request.send();
            String text = response.getBody();
            if (response.getCode() != 200) {
                // error_text comes from a JSON error body, or the raw body when that key is
                // absent; a body that is not JSON throws JSONException, which the last catch turns
                // into UNKNOW_ERROR.
                String error = new JSONObject(text).optString("error_text", text);
                throw new SNSException(error.contains("access token") ? ERROR_CODE.UNAUTHORIZATION
                        : ERROR_CODE.UNKNOW_ERROR, error);
            }
            return text;
        } catch (SNSException e) {
            // Rethrown as is so the generic catch below does not rewrap it and lose the
            // UNAUTHORIZATION code.
            throw e;
        } catch (Exception e) {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, String.valueOf(e));
        }
    }
}
