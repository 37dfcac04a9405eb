/*
 * Integration tests of the second program's OpcuaDriverAppImpl against the ExampleServer, booted
 * from driver-config.json with a reconnect interval of 1s, with DataSender spied so reported
 * points and run logs can be verified. The static helpers isSamplePoint and assertRunWritesTheOps
 * are also used by PollingModeTest. The tests cover repeated reporting per device, a subscription
 * count that survives dropped sessions, run writing ops and logging OK or a failure status, and
 * the fixed answers of schema, batchRun, writeTag and debug.
 */
package iot.tmis.top.driver.opcua;

import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.data.model.Point;
import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import iot.tmis.top.OpcUaDevice;
import iot.tmis.top.driver.opcua.models.Command;
import iot.tmis.top.driver.opcua.service.OpcuaDriverAppImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * Program 2 as the platform starts it: the stand-in platform hands it stubs/driver-config.json.
 */
@SpringBootTest(classes = OpcuaDriverApplication.class, properties = {
        "airiot.config=" + OpcuaDriverApplicationTest.CONFIG, "opcua.reconnectInterval=1s"})
class OpcuaDriverApplicationTest {

    // Relative to the working directory, like MODELS of the first program's test.
    static final String CONFIG = "../../../stubs/driver-config.json";

    static {
        OpcUaDevice.start();
    }

    @SpyBean
    private DataSender dataSender;
    @Autowired
    private OpcuaDriverAppImpl driver;

    /**
     * A point of the sample config's device with the server's values: Int32 holds 32, Dynamic/Double a new double.
     */
    static boolean isSamplePoint(Point point, String device) {
        Map<String, Object> values = new HashMap<>();
        // Collected with put rather than toMap, so a duplicate id keeps its last value and a null
        // value is allowed.
        point.getFields().forEach(field -> values.put(field.getTag().getId(), field.getValue()));
        return point.getId().equals(device) && Integer.valueOf(32).equals(values.get("int32"))
                && values.get("double") instanceof Double;
    }

    static Cmd<Command> cmd(String device, String serialNo, String command) {
        // The TypeReference makes fastjson parse the command field into this package's Command.
        return JSON.parseObject("{\"deviceId\":\"" + device + "\",\"serialNo\":\"" + serialNo + "\",\"command\":"
                + command + "}", new TypeReference<Cmd<Command>>() {
        });
    }

    static void assertRunWritesTheOps(OpcuaDriverAppImpl driver, DataSender dataSender, String node, String dataType, Object value) {
        verify(dataSender, timeout(20000).atLeastOnce()).writePoint(any());
        // The serial number ok-<node> ties this run to its log entry.
        Cmd<Command> cmd = cmd("d2", "ok-" + node, "{\"ops\":[{\"namespaceIndex\":\"2\",\"identifier\":\"" + node
                + "\",\"dataType\":\"" + dataType + "\",\"param\":\"v\"}],\"params\":{\"v\":" + value + "}}");
        assertEquals("指令执行成功", driver.run(cmd));
        // d2 writes under its itemPrefix HelloWorld/
        assertEquals(value, OpcUaDevice.value(node));
        verify(dataSender).writeRunLog(argThat(log -> cmd.getSerialNo().equals(log.getSerialNo()) && "OK".equals(log.getStatus())));
    }

    @Test
    void startReportsEveryDeviceWithTheServersValues() {
        // d1 has no config of its own and takes its model's; d2 reads under its itemPrefix
        for (String device : new String[]{"d1", "d2"}) {
            verify(dataSender, timeout(20000).atLeast(2)).writePoint(argThat(point -> isSamplePoint(point, device)));
        }
    }

    @Test
    void aSessionThatDropsAndComesBackKeepsItsSubscription() throws Exception {
        verify(dataSender, timeout(20000).atLeastOnce()).writePoint(any());
        // Counted once a point has arrived, so the subscription already exists.
        int subscriptions = OpcUaDevice.subscriptions();
        OpcUaDevice.dropSessions();
        // Equal counts after the clients return mean the subscription was neither lost nor
        // doubled.
        assertEquals(subscriptions, OpcUaDevice.subscriptions());
    }

    @Test
    void runWritesTheOpsAndLogsOk() {
        // above 2^53: a double could not hold it
        assertRunWritesTheOps(driver, dataSender, "ScalarTypes/Int64", "Int64", 9007199254740993L);
    }

    @Test
    void runLogsFailureForUnknownDevicesValuesThatDoNotConvertAndUnparsableNodeIds() {
        verify(dataSender, timeout(20000).atLeastOnce()).writePoint(any());
        // An unknown device gets a fixed text at once and a DEVICE_NOT_EXIST log.
        assertEquals("设备不存在", driver.run(cmd("nope", "s1", "{\"ops\":[]}")));
        // These ops carry value, not param, and fail differently: abc is no number, abc is no
        // numeric id for idType i, and 40000 exceeds the Int16 maximum 32767.
        driver.run(cmd("d1", "s2", "{\"ops\":[{\"namespaceIndex\":\"2\","
                + "\"identifier\":\"HelloWorld/ScalarTypes/Int64\",\"dataType\":\"Int64\",\"value\":\"abc\"}]}"));
        driver.run(cmd("d1", "s3", "{\"ops\":[{\"namespaceIndex\":\"2\",\"identifier\":\"abc\",\"idType\":\"i\","
                + "\"dataType\":\"Int64\",\"value\":1}]}"));
        driver.run(cmd("d1", "s4", "{\"ops\":[{\"namespaceIndex\":\"2\","
                + "\"identifier\":\"HelloWorld/ScalarTypes/Int16\",\"dataType\":\"Int16\",\"value\":40000}]}"));
        verify(dataSender).writeRunLog(argThat(log -> "s1".equals(log.getSerialNo()) && "DEVICE_NOT_EXIST".equals(log.getStatus())));
        verify(dataSender).writeRunLog(argThat(log -> "s2".equals(log.getSerialNo()) && "FAILURE".equals(log.getStatus())
                && "For input string: \"abc\"".equals(log.getMessage())));
        verify(dataSender).writeRunLog(argThat(log -> "s3".equals(log.getSerialNo()) && "FAILURE".equals(log.getStatus())
                && "解析 NodeId 异常: ns=2;i=abc".equals(log.getMessage())));
        // s4 is checked only for its status, not its message.
        verify(dataSender).writeRunLog(argThat(log -> "s4".equals(log.getSerialNo()) && "FAILURE".equals(log.getStatus())));
    }

    @Test
    void schemaIsTheSchemaJsOfTheClasspath() {
        assertTrue(driver.schema().contains("\"endPointUrl\""));
    }

    @Test
    void batchRunWriteTagAndDebugAnswerAsWritten() {
        // batchRun answers a fixed text, writeTag null for an empty command, and debug the very
        // Debug object it was given.
        assertEquals("不支持批量下发指令", driver.batchRun(new BatchCmd<>()));
        assertNull(driver.writeTag(new Cmd<>()));
        Debug debug = new Debug();
        assertSame(debug, driver.debug(debug));
    }
}
