// Stand-in for the web-storage SDK's net.yostore.utility.Base64 (not on Maven Central): the called members only.
package net.yostore.utility;

import java.nio.charset.Charset;

public class Base64 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodeToBase64String(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(UTF8));
    }

    public static byte[] encodeToByte(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decodeFast(String text) {
        return java.util.Base64.getMimeDecoder().decode(text == null ? "" : text.trim());
    }
}
