/*
 * Checks CaHttpUtil: turning a servlet request into a ServerRequest, and the signature, body MD5,
 * nonce and timestamp checks on it. request() builds one signed POST. Its SIGNATURE constant is
 * tied to that exact method, path, headers, parameters and secret, so changing any signed part
 * needs a new constant. The nonce and timestamp tests change settings through fresh
 * ArtemisServerConfig instances and rely on those settings being shared with CaHttpUtil.
 */
package com.valdanix.artemis.server.util;

import com.valdanix.artemis.enums.Method;
import com.valdanix.artemis.server.ServerRequest;
import com.valdanix.artemis.server.config.ArtemisServerConfig;
import com.valdanix.artemis.server.statistic.RequestStatistic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaHttpUtilTest {

    private static final String BODY = "{\"x\":1}";

    private static final String BODY_MD5 = "rD70jKoI+j7V4CXaae3GRQ==";

    /** openssl's HmacSHA256, keyed by "secret", of the string to sign of request() */
    private static final String SIGNATURE = "AlRxt2owzelwfYpMTZp1rM4nrMmduL/HUeLGJAo3AKk=";

    /**
     * These headers and parameters are the input to the conversion; Other is not named in
     * x-ca-signature-headers.
     */
    private static ServerRequest request() throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/time");
        request.addHeader("x-ca-key", "key");
        request.addHeader("x-ca-nonce", "n1");
        request.addHeader("x-ca-timestamp", "1700000000000");
        request.addHeader("x-ca-signature-headers", "x-ca-key,x-ca-nonce");
        request.addHeader("x-ca-signature", SIGNATURE);
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Content-MD5", BODY_MD5);
        request.addHeader("Other", "left out");
        request.addParameter("b", "2");
        // An empty parameter value is kept and shows up as "" in the query map.
        request.addParameter("a", "");
        request.setContent(BODY.getBytes(StandardCharsets.UTF_8));
        ServerRequest serverRequest = CaHttpUtil.convertToServerRequest(request);
        // The secret is set on the converted request, before any signature check reads it.
        serverRequest.getProperty().setAppSecret("secret");
        return serverRequest;
    }

    @Test
    void convertToServerRequest() throws IOException {
        ServerRequest serverRequest = request();
        assertEquals("key", serverRequest.getProperty().getAppKey());
        assertEquals("n1", serverRequest.getNonce());
        assertEquals("1700000000000", serverRequest.getTimestamp());
        assertEquals(SIGNATURE, serverRequest.getSignature());
        assertEquals("x-ca-key,x-ca-nonce", serverRequest.getSignatureHeaders());
        assertEquals(BODY_MD5, serverRequest.getBodyMD5());
        assertEquals(Map.of("a", "", "b", "2"), serverRequest.getQuerys());
        assertEquals(BODY, serverRequest.getBodys());
        assertEquals(Method.POST, serverRequest.getMethod());
        assertEquals("/api/time", serverRequest.getPath());
    }

    @Test
    void validateMessageDigest() throws IOException {
        assertTrue(CaHttpUtil.validateMessageDigest(request()));

        ServerRequest header = request();
        // x-ca-nonce is a listed signature header, so changing it must break the signature, as
        // must a new path or a changed query value.
        header.getHeaders().put("x-ca-nonce", "n2");
        assertFalse(CaHttpUtil.validateMessageDigest(header));

        ServerRequest path = request();
        path.setPath("/api/other");
        assertFalse(CaHttpUtil.validateMessageDigest(path));

        ServerRequest query = request();
        query.getQuerys().put("b", "3");
        assertFalse(CaHttpUtil.validateMessageDigest(query));
    }

    @Test
    void validateBodysMD5() throws IOException {
        ServerRequest serverRequest = request();
        assertTrue(CaHttpUtil.validateBodysMD5(serverRequest));
        serverRequest.setBodys("{\"x\":2}");
        assertFalse(CaHttpUtil.validateBodysMD5(serverRequest));
        serverRequest.setBodys("");
        // An empty body no longer matches the Content-MD5 value.
        assertFalse(CaHttpUtil.validateBodysMD5(serverRequest));
        serverRequest.setBodyMD5(null);
        // Without a Content-MD5 value, the body is not checked and passes.
        assertTrue(CaHttpUtil.validateBodysMD5(serverRequest));
    }

    @Test
    void validateNonce() throws Exception {
        new ArtemisServerConfig().setNonceMax(2);
        ServerRequest serverRequest = request();
        // A nonce built from nanoTime keeps records from earlier runs or tests out of the count.
        serverRequest.setNonce("nonce-" + System.nanoTime());
        assertTrue(CaHttpUtil.validateNonce(serverRequest));
        assertTrue(CaHttpUtil.validateNonce(serverRequest));
        // With nonceMax 2, the same nonce passes twice and fails on the third use.
        assertFalse(CaHttpUtil.validateNonce(serverRequest));

        // forgotten once a request with it could no longer pass the timestamp check
        new ArtemisServerConfig().setTimeout(0);
        // Backdating the record by 10 s with a timeout of 0 makes it stale; after a short sleep,
        // the nonce is accepted again.
        RequestStatistic.nonceTime.put(serverRequest.getNonce(), System.currentTimeMillis() - 10_000);
        Thread.sleep(5);
        assertTrue(CaHttpUtil.validateNonce(serverRequest));
    }

    @Test
    void validateTimestampTimeout() throws IOException {
        new ArtemisServerConfig().setTimeout(60);
        ServerRequest serverRequest = request();
        serverRequest.setTimestamp(String.valueOf(System.currentTimeMillis()));
        assertTrue(CaHttpUtil.validateTimestampTimeout(serverRequest));
        serverRequest.setTimestamp(String.valueOf(System.currentTimeMillis() - 120_000));
        // With timeout 60, a timestamp two minutes old fails, and a non-numeric one fails instead
        // of throwing.
        assertFalse(CaHttpUtil.validateTimestampTimeout(serverRequest));
        serverRequest.setTimestamp("not a number");
        assertFalse(CaHttpUtil.validateTimestampTimeout(serverRequest));
    }
}
