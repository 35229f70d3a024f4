/*
 * Streams a file through an MD5 digest and compares the hex form with an expected value.
 */
package com.lanvitor.android.sdk.prome.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    /**
     * @return true only when the file exists and its MD5 equals the expected hex, ignoring case
     */
    public static boolean checkMD5(String expectedHex, File file) {
        // A null expected value, a null file, a missing path or a directory all count as a
        // mismatch, without reading anything.
        if (expectedHex == null || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading in 8 KB chunks keeps memory use flat however large the file is.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two lowercase digits, with negative bytes shown unsigned,
                // so 0x0a becomes 0a and the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            // trim tolerates whitespace around the expected value.
            return hex.toString().equalsIgnoreCase(expectedHex.trim());
        } catch (Exception e) {
            // Any read or algorithm failure also counts as a mismatch rather than being thrown.
            return false;
        }
    }
}
