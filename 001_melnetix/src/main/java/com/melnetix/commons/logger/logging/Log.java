/*
 * Minimal logging contract with a single error-level method.
 */
package com.melnetix.commons.logger.logging;

/**
 * 容器日志
 */
public interface Log {

    void error(Object message);
}
