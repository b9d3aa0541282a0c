/*
 * Lombok data holder for one HTTP call: method, host, path, headers, query parameters and body
 * text.
 */
package com.valdanix.artemis;

import com.valdanix.artemis.enums.Method;

import java.util.Map;

import lombok.Data;

/**
 * Request Object
 *
 */
@Data
public class Request {

    private Map<String, String> headers;

    private Map<String, String> querys;

    private String bodys;

    private Method method;

    private String host;

    private String path;

}
