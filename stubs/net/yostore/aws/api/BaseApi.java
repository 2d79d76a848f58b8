// Stand-in for the web-storage SDK's net.yostore.aws.api.BaseApi (not on Maven Central): the client version and
// the HTTP exchange the helpers share. The one place where a host becomes a URL: the system property
// "host." + host (e.g. http://127.0.0.1:PORT) replaces "https://" + host.
package net.yostore.aws.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import net.yostore.aws.api.exception.APIException;
import org.w3c.dom.Element;

public class BaseApi {
    public static String clientversion = "1.0";

    public static String url(String host, String path) {
        return System.getProperty("host." + host, "https://" + host) + path;
    }

    /** GETs (body null) or POSTs body; returns the reply's bytes, or throws APIException with the HTTP status. */
    public static byte[] send(String host, String path, String body) throws IOException, APIException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(host, path)).openConnection();
        try {
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new APIException(code, "HTTP " + code + " from " + path);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** POSTs an XML request; returns the reply's root when its status is 0, else throws APIException with it. */
    public static Element postXml(String host, String path, String xml) throws APIException {
        Element root;
        try {
            byte[] reply = send(host, path, xml);
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(reply)).getDocumentElement();
        } catch (IOException e) {
            throw new APIException(1000, e.toString());
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            throw new APIException(999, e.toString());
        }
        int status = new net.yostore.aws.api.entity.ApiResponse(root).getStatus();
        if (status != 0) throw new APIException(status, "status " + status + " from " + path);
        return root;
    }

    public static String tag(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    public static String name(String text) {
        return text == null ? "" : net.yostore.utility.Base64.encodeToBase64String(text);
    }
}
