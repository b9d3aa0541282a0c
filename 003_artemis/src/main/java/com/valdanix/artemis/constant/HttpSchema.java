/*
 * Holds the URL scheme prefixes, each ending in a double slash.
 */
package com.valdanix.artemis.constant;

public class HttpSchema {
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
}
