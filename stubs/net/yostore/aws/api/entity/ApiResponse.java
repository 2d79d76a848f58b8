// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.ApiResponse (not on Maven Central): the status of
// a parsed XML reply.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApiResponse {
    protected int status;

    public ApiResponse(Element root) {
        String s = text(root, "status");
        status = s == null ? 999 : Integer.parseInt(s.trim());
    }

    public int getStatus() {
        return status;
    }

    /** Text of the first direct child named tag, or null. */
    static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent();
        return null;
    }

    static long number(Element parent, String tag) {
        String s = text(parent, tag);
        return s == null || s.trim().length() == 0 ? 0 : Long.parseLong(s.trim());
    }

    static String name(Element parent, String tag) {
        String s = text(parent, tag);
        return s == null ? null : new String(net.yostore.utility.Base64.decodeFast(s), java.nio.charset.Charset.forName("UTF-8"));
    }
}
