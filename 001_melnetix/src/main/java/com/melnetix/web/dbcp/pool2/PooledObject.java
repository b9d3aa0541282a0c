package com.melnetix.web.dbcp.pool2;

/**
 * 池中对象的包装，记录其状态
 */
public interface PooledObject<T> {

    T getObject();

    PooledObjectState getState();

    /**
     * 借出：IDLE 变为 ALLOCATED
     */
    void allocate();

    /**
     * 归还：只有 ALLOCATED 的对象变回 IDLE
     */
    void deallocate();

    /**
     * GenericObjectPool calls this after removing the object and before the factory destroys it.
     */
    void invalidate();
}
