/*
 * Tests the Host header filter and the gzip helpers. The filter tests drive it through system
 * properties and a mocked request, and change the properties between calls. The assertions
 * therefore hold only if the filter picks up those changes on each call. @AfterEach clears all
 * four properties so that no setting leaks into another test.
 */
package com.melnetix.container;

import com.melnetix.container.filters.HostHeaderSecurityFilter;
import com.melnetix.container.servlets.GzipOptimize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ContainerHelpersTest {

    private static final String[] PROPERTIES = {"server.hostHeader.security", "server.hostHeader.allow.list",
            "server.hostHeader.strict", "server.uri"};

    @AfterEach
    void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    /**
     * Only the host header and the request URI are stubbed; the mock's other getters return null.
     */
    private static boolean accepts(String host, String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("host")).thenReturn(host);
        when(request.getRequestURI()).thenReturn(uri);
        return HostHeaderSecurityFilter.getInst().filter(request);
    }

    @Test
    void hostHeaderCheckIsOffUnlessSecurityIsTrue() {
        System.setProperty("server.hostHeader.allow.list", "example.com");
        assertTrue(accepts("evil.com", "/"));
        // Only the exact value true switches the check on; with yes, every host is still accepted.
        System.setProperty("server.hostHeader.security", "yes");
        assertTrue(accepts("evil.com", "/"));
    }

    @Test
    void hostHeaderRules() {
        System.setProperty("server.hostHeader.security", "true");
        System.setProperty("server.hostHeader.allow.list", "example.com,other.com");
        assertTrue(accepts("other.com", "/"));
        // The port is ignored when a host is matched against the allow list.
        assertTrue(accepts("example.com:8080", "/"));
        assertFalse(accepts("evil.com", "/"));
        // A request with no Host header passes.
        assertTrue(accepts(null, "/"));
        assertTrue(accepts("localhost", "/"));
        assertTrue(accepts("127.0.0.5:80", "/"));
        assertFalse(accepts("127.0.0.1.evil.com", "/"));

        System.setProperty("server.uri", "/open/");
        // URIs that start with server.uri skip the check; /app/open/page contains /open/ but not
        // at its start, so it is still checked.
        assertTrue(accepts("evil.com", "/open/page"));
        assertFalse(accepts("evil.com", "/app/open/page"));

        System.setProperty("server.hostHeader.strict", "true");
        assertFalse(accepts("localhost", "/"));
        assertFalse(accepts("127.0.0.1", "/"));
    }

    @Test
    void gzipCompressReadsBack() throws IOException {
        byte[] src = "hello hello hello hello".getBytes(StandardCharsets.UTF_8);
        byte[] compressed = GzipOptimize.gzipCompress(src);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            assertArrayEquals(src, in.readAllBytes());
        }
    }

    @Test
    void useCompressForTextXmlAndJavaScript() {
        // text/html, XML, JavaScript and a null type count as compressible; image/png does not.
        assertTrue(GzipOptimize.useCompress(() -> "text/html"));
        assertTrue(GzipOptimize.useCompress(() -> "application/xml"));
        assertTrue(GzipOptimize.useCompress(() -> "application/javascript"));
        assertTrue(GzipOptimize.useCompress(() -> null));
        assertFalse(GzipOptimize.useCompress(() -> "image/png"));
    }
}
