package com.valdanix.artemis.server.statistic;

import com.valdanix.artemis.server.config.ArtemisServerConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request Statistic
 *
 */
public class RequestStatistic {

    /** nonce use number, Thread Safe */
    public static ConcurrentHashMap<String/*key*/, AtomicInteger/*current number*/> nonceCount = new ConcurrentHashMap<>(8);

    /** time of each nonce's first use, in milliseconds */
    public static ConcurrentHashMap<String/*key*/, Long/*first use*/> nonceTime = new ConcurrentHashMap<>(8);

    /** last time expired nonces were dropped, in milliseconds */
    private static volatile long purgeTime;

    /**
     * add or reduce statistics number
     *
     * @param nonce unique request id
     * @param maxNum use max number
     * @return true/false
     */
    public static boolean addOrReduce(String nonce, Integer maxNum) {
        boolean flag = true;
        if (maxNum == null) {
            maxNum = 1;
        }
        try {
            long now = System.currentTimeMillis();
            Integer timeout = ArtemisServerConfig.timeout;
            // Purges at most once per timeout interval. Entries older than twice the timeout plus
            // one second are dropped. For example, timeout 60 gives 122000 ms, because the
            // timestamp check accepts skew in both directions.
            if (timeout != null && now - purgeTime > timeout * 1000L) {
                /**
                 * 0 drop the nonces whose requests can no longer pass the timestamp check
                 */
                purgeTime = now;
                nonceTime.forEach((key, time) -> {
                    if (now - time > 2000L * (timeout + 1)) {
                        // Removing keys during forEach is allowed on ConcurrentHashMap and throws
                        // no ConcurrentModificationException.
                        nonceTime.remove(key);
                        nonceCount.remove(key);
                    }
                });
            }

            /**
             * 1 first use, record the remaining number
             */
            AtomicInteger count = nonceCount.putIfAbsent(nonce, new AtomicInteger(maxNum - 1));
            // The first use stores maxNum - 1. With maxNum 3, the later calls leave 1, then 0,
            // then -1, and -1 is rejected.
            if (count != null) {
                /**
                 * 2 Thread Safe to use, the record is kept so that an exhausted nonce stays rejected while its request is fresh
                 */
                int remaining = count.decrementAndGet();
                if (remaining < 0) {
                    /**
                     * 3 no remaining uses for this nonce
                     */
                    flag = false;
                }
            } else {
                // Only the first use is timed, so purging ages a nonce from when it was first
                // seen.
                nonceTime.put(nonce, now);
            }
        } catch (Exception e) {
            // A null nonce makes ConcurrentHashMap throw, so a request without x-ca-nonce is
            // rejected here.
            flag = false;
        }

        return flag;
    }

}
