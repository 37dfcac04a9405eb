/*
 * Integration tests of the first program's OpcDriverImpl against the ExampleServer, with App spied
 * so reported points and logs can be verified. All tests share one Spring context and the driver's
 * static sessionMap and executorService, so their order matters. The Order 1 test sees start-up
 * reporting, unannotated tests then exercise run, writeTag, debug, the key store, schema, batchRun
 * and the browse, variables and convert endpoints, and the last two reload and stop the driver,
 * then call start with bad input. isSamplePoint and assertAReconnectLeavesNoTasksBehind are also
 * used by DirectModeTest.
 */
package iot.tmis.top;

import cn.airiot.sdk.App;
import cn.airiot.sdk.Field;
import cn.airiot.sdk.Point;
import cn.airiot.sdk.model.BatchCommand;
import cn.airiot.sdk.model.Command;

import com.alibaba.fastjson.JSON;

import iot.tmis.top.config.ClientConfig;
import iot.tmis.top.models.Audit;
import iot.tmis.top.services.KeyStoreLoader;
import iot.tmis.top.services.OpcDriverImpl;
import iot.tmis.top.services.UaClientService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.ArgumentMatchers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Program 1 as the platform starts it: the stand-in App hands it stubs/models.json (tests run in
 * src/main/resources, where it finds schema.js).
 */
@SpringBootTest(properties = {"airiot.models=" + OpcuaApplicationTest.MODELS, "client.checkInterval=1"})
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpcuaApplicationTest {

    // Relative to the working directory; DirectModeTest reuses it and the reload test reads the
    // file through it.
    static final String MODELS = "../../../stubs/models.json";
    // Query prefix for the browse and variables requests: the ExampleServer's URL with security
    // mode and policy None.
    private static final String SERVER = "endPointUrl=opc.tcp://localhost:12686/milo&securityMode=None&securityPolicy=None";

    static {
        OpcUaDevice.start();
    }

    @SpyBean
    private App app;
    @Autowired
    private OpcDriverImpl driver;
    @Autowired
    private ClientConfig cc;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private KeyStoreLoader keyStoreLoader;

    /**
     * A point of the sample models' device with the server's values: Int32 holds 32, Dynamic/Double a new double,
     * UInt32 a plain number (not Milo's UInteger) that holds all its values.
     */
    static boolean isSamplePoint(Point point, String device) {
        Map<String, Object> values = values(point);
        // Integer.valueOf(32).equals rejects a Long 32, and instanceof Long rejects a UInteger, so
        // the check pins value and Java type alike.
        return point.getId().equals(device) && Integer.valueOf(32).equals(values.get("int32"))
                && values.get("double") instanceof Double && values.get("u32") instanceof Long;
    }

    private static Map<String, Object> values(Point point) {
        // Maps tag id to value; Collectors.toMap throws on a duplicate tag id or a null value.
        return point.getFields().stream().collect(Collectors.toMap(field -> field.getTag().getId(), Field::getValue));
    }

    /**
     * Drops the driver's connections, as autoReconnect does, and waits for checkConns to connect anew: the dropped
     * connections' collecting tasks go with them.
     */
    static void assertAReconnectLeavesNoTasksBehind() throws InterruptedException {
        int tasks = scheduledTasks();
        // Copied so the dropped clients can later be told apart from new ones, whatever sessionMap
        // holds by then.
        List<UaClientService> dropped = new ArrayList<>(OpcDriverImpl.sessionMap.values());
        dropped.forEach(UaClientService::cleanUp);
        long deadline = System.currentTimeMillis() + 15000;
        boolean reconnected = false;
        // Loops until a new connected client exists and the task count is back where it was, or 15
        // s pass; the asserts then show which part failed.
        while (System.currentTimeMillis() < deadline && !(reconnected && scheduledTasks() == tasks)) {
            Thread.sleep(200);
            reconnected = OpcDriverImpl.sessionMap.values().stream().anyMatch(s -> s.isConnected() && !dropped.contains(s));
        }
        assertTrue(reconnected);
        assertEquals(tasks, scheduledTasks());
    }

    /**
     * The driver's periodic tasks that are neither cancelled nor done: waiting in the queue or running.
     */
    private static int scheduledTasks() {
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) OpcDriverImpl.executorService;
        // Cancelled tasks left in the queue report isDone and are skipped; a task being run is out
        // of the queue and counted by getActiveCount, so 2 live queued tasks and 1 running give 3.
        return (int) executor.getQueue().stream().filter(task -> !((Future<?>) task).isDone()).count()
                + executor.getActiveCount();
    }

    private static Command command(String device, String body) {
        // Puts the body under command with nodeId set to the device and lets fastjson parse it;
        // the body must be valid JSON.
        return JSON.parseObject("{\"nodeId\":\"" + device + "\",\"command\":" + body + "}", Command.class);
    }

    @Test
    @Order(1)
    void startReportsAPointPerDeviceEveryInterval() {
        // d2 reads the same nodes under its itemPrefix
        for (String device : new String[]{"d1", "d2"}) {
            // atLeast(2) shows the points repeat each interval rather than arriving once.
            verify(app, timeout(15000).atLeast(2)).WritePoints(argThat(point -> isSamplePoint(point, device)));
        }
    }

    @Test
    void runWritesTheCommandsOpsUnderTheDevicesItemPrefix() throws Exception {
        // The identifier lacks HelloWorld/; d2's itemPrefix adds it, and param v takes 1234 from
        // params.
        Command cmd = command("d2", "{\"ops\":[{\"namespaceIndex\":2,\"identifier\":\"ScalarTypes/Int16\","
                + "\"dataType\":\"Int16\",\"param\":\"v\"}],\"params\":{\"v\":1234}}");
        assertEquals("指令执行成功", driver.run(app, cmd));
        // The server node is an Int16, so the value reads back as a Java short.
        assertEquals((short) 1234, OpcUaDevice.value("ScalarTypes/Int16"));
    }

    @Test
    void writeTagWritesOneTag() throws Exception {
        // 4294967295 is 2^32 - 1, the largest UInt32 and beyond any Java int; d1 uses the full
        // identifier.
        Command cmd = command("d1", "{\"id\":\"uint32\",\"namespaceIndex\":2,"
                + "\"identifier\":\"HelloWorld/ScalarTypes/UInt32\",\"dataType\":\"UInt32\",\"params\":4294967295}");
        assertEquals("写入数据点成功", driver.writeTag(app, cmd));
        assertEquals(uint(4294967295L), OpcUaDevice.value("ScalarTypes/UInt32"));
        // the points report it as it stands, above Integer.MAX_VALUE
        verify(app, timeout(15000).atLeastOnce()).WritePoints(argThat(point -> point.getId().equals("d1")
                && Long.valueOf(4294967295L).equals(values(point).get("u32"))));
    }

    @Test
    void requestsForUnknownDevicesOrWithValuesThatDoNotConvertFail() {
        // Unknown devices make run and writeTag throw, with the device id at the end of each
        // message.
        assertEquals("发送指令失败:无相应设备:nope",
                assertThrows(Exception.class, () -> driver.run(app, command("nope", "{\"ops\":[]}"))).getMessage());
        assertEquals("写入数据点失败:无相应设备:nope",
                assertThrows(Exception.class, () -> driver.writeTag(app, command("nope", "{}"))).getMessage());
        Command notAnInt = command("d1", "{\"id\":\"int32\",\"namespaceIndex\":2,"
                + "\"identifier\":\"HelloWorld/ScalarTypes/Int32\",\"dataType\":\"Int32\",\"params\":\"abc\"}");
        // The number parser's message follows the writeTag failure prefix.
        assertEquals("写入数据点失败:For input string: \"abc\"",
                assertThrows(Exception.class, () -> driver.writeTag(app, notAnInt)).getMessage());
        // Without a count, verify demands exactly one such LogMQError call for d1.
        verify(app).LogMQError(eq("d1"), ArgumentMatchers.startsWith("写入数据点失败:"));
    }

    @Test
    void debugAnswersTheClientConfigTheAuditAndTheAskedProperties() throws Exception {
        // The request names dg.driver.id, and the answer holds that property's value, opcua, next
        // to clientConfig and audit.
        Map<?, ?> result = (Map<?, ?>) driver.debug(app, "{\"dg.driver.id\":\"\"}");
        assertEquals("opcua", result.get("dg.driver.id"));
        assertEquals(cc.toString(), result.get("clientConfig"));
        Audit audit = (Audit) result.get("audit");
        // One connection, two devices and six tags are the totals of stubs/models.json; editing
        // that file changes them.
        assertEquals(1, audit.getConnections());
        assertEquals(2, audit.getDevices());
        assertEquals(6, audit.getTags());
    }

    @Test
    void theClientKeyStoreIsForItsOwnerOnly() throws Exception {
        Path store = keyStoreLoader.getLoadPath();
        // open to all, as a start before this one may have left it; the next start (program 2 loads it at each) closes it
        Files.setPosixFilePermissions(store, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.setPosixFilePermissions(store.resolve("client.pfx"), PosixFilePermissions.fromString("rw-r--r--"));
        new KeyStoreLoader();
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(store));
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(store.resolve("client.pfx")));
    }

    @Test
    void schemaIsTheSchemaJsOfTheWorkingDirectory() throws Exception {
        assertTrue(driver.schema(app).contains("\"endPointUrl\""));
    }

    @Test
    void batchRunIsNotImplemented() {
        assertEquals("未实现", assertThrows(IllegalStateException.class,
                () -> driver.batchRun(app, new BatchCommand())).getMessage());
    }

    @Test
    void browseAnswersTheChildrenOfANode() throws Exception {
        mvc.perform(get("/browse?" + SERVER + "&namespaceIndex=2&identifier=HelloWorld/ScalarTypes"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[?(@.name == 'Int32')].dataType").value("Integer"));
    }

    @Test
    void browseAnswers400WhenItCannotConnectOrParseTheNode() throws Exception {
        // Nothing listens on port 1, so connecting fails and the answer is 400 with the
        // connect-failure text first.
        mvc.perform(get("/browse?endPointUrl=opc.tcp://localhost:1/none&securityMode=None&securityPolicy=None"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.msg", startsWith("连接服务器失败:")));
        // idType i needs a numeric identifier, so abc cannot be parsed and the message repeats
        // ns=2;i=abc.
        mvc.perform(get("/browse?" + SERVER + "&namespaceIndex=2&identifier=abc&idType=i"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.msg").value("解析nodeId失败:ns=2;i=abc"));
    }

    @Test
    void variablesMatchesAndPagesTheVariablesBelowANode() throws Exception {
        // Integer, Int16, Int32, Int64 match; the offset skips one and the limit keeps two
        mvc.perform(get("/variables?" + SERVER + "&namespaceIndex=2&identifier=HelloWorld/ScalarTypes"
                        + "&include=Int&exclude=UInt&offset=1&limit=2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].name", contains("Int16", "Int32")));
    }

    @Test
    void convertTurnsTheVariablesIntoTags() throws Exception {
        // Only the Variable becomes a tag: the Object HelloWorld is left out and the type Integer
        // maps to SIGNED_INTEGER.
        mvc.perform(post("/convert").contentType(MediaType.APPLICATION_JSON).content("["
                        + "{\"name\":\"Int32\",\"namespaceIndex\":2,\"identifier\":\"HelloWorld/ScalarTypes/Int32\","
                        + "\"nodeClass\":\"Variable\",\"idType\":\"s\",\"dataType\":\"Integer\"},"
                        + "{\"name\":\"HelloWorld\",\"namespaceIndex\":2,\"identifier\":\"HelloWorld\",\"nodeClass\":\"Object\"}]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].identifier", contains("HelloWorld/ScalarTypes/Int32")))
                .andExpect(jsonPath("$.data[0].dataType").value("SIGNED_INTEGER"));
    }

    // MAX_VALUE - 1 runs it after all unannotated tests, which JUnit orders at MAX_VALUE / 2, as
    // stop ends the connections they use.
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void reloadReconnectsAndStopEndsTheConnections() throws Exception {
        // Forgets earlier calls so the verify below counts only points sent after reload.
        clearInvocations(app);
        // Reloads with the text of the same models file the context started with.
        driver.reload(app, new String(Files.readAllBytes(Paths.get(MODELS)), StandardCharsets.UTF_8));
        try {
            verify(app, timeout(15000).atLeastOnce()).WritePoints(argThat(point -> isSamplePoint(point, "d1")));
            assertAReconnectLeavesNoTasksBehind();
        } finally {
            driver.stop(app);
        }
        assertNull(OpcDriverImpl.executorService);
        assertTrue(OpcDriverImpl.sessionMap.values().stream().noneMatch(UaClientService::isConnected));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startRefusesAnUnknownReadModeAndEmptyModels() {
        // Changes the shared ClientConfig bean; finally puts subscribe back so the second check
        // fails on the models rather than the mode.
        cc.setReadMode("poll");
        try {
            // The unknown mode is thrown as an Error before the empty models are looked at.
            assertEquals("unknown mode: poll", assertThrows(Error.class, () -> driver.start(app, "[]")).getMessage());
        } finally {
            cc.setReadMode("subscribe");
        }
        assertEquals("models2devices异常,models长度为0",
                assertThrows(Exception.class, () -> driver.start(app, "[]")).getMessage());
    }
}
