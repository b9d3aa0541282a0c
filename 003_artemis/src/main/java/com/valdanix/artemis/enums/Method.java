/*
 * Maps HTTP method names to the four enum constants and back, matching the string form
 * case-insensitively.
 */
package com.valdanix.artemis.enums;

public enum Method {
    GET,
    POST,
    PUT,
    DELETE;

    /**
     * GET matches no branch and keeps the "GET" default; a null argument throws.
     */
    public static String getMethodString(Method method){
        String m = "GET";
        if (method.equals(Method.POST)) {
            m = "POST";
        } else if (method.equals(Method.DELETE)) {
            m = "DELETE";
        } else if (method.equals(Method.PUT)) {
            m = "PUT";
        }
        return m;
    }

    public static Method getMethod(String method){
        Method m;
        if (method.equalsIgnoreCase("GET")) {
            m = Method.GET;
        } else if (method.equalsIgnoreCase("POST")) {
            m = Method.POST;
        } else if (method.equalsIgnoreCase("PUT")) {
            m = Method.PUT;
        } else if (method.equalsIgnoreCase("DELETE")) {
            m = Method.DELETE;
        } else {
            m = Method.GET;
        }
        return m;
    }
}
