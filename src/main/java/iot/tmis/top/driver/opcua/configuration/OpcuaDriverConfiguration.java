/*
 * Registers OpcuaDriverProperties for configuration binding so that other beans can inject the
 * bound values.
 */
package iot.tmis.top.driver.opcua.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OpcuaDriverProperties.class)
public class OpcuaDriverConfiguration {
}
