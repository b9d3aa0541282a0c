/*
 * Runs PoolCleaner and PoolLeakChecker by hand against a pool whose factory records each destroyed
 * object. The tests check which borrowed objects are destroyed and how often a leak is reported to
 * the log writer.
 */
package com.melnetix.web.dbcp.pool2.impl;

import com.melnetix.web.dbcp.pool2.DestroyMode;
import com.melnetix.web.dbcp.pool2.PooledObjectFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PoolTasksTest {

    private final List<Object> destroyed = new ArrayList<>();

    private final StringWriter log = new StringWriter();

    private final AbandonedConfig config = new AbandonedConfig();

    private GenericObjectPool<Object> pool;

    private GenericObjectPool<Object> pool(boolean removeAbandonedOnBorrow) {
        config.setRemoveAbandonedOnBorrow(removeAbandonedOnBorrow);
        // The tests expect a just-borrowed object to count as overdue at a timeout of 0. The pool
        // still schedules its own runs one second apart, and close() in @AfterEach stops them.
        config.setRemoveAbandonedTimeout(0);
        config.setLogWriter(new PrintWriter(log));
        pool = new GenericObjectPool<>(new PooledObjectFactory<Object>() {
            @Override
            public Object makeObject() {
                return new Object();
            }

            @Override
            public void destroyObject(Object obj, DestroyMode destroyMode) {
                destroyed.add(obj);
            }
        }, config);
        return pool;
    }

    @AfterEach
    void close() {
        pool.close();
    }

    private int reports() {
        // Counts borrow stacks in the log. With limit -1, a log holding two reports splits into
        // three pieces, giving 2; an empty log gives 0.
        return log.toString().split("was not returned to the pool", -1).length - 1;
    }

    @Test
    void cleanerDestroysAndReportsAbandonedObjectOnce() throws Exception {
        GenericObjectPool<Object> pool = pool(true);
        Object borrowed = pool.borrowObject();
        // A second run must not destroy or report the object again, and the object must also leave
        // the pool's map.
        new PoolCleaner(pool, config).run();
        new PoolCleaner(pool, config).run();
        assertEquals(List.of(borrowed), destroyed);
        assertEquals(1, reports());
        assertTrue(pool.getAllObjects().isEmpty());
    }

    @Test
    void cleanerLeavesObjectsAloneWhenRemovalIsOff() throws Exception {
        GenericObjectPool<Object> pool = pool(false);
        pool.borrowObject();
        new PoolCleaner(pool, config).run();
        assertTrue(destroyed.isEmpty());
        assertEquals(0, reports());
    }

    @Test
    void leakCheckerReportsOnceAndDestroysNothing() throws Exception {
        GenericObjectPool<Object> pool = pool(true);
        pool.borrowObject();
        new PoolLeakChecker(pool).run();
        // The checker only reports, once per borrowed object, and leaves the object in the pool.
        new PoolLeakChecker(pool).run();
        assertEquals(1, reports());
        assertTrue(destroyed.isEmpty());
        assertEquals(1, pool.getAllObjects().size());
    }

    @Test
    void returnedObjectIsNotTouched() throws Exception {
        GenericObjectPool<Object> pool = pool(true);
        Object borrowed = pool.borrowObject();
        pool.returnObject(borrowed);
        new PoolLeakChecker(pool).run();
        new PoolCleaner(pool, config).run();
        assertTrue(destroyed.isEmpty());
        assertEquals(0, reports());
        // A returned object is IDLE again, so the next borrow gets the same instance instead of a
        // new one.
        assertEquals(borrowed, pool.borrowObject());
    }
}
