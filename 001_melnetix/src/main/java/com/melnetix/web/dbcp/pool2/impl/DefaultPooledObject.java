/*
 * Wraps one pool object with a state, a last-use time and the call stack captured at its latest
 * borrow. State changes and that stack are guarded by the wrapper's own lock. The use time and the
 * log flag are volatile and are read without the lock. Only deallocate looks at the current state
 * before changing it.
 */
package com.melnetix.web.dbcp.pool2.impl;

import com.melnetix.web.dbcp.pool2.PooledObject;
import com.melnetix.web.dbcp.pool2.PooledObjectState;

import java.io.PrintWriter;

/**
 * PooledObject 的默认实现：记录状态、最后使用时间和借出时的堆栈
 */
public class DefaultPooledObject<T> implements PooledObject<T> {

    private final T object;

    /**
     * Starts IDLE, so a fresh wrapper can be borrowed at once.
     */
    private PooledObjectState state = PooledObjectState.IDLE;

    private volatile long lastUsedTime = System.currentTimeMillis();

    /**
     * Holds the borrower's call stack from allocate until a deallocate from ALLOCATED clears it.
     */
    private Exception borrowedBy;

    private volatile boolean alreadyPrintLog;

    public DefaultPooledObject(T object) {
        this.object = object;
    }

    @Override
    public T getObject() {
        return object;
    }

    @Override
    public synchronized PooledObjectState getState() {
        return state;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    @Override
    public synchronized void allocate() {
        state = PooledObjectState.ALLOCATED;
        lastUsedTime = System.currentTimeMillis();
        borrowedBy = new Exception("Pooled object borrowed here was not returned to the pool:");
    }

    @Override
    public synchronized void deallocate() {
        // ABANDONED or INVALID objects stay as they are and keep their borrow stack.
        if (state == PooledObjectState.ALLOCATED) {
            state = PooledObjectState.IDLE;
            lastUsedTime = System.currentTimeMillis();
            borrowedBy = null;
        }
    }

    @Override
    public synchronized void invalidate() {
        state = PooledObjectState.INVALID;
    }

    public synchronized void markAbandoned() {
        state = PooledObjectState.ABANDONED;
    }

    /**
     * 打印借出时的堆栈
     */
    public synchronized void printStackTrace(PrintWriter writer) {
        // Prints nothing if the object was never borrowed, has been returned, or no writer is
        // given; the flush makes the trace appear even through a buffered writer.
        if (borrowedBy != null && writer != null) {
            borrowedBy.printStackTrace(writer);
            writer.flush();
        }
    }

    public boolean isAlreadyPrintLog() {
        return alreadyPrintLog;
    }

    public void setAlreadyPrintLog(boolean alreadyPrintLog) {
        this.alreadyPrintLog = alreadyPrintLog;
    }
}
