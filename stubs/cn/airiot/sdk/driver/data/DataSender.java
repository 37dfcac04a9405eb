/*
 * Stand-in for the AirIoT driver SDK (new generation): the sender that carries a driver's points and
 * run logs to the platform. Here it prints each on standard output, one JSON line each.
 */
package cn.airiot.sdk.driver.data;

import cn.airiot.sdk.driver.data.model.Point;
import cn.airiot.sdk.driver.data.model.RunLog;

import java.util.LinkedHashMap;
import java.util.Map;

import static cn.airiot.sdk.PlatformConsole.print;

public class DataSender {

    private volatile boolean running;

    public void start() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void writePoint(Point point) {
        Map<String, Object> fields = new LinkedHashMap<>();
        point.getFields().forEach(field -> fields.put(field.getTag().getId(), field.getValue()));
        print("point", point.getId(), "time", point.getTime(), "fields", fields);
    }

    public void writeRunLog(RunLog runLog) {
        print("runLog", runLog.getSerialNo(), "status", runLog.getStatus(), "message", runLog.getMessage());
    }
}
