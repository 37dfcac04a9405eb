/*
 * Static helpers for the driver. They discover endpoints with a 15 second limit, map configuration
 * text to OPC UA security mode and policy enums ignoring case, build the key that decides client
 * sharing, and parse command values into typed Variant objects by data type name.
 */
package iot.tmis.top.driver.opcua.service;

import iot.tmis.top.driver.opcua.models.Config;
import iot.tmis.top.driver.opcua.models.Settings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

/**
 * OPCUA工具类.
 *
 */
public class OpcuaUtils {

    /**
     * 查询OpcUa服务器的endpoints列表.
     * 连接超时等异常时, 会抛出
     *
     * @param endpointUrl Endpoint Url
     * @return endpoints列表
     */
    public static List<EndpointDescription> getEndpoints(String endpointUrl) {

        List<EndpointDescription> endpoints;

        try {
            // Discovery 查询服务.
            CompletableFuture<List<EndpointDescription>> future = DiscoveryClient.getEndpoints(endpointUrl);
            // A timeout, an interruption or a discovery failure is wrapped in
            // IllegalStateException that carries the url, and a null result becomes an empty list.
            endpoints = future.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("DiscoveryClient获取 OpcUa 服务器列表出错: " + endpointUrl, e);
        }
        return endpoints == null ? Collections.emptyList() : endpoints;
    }

    /**
     * 获取安全模式.
     *
     * @param mode Sign&Encrypt,  Sign,  SignAndEncrypt, None
     * @return {@link MessageSecurityMode}
     */
    public static MessageSecurityMode getMessageSecurityMode(String mode) {
        // The text is matched against enum constant names ignoring case, so "signandencrypt" gives
        // SignAndEncrypt. A null mode matches nothing and ends in IllegalArgumentException.
        for (MessageSecurityMode value : MessageSecurityMode.values()) {
            if (value.name().equalsIgnoreCase(mode)) {
                return value;
            }
        }
        // 特殊情况下处理
        if ("Sign&Encrypt".equalsIgnoreCase(mode)) {
            return MessageSecurityMode.SignAndEncrypt;
        }
        throw new IllegalArgumentException("未知的安全模式: " + mode);
    }

    /**
     * 获取安全策略
     *
     * @param policy None, Basic128Rsa15, Basic256, Basic256Sha256, Aes128_Sha256_RsaOaep, Aes256_Sha256_RsaPss
     * @return {@link SecurityPolicy}
     */
    public static SecurityPolicy getSecurityPolicy(String policy) {
        // Only constant names match, ignoring case, for example "basic256sha256" gives
        // Basic256Sha256. There is no alias form, unlike the security mode.
        for (SecurityPolicy value : SecurityPolicy.values()) {
            if (value.name().equalsIgnoreCase(policy)) {
                return value;
            }
        }
        throw new IllegalArgumentException("未知的安全策略: " + policy);
    }

    /**
     * 获取设备的识别信息.
     *
     * @param config Device Config
     * @return Device Unique Key
     */
    public static String getDeviceConfigUniqueKey(Config config) {
        Settings setting = config.getSettings();
        // A null field is formatted as the text "null", so such configs still share one key.
        return String.format("%s/%s/%s", setting.getEndPointUrl(), setting.getSecurityMode(), setting.getSecurityPolicy());
    }

    /**
     * object 转换为 Variant
     *
     * @param dataType 数据类型
     * @param value    值
     * @return Variant
     * @throws NumberFormatException    数据类型转换异常
     * @throws IllegalArgumentException 未定义的数据类型, 或者无法转换
     */
    public static Variant object2Variant(String dataType, Object value) throws NumberFormatException, IllegalArgumentException {
        // A null value fails here, before the type is checked. The type name is upper-cased, so
        // "uint16" and "UINT16" both match.
        String valueStr = value.toString();
        switch (dataType.toUpperCase()) {
            case "UBYTE":
            case "UNSIGNED_BYTE":
                // The unsigned types are parsed from the value's text through the Milo Unsigned
                // factories.
                return new Variant(Unsigned.ubyte(valueStr));
            case "UINT16":
            case "UNSIGNED_SHORT":
                return new Variant(Unsigned.ushort(valueStr));
            case "UINT32":
            case "UNSIGNED_INTEGER":
                return new Variant(Unsigned.uint(valueStr));
            case "UINT64":
            case "UNSIGNED_LONG":
                return new Variant(Unsigned.ulong(valueStr));
            case "SBYTE":
            case "SIGNED_BYTE":
                // The signed types use Java parsing, so for example "128" as SBYTE throws
                // NumberFormatException.
                return new Variant(Byte.valueOf(valueStr));
            case "INT16":
            case "SIGNED_SHORT":
                return new Variant(Short.valueOf(valueStr));
            case "INT32":
            case "SIGNED_INTEGER":
                return new Variant(Integer.valueOf(valueStr));
            case "INT64":
            case "SIGNED_LONG":
                return new Variant(Long.valueOf(valueStr));
            case "FLOAT":
                return new Variant(Float.parseFloat(valueStr));
            case "DOUBLE":
                return new Variant(Double.valueOf(valueStr));
            case "BOOLEAN":
            case "BOOL":
                // Numeric text counts as true from 0.5 up, so "1" gives true and "0.4" or "-3"
                // gives false. Non-numeric text must be "true" or "false" in any case, so "yes"
                // throws IllegalArgumentException.
                try {
                    float n = Float.parseFloat(valueStr);
                    return new Variant(n >= 0.5);
                } catch (NumberFormatException | NullPointerException e) {
                    // 非数值时按 true/false 文本处理
                    if (!valueStr.equalsIgnoreCase("true") && !valueStr.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException("数据类型转换失败, 无法将 " + valueStr + " 转换为 " + dataType, e);
                    }
                    return new Variant(Boolean.valueOf(valueStr));
                }
            case "STRING":
                // The text is passed unchanged, whatever the value's original type.
                return new Variant(valueStr);
            default:
                // Any type name not listed above is rejected and not passed through.
                throw new IllegalArgumentException("数据类型转换失败, 未定义的数据类型:" + dataType);
        }
    }
}
