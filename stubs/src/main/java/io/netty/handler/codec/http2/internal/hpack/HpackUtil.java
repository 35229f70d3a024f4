package io.netty.handler.codec.http2.internal.hpack;

/**
 * Stand-in for netty's HPACK utility (package-private in netty-codec-http2, which this project
 * doesn't use): the constant-time byte comparison HeaderField calls.
 */
public final class HpackUtil {

    /**
     * @return whether the arrays are equal, taking the same time whatever their content
     */
    public static boolean a(byte[] s1, byte[] s2) {
        if (s1.length != s2.length) {
            return false;
        }
        int difference = 0;
        for (int i = 0; i < s1.length; i++) {
            difference |= s1[i] ^ s2[i];
        }
        return difference == 0;
    }
}
