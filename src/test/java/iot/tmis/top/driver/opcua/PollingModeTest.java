/*
 * Runs the second program in direct read mode from the polling config. It checks that d1 and d2
 * report sample points repeatedly while polling tasks stay live, that after sessions drop each
 * device is polled about once per interval, and that run writes a Float through the shared helper.
 */
package iot.tmis.top.driver.opcua;

import cn.airiot.sdk.driver.data.DataSender;

import iot.tmis.top.OpcUaDevice;
import iot.tmis.top.driver.opcua.service.OpcUaPollingClient;
import iot.tmis.top.driver.opcua.service.OpcuaDriverAppImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * Program 2 with a read mode other than subscribe: OpcUaPollingClient reads the nodes every interval. Before the
 * sample config's devices, it polls d3, whose Guid tag holds a value that does not convert.
 */
@SpringBootTest(classes = OpcuaDriverApplication.class, properties = {
        "airiot.config=" + PollingModeTest.CONFIG, "opcua.readMode=direct", "opcua.reconnectInterval=1s"})
class PollingModeTest {

    // Resolved from the working directory into src/test/resources.
    static final String CONFIG = "../../test/resources/polling-config.json";

    static {
        OpcUaDevice.start();
    }

    @SpyBean
    private DataSender dataSender;
    @Autowired
    private OpcuaDriverAppImpl driver;

    @Test
    void startPollsAndReportsEveryDevice() {
        for (String device : new String[]{"d1", "d2"}) {
            verify(dataSender, timeout(20000).atLeast(2))
                    .writePoint(argThat(point -> OpcuaDriverApplicationTest.isSamplePoint(point, device)));
        }
        // d3's failed reads do not end the polling
        assertTrue(OpcUaPollingClient.runningTasks.get() > 0);
    }

    @Test
    void aSessionThatDropsAndComesBackPollsEachDeviceOncePerInterval() throws Exception {
        verify(dataSender, timeout(20000).atLeast(2))
                .writePoint(argThat(point -> OpcuaDriverApplicationTest.isSamplePoint(point, "d1")));
        OpcUaDevice.dropSessions();
        // counter is a running sum of polls; the difference across the sleep gives the polls in
        // those 6 s.
        long polled = OpcUaPollingClient.counter.sum();
        Thread.sleep(6000);
        polled = OpcUaPollingClient.counter.sum() - polled;
        // three devices every 2 s
        assertTrue(polled >= 6 && polled <= 12, "polled " + polled + " times in 6 s");
    }

    @Test
    void runWritesTheOpsAndLogsOk() {
        // 2.5 is exact in a float, so the value read back equals 2.5f.
        OpcuaDriverApplicationTest.assertRunWritesTheOps(driver, dataSender, "ScalarTypes/Float", "Float", 2.5f);
    }
}
