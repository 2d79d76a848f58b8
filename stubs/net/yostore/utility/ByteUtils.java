// Stand-in for the web-storage SDK's net.yostore.utility.ByteUtils (not on Maven Central): the called member only.
package net.yostore.utility;

public class ByteUtils {
    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
