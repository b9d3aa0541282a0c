package com.valdanix.artemis.server.statistic;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request Statistic
 *
 */
public class RequestStatistic {

    /** nonce use number, Thread Safe */
    public static ConcurrentHashMap<String/*key*/, AtomicInteger/*current number*/> nonceCount = new ConcurrentHashMap<>(8);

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

            /**
             * 1 first use, record the remaining number
             */
            AtomicInteger count = nonceCount.putIfAbsent(nonce, new AtomicInteger(maxNum - 1));
            if (count != null) {
                /**
                 * 2 Thread Safe to use, the record is kept so that an exhausted nonce stays rejected
                 */
                int remaining = count.decrementAndGet();
                if (remaining < 0) {
                    /**
                     * 3 no remaining uses for this nonce
                     */
                    flag = false;
                }
            }
        } catch (Exception e) {
            flag = false;
        }

        return flag;
    }

}
