/*
 * Decides whether a request's Host header is acceptable; filter returns true to let the request
 * through and false to reject it. filter calls getConfig on every request, and getConfig reads the
 * system properties afresh each time, so changes to server.hostHeader.security or
 * server.hostHeader.allow.list apply without rebuilding the singleton. The checks run in order: a
 * disabled config, the server.uri prefix, loopback hosts when not strict, and then the
 * comma-separated allow list. A request with no Host header passes.
 */
package com.melnetix.container.filters;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HostHeaderSecurityFilter {

    private static HostHeaderSecurityFilter inst;

    /**
     * Created lazily on the first call; the instance has no fields, so all of its behaviour comes
     * from system properties.
     */
    public static HostHeaderSecurityFilter getInst() {
        if (inst == null) {
            inst = new HostHeaderSecurityFilter();
        }
        return inst;
    }

    private HostHeaderSecurityFilter() {
    }

    public boolean filter(HttpServletRequest request) {
        HostHeaderGuardConfig config = getConfig();
        if (config.enabled == false) return true;
        String requestURI = request.getRequestURI();
        // Any request whose URI starts with the non-empty "server.uri" property bypasses the Host
        // check entirely.
        if ((requestURI != null) && (System.getProperty("server.uri") != null) && (System.getProperty("server.uri").length() != 0) && (requestURI.startsWith(System.getProperty("server.uri")))) {
            return true;
        }
        String requestHost = request.getHeader("host");
        // A port is stripped only when something comes before the colon, so "app.local:8080"
        // becomes "app.local".
        if((requestHost != null) && (requestHost.indexOf(":") > 0)) {
            String[] splitRequestHost = requestHost.split(":");
            requestHost = splitRequestHost[0];  //去掉host中":XXX"内容
        }
        // Unless server.hostHeader.strict is "true", localhost and any 127.0.0.x host, where x has
        // one to three digits, are accepted without checking the allow list.
        if(!Boolean.getBoolean("server.hostHeader.strict")) {
            if (requestHost != null && (requestHost.equals("localhost") || requestHost.matches("127\\.0\\.0\\.\\d{1,3}"))) {
                return true;
            }
        }
        if (requestHost != null) {
            // The match is exact and case-sensitive against the split entries, which are not
            // trimmed: "a.com, b.com" yields " b.com" with a leading space.
            if (!config.whiteList.contains(requestHost)) {
                return false;
            }
        }
        return true;
    }

    private HostHeaderGuardConfig getConfig() {
        HostHeaderGuardConfig config = new HostHeaderGuardConfig();
        if("true".equals(System.getProperty("server.hostHeader.security"))) {
            config.enabled = true;
            String whiteList = System.getProperty("server.hostHeader.allow.list");
            String[] splitWhiteList =  whiteList.split(",");
            config.whiteList= Arrays.asList(splitWhiteList);
        } else {
            config.enabled = false;
        }
        return config;
    }

    /**
     * getConfig builds a new holder on each call; whiteList stays null when enabled is false, and
     * filter returns before reading it in that case.
     */
    class HostHeaderGuardConfig {

        public boolean enabled;

        public List<String> whiteList;
    }
}
