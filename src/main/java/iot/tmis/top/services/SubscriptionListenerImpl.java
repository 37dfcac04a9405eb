/*
 * Handles the OPC UA subscription manager callbacks for one client connection, and every log line
 * carries the connection key from the shared UaClientService. Publish failures, status changes and
 * data loss are only logged. A failed subscription transfer asks the service to replace that
 * subscription. Each keep-alive is passed on to the service through extendWhenKeepAlive.
 */
package iot.tmis.top.services;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionListenerImpl implements UaSubscriptionManager.SubscriptionListener {
    private static final Logger log = LoggerFactory.getLogger(SubscriptionListenerImpl.class);
    /**
     * Supplies the connection key for every log line, and is the target of the replace and
     * keep-alive calls.
     */
    private final UaClientService uaClientService;

    public SubscriptionListenerImpl(UaClientService uaClientService) {
        this.uaClientService = uaClientService;
    }

    @Override
    public void onPublishFailure(UaException exception) {
        // Compares the raw numeric status value with the StatusCodes constants. The first branch
        // that matches wins, so one failure is logged once under one label.
        if (exception.getStatusCode().getValue() == StatusCodes.Bad_TooManyPublishRequests) {
            log.warn("conn={}, onPublishFailure:Bad_TooManyPublishRequests, msg:{}", uaClientService.getConnectionKey(), exception.getMessage());
        } else if (exception.getStatusCode().getValue() == StatusCodes.Bad_Timeout) {
            log.warn("conn={}, onPublishFailure:Bad_Timeout, msg:{}", uaClientService.getConnectionKey(), exception.getMessage());
        } else if (exception.getStatusCode().getValue() == StatusCodes.Bad_ConnectionClosed || exception.getMessage().contains("connection closed")) {
            log.warn("conn={}, onPublishFailure:Bad_ConnectionClosed, msg:{}", uaClientService.getConnectionKey(), exception.getMessage());
        } else {
            // The fallback prints the numeric status value, because no readable label is chosen
            // for it.
            log.warn("conn={}, onPublishFailure:{}, msg:{}", uaClientService.getConnectionKey(), exception.getStatusCode().getValue(), exception.getMessage());
        }
    }

    @Override
    public void onStatusChanged(UaSubscription subscription, StatusCode status) {
        log.error("conn={}, 状态改变, statusCode={}, subscription.id={}", uaClientService.getConnectionKey(), status, subscription.getSubscriptionId());
    }

    @Override
    public void onSubscriptionTransferFailed(UaSubscription subscription, StatusCode statusCode) {
        log.error("conn={}, 订阅转移失败,需要重新创建订阅 statusCode={}, subscription.Id={}", uaClientService.getConnectionKey(), statusCode, subscription.getSubscriptionId());
        // Passes the id of the subscription that could not be transferred, so the service can
        // build a new subscription in its place.
        uaClientService.replaceSubscription(subscription.getSubscriptionId());
    }

    @Override
    public void onNotificationDataLost(UaSubscription subscription) {
        log.error("conn={}, 数据丢失, subscription.Id={}", uaClientService.getConnectionKey(), subscription.getSubscriptionId());
    }

    @Override
    public void onKeepAlive(UaSubscription subscription, DateTime publishTime) {
        log.debug("conn={}, 接收到keep-alive消息,说明数据没有发生变化,因此服务器没有发送通知给客户端, publishTime={}, subscription={}",
                uaClientService.getConnectionKey(), publishTime.getJavaDate(), subscription.getSubscriptionId());
        // Runs on every keep-alive, even when no data changed, so whatever the service ties to
        // this subscription is refreshed.
        uaClientService.extendWhenKeepAlive(subscription);
    }

    private void disconnect() {
        // Cleans up only while the service still reports a connection, so a repeat call does
        // nothing once it is disconnected.
        if (uaClientService.isConnected()) {
            log.error("SubscriptionListener主动断开连接{}", uaClientService.getConnectionKey());
            uaClientService.cleanUp();
        }
    }
}
