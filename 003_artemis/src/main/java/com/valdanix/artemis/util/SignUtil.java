/*
 * Signs a request with HmacSHA256 and returns the result as Base64. The signed string is built
 * from the method, four fixed headers, the remaining headers, and the path with sorted query
 * parameters. Any failure yields null instead of an exception.
 */
package com.valdanix.artemis.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具
 */
public class SignUtil {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final String LF = "\n";

    /** 按此顺序只取值参与签名的 Header */
    private static final String[] FIXED_HEADERS = {"Accept", "Content-MD5", "Content-Type", "Date"};

    /**
     * 计算签名：HmacSHA256(secret, 待签名字符串) 再 Base64
     *
     * @return 签名，不能签名时（如没有 secret）为 null
     */
    public static String sign(String secret, String method, String path, Map<String, String> headers,
                              Map<String, String> querys) {
        try {
            Mac hmacSha256 = Mac.getInstance(HMAC_SHA256);
            // A null secret, method or headers map throws inside the try and ends as null.
            hmacSha256.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            byte[] result = hmacSha256.doFinal(buildStringToSign(method, path, headers, querys).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * method\n Accept\n Content-MD5\n Content-Type\n Date\n 其余 header（按名称排序）name:value\n
     * path[?query（按 key 排序，值为空时只有 key）]
     */
    private static String buildStringToSign(String method, String path, Map<String, String> headers,
                                            Map<String, String> querys) {
        StringBuilder sb = new StringBuilder(method).append(LF);
        // The TreeMap copy sorts names case-sensitively, capitals first, and lets the fixed
        // headers be taken out; a lower-case accept is not one of them and is signed as
        // name:value.
        Map<String, String> others = new TreeMap<>(headers);
        for (String name : FIXED_HEADERS) {
            String value = others.remove(name);
            // A missing fixed header still adds an empty line, so the positions stay fixed.
            sb.append(value == null ? "" : value).append(LF);
        }
        others.forEach((name, value) -> sb.append(name).append(':').append(value).append(LF));
        // Example: POST, headers Accept=a, X-B=2, X-A=1, path /p, query b=2 and empty a gives
        // POST\na\n\n\n\nX-A:1\nX-B:2\n/p?a&b=2.
        sb.append(path);
        if (querys != null && !querys.isEmpty()) {
            sb.append('?').append(new TreeMap<>(querys).entrySet().stream()
                    .map(e -> e.getValue() == null || e.getValue().isEmpty() ? e.getKey() : e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("&")));
        }
        return sb.toString();
    }
}
