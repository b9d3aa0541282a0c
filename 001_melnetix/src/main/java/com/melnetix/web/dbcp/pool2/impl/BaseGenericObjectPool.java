/*
 * Base for object pools, holding the key type that makes pool maps compare entries by reference.
 */
package com.melnetix.web.dbcp.pool2.impl;

/**
 * 对象池的基类
 */
public abstract class BaseGenericObjectPool<T> {

    /**
     * 以对象本身（而不是 equals）作为池中对象表的键
     */
    public static class IdentityWrapper<T> {

        private final T instance;

        public IdentityWrapper(T instance) {
            this.instance = instance;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(instance);
        }

        @Override
        public boolean equals(Object other) {
            // Two distinct objects that are equals() still get separate entries; a null instance
            // hashes to 0 and matches only another null wrapper.
            return other instanceof IdentityWrapper && ((IdentityWrapper<?>) other).instance == instance;
        }
    }
}
