/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): the driver interface the
 * platform calls. Only the members this project uses.
 */
package cn.airiot.sdk;

import cn.airiot.sdk.model.BatchCommand;
import cn.airiot.sdk.model.Command;

public interface DriverInf {

    void start(App app, String models) throws Exception;

    void reload(App app, String models) throws Exception;

    Object run(App app, Command cmd) throws Exception;

    Object writeTag(App app, Command cmd) throws Exception;

    Object debug(App app, Object config) throws Exception;

    String schema(App app) throws Exception;

    void stop(App app);

    Object batchRun(App app, BatchCommand cmd) throws Exception;
}
