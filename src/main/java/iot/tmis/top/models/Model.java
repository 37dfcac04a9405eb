/*
 * Mutable holder pairing a model id with its devices and a DeviceConfig of the kind that
 * Device.updateConfig accepts to fill gaps in each device's config. This class does not call it.
 */
package iot.tmis.top.models;

import java.util.List;

public class Model {

    private String id;
    private List<Device> devices;
    private DeviceConfig deviceConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }
}
