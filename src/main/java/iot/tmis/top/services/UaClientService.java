/*
 * Keeps one OPC UA connection alive through the Milo client and moves values between that server
 * and the platform app. connect() finds the server's endpoints, picks the one that matches the
 * configured security mode and policy, builds the client from the key store's certificate and key
 * pair, and opens the session. After that, one of two read modes may run. In subscription mode,
 * the nodes are split into batches with one subscription per batch; values are cached in
 * NodeValueStorage, and a per-device timer sends the cached values out with WritePoints. In
 * polling mode, a single timer reads every node and sends the results grouped by device. Writes,
 * subscription repair and disconnect all need a prior successful connect.
 */
package iot.tmis.top.services;

import cn.airiot.sdk.App;
import cn.airiot.sdk.Field;
import cn.airiot.sdk.Point;
import cn.airiot.sdk.model.FieldType;

import iot.tmis.top.config.ClientConfig;
import iot.tmis.top.models.Command;
import iot.tmis.top.models.Device;
import iot.tmis.top.models.SettingSinConnRead;
import iot.tmis.top.models.Settings;
import iot.tmis.top.models.Tag;
import iot.tmis.top.models.UaPoint;
import iot.tmis.top.utils.NodeValueStorage;
import iot.tmis.top.utils.UAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node list, the value cache and the subscription id list are created by
 * readThroughSubscription and set back to null by disconnect, so methods that use them need an
 * active subscription session.
 */
public class UaClientService {

    private static final Logger log = LoggerFactory.getLogger(UaClientService.class);

    /**
     * Taken from clientSetting; supplies the endpoint URL, security mode and policy, credentials
     * and the polling interval in seconds.
     */
    private Settings settings;

    private final String connectionKey;

    /**
     * Null until connect builds it, and null again after cleanUp; writes, subscription checks and
     * clearSubscriptions dereference it directly.
     */
    private OpcUaClient opcUaClient = null;

    private App app;

    private KeyStoreLoader keyStoreLoader;

    /**
     * Latest subscription value per node, built with a node-to-batch map so that keep-alives of
     * one subscription can be reported per batch.
     */
    private NodeValueStorage nodeValues;

    private boolean connected  = false;

    private SettingSinConnRead clientSetting;

    /**
     * Starts at 1 and grows by one for every monitored-item request, resubscriptions included, so
     * client handles stay distinct for the life of this object.
     */
    private final AtomicLong clientHandles = new AtomicLong(1L);

    /**
     * Created in readThroughSubscription and registered on the subscription manager in
     * initialSubscription.
     */
    private UaSubscriptionManager.SubscriptionListener listener;

    /**
     * The order of this list defines the batches: the node at position i belongs to batch i /
     * batchSize, and updateMonitoredItems slices the same ranges, so the list must not be
     * reordered while subscriptions exist.
     */
    private List<NodeId> monitoredNodeIds;
    /**
     * Position is the batch index and the value is the server's subscription id; 0 marks a batch
     * whose subscription is still being created.
     */
    private List<UInteger> subscriptionIds;

    // 本连接的定时采集任务, 断开时取消
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();

    /**
     * Number of monitored items per subscription; it is also a divisor in connect and in
     * readThroughSubscription, so it must be positive.
     */
    private int batchSize;

    /**
     * In seconds; multiplied by 1000 before being sent as the requested publishing interval.
     */
    private double publishInterval;

    /**
     * In seconds; multiplied by 1000 into the sampling interval of every monitored item.
     */
    private double samplingInterval;

    private long expiration;

    //最大等待publish响应的数量，该值过小，可能导致OPCUA服务器丢弃publish请求
    int maxPendingPublishRequests;
    //tcp连接超时
    int connectionTimeout;

    /**
     * Only copies configuration and opens no connection. The connection timeout is raised to at
     * least 10 seconds, so a configured 3 becomes 10 while 30 stays 30.
     */
    public UaClientService(SettingSinConnRead clientSetting, KeyStoreLoader keyStoreLoader, App app, ClientConfig cc){
        this.app = app;
        this.keyStoreLoader = keyStoreLoader;
        this.clientSetting = clientSetting;
        this.settings = clientSetting.getSettings();
        this.connectionKey = clientSetting.getSettings().connectionKey();
        this.batchSize = cc.getBatchSize();
        this.publishInterval = cc.getPublishInterval();
        this.samplingInterval = cc.getSamplingInterval();
        this.maxPendingPublishRequests = cc.getMaxPendingPublishRequests();
        this.connectionTimeout = cc.getConnectionTimeout()>=10?cc.getConnectionTimeout():10;
        this.replaceURL = cc.getReplaceURL();
        this.expiration = cc.getExpiration();
    }

    public String getConnectionKey(){
        return this.connectionKey;
    }

    public OpcUaClient getOpcUaClient(){
        return this.opcUaClient;
    }

    /**
     * When true, connect swaps the URL of the chosen endpoint for the configured one if the server
     * advertised a different URL.
     */
    public boolean replaceURL = false;

    /**
     * Blocks until discovery and session creation finish. On success it sets connected, which both
     * read modes and the scheduled tasks check.
     */
    public void connect() throws Exception {
        List<EndpointDescription> endpoints;

        try {
            // Any discovery failure is rethrown as an IllegalStateException that keeps only the
            // message text.
            endpoints = DiscoveryClient.getEndpoints(settings.getEndPointUrl()).get();
        } catch (Exception ex) {
            throw new IllegalStateException("DiscoveryClient获取OPCUA服务器列表出错:" + ex.getMessage());
        }
        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalStateException("DiscoveryClient未发现任何OPCUA服务器");
        }
        MessageSecurityMode mode = TypeConvert.string2SecurityMode(settings.getSecurityMode());
        SecurityPolicy policy = TypeConvert.string2SecurityPolicy(settings.getSecurityPolicy());
        // The first endpoint whose security mode and policy URI both match is chosen; if none
        // matches, a plain Exception is thrown and no client is created.
        EndpointDescription endpoint = endpoints.stream()
                .filter(e -> e.getSecurityMode().equals(mode))
                .filter(e -> e.getSecurityPolicyUri().equals(policy.getUri()))
                .findFirst().orElseThrow(() -> new Exception("无相应节点"));
        if(!endpoint.getEndpointUrl().equals(settings.getEndPointUrl()) && replaceURL) {
            endpoint = UAUtil.replaceURL(endpoint, settings.getEndPointUrl());
            log.info("更换endpointURL:{}", UAUtil.describeEndpoint(endpoint));
        }
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        // The application name is copied from the server's own description, while the URI,
        // certificate and key pair come from the local key store.
        opcUaClientConfigBuilder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));
        //ApplicationUri默认使用本地文件中保存的
        opcUaClientConfigBuilder.setApplicationUri(this.keyStoreLoader.getApplicationURI());
        //证书默认使用本地文件中保存的
        opcUaClientConfigBuilder.setCertificate(this.keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(this.keyStoreLoader.getClientKeyPair());
        opcUaClientConfigBuilder.setEndpoint(endpoint);
        //读超时10秒
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(10000));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(10000));

        // Converts seconds to milliseconds, for example 10 becomes 10000. The acknowledge timeout
        // set on the next line replaces the earlier 10000 ms value, so its effective value is also
        // connectionTimeout seconds.
        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(this.connectionTimeout * 1000));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(this.connectionTimeout * 1000));

        // When not configured, the value is node count integer-divided by batchSize, plus one. For
        // example, 2500 nodes with batchSize 1000 gives 2 + 1 = 3. This is never below the number
        // of batches. The result is stored in the field, so later connects reuse it.
        if(this.maxPendingPublishRequests <= 0){
            this.maxPendingPublishRequests = this.clientSetting.getReverseIndex().size() / this.batchSize + 1;
        }
        opcUaClientConfigBuilder.setMaxPendingPublishRequests(Unsigned.uint(this.maxPendingPublishRequests));

        // Username identity is used only when both the name and the password are non-null and
        // non-empty; otherwise the session is anonymous.
        if(settings.getProviderUserName() != null && settings.getProviderPassword() != null
                && !"".equals(settings.getProviderUserName()) && !"".equals(settings.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(settings.getProviderUserName(), settings.getProviderPassword()));
        }
        else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }
        OpcUaClientConfig config = opcUaClientConfigBuilder.build();
        this.opcUaClient = OpcUaClient.create(config);
        //try 捕获connect只断开client，不然会有资源泄漏
        try {
            // If the session cannot be opened, the client is told to disconnect without waiting,
            // the original exception is rethrown, and connected stays false.
            opcUaClient.connect().get();
        }catch (Exception e){
            opcUaClient.disconnect();
            throw e;
        }
        this.setConnected(true);
        log.info("与服务器{}新建连接成功", this.connectionKey);
    }

    /**
     * Starts subscription mode: it throws unless connected, drops any cached values, builds the
     * batches and subscriptions, then starts the per-device send timers. With no nodes configured,
     * it keeps the connection but creates no subscriptions and no timers.
     */
    public void readThroughSubscription() throws Exception {
        if (!this.isConnected()) {
            throw new IllegalStateException("opcua client not connected");
        }
        if(this.nodeValues != null){
            this.nodeValues.clear();
        }
        // The listener is created before the empty check, so it exists even when nothing is
        // subscribed.
        this.listener = new SubscriptionListenerImpl(this);

        if (clientSetting.getReverseIndex().isEmpty()){
            log.info("没有数据点，保持链接，key={}", settings.connectionKey());
            return;
        }

        // Copies the keys of the reverse index into a list to fix one order for batching.
        this.monitoredNodeIds = new LinkedList<>(clientSetting.getReverseIndex().keySet());

        //最后一批可能会不足batchSize
        Map<NodeId, Integer> node2BatchMap = new HashMap<>();
        // Example: with batchSize 500, the node at index 1234 maps to batch 1234 / 500 = 2.
        for(int i = 0; i < monitoredNodeIds.size(); i++){
            node2BatchMap.put(monitoredNodeIds.get(i), i / batchSize);
        }
        // A fresh storage replaces the one just cleared, sized by the new node-to-batch map.
        this.nodeValues = new NodeValueStorage(node2BatchMap, this.expiration);
        this.subscriptionIds = new LinkedList<>();

        // Subscriptions are created asynchronously and are not awaited, so the first timer runs
        // may find no cached values and skip sending.
        initialSubscription();
        startSubscriptionTask();
    }

    /**
     * Schedules one fixed-rate task per device on the shared executor. The start delay (offset *
     * 479) % 5000 ms staggers devices: the 1st starts at 479, the 2nd at 958, and the 11th wraps
     * to 5269 % 5000 = 269. The period is the device's interval in seconds times 1000. Each future
     * is kept in tasks so that disconnect can cancel it.
     */
    private void startSubscriptionTask() {
        int offset = 0;
        for (Device device : clientSetting.getDeviceList()) {
            offset++;
            log.info("id={},开始数据采集", device.getId());
            tasks.add(OpcDriverImpl.executorService.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    try {
                        // After disconnect, a run that is already queued returns here without
                        // touching the cleared cache.
                        if (!isConnected()) {
                            log.info("id={},未连接,停止数据采集", device.getId());
                            return;
                        }
                        List<Field> fields = new ArrayList<>();
                        Map<String, String> fieldType = new HashMap<>();
                        for (Tag tag : device.getDeviceConfig().getTags()) {
                            // A tag whose node id cannot be built is looked up under
                            // NodeId.NULL_VALUE. A tag with no cached value is skipped.
                            Object finalValue = nodeValues.get(tag.toNodeIdSafe().orElse(NodeId.NULL_VALUE));
                            if (null == finalValue) {
                                continue;
                            }
                            // Booleans are sent as 1 or 0, so they fall under the numeric field
                            // type below.
                            if (finalValue instanceof Boolean) {
                                if ((Boolean) finalValue) {
                                    finalValue = 1;
                                } else {
                                    finalValue = 0;
                                }
                            }
                            fields.add(new Field(tag, finalValue));
                            // Strings are typed STRING; every other value, the 1/0 of a converted
                            // boolean included, is typed FLOAT.
                            if (finalValue instanceof String) {
                                fieldType.put(tag.getId(), FieldType.STRING.getValue());
                            } else {
                                fieldType.put(tag.getId(), FieldType.FLOAT.getValue());
                            }
                        }
                        // When no tag of this device has a value, nothing is sent for this run.
                        if (fields.size() == 0) {
                            log.info("conn={}, id={}, 没有数据需要发送", connectionKey, device.getId());
                            return;
                        }
                        log.debug("id={}, defined={}, sending={}, nodeTotal={}", device.getId(), device.getDeviceConfig().getTags().size(), fields.size(), nodeValues.size());
                        // The point is stamped with the send time, not with the node's source
                        // timestamp.
                        Point point = new Point(device.getId(), fields, System.currentTimeMillis(), fieldType);
                        try {
                            app.WritePoints(point);
                            log.info("资产{}发送消息队列成功,数据点数={}", device.getId(), fields.size());
                            app.LogMQInfo(device.getId(), "发送成功:id:" + device.getId() + ",点数:" + fields.size());
                        } catch (Exception e) {
                            log.info("资产{}发送消息队列异常, msg={}", device.getId(), e.getMessage());
                        }
                    } catch (Exception e) {
                        log.warn("conn={},发数定时任务报错,msg={}", connectionKey, e.getMessage());
                    }

                }
            }, ( offset * 479L) % 5000, (long) (device.getDeviceConfig().getSettings().getInterval() * 1000L), TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Polling mode: one timer for the whole connection reads every node in the reverse index in a
     * single request, then sends one point per device. It throws if not connected.
     */
    void readValues() throws IllegalStateException {
        if (!this.isConnected()) {
            throw new IllegalStateException("opcua client not connected");
        }
        // This list fixes the request order, and the response is read back by index, so
        // dataValues[i] belongs to nodeIds[i].
        List<NodeId> nodeIds = new ArrayList<>(this.clientSetting.getReverseIndex().keySet());

        Map<String, Device> id2Device = new HashMap<>();
        for(Device device : this.clientSetting.getDeviceList()){
            id2Device.put(device.getId(), device);
        }
        log.info("conn={}定时任务启动,时间间隔{}", this.connectionKey, this.settings.getInterval());

        Runnable directTask = new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) return;
                List<DataValue> dataValues = new ArrayList<>();
               try {
                   // Uses maxAge 0 with source timestamps. Any read failure is treated as a lost
                   // connection: cleanUp disconnects and cancels every task, this one included.
                   dataValues = opcUaClient.readValues(0D, TimestampsToReturn.Source, nodeIds).get();
               } catch (Exception e) {
                   log.error("conn={}读取异常:{}", connectionKey, e.getMessage());
                   log.error("conn={}链接断开", connectionKey);
                   cleanUp();
                   return;
               }

                // Maps device id to a map of tag id to value, pre-filled with an empty map for
                // each device.
                Map<String, Map<String, Object>> mfs = new HashMap<>();
                for(Device device : clientSetting.getDeviceList()){
                    mfs.put(device.getId(), new HashMap<>());
                }
                for (int i = 0; i<dataValues.size(); i++) {
                    Object finalValue = dataValues.get(i).getValue().getValue();
                    if(null != finalValue) {
                        // Converts Milo types where TypeConvert supports them, then turns booleans
                        // into 1 or 0. Null values are skipped entirely.
                        if(TypeConvert.isConvertible(finalValue)) {
                            finalValue = TypeConvert.fromMiloType2JavaType(finalValue);
                        }
                        if(finalValue instanceof Boolean) {
                            if ((boolean) finalValue) {
                                finalValue = 1;
                            } else {
                                finalValue = 0;
                            }
                        }
                        // One node can feed several tags across several devices through the
                        // reverse index; each of them receives the same value.
                        Map<String, List<String>> tags2Send = clientSetting.getReverseIndex().get(nodeIds.get(i));
                        if(tags2Send != null){
                            for(String id : tags2Send.keySet()){
                                for( String tagId: tags2Send.get(id)) {
                                    mfs.get(id).put(tagId, finalValue);
                                }
                            }
                        }
                    }
                }
                // Unlike subscription mode, every device gets a WritePoints call on every run,
                // even when its field list is empty.
                for(String id : id2Device.keySet()){
                    Device device = id2Device.get(id);
                    log.debug("id={}, defined={}, sending={}", device.getId(), device.getDeviceConfig().getTags().size(), mfs.get(id).size());
                    try {
                        List<Field> fields = new ArrayList<>();
                        Map<String, String> fieldType = new HashMap<>();
                        for (Tag tag : device.getDeviceConfig().getTags()) {
                            Object value = mfs.get(id).get(tag.getId());
                            if (value != null) {
                                fields.add(new Field(tag, value));
                                fieldType.put(tag.getId(), (value instanceof String ? FieldType.STRING : FieldType.FLOAT).getValue());
                            }
                        }
                        app.WritePoints(new Point(device.getId(), fields, System.currentTimeMillis(), fieldType));
                        app.LogMQInfo(device.getUid(), "统一读取并发送消息队列成功:uid:" + device.getUid() + ",files:" + mfs.get(id));
                        log.info("统一读取并发送消息队列成功:uid={},modelId={},deviceId={},mf={}", device.getId(), device.getDeviceConfig().getSettings().getModel(), device.getId(), mfs.get(id).size());

                    } catch (Exception e) {
                        app.LogMQError(device.getId(), "发送消息队列异常:" + e.getMessage());
                        log.error(device.getId() + "发送消息队列异常:" + e.getMessage());
                    }
                }
            }
        };
        // The first run starts after 1000 ms, then repeats every settings interval seconds times
        // 1000.
        tasks.add(OpcDriverImpl.executorService.scheduleAtFixedRate(directTask, 1000, (long) (this.settings.getInterval()*1000), TimeUnit.MILLISECONDS));
    }

    /**
     * Writes all operations of the command in one request. If any point fails, it throws with the
     * input count, the failure count and the first failure's detail.
     */
    public void writeValue(Command command) throws Exception {
        List<?> results = this.writeUaPoints(command.getOps().stream().collect(Collectors.toList()), "指令写入");
        if(results.size() > 0){
            throw new Exception(String.format("[%s失败],输入=%d,失败=%d,msg=%s", "指令写入", command.getOps().size(), results.size(), results.get(0)));
        }
    }

    /**
     * Writes a single tag and throws with that tag's failure detail if the server rejects it.
     */
    public void writeTag(Tag tag) throws Exception {
        List<?> results = this.writeUaPoints(Collections.singletonList(tag),"数据点写入");
        if(results.size() > 0){
            throw new Exception(String.format("[%s失败]%s","数据点写入", results.get(0)));
        }
    }

    /**
     * Builds parallel node and value lists in input order, writes them in one blocking call, and
     * reads the status codes back by the same index. It returns one message per failed point, so
     * an empty list means every write was good.
     */
    private List<String> writeUaPoints(List<UaPoint> points, String logHeader) throws Exception {
        List<NodeId> nodeIds = new ArrayList<>();
        List<DataValue> values = new ArrayList<>();
        points.forEach(point -> {
            nodeIds.add(point.toNodeId());
            // valueOnly sends the value without status or timestamps.
            values.add(DataValue.valueOnly(point.toVariant()));
        });
        // Needs a connected client, because opcUaClient is null before connect and after cleanUp.
        List<StatusCode> statusCodes = this.opcUaClient.writeValues(nodeIds, values).get();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            UaPoint point = points.get(i);
            if (statusCodes.get(i).isGood()) {
                log.info("{}执行成功[{}/{}]: point={}, code={}", logHeader, i + 1, points.size(), point.pointString(), statusCodes.get(i).getValue());
            } else {
                Variant v = point.toVariant();
                messages.add(String.format("[code:%s,point=%s,value=%s]", statusCodes.get(i).toString(), point.pointString(), v.getValue()));
                log.info("{}执行失败[{}/{}]:状态码={}, point={}, 值={}", logHeader, i + 1, points.size(), statusCodes.get(i).toString(), point.pointString(), v.getValue());
            }
        }
        return messages;
    }

    /**
     * Builds one Reporting-mode request per node for its Value attribute. Each request has the
     * sampling interval in ms, a queue of 10 that discards the oldest entry, and a fresh client
     * handle.
     */
    private List<MonitoredItemCreateRequest> nodes2requests(Iterable<NodeId> nodes){
        List<MonitoredItemCreateRequest> requests = new ArrayList<>();
        for(NodeId node : nodes){
            ReadValueId readValueId = new ReadValueId(
                    node,
                    AttributeId.Value.uid(),
                    null,
                    null);
            UInteger clientHandle = Unsigned.uint(clientHandles.getAndIncrement());
            MonitoringParameters parameters = new MonitoringParameters(
                    clientHandle,
                    this.samplingInterval * 1000,    /* sampling interval */
                    null,       /* filter, null means use default */
                    Unsigned.uint(10),   /* queue size */
                    true        /* discard oldest */
            );

            MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(
                    readValueId, MonitoringMode.Reporting, parameters);
            requests.add(request);
        }
        return requests;
    }

    /**
     * The server may revise the requested interval; the revised publishing interval, lifetime
     * count and keep-alive count are logged when the subscription arrives.
     */
    private CompletableFuture<UaSubscription> newSubscriptionFuture(){
        return this.opcUaClient.getSubscriptionManager().createSubscription(this.publishInterval * 1000).thenApply(s -> {
            log.info("conn={},创建了新订阅:subscription[id={},RevisedPublishingInterval={},RevisedLifetimeCount={},RevisedMaxKeepAliveCount={}]",
                    this.connectionKey, s.getSubscriptionId(), s.getRevisedPublishingInterval(), s.getRevisedLifetimeCount(), s.getRevisedMaxKeepAliveCount(), s.getRevisedLifetimeCount());
            return s;
        });
    }

    /**
     * Clears all subscriptions, registers the listener, then starts one asynchronous subscription
     * per batch. For example, 2500 nodes with batchSize 1000 gives batches 0, 1 and 2 with 1000,
     * 1000 and 500 requests.
     */
    private void initialSubscription(){
        this.opcUaClient.getSubscriptionManager().clearSubscriptions();
        this.subscriptionIds.clear();

        List<MonitoredItemCreateRequest> requests = this.nodes2requests(this.monitoredNodeIds);
        this.opcUaClient.getSubscriptionManager().addSubscriptionListener(this.listener);

        for(int batchIndex = 0; batchIndex * this.batchSize < requests.size(); batchIndex++ ) {
            //首先把订阅id置零，表明当前订阅不可用
            this.subscriptionIds.add(UInteger.valueOf(0));
            List<MonitoredItemCreateRequest> subRequests = requests.subList(batchIndex * this.batchSize, Math.min((batchIndex+1) * this.batchSize, requests.size()));
            this.subscribeFuture(batchIndex, subRequests, this.newSubscriptionFuture());
        }
    }

    /**
     * Finds the nodes of batch idx that have no monitored item in the given subscription and
     * subscribes only those into that same subscription. An index beyond the known batches is
     * ignored.
     */
    private void updateMonitoredItems(int idx, UaSubscription subscription ){

        if (idx >= this.subscriptionIds.size()) {
            return;
        }
        List<NodeId> allNodes = this.monitoredNodeIds.subList(this.batchSize * idx, Math.min(this.batchSize*(idx+1), this.monitoredNodeIds.size()));
        List<UaMonitoredItem> subscribedItems = subscription.getMonitoredItems();

        // Nodes are matched by NodeId alone, so an existing item counts as present whatever its
        // status.
        List<NodeId> needSubscribe = allNodes.stream().filter(nodeId -> {
            for(UaMonitoredItem item : subscribedItems){
                if(item.getReadValueId().getNodeId().equals(nodeId)){
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());

        if(needSubscribe.size() > 0){
            log.info("conn={}, batch={}, subId={}, 需重订阅点数={}", this.connectionKey, idx, subscription.getSubscriptionId(), needSubscribe.size());
            // Wraps the existing subscription in a completed future so that subscribeFuture adds
            // items to it instead of creating a new subscription.
            this.subscribeFuture(idx, this.nodes2requests(needSubscribe), CompletableFuture.completedFuture(subscription));
        }
        else{
            log.info("conn={}, batch={}, subId={}, 无需重订阅", this.connectionKey, idx, subscription.getSubscriptionId());
        }
    }

    /**
     * Once the subscription future completes, records its id in slot batchIndex, creates the
     * monitored items without timestamps, and routes every created item's values to
     * onSubscriptionValue. It then logs the good count against the requested count. If
     * subscription creation fails, the slot keeps its old value, 0 for a new batch, which
     * checkSubscription skips.
     */
    private CompletableFuture<Void> subscribeFuture(int batchIndex, List<MonitoredItemCreateRequest> requests,  CompletableFuture<UaSubscription> cfs){

        UaSubscription.ItemCreationCallback onItemCreated = (item, id) -> item.setValueConsumer(this::onSubscriptionValue);
        // Only carries batchIndex into the logging stage.
        CompletableFuture<Integer> cfIdx = CompletableFuture.completedFuture(batchIndex);
        //创建监控项
        CompletableFuture<List<UaMonitoredItem>> cfItems = cfs.thenCompose(s -> {
            log.info("conn={}, batch={}, subscription.id={}", this.connectionKey, batchIndex, s.getSubscriptionId());
            this.subscriptionIds.set(batchIndex, s.getSubscriptionId());
            return s.createMonitoredItems(
                    TimestampsToReturn.Neither,
                    requests,
                    onItemCreated
            );
        });
        //打印订阅结果
        return cfItems.thenAcceptBoth(cfIdx, (items, index) -> {
            int subCount = 0;
            for (UaMonitoredItem item : items) {
                if (item.getStatusCode().isGood()) {
                    log.debug("node={},订阅成功", item.getReadValueId().getNodeId());
                    subCount++;
                } else {
                    log.warn("订阅失败:node={},status={}", item.getReadValueId().getNodeId(), item.getStatusCode());
                }
            }
            log.info("conn={}, batch={}, 预期订阅点数={}, 实际订阅点数={}", this.connectionKey, index, items.size(), subCount);
        });
    }

    /**
     * Repairs subscriptions batch by batch: a slot of 0 is skipped, an id unknown to the manager
     * gets a new subscription, and a known one has its missing nodes resubscribed. It then logs
     * when the local and manager counts differ. It needs readThroughSubscription to have run
     * first.
     */
    public void checkSubscription(){
        // Takes a snapshot of the manager's current subscriptions for the lookups below.
        List<UaSubscription> subs = this.opcUaClient.getSubscriptionManager().getSubscriptions().stream().collect(Collectors.toList());

        for(int i = 0; i < this.subscriptionIds.size(); i++){
            UInteger subId = this.subscriptionIds.get(i);
            //为0，说明新订阅正在创建，跳过检测
            if(subId.intValue() == 0){
                continue;
            }
            UaSubscription subscription = subs.stream().filter(sub -> sub.getSubscriptionId().equals(subId)).findFirst().orElse(null);
            if(subscription == null){
                log.error("订阅检查: conn={},batch={},subscriptionId={}不存在,尝试替换", connectionKey, i, subId);
                this.replaceFuture(i, subId);
            }
            else{
                this.updateMonitoredItems(i, subscription);
            }
        }

        if(this.subscriptionIds.size() != this.opcUaClient.getSubscriptionManager().getSubscriptions().size()){
            log.error("订阅检查: conn={},已知订阅数量与实际不一致,sid list={}, from manager={}", connectionKey,
                    Arrays.toString(this.subscriptionIds.toArray()),
                    Arrays.toString(this.opcUaClient.getSubscriptionManager().getSubscriptions().stream().map(s -> s.getSubscriptionId()).collect(Collectors.toList()).toArray()));
        }
    }

    /**
     * Called for each value notification. A bad status removes the cached value, so the send timer
     * stops reporting it. A null value leaves the previous cache entry in place. Any other value
     * is converted and stored. Exceptions are logged and not passed back to the client.
     */
    private void onSubscriptionValue(UaMonitoredItem item, DataValue value) {
        NodeId nodeId = Optional.ofNullable(item.getReadValueId()).map(ReadValueId::getNodeId).orElse(null);
        if(nodeId == null){
            return;
        }
        try {
            if (!value.getStatusCode().isGood()) {

                log.warn("conn={}点位[{}]读到了脏数据[{}]", connectionKey, nodeId, value);
                this.nodeValues.remove(nodeId);
                return;
            }
            Object receivedValue = Optional.of(value.getValue()).orElse(Variant.NULL_VALUE).getValue();
            if (null == receivedValue) {
                log.warn("conn={}点位[{}]读到了空数据", connectionKey, nodeId);
                return;
            }
            Object finalValue = TypeConvert.fromMiloType2JavaType(receivedValue);
            //记录到内存中
            this.nodeValues.put(nodeId, finalValue);
        }
        catch (Exception e){
            log.error("conn={}, 订阅结果解析错误, msg={}, node.data={}, node.status={}, value.data={}, value.status={}", connectionKey,
                    e.getMessage(), item.getReadValueId(), item.getStatusCode(), value.getValue(), value.getStatusCode());
        }
    }

    /**
     * An id not tracked in any batch is deleted from the manager. A tracked id gets a new
     * subscription in its slot.
     */
    public void replaceSubscription(UInteger oldSid){
        int index = this.subscriptionIds.indexOf(oldSid);
        if(index == -1){
            log.warn("conn={}, 删除未知旧订阅, sid={}", this.connectionKey, oldSid);
            this.opcUaClient.getSubscriptionManager().deleteSubscription(oldSid);
            return;
        }
        this.replaceFuture(index, oldSid);
    }

    /**
     * Creates a new subscription, stores its id in the same batch slot, then fills it through
     * updateMonitoredItems. The new subscription starts empty, so every node of the batch is
     * requested. The old subscription is not deleted here.
     */
    private CompletableFuture<Void> replaceFuture(int index, UInteger oldSid){
        return this.newSubscriptionFuture().thenAccept(s -> {
            log.warn("conn={}, batch={}, 将订阅[{}]替换为订阅[{}]", this.connectionKey, index, oldSid, s.getSubscriptionId());
            this.subscriptionIds.set(index, s.getSubscriptionId());
            this.updateMonitoredItems(index, s);
        });
    }

    /**
     * Maps the subscription to its batch index and reports the keep-alive for that batch to the
     * storage. An id not in the list gives -1, which is passed on unchanged.
     */
    public void extendWhenKeepAlive(UaSubscription subscription){
        int batch = this.subscriptionIds.indexOf(subscription.getSubscriptionId());
        log.debug("onKeepAlive: conn={}, subscription.id={}, batch={}, #items={}", this.connectionKey, subscription.getSubscriptionId(), batch, subscription.getMonitoredItems().size());
        this.nodeValues.onKeepAlive(batch);
    }

    /**
     * Needs both a client and a non-null subscription id list.
     */
    public void clearSubscriptions(){
        this.opcUaClient.getSubscriptionManager().clearSubscriptions();
        this.subscriptionIds.clear();
    }

    /**
     * Order matters here. connected is cleared first so that queued runs return early. Tasks are
     * then cancelled without interrupting, the cache, node list and subscriptions are released,
     * and finally it blocks on the client disconnect. A disconnect failure is logged, not thrown.
     */
    void disconnect(){
        this.setConnected(false);
        this.tasks.forEach(task -> task.cancel(false));
        this.tasks.clear();
        if(this.nodeValues != null) {
            this.nodeValues.onShutdown();
            this.nodeValues = null;
        }
        if (this.monitoredNodeIds != null){
            this.monitoredNodeIds.clear();
            this.monitoredNodeIds = null;
        }

        if(this.subscriptionIds != null){
            this.clearSubscriptions();
            this.subscriptionIds = null;
        }
        try {
            this.opcUaClient.disconnect().get();
            log.info("conn={}, 断开连接成功", this.connectionKey);
        }
        catch (Exception e){
            log.error("failed to disconnect, msg={}, conn={}", e.getMessage(), this.connectionKey);
        }
    }

    /**
     * Acts only while connected, so a repeated call, such as one from a failing poll after a
     * disconnect, does nothing. It drops the client reference so that the next connect builds a
     * fresh one.
     */
    public void cleanUp(){
        if(this.isConnected()){
            this.disconnect();
            this.opcUaClient = null;
        }
    }

    /**
     * Polled by every scheduled task before it does any work.
     */
    public boolean isConnected() {
        return connected;
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
    }

}
