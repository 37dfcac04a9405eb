/*
 * Holds client tuning values that Spring Boot binds from properties under the client prefix,
 * keeping the field initialisers when a key is absent; the plain getters and setters are what the
 * binder uses. toString prints every field, which makes it usable for logging the effective
 * settings.
 */
package iot.tmis.top.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "client")
public class ClientConfig {

    /**
     * These defaults are what a caller gets whenever the class is created with new rather than
     * injected, as the controller does for its temporary browse connections, so values set in
     * properties do not reach those connections.
     */
    private int batchSize = 100; // 数据点分批大小
    private double publishInterval = 1.0; // 数据点订阅间隔
    private double samplingInterval = 1.0; // 取样间隔
    private int maxPendingPublishRequests = 10; // 客户端最大挂起请求数
    private int connectionTimeout = 15; // opc连接超时时间
    private String readMode = "subscribe"; // 读取数据模式
    /**
     * Stored as text rather than a boolean, although its label asks whether to reconnect; its
     * reading is left to the code that consumes it.
     */
    private String autoReconnect = "2m"; // 是否自动连接断开连接
    /**
     * The accessor is getReplaceURL rather than isReplaceURL; the Spring binder accepts either
     * prefix for a boolean property.
     */
    private boolean replaceURL = false; // 替换ClientURL;
    private long expiration = 60;
    private int poolSize = 0;
    private long checkInterval = 30;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public double getPublishInterval() {
        return publishInterval;
    }

    public void setPublishInterval(double publishInterval) {
        this.publishInterval = publishInterval;
    }

    public double getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(double samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public int getMaxPendingPublishRequests() {
        return maxPendingPublishRequests;
    }

    public void setMaxPendingPublishRequests(int maxPendingPublishRequests) {
        this.maxPendingPublishRequests = maxPendingPublishRequests;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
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

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public String getAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(String autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    @Override
    public String toString() {
        return "ClientConfig [autoReconnect=" + autoReconnect + ", batchSize=" + batchSize + ", checkInterval="
                + checkInterval + ", connectionTimeout=" + connectionTimeout + ", expiration=" + expiration
                + ", maxPendingPublishRequests=" + maxPendingPublishRequests + ", poolSize=" + poolSize
                + ", publishInterval=" + publishInterval + ", readMode=" + readMode + ", replaceURL=" + replaceURL
                + ", samplingInterval=" + samplingInterval + "]";
    }

}
