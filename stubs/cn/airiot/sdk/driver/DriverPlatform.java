/*
 * Stand-in for the AirIoT platform (new driver SDK generation, cn.airiot.sdk.driver): active where the
 * context holds a DriverApp. Once the context is up it reads the DriverConfig JSON from the file named by
 * the property airiot.config, parses it with the driver's own type arguments and calls start; then it
 * serves the platform's requests read from standard input, one a line, "<method> <json>": start <config
 * file>, run, writeTag, batchRun, debug, schema, printing each result on standard output.
 */
package cn.airiot.sdk.driver;

import cn.airiot.sdk.PlatformConsole;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

@ConditionalOnBean(DriverApp.class)
public class DriverPlatform implements ApplicationRunner {

    private final DriverApp<Object, Object, Object> driver;
    private final Environment env;

    @SuppressWarnings("unchecked")
    public DriverPlatform(DriverApp<?, ?, ?> driver, Environment env) {
        this.driver = (DriverApp<Object, Object, Object>) driver;
        this.env = env;
    }

    @Bean
    public static DataSender dataSender() {
        return new DataSender();
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        ResolvableType types = ResolvableType.forClass(ClassUtils.getUserClass(driver)).as(DriverApp.class);
        Type config = types.getGeneric(0).getType();
        driver.start(JSON.parseObject(PlatformConsole.read(env.getProperty("airiot.config")), config));
        PlatformConsole.serve((method, body) -> {
            switch (method) {
                case "start":
                    driver.start(JSON.parseObject(PlatformConsole.read(body), config));
                    return "started";
                case "run":
                    return driver.run(JSON.parseObject(body, cmdType(Cmd.class, types.getGeneric(1))));
                case "writeTag":
                    return driver.writeTag(JSON.parseObject(body, cmdType(Cmd.class, types.getGeneric(2))));
                case "batchRun":
                    return driver.batchRun(JSON.parseObject(body, cmdType(BatchCmd.class, types.getGeneric(1))));
                case "debug":
                    return driver.debug(JSON.parseObject(body, Debug.class));
                case "schema":
                    return driver.schema();
                default:
                    throw new IllegalArgumentException("unknown request: " + method);
            }
        });
    }

    private static Type cmdType(Class<?> cmdClass, ResolvableType argument) {
        return ResolvableType.forClassWithGenerics(cmdClass, argument).getType();
    }
}
