package com.lanvitor.android.scs.sdk.libscscodec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native codec (libscscodec), which can't be had. encode: an 8-byte random
 * nonce, then the data XORed with a SHA-256 keystream of key and nonce; decode inverts it. sign:
 * timestamp, nonce and an HMAC-SHA256 of both with the data.
 */
public final class SCSCodecKit {
    private static final byte[] KEY = "liveproducer-scs-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        byte[] out = new byte[8 + data.length];
        System.arraycopy(nonce, 0, out, 0, 8);
        xor(data, 0, out, 8, nonce);
        return out;
    }

    public static byte[] decode(byte[] data) {
        if (data == null || data.length < 8) {
            return null;
        }
        byte[] nonce = new byte[8];
        System.arraycopy(data, 0, nonce, 0, 8);
        byte[] out = new byte[data.length - 8];
        xor(data, 8, out, 0, nonce);
        return out;
    }

    public static Map<String, String> sign(byte[] data) {
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            byte[] nonceBytes = new byte[8];
            RANDOM.nextBytes(nonceBytes);
            String nonce = hex(nonceBytes);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            mac.update((timestamp + "\n" + nonce + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] signature = mac.doFinal(data == null ? new byte[0] : data);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-SCS-Timestamp", timestamp);
            headers.put("X-SCS-Nonce", nonce);
            headers.put("X-SCS-Sign", hex(signature));
            return headers;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static void xor(byte[] in, int inOffset, byte[] out, int outOffset, byte[] nonce) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            int length = out.length - outOffset;
            for (int i = 0; i < length; i++) {
                if (i % 32 == 0) {
                    sha.reset();
                    sha.update(KEY);
                    sha.update(nonce);
                    sha.update(new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
                    block = sha.digest();
                }
                out[outOffset + i] = (byte) (in[inOffset + i] ^ block[i % 32]);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
