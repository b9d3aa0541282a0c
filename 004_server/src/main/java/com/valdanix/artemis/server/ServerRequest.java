/*
 * Carries an incoming request plus the signing fields read from its headers; Lombok @Data
 * generates the accessors that the validators call.
 */
package com.valdanix.artemis.server;

import com.valdanix.artemis.Request;
import com.valdanix.artemis.config.ArtemisProperty;

import lombok.Data;

/**
 * Server Request Object
 *
 */
@Data
public class ServerRequest extends Request{

    private ArtemisProperty property;

    private String nonce;

    private String timestamp;

    private String signature;

    private String signatureHeaders;

    private String bodyMD5;

}
