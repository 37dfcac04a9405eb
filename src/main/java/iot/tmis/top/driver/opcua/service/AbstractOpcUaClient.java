/*
 * Shared helpers for OPC UA client implementations built on Eclipse Milo. The class keeps no
 * state, so every input comes through parameters. getEndpoint picks the server endpoint that
 * matches a device's Settings. buildConfig needs an endpoint such as that one and combines it with
 * the driver properties and the key store's URI, certificate and key pair into a client config
 * builder. createNodeId turns a tag's prefix, namespace, id type and identifier into a Milo
 * NodeId.
 */
package iot.tmis.top.driver.opcua.service;

import iot.tmis.top.driver.opcua.configuration.OpcuaDriverProperties;
import iot.tmis.top.driver.opcua.models.Settings;
import iot.tmis.top.services.KeyStoreLoader;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.springframework.util.StringUtils;

public abstract class AbstractOpcUaClient implements OpcUaClient{

    /**
     * Queries the configured URL for the server's endpoints and returns the first one whose
     * security mode and policy URI both equal the configured ones. It throws IllegalStateException
     * when the list is empty or nothing matches, so a wrong mode or policy fails here rather than
     * at connect time.
     */
    protected EndpointDescription getEndpoint(Settings settings, boolean isReplaceUrl){
        // 从远端获取 OPC UA 服务器支持的端点列表
        List<EndpointDescription> endpoints = OpcuaUtils.getEndpoints(settings.getEndPointUrl());
        if (endpoints.isEmpty()) {
            throw new IllegalStateException("未查询到 OpcUa 服务列表");
        }

        MessageSecurityMode messageSecurityMode = OpcuaUtils.getMessageSecurityMode(settings.getSecurityMode());
        SecurityPolicy securityPolicy = OpcuaUtils.getSecurityPolicy(settings.getSecurityPolicy());

        Optional<EndpointDescription> endpointOpt = endpoints.stream()
                .filter(e -> e.getSecurityMode().equals(messageSecurityMode))
                .filter(e -> e.getSecurityPolicyUri().equals(securityPolicy.getUri()))
                .findFirst();

        if (!endpointOpt.isPresent()) {
            throw new IllegalStateException("未找到匹配的 OpcUa 服务器: " + settings.getEndPointUrl());
        }

        EndpointDescription endpoint = endpointOpt.get();
        // A copy is built only when replacement is enabled and the advertised URL differs from the
        // configured one, ignoring case. The copy keeps every other field and uses the configured
        // URL, so the client connects to the address it was given rather than the one the server
        // advertises.
        if (!endpoint.getEndpointUrl().equalsIgnoreCase(settings.getEndPointUrl()) && isReplaceUrl) {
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
     * Returns the builder without calling build, so callers can add further options first. The
     * endpoint must carry server application info, because its application name is copied as the
     * client's application name.
     */
    protected OpcUaClientConfigBuilder buildConfig(KeyStoreLoader keyStoreLoader, OpcuaDriverProperties properties, EndpointDescription endpoint, Settings settings){
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        opcUaClientConfigBuilder.setEndpoint(endpoint);
        opcUaClientConfigBuilder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));

        opcUaClientConfigBuilder.setApplicationUri(keyStoreLoader.getApplicationURI());
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());
        // Each Duration is converted to milliseconds as an unsigned 32-bit value, so the 30s
        // default becomes 30000. A negative duration cannot be represented.
        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(properties.getConnectionTimeout().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveInterval(Unsigned.uint(properties.getKeepalive().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveTimeout(Unsigned.uint(properties.getKeepaliveTimeout().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveFailuresAllowed(Unsigned.uint(3)); // 设定 keepalive 失败次数限制为3次
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));
        opcUaClientConfigBuilder.setMaxPendingPublishRequests(Unsigned.uint(properties.getMaxPendingPublishRequests()));

        // If the user name or the password lacks text, no identity provider is set and the
        // builder's default stays in place.
        if (StringUtils.hasText(settings.getProviderUserName()) && StringUtils.hasText(settings.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(settings.getProviderUserName().trim(), settings.getProviderPassword().trim()));
        }
        return opcUaClientConfigBuilder;
    }

    /**
     * Builds the id as prefix plus identifier. With no idType the result is a string NodeId:
     * prefix "Line1.", namespace 2 and identifier "Temp" give ns=2;s=Line1.Temp. Any other type is
     * formatted and parsed: type "i" with an empty prefix and identifier "1001" gives ns=2;i=1001.
     * A type of "S" also takes the string path, because the check ignores case.
     */
    protected NodeId createNodeId(String prefix, int namespaceIndex, String idType, String identifier) {
        // 组装完整的 id
        String id = prefix + identifier;

        // 如果 idType 不为空，则使用提供的 idType；否则使用默认值 "s" (字符串类型标识符)
        String type = StringUtils.hasText(idType) ? idType : "s";
        // 如果是字符串类型
        if (type.equalsIgnoreCase("s")) {
            return new NodeId(namespaceIndex, id); // 创建字符串类型 NodeId
        }

        // 格式化为可解析的 NodeId 字符串格式（例如 "ns=2;i=1001"）
        String nodeIdStr = String.format("ns=%d;%s=%s", namespaceIndex, type, id);
        // A parse failure is rethrown as IllegalArgumentException carrying the formatted string,
        // so the bad tag address appears in the error.
        try {
            // 尝试解析并返回创建的 NodeId
            return NodeId.parse(nodeIdStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("Parse NodeId: " + nodeIdStr, e);
        }
    }
}
