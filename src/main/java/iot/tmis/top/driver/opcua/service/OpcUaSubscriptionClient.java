/*
 * Connects to an OPC UA server through Eclipse Milo and keeps device tag values current through
 * server-side subscriptions instead of polling. start launches a daemon thread that finds an
 * endpoint matching the configured security mode and policy, builds a client config and connects,
 * retrying at a fixed interval. When the session becomes active, devices are sorted by tag count
 * and packed into DeviceSubscription batches of about the configured tag count, each subscribed on
 * the shared starter pool. Value notifications fill per-device Field arrays, which getData turns
 * into a Point while the data is fresh, and writeOps sends writes through the device's batch. The
 * deviceSubscriptions map, whose keys share one batch object per group, links these paths and is
 * cleared on stop.
 */
package iot.tmis.top.driver.opcua.service;

import cn.airiot.sdk.driver.DriverConfig.Device;
import cn.airiot.sdk.driver.data.model.Field;
import cn.airiot.sdk.driver.data.model.Point;

import iot.tmis.top.driver.opcua.configuration.OpcuaDriverProperties;
import iot.tmis.top.driver.opcua.models.Config;
import iot.tmis.top.driver.opcua.models.Op;
import iot.tmis.top.driver.opcua.models.Settings;
import iot.tmis.top.driver.opcua.models.Tag;
import iot.tmis.top.services.KeyStoreLoader;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

/**
 * Acts as the driver's OpcUaClient and as a Milo SessionActivityListener, so the Milo client calls
 * onSessionActive and onSessionInactive on it.
 */
public class OpcUaSubscriptionClient implements OpcUaClient, SessionActivityListener {
    private final Logger log = LoggerFactory.getLogger(OpcUaSubscriptionClient.class);
    private final ThreadPoolExecutor starterPool;
    private final KeyStoreLoader keyStoreLoader;
    private final OpcuaDriverProperties properties;
    private final Config config;
    /**
     * Filled by addDevice before the session becomes active; subscribe sorts this list in place,
     * and its size sets the default pending publish request count.
     */
    private final List<Device<Config>> devices = new ArrayList<>();
    /**
     * Used only in the disconnect log message.
     */
    private final List<String> deviceIds = new ArrayList<>();
    /**
     * Maps each device id to the batch that holds it; several keys point to the same
     * DeviceSubscription, so any walk over the values must dedupe. A non-empty map tells
     * onSessionActive that batches were already planned.
     */
    private final Map<String, DeviceSubscription> deviceSubscriptions = new ConcurrentHashMap<>();
    /**
     * Makes start and stop idempotent and keeps the connect loop going; getData returns null while
     * it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * While true, getData returns null for every device; onSessionInactive resets it to false.
     */
    private final AtomicBoolean subscribing = new AtomicBoolean(false);

    /**
     * Replaced on every connect attempt; written in full because its simple name is the same as
     * the driver interface this class implements.
     */
    private org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient;
    private UaSubscription uaSubscription;
    private Thread connectThread;

    public OpcUaSubscriptionClient(ThreadPoolExecutor starterPool,
                                   KeyStoreLoader keyStoreLoader,
                                   OpcuaDriverProperties properties,
                                   Config config) {
        this.starterPool = starterPool;
        this.keyStoreLoader = keyStoreLoader;
        this.properties = properties;
        this.config = config;
    }

    @Override
    public void addDevice(Device<Config> device) {
        // Devices must be added before the first session activation, because subscribe only
        // batches the devices present at that moment.
        this.devices.add(device);
        this.deviceIds.add(device.getId());
    }

    /**
     * Asks the configured URL for its endpoint list and takes the first entry whose security mode
     * and policy URI both match the settings. An empty list or no match throws
     * IllegalStateException, which connect catches and retries.
     */
    private EndpointDescription getEndpoint() {
        Settings settings = this.config.getSettings();
        List<EndpointDescription> endpoints = OpcuaUtils.getEndpoints(settings.getEndPointUrl());
        if (endpoints.isEmpty()) {
            throw new IllegalStateException("未查询到 OpcUa 服务列表");
        }

        MessageSecurityMode mode = OpcuaUtils.getMessageSecurityMode(settings.getSecurityMode());
        SecurityPolicy policy = OpcuaUtils.getSecurityPolicy(settings.getSecurityPolicy());
        Optional<EndpointDescription> endpointOpt = endpoints.stream()
                .filter(endpoint -> endpoint.getSecurityMode().equals(mode))
                .filter(endpoint -> endpoint.getSecurityPolicyUri().equals(policy.getUri()))
                .findFirst();

        if (!endpointOpt.isPresent()) {
            throw new IllegalStateException("未找到匹配的 OpcUa 服务器: " + settings.getEndPointUrl());
        }

        EndpointDescription endpoint = endpointOpt.get();

        // When the advertised URL differs from the configured one, ignoring case, and replaceURL
        // is on, the endpoint is rebuilt with the configured URL while keeping server,
        // certificate, security and token fields, so the client connects to the address it was
        // given.
        if (!endpoint.getEndpointUrl().equalsIgnoreCase(settings.getEndPointUrl()) && this.properties.isReplaceURL()) {
            log.info("替换 endpointURL: {} -> {}", endpoint.getEndpointUrl(), settings.getEndPointUrl());
            endpoint = new EndpointDescription(
                    settings.getEndPointUrl(),
                    endpoint.getServer(),
                    endpoint.getServerCertificate(),
                    endpoint.getSecurityMode(),
                    endpoint.getSecurityPolicyUri(),
                    endpoint.getUserIdentityTokens(),
                    endpoint.getTransportProfileUri(),
                    endpoint.getSecurityLevel());
        }

        return endpoint;
    }

    /**
     * Converts each duration property to milliseconds as an unsigned int, takes the application
     * name from the server description and the URI, certificate and key pair from keyStoreLoader,
     * and runs Milo's callbacks on the starter pool.
     */
    public OpcUaClientConfig buildConfig(EndpointDescription endpoint) {
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        opcUaClientConfigBuilder.setEndpoint(endpoint);
        opcUaClientConfigBuilder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));
        opcUaClientConfigBuilder.setApplicationUri(keyStoreLoader.getApplicationURI());
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());
        opcUaClientConfigBuilder.setConnectTimeout(uint(this.properties.getConnectionTimeout().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveInterval(uint(this.properties.getKeepalive().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveTimeout(uint(this.properties.getKeepaliveTimeout().toMillis()));
        // The connection is treated as lost after three missed keep-alives in a row.
        opcUaClientConfigBuilder.setKeepAliveFailuresAllowed(uint(3));
        opcUaClientConfigBuilder.setRequestTimeout(uint(this.properties.getRequestTimeout().toMillis()));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(uint(this.properties.getRequestTimeout().toMillis()));
        opcUaClientConfigBuilder.setExecutor(this.starterPool);

        // A zero or negative property falls back to one pending publish request per device, not
        // per batch; for example 0 with 5 devices gives 5.
        int maxPendingPublishRequests = this.properties.getMaxPendingPublishRequests();
        if (maxPendingPublishRequests <= 0) {
            maxPendingPublishRequests = this.devices.size();
        }
        opcUaClientConfigBuilder.setMaxPendingPublishRequests(uint(maxPendingPublishRequests));

        Settings settings = this.config.getSettings();
        // A username identity is used only when both user name and password contain non-whitespace
        // text; if either is blank the session is anonymous.
        if (StringUtils.hasText(settings.getProviderUserName()) && StringUtils.hasText(settings.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(
                    settings.getProviderUserName(),
                    settings.getProviderPassword()));
        } else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }

        return opcUaClientConfigBuilder.build();
    }

    @Override
    public void start() {
        // A second start before stop does nothing.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        String endpointUrl = this.config.getSettings().getEndPointUrl();
        log.info("OpcUaClient: 连接服务器, {}", endpointUrl);
        // Connecting runs on its own daemon thread so start returns at once and the thread does
        // not keep the JVM alive.
        this.connectThread = new Thread(this::connect);
        this.connectThread.setName("OpaUaClient-Connect-" + endpointUrl);
        this.connectThread.setDaemon(true);
        this.connectThread.start();
    }

    /**
     * Loops until a connect succeeds, running turns false, or the thread is interrupted during a
     * wait.
     */
    protected void connect() {
        int retryTimes = 0;
        int reconnectIntervalMs = (int) this.properties.getReconnectInterval().toMillis();

        try {
            // A random delay from 0 up to the reconnect interval comes first, e.g. 0 to 4999 ms
            // for 5000 ms; an interrupt from stop during this wait ends the thread without
            // connecting.
            TimeUnit.MILLISECONDS.sleep((int) (new Random().nextDouble() * reconnectIntervalMs));
        } catch (InterruptedException e) {
            return;
        }

        while (running.get()) {
            retryTimes++;
            log.info("OpcUaClient: 第 {} 次连接服务器", retryTimes);

            // The client from a failed attempt is disconnected before a new one replaces it.
            if (uaClient != null) {
                uaClient.disconnect();
            }

            // A failure in discovery, config building, creation or the timed connect lands in the
            // catch and is retried after the interval; on success the thread returns and Milo
            // keeps the session alive from then on.
            try {
                EndpointDescription endpoint = getEndpoint();
                OpcUaClientConfig clientConfig = buildConfig(endpoint);
                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);

                // Registered before connect so the first session activation is delivered too.
                uaClient.addSessionActivityListener(this);

                // 尝试建立连接, 直接结果
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);

                // 结束连接线程，等待干活了。
                return;
            } catch (Exception e) {
                log.error("OpcUaClient: 第 {} 次连接服务器失败, 下次重试时间 {}", retryTimes, LocalDateTime.now().plus(reconnectIntervalMs, ChronoUnit.MILLIS), e);

                try {
                    // An interrupt here, sent by stop, ends the loop; an interrupt during the
                    // connect wait is caught as a normal failure, and the loop then exits because
                    // running is false.
                    TimeUnit.MILLISECONDS.sleep(reconnectIntervalMs);
                } catch (InterruptedException ex) {
                    log.info("OpcUaClient: 重连服务器已终止");
                    return;
                }
            }
        }
    }

    @Override
    public void stop() {
        // Only a running client is stopped; repeated calls return at once.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        log.info("OpcUaClient: 停止中");

        if (this.connectThread != null) {
            // Wakes the connect thread from whichever wait it is in so it notices running is false
            // and returns.
            this.connectThread.interrupt();
        }

        if (this.uaSubscription != null) {
            this.uaClient.getSubscriptionManager().deleteSubscription(this.uaSubscription.getSubscriptionId());
        }

        if (this.uaClient != null) {
            this.uaClient.disconnect();
        }
        // With the map empty, the next session activation after a restart rebuilds every batch
        // through subscribe.
        this.deviceSubscriptions.clear();

        log.info("OpcUaClient: 已停止");
    }

    /**
     * Called by Milo when a session is first established and again after each reconnection.
     */
    public void onSessionActive(UaSession session) {
        log.info("OpcUaClient: 已连接, 创建订阅, session = {}", session.getSessionId());

        // 会话恢复后, 已建成的订阅由客户端转移 (转移失败时 onSubscriptionTransferFailed 重建), 只重建未建成的
        if (!this.deviceSubscriptions.isEmpty()) {
            // The HashSet visits each shared batch once, and the work is submitted to the starter
            // pool so it runs off the session callback.
            new HashSet<>(this.deviceSubscriptions.values()).stream()
                    .filter(sub -> sub.subscription == null)
                    .forEach(sub -> this.starterPool.submit(sub::subscribe));
            return;
        }
        // First activation: no batches exist yet, so devices are grouped and subscribed.
        subscribe();
    }

    /**
     * Sorts devices by ascending tag count, then adds them to a batch until the running total
     * reaches at least tagCountPerSubscription. With a limit of 100 and devices of 30, 40, 50 and
     * 200 tags: 30+40+50 = 120 closes the first batch, and 200 forms a second; a remainder under
     * the limit becomes a final batch.
     */
    private void subscribe() {
        this.devices.sort(Comparator.comparingInt(d -> d.getConfig().getTags().size()));

        int tagsPerSubscription = this.properties.getTagCountPerSubscription();
        List<Device<Config>> subDevices = new ArrayList<>();
        int tagCount = 0;

        for (Device<Config> device : this.devices) {
            subDevices.add(device);
            tagCount += device.getConfig().getTags().size();

            if (tagCount >= tagsPerSubscription) {
                createSubscription(subDevices);
                // Reusing the list is possible because createSubscription hands the batch its own
                // copy.
                subDevices.clear();
                tagCount = 0;
            }
        }

        if (!subDevices.isEmpty()) {
            createSubscription(subDevices);
        }

        subDevices.clear();
    }

    /**
     * Each device id is registered before the subscribe task is submitted, so writeOps and getData
     * find the batch at once; getData still returns null until its monitored items exist.
     */
    private void createSubscription(List<Device<Config>> devices) {
        // The batch keeps the uaClient that is current at this moment.
        DeviceSubscription sub = new DeviceSubscription(this.properties, this.uaClient, new ArrayList<>(devices));
        for (Device<Config> subDevice : devices) {
            this.deviceSubscriptions.put(subDevice.getId(), sub);
        }

        // 尝试创建订阅
        this.starterPool.submit(sub::subscribe);
    }

    /**
     * Only logs and clears the flag; Milo owns the existing subscriptions while the session is
     * down.
     */
    public void onSessionInactive(UaSession session) {
        log.warn("OpcUaClient: 连接断开, session = {}, devices = {}", session.getSessionId(), this.deviceIds);

        subscribing.set(false);
    }

    @Override
    public Point getData(String deviceId) {
        // No data while stopped or while the subscribing flag is set.
        if(!this.running.get() || subscribing.get()) {
            if(log.isDebugEnabled()) {
                log.debug("数据订阅中, 无法查询数据");
            }
            return null;
        }

        // Devices not yet placed in a batch give null instead of an error.
        if(!this.deviceSubscriptions.containsKey(deviceId)) {
            return null;
        }

        // The batch holds several devices; the id selects this device's row of fields.
        return this.deviceSubscriptions.get(deviceId).getData(deviceId);
    }

    @Override
    public void writeOps(Device<Config> device, List<Op> ops) throws Exception {
        // The device must already be in a batch, which only happens after a session became active
        // since start; otherwise IllegalArgumentException is thrown.
        DeviceSubscription subscription = deviceSubscriptions.get(device.getId());
        if (subscription == null) {
            throw new IllegalArgumentException("设备不存在: " + device.getId());
        }
        String itemPrefix = device.getConfig().getSettings().getItemPrefix();
        // Null becomes an empty prefix and surrounding blanks are trimmed, as in subscribe, so
        // written NodeIds match the monitored ones.
        String prefix = itemPrefix == null ? "" : itemPrefix.trim();
        // Ops are written in order; the first failing write throws and the ones after it are not
        // sent.
        for (Op op : ops) {
            subscription.writeOp(prefix, op);
        }
    }

    /**
     * Owns one Milo subscription covering a batch of devices; every tag becomes a monitored item
     * whose client handle encodes its device and tag position, and it listens for keep-alive,
     * status and transfer events.
     */
    static class DeviceSubscription implements UaSubscription.NotificationListener {
        private final Logger log = LoggerFactory.getLogger(DeviceSubscription.class);
        private final OpcuaDriverProperties properties;
        private final List<Device<Config>> devices;
        /**
         * Indexed fields[deviceIndex][tagIndex] with devices in list order and tags in config
         * order; entries for tags whose NodeId could not be built stay null.
         */
        private final Field[][] fields;
        private final Map<String, Integer> deviceIndexes = new HashMap<>();
        private final Map<String, String> fieldTypes = new HashMap<>();
        /**
         * Maximum age in milliseconds of the last update before getData treats the batch's data as
         * expired.
         */
        private final long expiration;
        private final org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient;

        /**
         * Built once by subscribe and reused whenever the subscription is recreated after a failed
         * transfer.
         */
        private List<MonitoredItemCreateRequest> allItemCreateRequests;
        private UaSubscription subscription;
        /**
         * Starts at 0, so data counts as expired until the first keep-alive or value arrives.
         */
        private long lastUpdateTimestamp = 0;
        /**
         * Set only once item creation has finished; getData returns null before that.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        public DeviceSubscription(OpcuaDriverProperties properties,
                                  org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient,
                                  List<Device<Config>> devices) {
            this.properties = properties;
            this.uaClient = uaClient;
            this.devices = devices;
            this.expiration = this.properties.getExpiration().toMillis();
            this.fields = new Field[devices.size()][];
        }

        @Override
        public void onKeepAliveNotification(UaSubscription subscription, DateTime publishTime) {
            // Keep-alives refresh freshness as well, so values that don't change stay valid while
            // the server keeps publishing.
            this.lastUpdateTimestamp = System.currentTimeMillis();

            if (log.isDebugEnabled()) {
                log.debug("OpcUaClient: 订阅 keep-alive, subscription = {}", subscription.getSubscriptionId());
            }
        }

        @Override
        public void onStatusChangedNotification(UaSubscription subscription, StatusCode status) {
            log.info("OpcUaClient: 订阅状态发生变化, subscription = {}, status = {}", subscription.getSubscriptionId(), status);
        }

        @Override
        public void onSubscriptionTransferFailed(UaSubscription subscription, StatusCode statusCode) {
            log.warn("OpcUaClient: SubscriptionTransferFailed, 重新创建订阅, subscription = {}", subscription.getSubscriptionId());

            // Rebuilds from the stored item requests, deleting the old subscription first.
            createSubscription();
        }

        /**
         * Builds the index map, the field arrays and one create request per tag across all
         * devices, then creates the subscription.
         */
        public void subscribe() {
            int tagCount = this.devices.stream().mapToInt(device -> device.getConfig().getTags().size()).sum();
            log.info("订阅数据点: 开始订阅, tagCount = {}", tagCount);
            // Sized to the total tag count; it holds fewer entries when some tags are skipped.
            this.allItemCreateRequests = new ArrayList<>(tagCount);
            int deviceIndex = 0;

            try {
                for (Device<Config> device : devices) {
                    String deviceId = device.getId();
                    this.deviceIndexes.put(deviceId, deviceIndex);

                    Config config = device.getConfig();
                    // The same sampling interval in milliseconds is used for every tag.
                    double samplingInterval = this.properties.getSamplingInterval().toMillis();
                    List<Tag> tags = config.getTags();
                    if (log.isDebugEnabled()) {
                        log.debug("订阅数据点: device = {}, tagCount = {}", deviceId, tags.size());
                    }
                    String prefix = config.getSettings().getItemPrefix();
                    prefix = prefix == null ? "" : prefix.trim();

                    this.fields[deviceIndex] = new Field[tags.size()];
                    for (int tagIndex = 0; tagIndex < tags.size(); tagIndex++) {
                        Tag tag = tags.get(tagIndex);
                        NodeId nodeId = createNodeId(prefix, tag);
                        // A tag whose NodeId cannot be built gets no monitored item, and its field
                        // stays null.
                        if (nodeId == null) {
                            continue;
                        }

                        // The device index goes in the upper bits and the tag index in the low 16,
                        // e.g. device 2 tag 5 gives (2 << 16) + 5 = 131077; getDevice shifts back
                        // to 2 and getField masks out 5. Decoding only holds for fewer than 65536
                        // tags per device.
                        int clientHandle = (deviceIndex << 16) + tagIndex;
                        allItemCreateRequests.add(createRequest(nodeId, clientHandle, samplingInterval));
                        this.fields[deviceIndex][tagIndex] = new Field(tag, null);
                    }

                    deviceIndex++;
                }

                createSubscription();
            } catch (Exception e) {
                // An exception while building requests leaves no subscription created, so
                // subscription stays null and the next onSessionActive resubmits this batch.
                log.error("订阅数据点: 解析数据点失败", e);
            }
        }

        /**
         * Deletes any earlier subscription on the server, then asks for a new one at the
         * configured publishing interval in milliseconds; a failure is only logged.
         */
        private void createSubscription() {
            if (this.subscription != null) {
                this.uaClient.getSubscriptionManager().deleteSubscription(this.subscription.getSubscriptionId());
            }

            this.uaClient.getSubscriptionManager().createSubscription(this.properties.getPublishInterval().toMillis())
                    .thenApply(this::handleSubscriptionCreated)
                    .exceptionally(e -> {
                        log.error("订阅数据点: 创建订阅失败, 会话恢复时重建, devices = {}", this.deviceIndexes.keySet(), e);
                        return null;
                    });
        }

        /**
         * Stores the subscription and registers this object for its events before creating all
         * monitored items in one request; it returns before item creation finishes.
         */
        private UaSubscription handleSubscriptionCreated(UaSubscription subscription) {
            this.subscription = subscription;
            this.subscription.addNotificationListener(this);

            log.info("订阅已创建: {}", subscription.getSubscriptionId());

            long startTime = System.currentTimeMillis();
            log.info("{} start at: {}", subscription.getSubscriptionId(), startTime);

            // Neither asks the server for no timestamps, and getData stamps points with local
            // time; handleItemCreated is called for each item so its value consumer is attached as
            // it is created.
            this.subscription.createMonitoredItems(TimestampsToReturn.Neither, allItemCreateRequests, this::handleItemCreated)
                    .thenApply(this::handleItemsCreated)
                    .exceptionally(e -> {
                        log.error("订阅数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                        return Collections.emptyList();
                    }).whenComplete((o, e) -> {
                        log.info("{} costs: {}", subscription.getSubscriptionId(), System.currentTimeMillis() - startTime);
                    });

            return subscription;
        }

        private void handleItemCreated(UaMonitoredItem item, int index) {
            item.setValueConsumer(this::handleValueChange);
        }

        /**
         * Counts good and bad item statuses per device decoded from each client handle, logging an
         * error for devices with no good item and a summary for the others.
         */
        private List<UaMonitoredItem> handleItemsCreated(List<UaMonitoredItem> items) {
            Map<String, Integer> successCount = new HashMap<>();
            Map<String, Integer> failureCount = new HashMap<>();
            Set<String> deviceIds = new HashSet<>();
            for (UaMonitoredItem item : items) {
                int clientHandle = item.getClientHandle().intValue();
                String deviceId = getDevice(clientHandle).getId();
                deviceIds.add(deviceId);

                if (item.getStatusCode().isGood()) {
                    successCount.putIfAbsent(deviceId, 0);
                    successCount.put(deviceId, successCount.get(deviceId) + 1);
                    if (log.isDebugEnabled()) {
                        log.debug("订阅数据点: 成功, device = {}, node = {}", deviceId, item.getReadValueId().getNodeId());
                    }
                } else {
                    failureCount.putIfAbsent(deviceId, 0);
                    failureCount.put(deviceId, failureCount.get(deviceId) + 1);
                    log.warn("订阅数据点: 失败, device = {}, node = {}, status = {}", deviceId,
                            item.getReadValueId().getNodeId(), item.getStatusCode());
                }
            }
            log.info("订阅数据点: 完成, 设备数量 = {}", deviceIds.size());

            for (String deviceId : deviceIds) {
                int success = successCount.getOrDefault(deviceId, 0);
                int failure = failureCount.getOrDefault(deviceId, 0);

                if (success == 0) {
                    log.error("订阅数据点: 所有数据点全部订阅失败, device = {}", deviceId);
                    continue;
                }

                log.info("订阅数据点: 完成, device = {}, 订阅成功数量 = {}, 失败数量 = {}", deviceId, success, failure);
            }

            // Set even when some or all items failed, so getData serves whatever items did
            // subscribe.
            this.running.set(true);

            return items;
        }

        /**
         * Upper bits of the client handle give the device's position in the batch list.
         */
        private Device<Config> getDevice(int clientHandle) {
            int deviceIndex = clientHandle >> 16;
            return this.devices.get(deviceIndex);
        }

        private Field getField(int clientHandle) {
            int deviceIndex = clientHandle >> 16;
            // Low 16 bits give the tag's position within that device's fields.
            int tagIndex = clientHandle & 0xFFFF;

            return fields[deviceIndex][tagIndex];
        }

        private void setFieldValue(int clientHandle, Object value) {
            Field field = getField(clientHandle);
            field.setValue(value);
        }

        /**
         * Notifications with a missing or bad status, or a null value, are logged and dropped, so
         * the field keeps its previous value and freshness is not renewed.
         */
        private void handleValueChange(UaMonitoredItem item, DataValue value) {
            int clientHandle = item.getClientHandle().intValue();

            String deviceId = getDevice(clientHandle).getId();
            NodeId nodeId = item.getReadValueId().getNodeId();

            StatusCode statusCode = value.getStatusCode();

            if (statusCode == null || !statusCode.isGood()) {
                log.warn("数据采集: 失败, device = {}, node = {}, status = {}", deviceId, nodeId, statusCode);
                return;
            }

            Variant v = value.getValue();
            if (v == null || v.getValue() == null) {
                log.warn("数据采集: 未读取到有效数据, device = {}, node = {}, value = {}", deviceId, nodeId, value.getValue());
                return;
            }

            Object receivedValue = v.getValue();
            if(log.isDebugEnabled()) {
                log.debug("数据采集: device = {}, node = {}, value = {}", deviceId, nodeId, receivedValue);
            }

            try {
                // If conversion fails, the error is logged and neither the field nor the timestamp
                // changes.
                Object finalValue = TypeConvert.convert(receivedValue);
                setFieldValue(clientHandle, finalValue);
                // The timestamp is shared by the whole batch, so an update to any one device keeps
                // every device in it fresh.
                this.lastUpdateTimestamp = System.currentTimeMillis();
            } catch (Exception e) {
                log.error("数据采集: device = {}, node = {}, value = {}", deviceId, nodeId, receivedValue, e);
            }
        }

        /**
         * Returns null until item creation finishes and whenever no update reached the batch
         * within the expiration window.
         */
        public Point getData(String deviceId) {
            if (!this.running.get()) {
                return null;
            }

            // E.g. with expiration 60000 ms and the last update 61000 ms ago, 61000 > 60000 and
            // null is returned.
            if (System.currentTimeMillis() - lastUpdateTimestamp > expiration) {
                log.debug("数据采集: 数据已过期, device = {}", deviceId);
                return null;
            }

            // The device id must belong to this batch; the lookup has no absent case.
            int deviceIndex = this.deviceIndexes.get(deviceId);
            Field[] deviceFields = fields[deviceIndex];

            long now = Instant.now().toEpochMilli();

            // Arrays.asList is backed by the array itself, so the point holds the same Field
            // objects the value consumer updates, including null entries for skipped tags.
            List<Field> effectiveFields = Arrays.asList(deviceFields);

            Point point = new Point();
            point.setId(deviceId);
            point.setFields(effectiveFields);
            point.setTime(now);
            // Every point from this batch gets the same fieldTypes map instance.
            point.setFieldTypes(this.fieldTypes);
            return point;
        }

        /**
         * Watches the Value attribute in Reporting mode, so the server pushes changes without
         * further requests; the packed int becomes the item's client handle.
         */
        private MonitoredItemCreateRequest createRequest(NodeId nodeId, int clientHandle, double samplingInterval) {
            ReadValueId readValueId = new ReadValueId(nodeId, AttributeId.Value.uid(), null, null);
            MonitoringParameters parameters = new MonitoringParameters(
                    uint(clientHandle),
                    samplingInterval, // sampling interval
                    null, // filter, null means use default
                    uint(10), // queue size
                    true // discard oldest
            );
            return new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
        }

        /**
         * Catches any build failure and returns null so one bad tag does not stop the rest of the
         * batch.
         */
        public NodeId createNodeId(String prefix, Tag tag) {
            try {
                return createNodeId(prefix, tag.getNamespaceIndex(), tag.getIdType(), tag.getIdentifier());
            } catch (Exception e) {
                log.warn("创建NodeId: 失败, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}", tag.getNamespaceIndex(),
                        tag.getIdType(),
                        tag.getIdentifier(), prefix, e);
                return null;
            }
        }

        public NodeId createNodeId(String prefix, int namespaceIndex, String idType, String identifier) {
            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: namespaceIndex = {}, type = {}, identifier = {}, prefix = {}", namespaceIndex, idType, identifier, prefix);
            }

            // The prefix comes before the identifier for every id type, e.g. prefix "Line1." and
            // identifier "Temp" give "Line1.Temp".
            String id = prefix + identifier;

            // A blank type counts as string; string ids are built directly, so the text is used as
            // is without going through the parser.
            String type = StringUtils.hasText(idType) ? idType : "s";
            if (type.equalsIgnoreCase("s")) {
                return new NodeId(namespaceIndex, id);
            }

            /*
                        NodeId.i: Integer,
                        NodeId.s: String,
                        NodeId.g: UUID,
                        NodeId.b: ByteString
             */
            String nodeIdStr = String.format("ns=%d;%s=%s", namespaceIndex, type, id);
            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: 解析数据点, {}", nodeIdStr);
            }
            try {
                // Parse failures are rethrown as IllegalArgumentException carrying the text that
                // failed.
                return NodeId.parse(nodeIdStr);
            } catch (Exception e) {
                log.error("创建NodeId: 解析异常, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}, {}", namespaceIndex, idType, id, prefix, nodeIdStr);
                throw new IllegalArgumentException("解析 NodeId 异常: " + nodeIdStr, e);
            }
        }

        /**
         * The op's namespace index is stored as text and Integer.parseInt throws on non-numeric
         * values.
         */
        public void writeOp(String prefix, Op op) throws Exception {
            NodeId nodeId = createNodeId(prefix, Integer.parseInt(op.getNamespaceIndex()), op.getIdType(), op.getIdentifier());
            writeData(nodeId, op.getDataType(), op.getValue());
        }

        /**
         * Converts the value according to dataType, writes only the value with no status or
         * timestamps, and waits up to the request timeout for the server's reply.
         */
        public void writeData(NodeId nodeId, String dataType, Object value) throws Exception {
            // 将字符串转换为对应的数据类型
            Variant variant = TypeConvert.toVariant(dataType, value);
            DataValue dataValue = DataValue.valueOnly(variant);
            // 执行写入操作
            StatusCode statusCode = uaClient.writeValue(nodeId, dataValue)
                    .get(properties.getRequestTimeout().toMillis(), TimeUnit.MILLISECONDS);
            // A non-good reply is turned into an exception naming the node, value and status, so
            // the caller sees the failure.
            if (!statusCode.isGood()) {
                throw new Exception("指令执行失败, nodeId=" + nodeId.toParseableString() + ", value=" + variant.getValue() + ", status=" + statusCode);
            }
        }
    }
}
