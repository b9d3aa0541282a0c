/*
 * Backs Log with a java.util.logging Logger named after the class, logging String.valueOf(message)
 * at SEVERE, so a null message prints as "null".
 */
package com.melnetix.commons.logger.logging;

import java.util.logging.Logger;

/**
 * 日志工厂，交给 java.util.logging 输出
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return message -> logger.severe(String.valueOf(message));
    }
}
