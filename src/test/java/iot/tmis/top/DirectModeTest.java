/*
 * Runs the first program in direct read mode with a check interval of 1 against the ExampleServer.
 * The one test waits until d1 and d2 each report a sample point at least twice, then checks that
 * dropping the connections leaves the task count unchanged.
 */
package iot.tmis.top;

import cn.airiot.sdk.App;

import iot.tmis.top.services.OpcDriverImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;

import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * Program 1 with client.readMode=direct: it reads all nodes every interval.
 */
@SpringBootTest(properties = {"airiot.models=" + OpcuaApplicationTest.MODELS, "client.readMode=direct", "client.checkInterval=1"})
class DirectModeTest {

    static {
        OpcUaDevice.start();
    }

    @SpyBean
    private App app;
    @Autowired
    private OpcDriverImpl driver;

    @Test
    void startReadsAndReportsAPointPerDeviceEveryInterval() throws Exception {
        try {
            for (String device : new String[]{"d1", "d2"}) {
                verify(app, timeout(15000).atLeast(2))
                        .WritePoints(argThat(point -> OpcuaApplicationTest.isSamplePoint(point, device)));
            }
            OpcuaApplicationTest.assertAReconnectLeavesNoTasksBehind();
        } finally {
            // In finally, so a failed check still ends the driver's connections before later test
            // classes.
            driver.stop(app);
        }
    }
}
