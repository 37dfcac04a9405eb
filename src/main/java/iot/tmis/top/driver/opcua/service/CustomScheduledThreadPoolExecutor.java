/*
 * Scheduled pool for the data-collection tasks, sized to the larger of the two counts: core 4 and
 * max 8 give 8 threads.
 */
package iot.tmis.top.driver.opcua.service;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 数据采集定时任务线程池.
 * <p>
 * 定时任务线程池只按核心线程数开线程, 所以取核心线程数与最大线程数中较大者作为线程数.
 */
public class CustomScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public CustomScheduledThreadPoolExecutor(int corePoolSize, int maxPoolSize) {
        super(Math.max(corePoolSize, maxPoolSize));
    }
}
