/*
 * Polls an OPC UA server for each registered device on a fixed timer and passes each successful
 * read to a DeviceDataCollector. start() launches a daemon thread that retries connecting until
 * one attempt succeeds. When a session becomes active, initialize() builds node and field lists
 * for every device added so far and fills a DelayQueue with staggered PollingTasks. A polling
 * thread then takes each due task, reads that device's nodes and puts the task back. Losing the
 * session clears the connected flag and interrupts the polling thread; a later active session
 * rebuilds the queue from scratch.
 */
package iot.tmis.top.driver.opcua.service;

import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.model.Field;
import cn.airiot.sdk.driver.data.model.Point;

import iot.tmis.top.driver.opcua.configuration.OpcuaDriverProperties;
import iot.tmis.top.driver.opcua.models.Config;
import iot.tmis.top.driver.opcua.models.Op;
import iot.tmis.top.driver.opcua.models.Settings;
import iot.tmis.top.driver.opcua.models.Tag;
import iot.tmis.top.services.KeyStoreLoader;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcUaPollingClient extends AbstractOpcUaClient implements UaSubscription.NotificationListener,
                                                                       SessionActivityListener {

    private final Logger log = LoggerFactory.getLogger(OpcUaPollingClient.class);

    /**
     * Lets start() and stop() each act only once per state change, and keeps the connect retry
     * loop going while true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Set by the session callbacks; it gates getData() and the polling loop, so reads stop as soon
     * as the session drops.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private final DeviceDataCollector dataCollector;

    private final KeyStoreLoader keyStoreLoader;

    private final OpcuaDriverProperties properties;

    private final Config config;

    /**
     * Maximum cache age in milliseconds that is passed to every readValues call.
     */
    private final long expiration;

    private final List<DriverConfig.Device<Config>> devices = new ArrayList<>();

    /**
     * Lets getData() tell a device of this client whose tags failed to parse apart from a device
     * id it never received.
     */
    private final Set<String> deviceIds = new HashSet<>();

    /**
     * Keyed by device id and kept index-aligned with deviceFields, because both are built in tag
     * order by initialize().
     */
    private final Map<String, List<NodeId>> deviceNodes = new HashMap<>();

    private final Map<String, List<Field>> deviceFields = new HashMap<>();

    /**
     * Replaced on every connect attempt; writeOps and getData use whichever instance is current.
     */
    private org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient;

    private final DelayQueue<PollingTask> delayQueue = new DelayQueue<>();

    private Thread connectThread;

    private Thread pollingThread;

    public OpcUaPollingClient(DeviceDataCollector dataCollector, KeyStoreLoader keyStoreLoader,
                              OpcuaDriverProperties properties, Config config) {
        this.dataCollector = dataCollector;
        this.keyStoreLoader = keyStoreLoader;
        this.properties = properties;
        this.config = config;
        this.expiration = properties.getExpiration().toMillis();
    }

    @Override
    public void addDevice(DriverConfig.Device<Config> device) {
        devices.add(device);
        deviceIds.add(device.getId());
    }

    @Override
    public void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        String endpointUrl = config.getSettings().getEndPointUrl();
        log.info("OpcUaPollingClient: 连接服务器, {}", endpointUrl);
        this.connectThread = new Thread(this::connect);
        this.connectThread.setName("OpcUaPollingClient-" + endpointUrl);
        this.connectThread.setDaemon(true);
        this.connectThread.start();
    }

    protected void connect() {
        int reconnectIntervalMs = (int) properties.getReconnectInterval().toMillis();
        try {
            // Waits a random time before the first attempt, between 0 and the reconnect interval
            // (0–4999 ms for 5000 ms), so many clients do not connect at once; an interrupt here
            // ends without connecting.
            TimeUnit.MILLISECONDS.sleep((int) (new Random().nextDouble() * reconnectIntervalMs));
        } catch (InterruptedException e) {
            return;
        }

        Settings settings = config.getSettings();
        boolean isReplaceUrl = properties.getReplaceURL();
        int retryTimes = 0;
        while (running.get()) {
            retryTimes++;
            log.info("OpcUaPollingClient: 第 {} 次连接服务器", retryTimes);
            // Disconnects the client left by a failed attempt before a new one is created.
            if (uaClient != null) {
                uaClient.disconnect();
            }
            try {
                EndpointDescription endpoint = getEndpoint(settings, isReplaceUrl);
                OpcUaClientConfig clientConfig = buildConfig(keyStoreLoader, properties, endpoint, settings).build();
                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);
                // The listener is registered before connect() so that onSessionActive also fires
                // for the very first session.
                uaClient.addSessionActivityListener(this);
                // The wait is bounded by the connection timeout; a TimeoutException lands in the
                // catch below and the loop retries.
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);

                // After the first success the loop ends, and from then on this class follows
                // session changes only through the listener callbacks.
                break;
            } catch (Exception e) {
                log.error("OpcUaPollingClient: 第 {} 次连接服务器失败, 下次重试时间 {}",
                          retryTimes, LocalDateTime.now().plus(reconnectIntervalMs, ChronoUnit.MILLIS), e);
                try {
                    TimeUnit.MILLISECONDS.sleep(reconnectIntervalMs);
                } catch (InterruptedException e1) {
                    log.info("OpcUaPollingClient: 重连服务器已终止");
                    break;
                }
            }
        }

        connectThread = null;
    }

    @Override
    public void onSessionActive(UaSession session) {
        // If the callback fires while already connected, this returns early so a second polling
        // thread is never started.
        if (!connected.compareAndSet(false, true)) {
            return;
        }

        log.info("OpcUaPollingClient: 已连接");
        // The queue is filled before the polling thread starts, so the thread's first take()
        // already sees every task.
        initialize();

        pollingThread = new Thread(this::polling);
        pollingThread.setName("OpcUaPollingClient-Polling");
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    @Override
    public void onSessionInactive(UaSession session) {
        log.info("OpcUaPollingClient: 连接已断开");
        this.connected.set(false);
        if (this.pollingThread != null) {
            // The interrupt wakes the polling thread out of take(), and it exits through its
            // InterruptedException handler.
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    @Override
    public void onStatusChangedNotification(UaSubscription subscription, StatusCode status) {
        log.warn("OpcUaPollingClient: 订阅已断开, status = {}", status);
    }


    @Override
    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }

        log.info("OpcUaPollingClient: 停止中");
        this.connected.set(false);
        if (uaClient != null) {
            uaClient.disconnect();
        }
        log.info("OpcUaPollingClient: 已停止");
    }

    @Override
    public Point getData(String device) {

        // Returns null instead of throwing, so the polling loop simply skips this round.
        if (!connected.get()) {
            log.debug("采集数据: 未连接或已断开, device = {}", device);
            return null;
        }

        List<NodeId> nodeIds = deviceNodes.get(device);
        // A missing node list for a known device means initialize() failed on its tags; an unknown
        // device id is a caller error and throws.
        if (nodeIds == null) {
            if (deviceIds.contains(device)) { // 属于当前驱动
                log.warn("采集数据: 数据点解析失败, device = {}", device);
                return null;
            } else {
                throw new IllegalArgumentException("采集数据失败, 设备不存在, device = " + device);
            }
        }

        // No timestamps are requested, so the point time below comes from the local clock.
        CompletableFuture<List<DataValue>> future = uaClient.readValues(expiration, TimestampsToReturn.Neither, nodeIds);

        try {
            // Waits at most one second for the response; on a timeout the method logs and returns
            // null.
            List<DataValue> values = future.get(1000, TimeUnit.MILLISECONDS);

            if (values == null || values.isEmpty()) {
                return null;
            }

            List<Field> fields = deviceFields.get(device);
            List<Field> effectiveFields = new ArrayList<>(fields.size());
            // values and fields match by position because both come from the same tag order;
            // fields with a bad or missing status are left out.
            for (int i = 0; i < fields.size(); i++) {
                DataValue value = values.get(i);
                StatusCode statusCode = value.getStatusCode();
                if (statusCode != null && statusCode.isGood()) {
                    Object finalValue = TypeConvert.convert(value.getValue().getValue());
                    Field field = fields.get(i);
                    // The same Field objects are reused on every poll, so each value is
                    // overwritten in place.
                    field.setValue(finalValue);

                    effectiveFields.add(field);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("采集数据: 节点数据无效, device = {}, node = {}, status = {}",
                                  device, nodeIds.get(i), statusCode);
                    }
                }
            }

            // A point is emitted only if at least one node returned good data.
            if (effectiveFields.isEmpty()) {
                log.warn("采集数据: 所有节点的数据均无效, device = {}", device);
                return null;
            }

            Point point = new Point();
            point.setId(device);
            point.setFields(effectiveFields);
            point.setTime(System.currentTimeMillis());
            point.setFieldTypes(Collections.emptyMap());
            return point;
        } catch (InterruptedException e) {
            // 保留中断标记, 采集线程据此结束
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failed read is logged and ends as null, like a timeout.
            log.error("OpcUaPollingClient: 请求数据异常, device = {}", device, e);
        } catch (TimeoutException e) {
            log.warn("OpcUaPollingClient: 请求数据超时, device = {}", device);
        }

        return null;
    }

    @Override
    public void writeOps(DriverConfig.Device<Config> device, List<Op> ops) throws Exception {
        // Trims the item prefix and treats a missing one as empty, the same way initialize() does.
        String itemPrefix = device.getConfig().getSettings().getItemPrefix();
        // Builds a throwaway DeviceSubscription with an empty list only to reuse its writeOp
        // against the current client; ops are written in order and the first exception stops the
        // rest.
        OpcUaSubscriptionClient.DeviceSubscription writer =
                new OpcUaSubscriptionClient.DeviceSubscription(properties, uaClient, Collections.emptyList());
        for (Op op : ops) {
            writer.writeOp(itemPrefix == null ? "" : itemPrefix.trim(), op);
        }
    }

    /**
     * Rebuilds all tasks and lists on each new session, so scheduling never mixes state from an
     * earlier connection.
     */
    private synchronized void initialize() {
        // 重新连接时重建采集任务, 先清掉上次连接的
        this.delayQueue.clear();
        // 按设备的采集间隔分组
        Map<Integer, List<DriverConfig.Device<Config>>> devicesGroupByInterval = this.devices
                .stream()
                .collect(Collectors.groupingBy(
                        device -> device.getConfig().getSettings().getInterval().intValue(),
                        TreeMap::new,
                        Collectors.toList()
                ));
        // startTime accumulates across groups, with the groups visited in ascending interval order
        // thanks to the TreeMap.
        long startTime = System.currentTimeMillis();
        int lastInterval = 0;
        for (Map.Entry<Integer, List<DriverConfig.Device<Config>>> entry : devicesGroupByInterval.entrySet()) {
            List<DriverConfig.Device<Config>> intervalDevices = entry.getValue();
            // 根据间隔和设备数量计算每个设备首次采集时间的间隔
            int interval = ((entry.getKey() - lastInterval) * 1000) / intervalDevices.size();
            lastInterval = entry.getKey();

            for (DriverConfig.Device<Config> device : intervalDevices) {
                Config config = device.getConfig();
                List<Tag> tags = config.getTags();
                String prefix = config.getSettings().getItemPrefix();
                prefix = prefix == null ? "" : prefix.trim();
                List<NodeId> nodeIds = new ArrayList<>(tags.size());
                List<Field> fields = new ArrayList<>(tags.size());
                try {
                    for (Tag tag : tags) {
                        // If any tag fails here, the device gets no entries and no task, and
                        // startTime does not advance for it.
                        nodeIds.add(createNodeId(prefix, tag.getNamespaceIndex(), tag.getIdType(), tag.getIdentifier()));
                        fields.add(new Field(tag, null));
                    }
                    deviceNodes.put(device.getId(), nodeIds);
                    deviceFields.put(device.getId(), fields);

                    PollingTask task = new PollingTask(device, startTime);
                    this.delayQueue.add(task);
                    startTime += interval;
                } catch (Exception e) {
                    log.error("Parse tag:", e);
                }
            }
        }
    }

    /**
     * Static, so the count covers polling threads of all instances; it is incremented on entry and
     * decremented in the finally block.
     */
    public static final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Static total of tasks taken from the queue across all instances.
     */
    public static final LongAdder counter = new LongAdder();

    private void polling() {
        log.info("OpcUaPollingClient: 数据采集任务已启动");
        runningTasks.incrementAndGet();
        try {
            while (connected.get()) {
                // Blocks until the earliest task's nextTimeMs has passed.
                PollingTask task = this.delayQueue.take();
                counter.increment();
                try {
                    Point point = getData(task.deviceId);
                    if (point != null) {
                        dataCollector.onCollect(point);
                    }
                } catch (RuntimeException e) {
                    log.error("OpcUaPollingClient: 数据采集异常, device = {}", task.deviceId, e);
                }
                // Schedules the next run one period after the read finished, so a slow read shifts
                // the schedule instead of causing catch-up bursts.
                task.reset();
                this.delayQueue.put(task);
            }
        } catch (InterruptedException ignore) {
            log.error("OpcUaPollingClient: 数据采集任务已终止");
        } catch (Exception e) {
            log.error("OpcUaPollingClient: 数据采集异常", e);
        } finally {
            runningTasks.decrementAndGet();
        }
    }

    /**
     * Queue entry for one device; its delay is measured from nextTimeMs against the current clock.
     */
    static class PollingTask implements Delayed {

        private final String deviceId;

        private final long period;

        private long nextTimeMs;

        public PollingTask(DriverConfig.Device<Config> device, long firstTime) {
            this.deviceId = device.getId();
            // Converts the device interval from seconds to milliseconds.
            this.period = (long) (device.getConfig().getSettings().getInterval() * 1000L);
            this.nextTimeMs = firstTime;
        }

        public void reset() {
            reset(0);
        }

        public void reset(int delayMs) {
            // The next due time is counted from now, not from the previous due time.
            this.nextTimeMs = System.currentTimeMillis() + period + delayMs;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(nextTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders tasks by due time and assumes the other task is also a PollingTask.
            return Long.compare(this.nextTimeMs, ((PollingTask) o).nextTimeMs);
        }
    }
}
