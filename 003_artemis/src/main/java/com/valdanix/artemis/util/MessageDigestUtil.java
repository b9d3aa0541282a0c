/*
 * Turns a string into the Base64 text of its UTF-8 MD5 digest; a 16-byte digest always encodes to
 * 24 characters ending in ==.
 */
package com.valdanix.artemis.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 消息摘要工具
 */
public class MessageDigestUtil {

    /**
     * 先 MD5（UTF-8 字节）再 Base64
     *
     * @param str 字符串
     * @return Base64 后的 MD5
     */
    public static String base64AndMD5(String str) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
