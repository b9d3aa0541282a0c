/*
 * Turns a servlet request into a ServerRequest and then checks it with four independent
 * validators: the signature, the Content-MD5 of the body, nonce reuse and timestamp age.
 * convertToServerRequest must run first, because every validator reads only the ServerRequest it
 * builds. It sets just the app key on the property, so the app secret that validateMessageDigest
 * passes to SignUtil.sign has to be set in between. The nonce and timestamp checks read the static
 * limits in ArtemisServerConfig, and the nonce check also updates the shared counters in
 * RequestStatistic.
 */
package com.valdanix.artemis.server.util;

import com.valdanix.artemis.config.ArtemisProperty;
import com.valdanix.artemis.enums.Method;
import com.valdanix.artemis.server.ServerRequest;
import com.valdanix.artemis.server.config.ArtemisServerConfig;
import com.valdanix.artemis.server.statistic.RequestStatistic;
import com.valdanix.artemis.util.MessageDigestUtil;
import com.valdanix.artemis.util.SignUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Server http util
 */
public class CaHttpUtil {


    /**
     * 将HttpServletRequest对象转换为ServerRequest对象
     *
     * @param request HttpServletRequest对象
     * @return ServerRequest
     * @throws IOException IO异常
     */
    public static ServerRequest convertToServerRequest(HttpServletRequest request) throws IOException {
        ServerRequest serverRequest = new ServerRequest();

        Map<String, String> headers = new HashMap<>();
        serverRequest.setHeaders(headers);

        ArtemisProperty artemisProperty = new ArtemisProperty();

        serverRequest.setProperty(artemisProperty);

        // 提取headers
        Enumeration<String> names = request.getHeaderNames();
        // Header names are matched case-insensitively and stored under fixed keys, so later
        // lookups and signing see one spelling; any header not listed here is dropped.
        while (names.hasMoreElements()) {
            String headerName = names.nextElement();
            String headerValue = request.getHeader(headerName);
            if (headerName.equalsIgnoreCase("x-ca-key")) {
                artemisProperty.setAppKey(headerValue);
                headers.put("x-ca-key", headerValue);
            } else if (headerName.equalsIgnoreCase("x-ca-signature-headers")) {
                serverRequest.setSignatureHeaders(headerValue);
                headers.put("x-ca-signature-headers", headerValue);
            } else if (headerName.equalsIgnoreCase("x-ca-signature")) {
                serverRequest.setSignature(headerValue);
                headers.put("x-ca-signature", headerValue);
            } else if (headerName.equalsIgnoreCase("x-ca-nonce")) {
                serverRequest.setNonce(headerValue);
                headers.put("x-ca-nonce", headerValue);
            } else if (headerName.equalsIgnoreCase("x-ca-timestamp")) {
                serverRequest.setTimestamp(headerValue);
                headers.put("x-ca-timestamp", headerValue);
            } else if (headerName.equalsIgnoreCase("Content-MD5")) {
                serverRequest.setBodyMD5(headerValue);
                headers.put("Content-MD5", headerValue);
            } else if (headerName.equalsIgnoreCase("Accept")) {
                headers.put("Accept", headerValue);
            } else if (headerName.equalsIgnoreCase("Content-Type")) {
                headers.put("Content-Type", headerValue);
            } else if (headerName.equalsIgnoreCase("Date")) {
                headers.put("Date", headerValue);
            }
        }

        Map<String, String> querys = new HashMap<>();
        serverRequest.setQuerys(querys);

        // 提取参数
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String paramName = params.nextElement();
            String[] paramValue = request.getParameterValues(paramName);
            // Only the first value of a repeated parameter is kept, so a=1&a=2 is signed as a=1; a
            // parameter with no values maps to null.
            if (paramValue != null && paramValue.length > 0) {
                querys.put(paramName, paramValue[0]);
            } else {
                querys.put(paramName, null);
            }
        }

        // 提取请求体数据
        serverRequest.setBodys(copyToString(request.getInputStream(), Charset.forName("UTF-8")));

        // 提取请求方法
        serverRequest.setMethod(Method.getMethod(request.getMethod()));

        // 提取请求的host
        serverRequest.setHost(request.getRemoteHost());

        // getRequestURI gives the path without the query string, which reaches signing separately
        // through querys.
        serverRequest.setPath(request.getRequestURI());

        return serverRequest;
    }


    /**
     * 本地计算出的签名值 和 serverRequest 请求签名值校验
     *
     * @param serverRequest server Request
     * @return (true-校验通过， false-校验不通过)
     */
    public static boolean validateMessageDigest(ServerRequest serverRequest) {
        boolean flag = true;
        Map<String, String> headers = new HashMap<>();
        if (serverRequest.getHeaders() != null && serverRequest.getHeaders().size() > 0) {
            // A header is signed if its name occurs anywhere in the raw signature-headers string,
            // which is a substring check rather than a split list; otherwise only headers not
            // starting with x-ca- are signed. With "x-ca-key,x-ca-nonce", the headers x-ca-key,
            // x-ca-nonce, Content-MD5, Accept and Date are kept, while x-ca-signature and
            // x-ca-timestamp are dropped.
            serverRequest.getHeaders().forEach((k, v) -> {
                if (serverRequest.getSignatureHeaders() != null && !serverRequest.getSignatureHeaders().isEmpty() && serverRequest.getSignatureHeaders().contains(k)) {
                    headers.put(k, v);
                } else if (!k.startsWith("x-ca-")) {
                    headers.put(k, v);
                }
            });
        }

        String method = Method.getMethodString(serverRequest.getMethod());

        String localSignature = SignUtil.sign(serverRequest.getProperty().getAppSecret(), method, serverRequest.getPath(), headers, serverRequest.getQuerys());
        String requestSignature = serverRequest.getSignature();
        // Both values are lower-cased so letter case does not matter, and MessageDigest.isEqual
        // compares every byte instead of stopping at the first mismatch; a missing value on either
        // side fails.
        if (localSignature == null || requestSignature == null
                || !MessageDigest.isEqual(localSignature.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                        requestSignature.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            flag = false;
        }
        return flag;
    }

    /**
     * 本地计算出的 MD5-Base64 值 和 serverRequest 请求传递过来的MD5-Base64值 校验
     *
     * @param serverRequest server Request
     * @return (true-校验通过/header 中没有 MD5-Base64， false-校验不通过)
     */
    public static boolean validateBodysMD5(ServerRequest serverRequest) {
        boolean flag = true;
        // An absent or empty Content-MD5 header skips the check, so the body passes without being
        // verified.
        if (serverRequest.getBodyMD5() == null || serverRequest.getBodyMD5().isEmpty()) {
            // header 中没有 MD5-Base64, 不校验
            return true;
        } else {
            // A Content-MD5 header with no body fails outright; otherwise
            // MessageDigestUtil.base64AndMD5 recomputes the value from the body string, and the
            // two are compared ignoring case.
            if (serverRequest.getBodys() == null || serverRequest.getBodys().length() <= 0) {
                // 本次请求没有请求体, 但是 header 中 MD5-Base64 有值
                return false;
            } else if (serverRequest.getBodys() != null && serverRequest.getBodys().length() > 0) {
                // 本次请求有请求体, 重新计算 MD5-Base64 与 header 中的 MD5-Base64 比较, 不一致则视为中间人篡改过
                String md5 = MessageDigestUtil.base64AndMD5(serverRequest.getBodys());
                if (!serverRequest.getBodyMD5().equalsIgnoreCase(md5)) {
                    flag = false;
                }
            }
        }

        return flag;
    }

    /**
     * nonce 校验
     *
     * @param serverRequest server request
     * @return (true-校验通过， false-校验不通过)
     */
    public static boolean validateNonce(ServerRequest serverRequest) {
        // Each call uses up one use of the nonce in RequestStatistic, so call it once per request;
        // with nonceMax 2 the first two calls pass and the third fails while the record lasts. A
        // missing nonce makes putIfAbsent throw, which addOrReduce turns into false, and a null
        // nonceMax is treated as 1.
        return RequestStatistic.addOrReduce(serverRequest.getNonce(), ArtemisServerConfig.nonceMax);
    }

    /**
     * timestamp 校验 ， 主要验证该请求是否过期
     *
     * @param serverRequest server request
     * @return （true-校验通过， false-校验不通过）
     */
    public static boolean validateTimestampTimeout(ServerRequest serverRequest) {
        boolean flag = true;
        try {
            // The millisecond timestamp is cut to whole seconds and both sides use UTC+8, so the
            // offset cancels and only the age counts. abs() rejects clocks that are ahead as well
            // as behind: with a timeout of 300, a timestamp 600 seconds in the future fails.
            LocalDateTime time = LocalDateTime.ofEpochSecond(Long.valueOf(serverRequest.getTimestamp()) / 1000, 0, ZoneOffset.ofHours(8));
            Duration d = Duration.between(time, LocalDateTime.now(ZoneOffset.ofHours(8)));
            if (d.abs().getSeconds() > ArtemisServerConfig.timeout) {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null or non-numeric timestamp, or an unset timeout that cannot be unboxed, ends up
            // here and fails the check.
            flag = false;
        }
        return flag;
    }

    public static String copyToString(InputStream in, Charset charset)
            throws IOException {

        // A null stream yields an empty body instead of an error; otherwise the stream is read to
        // its end in 4096-char chunks and is not closed here.
        if (in == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(in, charset);
        char[] buffer = new char[4096];
        int bytesRead = -1;
        while ((bytesRead = reader.read(buffer)) != -1) {
            out.append(buffer, 0, bytesRead);
        }
        return out.toString();
    }

}
