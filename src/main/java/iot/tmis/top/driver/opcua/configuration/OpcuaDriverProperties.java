/*
 * Holds driver-wide tuning values that Spring Boot binds from keys under the opcua prefix, for
 * example opcua.request-timeout=10s. The field initialisers act as defaults when a key is absent.
 * AbstractOpcUaClient.buildConfig reads the connection, request and keep-alive durations and the
 * pending-publish limit. It converts each Duration to whole milliseconds and passes it to the Milo
 * client as an unsigned integer.
 */
package iot.tmis.top.driver.opcua.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "opcua")
public class OpcuaDriverProperties {
    /**
     * Defaults to 100 when opcua.batch-size is not set.
     */
    private int batchSize = 100;

    /**
     * 更新订阅数据的时间间隔(默认1s)
     */
    private Duration publishInterval = Duration.ofSeconds(1);
    /**
     * 采集频率
     */
    private Duration samplingInterval = Duration.ofSeconds(1);

    /**
     * 最大待处理的发布请求数
     */
    private int maxPendingPublishRequests = 10;

    /**
     * Passed to the Milo client as the connect timeout in milliseconds, so the 30s default becomes
     * 30000. The value must be non-negative and must fit an unsigned 32-bit count.
     */
    private Duration connectionTimeout = Duration.ofSeconds(30);

    /**
     * buildConfig uses this value as both the request timeout and the acknowledge timeout, so
     * changing it moves both at once.
     */
    private Duration requestTimeout = Duration.ofSeconds(30);

    /**
     * 读取模式，默认 subscribe：订阅模式
     */
    private String readMode = "subscribe";

    /**
     * Becomes the keep-alive interval in milliseconds. Together with keepaliveTimeout and the
     * fixed limit of three allowed failures in buildConfig, it sets how quickly a dead session is
     * noticed.
     */
    private Duration keepalive = Duration.ofSeconds(5);

    /**
     * The number of milliseconds the client waits for each keep-alive reply before counting a
     * failure.
     */
    private Duration keepaliveTimeout = Duration.ofSeconds(5);

    /**
     * 断开重连的间隔
     */
    private Duration reconnectInterval = Duration.ofSeconds(15);

    /**
     * When true, getEndpoint replaces the URL the server advertises with the configured one, but
     * only if the two differ when case is ignored. getReplaceURL and isReplaceURL both read this
     * same field.
     */
    private boolean replaceURL = false;

    /**
     * 数据过期时间
     */
    private Duration expiration = Duration.ofMinutes(1);

    /**
     * 线程池核心线程数
     */
    private int corePoolSize = 0;

    /**
     * 线程池最大线程数
     */
    private int maxPoolSize = 0;

    /**
     * 每个订阅的tag最大数量
     */
    private int tagCountPerSubscription = 1000;

    /**
     * 是否启用遥测数据
     */
    private boolean enableTelemetry = false;


    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Duration getPublishInterval() {
        return publishInterval;
    }

    public void setPublishInterval(Duration publishInterval) {
        this.publishInterval = publishInterval;
    }

    public Duration getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(Duration samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public int getMaxPendingPublishRequests() {
        return maxPendingPublishRequests;
    }

    public void setMaxPendingPublishRequests(int maxPendingPublishRequests) {
        this.maxPendingPublishRequests = maxPendingPublishRequests;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(Duration requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getReadMode() {
        return readMode;
    }

    public void setReadMode(String readMode) {
        this.readMode = readMode;
    }

    public boolean getReplaceURL() {
        return replaceURL;
    }

    public void setReplaceURL(boolean replaceURL) {
        this.replaceURL = replaceURL;
    }

    public Duration getExpiration() {
        return expiration;
    }

    public void setExpiration(Duration expiration) {
        this.expiration = expiration;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public Duration getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(Duration reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public boolean isReplaceURL() {
        return replaceURL;
    }

    public Duration getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(Duration keepalive) {
        this.keepalive = keepalive;
    }

    public Duration getKeepaliveTimeout() {
        return keepaliveTimeout;
    }

    public void setKeepaliveTimeout(Duration keepaliveTimeout) {
        this.keepaliveTimeout = keepaliveTimeout;
    }

    public int getTagCountPerSubscription() {
        return tagCountPerSubscription;
    }

    public void setTagCountPerSubscription(int tagCountPerSubscription) {
        this.tagCountPerSubscription = tagCountPerSubscription;
    }

    public boolean isEnableTelemetry() {
        return enableTelemetry;
    }

    public void setEnableTelemetry(boolean enableTelemetry) {
        this.enableTelemetry = enableTelemetry;
    }

    @Override
    public String toString() {
        // tagCountPerSubscription is printed under the label tagCountPerClient, so search logs for
        // that key.
        return "OpcuaDriverProperties{" +
                "batchSize=" + batchSize +
                ", publishInterval=" + publishInterval +
                ", samplingInterval=" + samplingInterval +
                ", maxPendingPublishRequests=" + maxPendingPublishRequests +
                ", connectionTimeout=" + connectionTimeout +
                ", requestTimeout=" + requestTimeout +
                ", readMode='" + readMode + '\'' +
                ", keepalive=" + keepalive +
                ", keepaliveTimeout=" + keepaliveTimeout +
                ", reconnectInterval=" + reconnectInterval +
                ", replaceURL=" + replaceURL +
                ", expiration=" + expiration +
                ", corePoolSize=" + corePoolSize +
                ", maxPoolSize=" + maxPoolSize +
                ", tagCountPerClient=" + tagCountPerSubscription +
                ", enableTelemetry=" + enableTelemetry +
                '}';
    }
}
