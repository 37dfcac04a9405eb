/*
 * Single-method callback that accepts one collected Point, usable as a lambda or method reference.
 */
package iot.tmis.top.driver.opcua.service;

import cn.airiot.sdk.driver.data.model.Point;

@FunctionalInterface
public interface DeviceDataCollector {

    void onCollect(Point point);
}
