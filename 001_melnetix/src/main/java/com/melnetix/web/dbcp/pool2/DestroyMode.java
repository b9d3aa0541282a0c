/*
 * Tells the factory why an object is being destroyed.
 */
package com.melnetix.web.dbcp.pool2;

/**
 * 销毁对象的原因
 */
public enum DestroyMode {
    NORMAL,
    ABANDONED
}
