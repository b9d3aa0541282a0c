/*
 * Lifecycle states that DefaultPooledObject moves a pooled object between.
 */
package com.melnetix.web.dbcp.pool2;

/**
 * 池中对象的状态
 */
public enum PooledObjectState {
    IDLE,
    ALLOCATED,
    ABANDONED,
    INVALID
}
