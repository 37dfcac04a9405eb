/*
 * Boots the Spring context and, once it is up, hands the OPC UA driver bean to the SDK App, but
 * only when the configured driver id is opcua.
 */
package iot.tmis.top;

import cn.airiot.sdk.App;

import iot.tmis.top.services.OpcDriverImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;

@SpringBootApplication
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = "iot\\.tmis\\.top\\.driver\\..*"))
public class OpcuaApplication implements CommandLineRunner {

    @Autowired
    private OpcDriverImpl driver;
    @Autowired
    private App app;
    @Autowired
    private Environment env;

    public static void main(String[] args) {
        SpringApplication.run(OpcuaApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        String driverId = env.getProperty("dg.driver.id");
        // Any other value, including a missing property (null), prints an error and returns
        // without calling app.start, so the driver is never started.
        if (!"opcua".equals(driverId)) {
            System.out.println("[error]: dg.driver.id不是opcua: [" + driverId + "]");
            return;
        }
        app.start(driver);
    }
}
