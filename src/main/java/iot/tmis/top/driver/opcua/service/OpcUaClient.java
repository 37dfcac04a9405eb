/*
 * Contract for an OPC UA client: start and stop its lifecycle, register devices, look up a Point
 * by id, and write operations to a device, which may fail with a checked exception.
 */
package iot.tmis.top.driver.opcua.service;

import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.model.Point;

import iot.tmis.top.driver.opcua.models.Config;
import iot.tmis.top.driver.opcua.models.Op;

import java.util.List;

public interface OpcUaClient {

    void start();

    void stop();

    void addDevice(DriverConfig.Device<Config> device);

    Point getData(String id);

    void writeOps(DriverConfig.Device<Config> device, List<Op> ops) throws Exception;
}
