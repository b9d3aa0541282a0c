/*
 * Periodic leak report. It uses the same cutoff as PoolCleaner, now minus the remove-abandoned
 * timeout in seconds, and prints the stack trace of each ALLOCATED object last used at or before
 * that time. It neither marks nor destroys any object.
 */
package com.melnetix.web.dbcp.pool2.impl;

import com.melnetix.web.dbcp.pool2.PooledObject;
import com.melnetix.web.dbcp.pool2.PooledObjectState;

import java.util.Map;

/**
 * 连接泄漏检测：打印超时未归还对象的堆栈信息
 *
 *
 */
public class PoolLeakChecker implements Runnable{

    private GenericObjectPool genericObjectPool;


    PoolLeakChecker(GenericObjectPool genericObjectPool){
        this.genericObjectPool = genericObjectPool;
    }

    @Override
    public void run() {
        Map<BaseGenericObjectPool.IdentityWrapper, PooledObject> allObjects = genericObjectPool.getAllObjects();
        //连接超时时间
        long now = System.currentTimeMillis();
        // With a timeout of zero the cutoff is now, so every allocated object qualifies.
        long timeout = now - genericObjectPool.getRemoveAbandonedTimeout() * 1000L;

        synchronized (allObjects){
            for (PooledObject pooledObject : allObjects.values()) {
                DefaultPooledObject defaultPooledObject = (DefaultPooledObject) pooledObject;
                if(defaultPooledObject.getState() == PooledObjectState.ALLOCATED
                        &&defaultPooledObject.getLastUsedTime()<=timeout){
                    // The flag is set after printing and is shared with PoolCleaner, so an object
                    // reported here is not printed again when it is later reclaimed.
                    if (!defaultPooledObject.isAlreadyPrintLog()) {
                        defaultPooledObject.printStackTrace(genericObjectPool.getAbandonedConfig().getLogWriter());
                        defaultPooledObject.setAlreadyPrintLog(true);
                    }
                }
            }
        }
    }
}
