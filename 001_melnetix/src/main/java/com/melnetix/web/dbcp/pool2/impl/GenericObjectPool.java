/*
 * Hands out pooled objects, reusing an IDLE one or else asking the factory for a new one. It
 * tracks every object by identity in one synchronized map, and returnObject and invalidateObject
 * look objects up by that same key. With a config, one daemon thread runs a PoolLeakChecker and a
 * PoolCleaner on a fixed delay until close().
 */
package com.melnetix.web.dbcp.pool2.impl;

import com.melnetix.web.dbcp.pool2.DestroyMode;
import com.melnetix.web.dbcp.pool2.PooledObject;
import com.melnetix.web.dbcp.pool2.PooledObjectFactory;
import com.melnetix.web.dbcp.pool2.PooledObjectState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 对象池：借出空闲对象或新建对象；配置了 AbandonedConfig 时，
 * 每 removeAbandonedTimeout 秒（至少 1 秒）在守护线程上运行 PoolLeakChecker 和 PoolCleaner，直到 close()
 */
public class GenericObjectPool<T> extends BaseGenericObjectPool<T> {

    private final PooledObjectFactory<T> factory;

    private final AbandonedConfig abandonedConfig;

    /** 所有对象；遍历时要锁住它 */
    private final Map<IdentityWrapper<T>, PooledObject<T>> allObjects = Collections.synchronizedMap(new HashMap<>());

    private ScheduledExecutorService evictor;

    public GenericObjectPool(PooledObjectFactory<T> factory, AbandonedConfig abandonedConfig) {
        this.factory = factory;
        this.abandonedConfig = abandonedConfig;
        if (abandonedConfig != null) {
            // Example: a timeout of 0 gives a 1 s delay and 300 gives 300 s; each task first runs
            // one delay after construction.
            long period = Math.max(1, abandonedConfig.getRemoveAbandonedTimeout());
            evictor = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "pool-cleaner");
                // As a daemon thread, the scheduler alone never keeps the JVM running; both tasks
                // share this one thread, so they never overlap.
                thread.setDaemon(true);
                return thread;
            });
            evictor.scheduleWithFixedDelay(new PoolLeakChecker(this), period, period, TimeUnit.SECONDS);
            evictor.scheduleWithFixedDelay(new PoolCleaner(this, abandonedConfig), period, period, TimeUnit.SECONDS);
        }
    }

    public T borrowObject() throws Exception {
        // Iterating a synchronized map needs its lock. The first IDLE entry in HashMap order is
        // taken, and allocate runs under the lock, so two borrowers cannot take the same object.
        synchronized (allObjects) {
            for (PooledObject<T> pooledObject : allObjects.values()) {
                if (pooledObject.getState() == PooledObjectState.IDLE) {
                    pooledObject.allocate();
                    return pooledObject.getObject();
                }
            }
        }
        // Created outside the lock and marked ALLOCATED before it is added, so a scanning borrower
        // never sees it as IDLE; if makeObject throws, nothing is added.
        PooledObject<T> pooledObject = new DefaultPooledObject<>(factory.makeObject());
        pooledObject.allocate();
        allObjects.put(new IdentityWrapper<>(pooledObject.getObject()), pooledObject);
        return pooledObject.getObject();
    }

    public void returnObject(T obj) {
        PooledObject<T> pooledObject = allObjects.get(new IdentityWrapper<>(obj));
        // Objects the pool does not know, including invalidated ones, are ignored.
        if (pooledObject != null) {
            pooledObject.deallocate();
        }
    }

    public void invalidateObject(T obj, DestroyMode destroyMode) throws Exception {
        // Removed first, so no borrower can pick the object while it is destroyed; for an unknown
        // object the factory is not called.
        PooledObject<T> pooledObject = allObjects.remove(new IdentityWrapper<>(obj));
        if (pooledObject != null) {
            pooledObject.invalidate();
            factory.destroyObject(obj, destroyMode);
        }
    }

    public Map<IdentityWrapper<T>, PooledObject<T>> getAllObjects() {
        return allObjects;
    }

    public int getRemoveAbandonedTimeout() {
        // Throws NullPointerException when the pool was built without a config.
        return abandonedConfig.getRemoveAbandonedTimeout();
    }

    public AbandonedConfig getAbandonedConfig() {
        return abandonedConfig;
    }

    public void close() {
        if (evictor != null) {
            // shutdownNow interrupts a running task and stops further runs; pooled objects are not
            // destroyed here.
            evictor.shutdownNow();
        }
    }
}
