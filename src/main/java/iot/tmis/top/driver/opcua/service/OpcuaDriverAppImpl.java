/*
 * Implements the OPC UA driver lifecycle as a Spring component. start merges the instance, model
 * and device configs and shares one client among devices that have the same endpoint and security
 * key. It then groups devices by collection interval into scheduled tasks that pull points from
 * their client and send them upward, and only after that starts the clients. Polling clients
 * receive this object as their collector, and onCollect forwards each point it is given. stop
 * tears down the scheduler and the clients and clears the three shared registries, and run writes
 * command operations through the device's registered client.
 */
package iot.tmis.top.driver.opcua.service;

import cn.airiot.sdk.driver.DriverApp;
import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.data.model.Point;
import cn.airiot.sdk.driver.data.model.RunLog;
import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import iot.tmis.top.driver.opcua.configuration.OpcuaDriverProperties;
import iot.tmis.top.driver.opcua.models.Command;
import iot.tmis.top.driver.opcua.models.Config;
import iot.tmis.top.driver.opcua.models.Tag;
import iot.tmis.top.services.KeyStoreLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 驱动实现.
 *
 */
@Component
public class OpcuaDriverAppImpl implements DriverApp<DriverConfig<Config>, Command, Tag>, DeviceDataCollector {

    /**
     * 日志对象
     */
    private final Logger log = LoggerFactory.getLogger(OpcuaDriverAppImpl.class);

    /**
     * &lt;Device Id, Device&gt;
     */
    private final Map<String, DriverConfig.Device<Config>> devices = new ConcurrentHashMap<>();

    /**
     * &lt;Key, Client&gt;. 根据key分组
     */
    private final Map<String, OpcUaClient> clients = new HashMap<>();

    /**
     * &lt;Device Id, Client&gt;. 设备连接池
     */
    private final Map<String, OpcUaClient> deviceClients = new ConcurrentHashMap<>();

    /**
     * 数据发送类.
     */
    private final DataSender dataSender;

    /**
     * 配置信息
     */
    private final OpcuaDriverProperties properties;

    /**
     * 运行状态.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 定时任务执行线程池.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * The data sender is started at construction, and a JVM shutdown hook calls stop, so scheduled
     * tasks and clients are closed on JVM exit.
     */
    public OpcuaDriverAppImpl(DataSender dataSender, OpcuaDriverProperties properties) {
        this.dataSender = dataSender;
        this.properties = properties;
        dataSender.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    /**
     * 数据收集任务.
     *
     */
    static class CollectTask {

        private final String deviceId;

        private final OpcUaClient client;

        /**
         * Keeps only the device id, and getData asks the shared client for that id's latest point;
         * collectData treats a null result as no data.
         */
        public CollectTask(DriverConfig.Device<Config> device, OpcUaClient client) {
            this.client = client;
            this.deviceId = device.getId();
        }

        public Point getData() {
            return client.getData(deviceId);
        }
    }

    /**
     * 初始化启动
     *
     * @param keyStoreLoader keystore loader
     * @param driverConfig   驱动配置
     */
    private void initialize(KeyStoreLoader keyStoreLoader, DriverConfig<Config> driverConfig) {
        // 分组完成后再启动连接
        Map<Integer, List<CollectTask>> groupDevicesByInterval = new HashMap<>();
        // A new pool is built on each initialize and is handed only to subscription clients, with
        // 4 core threads, at most 8 threads and a queue of 64.
        ThreadPoolExecutor starterPool = new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64));
        // 每次启动都新建, 空闲线程到时退出, 不随重启累积
        starterPool.allowCoreThreadTimeOut(true);
        // 1. 解析设备信息, 收集设备连接, 并根据数据采集间隔进行分组
        Config instanceConfig = driverConfig.getConfig();
        if (log.isDebugEnabled()) {
            log.debug("驱动实例配置, instance = {}, config = {}", driverConfig.getId(), instanceConfig);
        }
        for (DriverConfig.Table<Config> model : driverConfig.getTables()) {
            List<DriverConfig.Device<Config>> devices = model.getDevices();
            if (devices == null || devices.isEmpty()) {
                log.warn("该模型下没有任何设备, model = {}", model.getId());
                continue;
            }
            // Without a model config, the instance config object itself is used. Otherwise merge
            // is called for its effect on the model config, and its return value is ignored.
            Config modelConfig = model.getConfig();
            if (modelConfig == null) {
                log.debug("模型没有配置信息, 使用驱动实例配置, model = {}, config = {}", model.getId(), instanceConfig);
                modelConfig = instanceConfig;
            } else {
                modelConfig.merge(instanceConfig);
                log.debug("合并后模型配置, model = {}, config = {}", model.getId(), modelConfig);
            }
            for (DriverConfig.Device<Config> device : devices) {
                Config deviceConfig = device.getConfig();
                // A device without config gets the model config object, and that object is set on
                // the device so later reads of device.getConfig see it. Several devices can
                // therefore share one config instance.
                if (deviceConfig == null) {
                    log.debug("设备没有配置信息, 使用模型配置, device = {}, config = {}", device.getId(), modelConfig);
                    deviceConfig = modelConfig;
                    device.setConfig(deviceConfig);
                } else {
                    deviceConfig.merge(modelConfig);
                    log.debug("合并后设备配置, device = {}, config = {}", device.getId(), deviceConfig);
                }
                // 创建设备客户端
                String key = OpcuaUtils.getDeviceConfigUniqueKey(deviceConfig);
                // The interval is in seconds; startCollectTasks multiplies it by 1000.
                int interval = deviceConfig.getSettings().getInterval().intValue();
                if (!groupDevicesByInterval.containsKey(interval)) {
                    groupDevicesByInterval.put(interval, new ArrayList<>());
                }
                OpcUaClient client = clients.get(key);
                if (client == null) {
                    // Only the read mode "subscribe" selects a subscription client. Any other
                    // value, null included, selects a polling client, which is given this object
                    // as its data collector.
                    client = "subscribe".equals(properties.getReadMode())
                            ? new OpcUaSubscriptionClient(starterPool, keyStoreLoader, properties, deviceConfig)
                            : new OpcUaPollingClient(this, keyStoreLoader, properties, deviceConfig);
                    clients.put(key, client);
                }
                // The device is registered in the client and in both id maps, which run later
                // reads, and it joins the task list for its interval.
                client.addDevice(device);
                this.devices.put(device.getId(), device);
                deviceClients.put(device.getId(), client);
                groupDevicesByInterval.get(interval).add(new CollectTask(device, client));
            }
        }
        // 2. 创建定时任务采集数据
        startCollectTasks(groupDevicesByInterval);
        // 3. 启动连接
        for (OpcUaClient client : clients.values()) {
            // Clients are started only after every device has been added and the tasks are
            // scheduled; the first task run waits at least one interval.
            client.start();
        }
    }

    /**
     * 启动数据采集任务.
     *
     * @param groupDevicesByInterval groupDevicesByInterval
     */
    private void startCollectTasks(Map<Integer, List<CollectTask>> groupDevicesByInterval) {
        // 创建定时任务
        if (scheduledExecutorService == null) {
            // A max pool size of zero or less falls back to the number of available processors.
            int maxSize = properties.getMaxPoolSize();
            if (maxSize <= 0) {
                maxSize = Runtime.getRuntime().availableProcessors();
            }
            // The executor is only created when the reference is null, and stop resets it, so each
            // start gets a fresh executor.
            scheduledExecutorService = new CustomScheduledThreadPoolExecutor(properties.getCorePoolSize(), maxSize);
        }
        // 启动数据采集任务
        Random random = new Random();
        for (Map.Entry<Integer, List<CollectTask>> entry : groupDevicesByInterval.entrySet()) {
            // Example: an interval of 5 gives 5000 ms. The initial delay is a random fraction of
            // the interval plus the interval plus 100 ms, so with a random value of 0.3 it is 1500
            // + 5000 + 100 = 6600 ms, always in the range 5100 to below 10100 ms.
            long intervalMs = entry.getKey() * 1000;
            // 错开数据上报时间
            long delayMs = (int) (random.nextDouble() * intervalMs) + intervalMs + 100;
            // There is one task per interval group, and it reads its devices in sequence. With a
            // fixed delay, the next run starts intervalMs after the previous run ends, so slow
            // reads stretch the period.
            scheduledExecutorService.scheduleWithFixedDelay(() -> collectData(entry.getValue()), delayMs, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 采集并收集数据, 发送至上层.
     *
     * @param collectTasks 设备的数据收集任务
     */
    private void collectData(List<CollectTask> collectTasks) {
        // Each device is handled on its own. An exception is logged and the loop continues, which
        // also keeps the exception from escaping the scheduled task, since that would suppress all
        // later runs.
        for (CollectTask collectTask : collectTasks) {
            String deviceId = collectTask.deviceId;
            try {
                Point data = collectTask.getData();
                if (log.isDebugEnabled()) {
                    log.debug("上报数据: device = {}, data = {}", deviceId, data);
                }
                if (data == null) {
                    log.debug("上报数据: 未查询到设备数据, device = {}", deviceId);
                    continue;
                }
                dataSender.writePoint(data);
            } catch (Exception e) {
                log.error("上报数据: 数据上报异常, device = {}", deviceId, e);
            }
        }
    }


    //////////////////////////////////// 重要方法实现 ////////////////////////////////////

    /**
     * 启动驱动, 开始采集数据.
     * <p>
     * 1. 将需要启动的设备, 进行分组
     * 2. 启动数据采集定时任务
     */
    @Override
    public synchronized void start(DriverConfig<Config> driverConfig) {
        KeyStoreLoader keyStoreLoader;
        try {
            // The keystore is loaded before the running driver is stopped, so a loading failure
            // leaves the current instance untouched.
            keyStoreLoader = new KeyStoreLoader();
        } catch (Exception e) {
            throw new IllegalStateException("加载证书失败", e);
        }
        // 先停止数据采集
        if (running.get()) {
            log.info("启动驱动: 关闭数据采集任务");
            // On a restart, the previous scheduler and clients are shut down and all registries
            // are emptied before the new configuration is applied.
            stop();
        }
        // 启动交给客户端执行, 可能出现异常
        try {
            if (running.compareAndSet(false, true)) {
                log.info("启动驱动: 启动中");
                initialize(keyStoreLoader, driverConfig);
                running.set(true);
                log.info("启动驱动: 已启动");
            }
        } catch (Exception e) {
            log.error("启动驱动: 失败", e);
            // Partially created clients and the scheduler are released before the exception is
            // rethrown wrapped.
            stop();
            throw new RuntimeException(e);
        }
    }

    /**
     * 停止驱动, 关闭数据采集任务.
     */
    public synchronized void stop() {
        // stop is reached from the shutdown hook, from a restart and from a failed start. The null
        // and isShutdown check plus the empty-clients check let it run again without error.
        log.info("停止驱动: 停止中");
        // 先停止定时任务
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            log.info("停止驱动: 关闭线程池");
            // shutdown lets a running collection pass finish. The wait is capped at 10 seconds,
            // and an interruption is swallowed so teardown continues.
            scheduledExecutorService.shutdown();
            try {
                //noinspection ResultOfMethodCallIgnored
                scheduledExecutorService.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        try {
            if (!clients.isEmpty()) {
                log.info("停止驱动: 关闭数据采集任务");
                for (OpcUaClient client : clients.values()) {
                    client.stop();
                }
            }
        } catch (Exception e) {
            log.error("停止驱动: 关闭数据采集任务异常", e);
        } finally {
            // The finally block clears the registries and the scheduler reference even if a client
            // stop throws, so the next start begins empty.
            clients.clear();
            deviceClients.clear();
            devices.clear();
            scheduledExecutorService = null;
        }
        running.set(false);
        log.info("停止驱动: 已停止");
    }

    /**
     * 单条指令下发.
     *
     * @param cmd device , command
     * @return 执行结果信息
     */
    @Override
    public Object run(Cmd<Command> cmd) {
        String deviceId = cmd.getDeviceId();
        Command command = cmd.getCommand();
        log.info("下发指令: device = {}, command = {}", deviceId, cmd);
        DriverConfig.Device<Config> device = devices.get(deviceId);
        // An unknown device gets a DEVICE_NOT_EXIST run log under the command's serial number and
        // is never passed to a client.
        if (device == null) {
            dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            return "设备不存在";
        }
        // The op values are overwritten in place from the params whose key matches the op's param
        // name. For example, an op with param "speed" and params {speed: 10} gets the value 10,
        // while ops whose param is absent keep their preset value.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }
        boolean success = true;
        String message = "指令执行成功";
        // deviceClients is filled together with devices in initialize, so a device found above has
        // a client here.
        OpcUaClient client = deviceClients.get(deviceId);
        try {
            client.writeOps(device, command.getOps());
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败, device={}, command={}", deviceId, command, e);
        }

        // A run log with OK or FAILURE is always written. The returned message is either the
        // success text or the exception's message.
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(), message));
        return message;
    }

    /**
     * 批量指令下发, 不支持.
     *
     * @param cmd commands
     * @return 不支持的提示信息
     */
    @Override
    public Object batchRun(BatchCmd<Command> cmd) {
        return "不支持批量下发指令";
    }

    /**
     * 单点写入, 未实现.
     *
     * @param tag 指定设备Id, 寄存器Id, 寄存器, 固定值,
     * @return null
     */
    @Override
    public Object writeTag(Cmd<Tag> tag) {
        return null;
    }

    /**
     * 调试数据处理.
     *
     * @param debug serialNo, deviceId, tagId, command
     * @return 原样返回传入的 debug
     */
    @Override
    public Debug debug(Debug debug) {
        return debug;
    }

    /**
     * 读取驱动配置文件.
     * resource/schema.js, 注意字符编码
     *
     * @return driver config file.
     */
    @Override
    public String schema() {
        // The file is loaded from the classpath root.
        try (InputStream inputStream = this.getClass().getResourceAsStream("/schema.js")) {
            if (inputStream == null) {
                throw new IOException("未找到驱动配置文件");
            }
            // The buffer is sized by available(), and the loop reads until the buffer is full or
            // read returns nothing. A short read throws IllegalStateException, which the
            // IOException catch does not handle, while IO errors lead to a null return.
            byte[] data = new byte[inputStream.available()];
            int readSize = 0;
            for (int n; readSize < data.length && (n = inputStream.read(data, readSize, data.length - readSize)) > 0; ) {
                readSize += n;
            }
            if (readSize != data.length) {
                log.error("读取驱动配置: 数据不完整, 期望长度: {}, 实际长度: {}, {}", data.length, readSize, new String(data, StandardCharsets.UTF_8));
                throw new IllegalStateException("读取驱动配置文件异常, 数据不完整");
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取 schema.js 文件异常", e);
        }
        return null;
    }

    @Override
    public void onCollect(Point point) {
        // The debug log maps tag id to value text; for a duplicate tag id, the last value wins.
        if (log.isDebugEnabled() && dataSender.isRunning()) {
            log.debug("上报数据: Device[{}], {}", point.getId(), point.getFields().stream()
                    .collect(Collectors.toMap(f -> f.getTag().getId(), f -> String.valueOf(f.getValue()), (a, b) -> b)));
        }
        // 检查数据发送任务是否正常
        if (!dataSender.isRunning()) {
            // When the sender is not running, the point is logged at warn and dropped, not queued.
            log.warn("上报数据: device = {}, {}", point.getId(), point.getFields().stream()
                    .collect(Collectors.toMap(f -> f.getTag().getId(), f -> String.valueOf(f.getValue()), (a, b) -> b)));
            return;
        }
        // A send failure is logged and not rethrown to the client that collected the point.
        try {
            // 发送
            dataSender.writePoint(point);
        } catch (Exception e) {
            log.error("上报数据异常: ", e);
        }
    }
}
