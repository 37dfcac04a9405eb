package iot.tmis.top.driver.opcua.models;

/**
 * 网络设置, Settings 只保存和合并它
 */
public class Network {
}
