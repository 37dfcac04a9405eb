/*
 * Spring Boot entry point that starts the OPC UA driver's application context and scans components
 * under this package.
 */
package iot.tmis.top.driver.opcua;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OpcuaDriverApplication {
    public static void main(String[] args) {
        SpringApplication.run(OpcuaDriverApplication.class,args);
    }
}
