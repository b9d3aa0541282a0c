package com.valdanix.artemis.server.config;

/**
 * Artemis Server Config
 *
 */
public class ArtemisServerConfig {

    /** request timestamp timeout, in seconds */
    public static Integer timeout;

    /** max number of uses of a request nonce */
    public static Integer nonceMax;

    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Writes the static field, so every instance shares one value. Null stops nonce purging and
     * makes every timestamp check fail.
     */
    public void setTimeout(Integer timeout) {
        ArtemisServerConfig.timeout = timeout;
    }

    public Integer getNonceMax() {
        return nonceMax;
    }

    /**
     * Null here means each nonce is accepted once.
     */
    public void setNonceMax(Integer nonceMax) {
        ArtemisServerConfig.nonceMax = nonceMax;
    }
}
