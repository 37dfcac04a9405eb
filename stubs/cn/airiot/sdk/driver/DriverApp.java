/*
 * Stand-in for the AirIoT driver SDK (new generation, cn.airiot.sdk.driver): the driver interface the
 * platform calls, C the driver's configuration, M its command, T its tag. Only the members this project uses.
 */
package cn.airiot.sdk.driver;

import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

public interface DriverApp<C, M, T> {

    void start(C config);

    Object run(Cmd<M> cmd);

    Object batchRun(BatchCmd<M> cmd);

    Object writeTag(Cmd<T> cmd);

    Debug debug(Debug debug);

    String schema();
}
