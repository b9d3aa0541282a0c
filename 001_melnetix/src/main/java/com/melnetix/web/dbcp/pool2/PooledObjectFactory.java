/*
 * Creates pool objects and destroys them, receiving the reason as a DestroyMode.
 */
package com.melnetix.web.dbcp.pool2;

/**
 * 创建和销毁池中对象
 */
public interface PooledObjectFactory<T> {

    T makeObject() throws Exception;

    void destroyObject(T obj, DestroyMode destroyMode) throws Exception;
}
