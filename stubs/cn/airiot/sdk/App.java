/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): the App through which the
 * platform drives the driver. It plays the platform's part: start(driver) hands the driver the models
 * read from the JSON file named by the property airiot.models, then serves the platform's requests read
 * from standard input, one a line, "<method> <json>": run, writeTag, debug, schema, reload <models file>,
 * stop, batchRun. Each result, and what the driver sends (points, logs), is printed on standard output,
 * one JSON line each.
 */
package cn.airiot.sdk;

import cn.airiot.sdk.model.BatchCommand;
import cn.airiot.sdk.model.Command;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.core.env.Environment;

import static cn.airiot.sdk.PlatformConsole.print;
import static cn.airiot.sdk.PlatformConsole.read;

@ConditionalOnBean(DriverInf.class)
public class App {

    private final Environment env;

    public App(Environment env) {
        this.env = env;
    }

    public void start(DriverInf driver) throws Exception {
        driver.start(this, read(env.getProperty("airiot.models")));
        PlatformConsole.serve((method, body) -> handle(driver, method, body));
    }

    public void WritePoints(Point point) {
        Map<String, Object> fields = new LinkedHashMap<>();
        point.getFields().forEach(field -> fields.put(field.getTag().getId(), field.getValue()));
        print("point", point.getId(), "time", point.getTime(), "fields", fields);
    }

    public void LogMQInfo(String id, String message) {
        print("info", id, "message", message);
    }

    public void LogMQError(String id, String message) {
        print("error", id, "message", message);
    }

    private Object handle(DriverInf driver, String method, String body) throws Exception {
        switch (method) {
            case "run":
                return driver.run(this, JSON.parseObject(body, Command.class));
            case "writeTag":
                return driver.writeTag(this, JSON.parseObject(body, Command.class));
            case "debug":
                return driver.debug(this, body);
            case "schema":
                return driver.schema(this);
            case "reload":
                driver.reload(this, read(body));
                return "reloaded";
            case "stop":
                driver.stop(this);
                return "stopped";
            case "batchRun":
                return driver.batchRun(this, JSON.parseObject(body, BatchCommand.class));
            default:
                throw new IllegalArgumentException("unknown request: " + method);
        }
    }
}
