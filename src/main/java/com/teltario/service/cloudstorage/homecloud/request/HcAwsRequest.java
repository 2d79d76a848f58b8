/*
 * Base of the device's XML requests. Subclasses pass a URL and a body made with xml, and
 * createHttpRequest posts that body. Their onReceiveResponse calls answer, which checks the HTTP
 * and status codes and returns the root element, then reads children with text. DirectUpload also
 * uses the static helpers even though it sends a file instead of XML.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A POST of an XML body to the device's AWS-like API. */
public abstract class HcAwsRequest<T> extends HcRequest<T> {
    /**
     * Built once and set on every request that createHttpRequest makes; a StringEntity can be sent
     * more than once.
     */
    private final HttpEntity mBody;

    public HcAwsRequest(UserContext userContext, String url, HttpEntity body) {
        super(userContext, url);
        mBody = body;
    }

    @Override
    protected HttpUriRequest createHttpRequest() throws HcOperationException {
        HttpPost post = new HttpPost(getURL());
        post.setHeader("Content-Type", "text/xml; charset=utf-8");
        post.setEntity(mBody);
        return post;
    }

    /** An XML body of one element with the given children, values escaped. */
    public static HttpEntity xml(String root, String... namesAndValues) throws HcOperationException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + root + ">");
        // Arguments come in name and value pairs. An odd last name is dropped, so ("a", "1", "b")
        // gives only <a>1</a>.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // A null value gives an empty element.
            String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
            body.append('<').append(namesAndValues[i]).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        body.append("</").append(root).append('>');
        return new StringEntity(body.toString(), "UTF-8");
    }

    /** The answer's root element; an HTTP error or a status other than 0 is an HcOperationException. */
    public static Element answer(HttpResponse response) throws HcOperationException {
        int http = response.getStatusLine().getStatusCode();
        try {
            // The body is read before the status check, so it is consumed on errors too.
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            if (http != 200) {
                // A non-200 HTTP code maps through HcAwsErrorCoverter; for example 404 becomes 201
                // and 503 becomes 205.
                throw new HcOperationException(HcAwsErrorCoverter.converter(http), "HTTP " + http);
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
            Element root = doc.getDocumentElement();
            String status = text(root, "status");
            // A missing status element gives null, which makes Integer.parseInt fail and ends as
            // 6003. A status of "2" gives 999.
            if (!"0".equals(status)) {
                throw new HcOperationException(HcAwsErrorCoverter.converter(Integer.parseInt(status)), "status " + status);
            }
            return root;
        } catch (HcOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new HcOperationException(6003, e.toString());
        }
    }

    /**
     * Returns the first element with that name in document order, at any depth, with all of its
     * descendant text; null when there is none.
     */
    public static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }
}
