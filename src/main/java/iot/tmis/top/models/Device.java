/*
 * Holds a device's id, uid and config, and fills gaps in that config from a model's config.
 * Entries are matched by id, and the device's own entries always take priority over the model's.
 */
package iot.tmis.top.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Device {

    private String id;
    private String uid;
    private DeviceConfig deviceConfig;

    /**
     * 使用模型配置补全设备配置: 设备自己的配置优先, 缺少的数据点和指令(按id)取自模型
     */
    public void updateConfig(DeviceConfig modelConfig) {
        // If the device has no config yet, a new one is built, so deviceConfig is never null after
        // this call. modelConfig itself must not be null, or the getSettings() call below throws
        // NullPointerException.
        DeviceConfig config = deviceConfig == null ? new DeviceConfig() : deviceConfig;
        if (config.getSettings() == null) {
            config.setSettings(new Settings());
        }
        config.getSettings().updateFrom(modelConfig.getSettings());
        // Both lists are replaced with new lists, even when the model adds nothing.
        config.setTags(merge(config.getTags(), modelConfig.getTags(), Tag::getId));
        config.setCommands(merge(config.getCommands(), modelConfig.getCommands(), Command::getId));
        this.deviceConfig = config;
    }

    /**
     * Returns a new list with every own item in its original order, followed by each model item
     * whose id is not among the own ids. For example, own ids [a, b] and model ids [b, c] give [a,
     * b, c], with own b kept. A null list counts as empty. Model items that share an id with each
     * other are not filtered against one another.
     */
    private static <T> List<T> merge(List<T> own, List<T> model, Function<T, String> id) {
        List<T> merged = new ArrayList<>();
        if (own != null) {
            merged.addAll(own);
        }
        if (model != null) {
            Set<String> ids = merged.stream().map(id).collect(Collectors.toSet());
            model.stream().filter(tmp -> !ids.contains(id.apply(tmp))).forEach(merged::add);
        }
        return merged;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    @Override
    public String toString() {
        return "Device{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", deviceConfig=" + deviceConfig +
                '}';
    }
}
