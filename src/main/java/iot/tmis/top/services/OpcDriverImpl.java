/*
 * Implements the platform driver interface for OPC UA. start parses the models, builds the device
 * list and per-connection settings, opens one UaClientService per connection key in subscribe or
 * direct read mode, then schedules reconnect checks, subscription checks and optional forced
 * disconnects on one shared scheduled pool. Sessions live in the static sessionMap keyed by
 * connection key. run and writeTag find a device by id, reach its session through the device's
 * connection key, apply the item prefix and write. stop cleans up sessions and shuts down the
 * pool, reload is stop followed by start, and debug reports the config, an asynchronously computed
 * audit and requested environment properties.
 */
package iot.tmis.top.services;

import cn.airiot.sdk.App;
import cn.airiot.sdk.DriverInf;
import cn.airiot.sdk.model.BatchCommand;
import cn.airiot.sdk.model.Command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import iot.tmis.top.config.ClientConfig;
import iot.tmis.top.models.Audit;
import iot.tmis.top.models.Device;
import iot.tmis.top.models.Model;
import iot.tmis.top.models.SettingSinConnRead;
import iot.tmis.top.models.Tag;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class OpcDriverImpl implements DriverInf {
    private static final Logger log = LoggerFactory.getLogger(OpcDriverImpl.class);
    /**
     * Static pool that all scheduled tasks and the audit run on; start creates a new one each time
     * and stop shuts it down and nulls it.
     */
    public static ScheduledExecutorService executorService;
    /**
     * Connection key to live client; start replaces it with a new ConcurrentHashMap, and both the
     * scheduled tasks and the command handlers read and change it.
     */
    public static Map<String, UaClientService> sessionMap;

    // 驱动程序工作目录
    private static String workDir = System.getProperty("user.dir");
    /**
     * Absolute current directory; schema() reads schema.js from here.
     */
    private static Path workPath = Paths.get("").toAbsolutePath();

    // 客户端默认配置
    @Autowired
    private ClientConfig cc;
    @Autowired
    private Environment env;
    @Autowired
    private KeyStoreLoader keyStoreLoader;

    /**
     * Filled by start; run, writeTag and findClientByDevID search it by device id.
     */
    private List<Device> deviceList;
    /**
     * Null before start and after stop; debug reports the audit according to whether this is null,
     * done or still running.
     */
    private CompletableFuture<Audit> audit;
    /**
     * Connection key to settings; the source for both the first connection attempts and every
     * reconnect check.
     */
    private Map<String, SettingSinConnRead> settingsListMap;
    // 定期检查连接的任务, 重新安排时取消旧的
    private ScheduledFuture<?> checkConnsTask;


    /**
     * 定期检查并重连
     **/
    private void checkConns(App app, Map<String, SettingSinConnRead> settingsListMap) {
        // cancel(false) lets a running check finish and keeps only one checker alive when
        // autoDisconnect calls this again.
        if (checkConnsTask != null) {
            checkConnsTask.cancel(false);
        }
        // The first run comes after checkInterval seconds and then repeats at the same period.
        checkConnsTask = executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    log.info("检查连接:预期连接数{}", settingsListMap.size());
                    int count = 0;
                    for (Map.Entry<String, SettingSinConnRead> entry : settingsListMap.entrySet()) {
                        String key = entry.getKey();
                        // A key whose session exists and reports connected is counted and left
                        // alone.
                        if (sessionMap.containsKey(key) && sessionMap.get(key).isConnected()) {
                            log.debug("连接存在: key={}", key);
                            count++;
                            continue;
                        }
                        log.info("key={} not connected, creating new connection", key);

                        // close the old session
                        if (null != sessionMap.get(key)) {
                            sessionMap.get(key).cleanUp();
                            sessionMap.remove(key);
                        }

                        SettingSinConnRead clientSetting = entry.getValue();

                        // A fresh client on every attempt; on failure it is cleaned up and not
                        // stored, so the next tick tries again.
                        UaClientService uaClientServiceNew = new UaClientService(clientSetting, keyStoreLoader, app, cc);
                        try {
                            uaClientServiceNew.connect();

                            // start has already limited readMode to "subscribe" or "direct".
                            if (cc.getReadMode().equals("subscribe")) {
                                uaClientServiceNew.readThroughSubscription();
                            } else {
                                uaClientServiceNew.readValues();
                            }
                            sessionMap.put(key, uaClientServiceNew);
                            count++;
                        } catch (Exception e) {
                            log.error("创建连接失败, key={}, msg={}", key, e.getMessage());
                            uaClientServiceNew.cleanUp();
                        }
                    }
                    log.info("检查连接:实际连接数{}", count);
                } catch (Exception e) {
                    log.warn("检查连接定时任务报错:msg={}", e.getMessage());
                }
            }
        }, cc.getCheckInterval(), cc.getCheckInterval(), TimeUnit.SECONDS);
    }

    /**
     * 定期检查订阅
     **/
    private void checkSubscription() {
        // The period is ten times checkInterval; for example, 30 gives a first check after 300 s
        // and then every 300 s. This task is never cancelled on its own and ends only with the
        // pool.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    log.info("检查订阅");
                    for (UaClientService client : sessionMap.values()) {
                        if (client.isConnected()) {
                            client.checkSubscription();
                        }
                    }
                } catch (Exception e) {
                    log.warn("检查订阅定时任务报错:msg={}", e.getMessage());
                }
            }
        }, 10L * cc.getCheckInterval(), 10L * cc.getCheckInterval(), TimeUnit.SECONDS);
    }

    /**
     * 服务启动，连接设备
     **/
    @Override
    public void start(App app, String models) throws Exception {

        log.info("opc start ...");
        log.info("客户端配置: {}", cc);
        log.debug("获取驱动配置:{}", models);

        // The keystore path lookup is the only step here; a failure becomes an Error carrying the
        // cause.
        try {
            log.info("workdir={}, path={}", workDir, workPath);
            log.info("CA证书存储路径: {}", keyStoreLoader.getLoadPath());

        } catch (Exception e) {
            e.printStackTrace();
            log.error("生成证书失败, msg={}", e.getMessage());
            throw new Error("生成证书失败:", e);
        }

        // Parsing and grouping failures are sorted below: a NullPointerException or JSONException
        // is wrapped in an Exception with a message, and any other Exception is printed and
        // rethrown.
        try {
            // 结构化模型数据
            List<Model> modelLists = JSON.parseArray(models, Model.class);

            // 检查读取类型
            if (!(cc.getReadMode().equals("subscribe") || cc.getReadMode().equals("direct"))) {
                // An Error is not caught by the catch (Exception) below, so an unknown mode
                // propagates unchanged.
                throw new Error("unknown mode: " + cc.getReadMode());
            }

            // session pools (每次启动都会重建)
            sessionMap = new ConcurrentHashMap<>();

            // 将 models 转换为 deviceList
            deviceList = ModelService.models2devices(modelLists);

            log.info("OPCUA资产个数: {}", deviceList.size());
            deviceList.forEach(d -> log.debug("资产={}", d));

            // Prints each device id with its tag count to standard output.
            deviceList
                    .forEach(device -> System.out.println("id=" + device.getId() + ", #数据点数=" + device.getDeviceConfig().getTags().size()));

            // 将 deviceList 划分为 settingsListMap
            settingsListMap = ModelService.devices2clientSettings(deviceList);

        } catch (NullPointerException ne) {
            log.warn("null pointer, models={}", models);
            throw new Exception("空指针错误", ne);
        } catch (JSONException fe) {
            log.warn("number format error, msg={}, models={}", fe.getMessage(), models);
            throw new Exception("JSON解析错误:" + fe.getMessage(), fe);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


        log.info("服务器个数: {}", settingsListMap.size());

        // 建立一个线程池来处理连接
        int poolSize = cc.getPoolSize();
        // A pool size of zero or less falls back to the number of available processors.
        if (poolSize <= 0) {
            poolSize = Runtime.getRuntime().availableProcessors(); // 获得系统可用核心数
        }
        log.info("数据采集线程数: {}", poolSize);

        // Created after parsing and before the audit and the scheduling calls, all of which submit
        // work to this pool.
        executorService = Executors.newScheduledThreadPool(poolSize);

        // nodes sums the distinct NodeIds per connection; for example, a device with 20 tags and
        // interval 5 adds 20 to totalTags and 4.0 to totalOps.
        audit = CompletableFuture.supplyAsync(new Supplier<Audit>() {
            @Override
            public Audit get() {
                int nodes = 0;
                int totalTags = 0;
                int tags = 0;
                double totalOps = 0;
                double ops = 0;
                for (SettingSinConnRead ssc : settingsListMap.values()) {
                    nodes += ssc.getReverseIndex().size();
                    // 按采集间隔折算每秒读取的数据点数
                    for (Device device : ssc.getDeviceList()) {
                        // tags is an int and the interval a double, so the division below is
                        // floating point.
                        tags = device.getDeviceConfig().getTags().size();
                        ops = tags / device.getDeviceConfig().getSettings().getInterval();
                        totalTags += tags;
                        totalOps += ops;
                    }
                }

                return new Audit(settingsListMap.size(), deviceList.size(), nodes, totalTags, totalOps);
            }
        }, executorService);

        // 针对每个服务器创建一个连接
        for (Map.Entry<String, SettingSinConnRead> entry : settingsListMap.entrySet()) {
            String key = entry.getKey();
            SettingSinConnRead clientSetting = entry.getValue();

            // The initial attempt per connection; a failed one is not stored, and checkConns
            // retries it after checkInterval seconds.
            UaClientService uaClientServiceNew = new UaClientService(clientSetting, keyStoreLoader, app, cc);
            try {
                uaClientServiceNew.connect();

                if (cc.getReadMode().equals("subscribe")) {
                    uaClientServiceNew.readThroughSubscription();
                } else {
                    uaClientServiceNew.readValues();
                }
                sessionMap.put(key, uaClientServiceNew);
            } catch (Exception e) {
                log.error("创建连接失败, key={}, msg={}", key, e.getMessage());
                uaClientServiceNew.cleanUp();
            }
        }

        // 检查连接,每隔 checkInterval 秒检查一次
        checkConns(app, settingsListMap);

        // 检查订阅
        checkSubscription();


        // 定时主动断开连接
        autoDisconnect(app);
    }

    private void autoDisconnect(App app) {

        // An empty setting disables the feature; otherwise "PT" is prepended, so a value such as
        // "2H" parses as "PT2H".
        if (cc.getAutoReconnect().isEmpty())
            return;

        Duration d = null;
        try {
            d = Duration.parse("PT" + cc.getAutoReconnect());

        } catch (Exception e) {
            log.warn("无法解析断联间隔字符串{},不会启动自动断联功能", cc.getAutoReconnect());
            return;
        }

        if (d == null)
            return;

        // Any value up to and including 600000 ms is rejected below; for example, "10M" stays
        // disabled and "11M" enables it.
        long interval = d.toMillis();

        // 小于10min的不设置自动断联间隔
        if (interval <= 10 * 60 * 1000) {
            log.warn("解析出的断联间隔={}ms,小于10min,不会启动自动断联功能", interval);
            return;
        }

        log.warn("开启自动断联功能,间隔{}s", interval / 1000);

        // Each tick calls cleanUp on every session without removing the map entries, then
        // reschedules checkConns, whose next run rebuilds any key whose session reports not
        // connected.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    log.warn("自动断联,间隔={}s", interval / 1000);
                    if (sessionMap != null) {
                        sessionMap.forEach((k, v) -> {
                            log.error("autoReconnect主动断开连接{}", k);
                            v.cleanUp();
                        });
                    }
                    // 重建连接
                    checkConns(app, settingsListMap);
                } catch (Exception e) {
                    log.warn("自动断联定时任务报错:msg={}", e.getMessage());
                }

            }
        }, interval, interval, TimeUnit.MILLISECONDS);

    }


    @Override
    public void reload(App app, String models) throws Exception {
        log.info("opc reload ...");
        // Stopping first cleans up the old sessions and pool before start builds new ones.
        stop(app);
        start(app, models);
    }


    /**
     * 执行指令
     **/
    @Override
    public Object run(App app, Command cmd) throws Exception {
        // The command's nodeId is used as the device id.
        String devID = cmd.getNodeId();
        log.debug("接收到指令, id={}, body={}", devID, cmd);

        // Round-trips the command payload through JSON to get the driver's own Command model.
        iot.tmis.top.models.Command command = JSON.parseObject(JSON.toJSONString(cmd.getCommand()),
                iot.tmis.top.models.Command.class, Feature.AutoCloseSource);
        // Each op whose param name appears in params takes that value; ops with no matching param
        // keep their own value.
        if (command.getParams() != null) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }

        UaClientService clientService;
        try {
            // Lookup failures are logged and rethrown with the message only.
            clientService = findClientByDevID(devID);
        } catch (Exception e) {
            log.error("id={},发送指令失败:{}", devID, e.getMessage());
            throw new Exception("发送指令失败:" + e.getMessage());
        }
        // The device's itemPrefix is applied to the op identifiers, matching how its tag
        // identifiers were prefixed at start; the device is already known to exist from the lookup
        // above.
        command.setOps(ModelService.addOpPrefix(command.getOps(), deviceList.stream().filter(d -> d.getId().equals(devID))
                .findFirst().get().getDeviceConfig().getSettings().getItemPrefix()));
        try {
            clientService.writeValue(command);
            return "指令执行成功";
        } catch (Exception e) {
            log.error("id={},发送指令失败:{}", devID, e.getMessage());
            // The failure is also reported to the platform through app.LogMQError before being
            // rethrown.
            app.LogMQError(devID, "发送指令失败:" + e.getMessage());
            throw new Exception("发送指令失败:" + e.getMessage());
        }
    }


    /**
     * 写入单个变量的值
     **/
    @Override
    public Object writeTag(App app, Command cmd) throws Exception {
        String devID = cmd.getNodeId();
        log.debug("接收到写入数据点指令, id={}, body={}", devID, cmd);

        // The command body is read as a single Tag.
        Tag tag2Write = JSON.parseObject(JSON.toJSONString(cmd.getCommand()), Tag.class);

        UaClientService clientService;
        try {
            clientService = findClientByDevID(devID);
        } catch (Exception e) {
            log.error("id={},写入数据点失败:{}", devID, e.getMessage());
            throw new Exception("写入数据点失败:" + e.getMessage());
        }

        // 前缀处理
        String prefix = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst().get()
                .getDeviceConfig().getSettings().getItemPrefix();
        // The tag is wrapped in a one-element list so the shared prefix helper can be reused, and
        // the copied tag is taken back out.
        if (!StringUtils.isEmpty(prefix)) {
            tag2Write = ModelService.addTagPrefix(Collections.singletonList(tag2Write), prefix)
                    .get(0); // 只取第一个
        }

        try {
            clientService.writeTag(tag2Write);
            return "写入数据点成功";
        } catch (Exception e) {
            log.error("id={},写入数据点失败:{}", devID, e.getMessage());
            app.LogMQError(devID, "写入数据点失败:" + e.getMessage());
            throw new Exception("写入数据点失败:" + e.getMessage());
        }
    }

    /**
     * The device's connectionKey is the same key devices2clientSettings grouped by, so it selects
     * the session serving that device.
     */
    private UaClientService findClientByDevID(String devID) throws Exception {
        Device device = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst()
                .orElseThrow(() -> new Exception("无相应设备:" + devID));

        // 通过设备的连接key找到连接
        UaClientService clientService = Optional.ofNullable(sessionMap.get(device.getDeviceConfig().getSettings().connectionKey()))
                .orElseThrow(() -> new Exception("未找到连接:" + devID));

        return clientService;
    }

    /**
     * 调试信息
     **/
    @Override
    public Object debug(App app, Object config) throws Exception {
        // Only the keys of the given config are used; each key is looked up as an environment
        // property, which is null when absent.
        Map<String, Object> m = JSON.parseObject(config.toString(), new TypeReference<Map<String, Object>>() {
        });

        Map<String, Object> result = new HashMap<>();
        result.put("clientConfig", cc.toString());
        // Reported as starting while no audit exists, as its result once done, and as auditing
        // while it is still running.
        if (this.audit == null) {
            result.put("audit", "启动中");
        } else if (this.audit.isDone()) {
            result.put("audit", this.audit.get());
        } else {
            result.put("audit", "审计中");
        }
        m.keySet().forEach(key -> {
            result.put(key, env.getProperty(key));
        });
        return result;
    }


    /**
     * 返回模板
     **/
    @Override
    public String schema(App app) throws Exception {
        // Returns the file as UTF-8 text, or null when no schema.js exists in the working
        // directory.
        if (Files.exists(workPath.resolve("schema.js"))) {
            return new String(Files.readAllBytes(workPath.resolve("schema.js")), StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }


    /**
     * 关闭服务
     **/
    @Override
    public void stop(App app) {
        log.info("opc stop ...");

        // Sessions are cleaned up but the map is left as is; the next start replaces it.
        if (sessionMap != null) {
            sessionMap.forEach((k, v) -> {
                log.warn("key={},断开连接", k);
                v.cleanUp();
            });
        }
        // After stop, debug reports the audit as starting again.
        audit = null;

        if (executorService != null) {
            // shutdownNow drops every scheduled task, including the connection, subscription and
            // auto-disconnect checks, and interrupts running ones.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    @Override
    public Object batchRun(App app, BatchCommand cmd) throws Exception {
        // Batch commands are rejected on every call.
        throw new IllegalStateException("未实现");
    }
}
