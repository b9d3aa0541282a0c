/*
 * Periodic task that reclaims pooled objects that have been borrowed for too long. run does
 * nothing unless removeAbandonedOnBorrow is set. Otherwise, while holding the lock on the pool's
 * map of all objects, it marks as abandoned each ALLOCATED object whose last use is at or before
 * the cutoff. It prints that object's stack trace once and collects it. After the lock is
 * released, each collected object is invalidated with DestroyMode.ABANDONED, one at a time.
 */
package com.melnetix.web.dbcp.pool2.impl;

import com.melnetix.web.dbcp.pool2.DestroyMode;
import com.melnetix.web.dbcp.pool2.PooledObject;
import com.melnetix.web.dbcp.pool2.PooledObjectState;

import java.util.ArrayList;
import java.util.Map;

/**
 * 定时任务：判断PooledObject状态是不是Allocated，且最后使用时间超过remove超时时间，
 * 如果两者都符合，则将其标记为Abandoned并销毁该对象
 *
 *
 */
public class PoolCleaner implements Runnable{

    private GenericObjectPool genericObjectPool;

    private AbandonedConfig abandonedConfig;


    PoolCleaner(GenericObjectPool genericObjectPool, AbandonedConfig abandonedConfig){
        this.genericObjectPool = genericObjectPool;
        this.abandonedConfig = abandonedConfig;
    }
    @Override
    public void run() {
        Map<BaseGenericObjectPool.IdentityWrapper, PooledObject> allObjects = genericObjectPool.getAllObjects();
        //存储泄漏连接
        ArrayList<PooledObject> remove = new ArrayList<>();
        //未开启强制释放开关则不处理
        if(!abandonedConfig.getRemoveAbandonedOnBorrow()){
            return;
        }
        //连接超时时间
        long now = System.currentTimeMillis();
        // The timeout is in seconds: 300 s at now = 1,000,000 ms gives a cutoff of 700,000 ms, so
        // an object last used at or before that time qualifies.
        long timeout = now - genericObjectPool.getRemoveAbandonedTimeout() * 1000L;

        synchronized (allObjects){
            for (PooledObject pooledObject : allObjects.values()) {
                // The cast requires every object in the pool to be a DefaultPooledObject.
                DefaultPooledObject defaultPooledObject = (DefaultPooledObject) pooledObject;
                if(defaultPooledObject.getState() == PooledObjectState.ALLOCATED
                        &&defaultPooledObject.getLastUsedTime()<=timeout){
                    defaultPooledObject.markAbandoned();
                    remove.add(pooledObject);
                    // PoolLeakChecker sets and reads the same flag, so an object that either task
                    // has already reported is not printed again.
                    if (!defaultPooledObject.isAlreadyPrintLog()) {
                        defaultPooledObject.printStackTrace(genericObjectPool.getAbandonedConfig().getLogWriter());
                        defaultPooledObject.setAlreadyPrintLog(true);
                    }
                }
            }
        }
        // Each invalidation is tried on its own; a failure is printed and the loop goes on to the
        // next object.
        for (PooledObject pooledObject : remove) {
            try {
                genericObjectPool.invalidateObject(pooledObject.getObject(),DestroyMode.ABANDONED);
            } catch (Exception e) {
                //如果连接销毁失败的话，直接把错误信息打印到控制台
                e.printStackTrace();
            }
        }

    }
}
