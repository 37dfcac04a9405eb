package iot.tmis.top.driver.opcua.service;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 数据采集定时任务线程池.
 */
public class CustomScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public CustomScheduledThreadPoolExecutor(int corePoolSize, int maxPoolSize) {
        super(corePoolSize);
        setMaximumPoolSize(maxPoolSize);
    }
}
