/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KB chunks and renders the
 * 16-byte digest as 32 lower-case hex characters; any failure, such as a missing or unreadable
 * file, is printed and gives null.
 */
package com.alvilin.plugincenter.media.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class BasicMediaAdapter {

    /**
     * @return lower-case hex md5 of the file's bytes, null when it can't be read
     */
    public static String getMD5StringOfFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps a leading zero and formats a negative byte as unsigned, so 0x0a
                // becomes "0a" and -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
