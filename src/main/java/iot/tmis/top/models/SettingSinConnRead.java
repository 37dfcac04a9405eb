/*
 * Groups one Settings with its devices and two lookup maps between string keys and OPC UA NodeIds,
 * one in each direction. Both constructors and all setters store references as given, so callers
 * share the same lists and maps with this object.
 */
package iot.tmis.top.models;

import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class SettingSinConnRead {

    private Settings settings;
    private List<Device> deviceList;
    /**
     * Forward lookup: an outer string key, then an inner string key, leading to one NodeId.
     */
    private Map<String, Map<String, NodeId>> index;
    /**
     * Reverse lookup: from a NodeId to an inner map whose values are lists, so one NodeId can map
     * back to several string entries under each key.
     */
    private Map<NodeId, Map<String, List<String>>> reverseIndex;

    public SettingSinConnRead() {

    }

    public SettingSinConnRead(Settings settings, List<Device> deviceList, Map<String, Map<String, NodeId>> index, Map<NodeId, Map<String, List<String>>> reverseIndex) {
        this.settings = settings;
        this.deviceList = deviceList;
        this.index = index;
        this.reverseIndex = reverseIndex;
    }

    public Map<NodeId, Map<String, List<String>>> getReverseIndex() {
        return reverseIndex;
    }

    public void setReverseIndex(Map<NodeId, Map<String, List<String>>> reverseIndex) {
        this.reverseIndex = reverseIndex;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public Map<String, Map<String, NodeId>> getIndex() {
        return index;
    }

    public void setIndex(Map<String, Map<String, NodeId>> index) {
        this.index = index;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
