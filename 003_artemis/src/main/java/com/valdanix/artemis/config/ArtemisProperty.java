/*
 * Mutable Lombok bean with getters and setters for both fields.
 */
package com.valdanix.artemis.config;

import lombok.Data;

/**
 * AppKey 及其 AppSecret
 *
 */
@Data
public class ArtemisProperty {

    private String appKey;

    private String appSecret;

}
