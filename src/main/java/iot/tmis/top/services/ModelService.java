/*
 * Turns the driver's model definitions into a flat device list, then groups those devices by
 * connection key into per-connection read settings. models2devices converts the raw list to Model
 * objects through a fastjson round trip, fills in a default interval, copies each model's config
 * onto its devices, prefixes tag identifiers and records the model id in each device's settings.
 * devices2clientSettings groups the devices and builds, for each group, a reverse index from OPC
 * UA NodeId to device id to tag ids. The prefix helpers return a new list of copied Tag or Op
 * objects.
 */
package iot.tmis.top.services;

import com.alibaba.fastjson.JSON;

import iot.tmis.top.models.Device;
import iot.tmis.top.models.Model;
import iot.tmis.top.models.Op;
import iot.tmis.top.models.SettingSinConnRead;
import iot.tmis.top.models.Settings;
import iot.tmis.top.models.Tag;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ModelService {
  /**
   * Applied to a model's settings when they carry no interval; the audit in the driver divides tag
   * counts by this value.
   */
  private static final double DEFAULT_INTERVAL = 5.0;
  private static final Logger log = LoggerFactory.getLogger(ModelService.class);
  /**
   * 将模型转换为设备列表
   */
  static List<Device> models2devices(List<?> models) throws Exception {
    // Serializing and re-parsing converts whatever element type the caller passed into Model
    // instances.
    List<Model> modelLists = JSON.parseArray(JSON.toJSONString(models), Model.class);
    // The empty check runs after parsing; an empty list throws, so the driver refuses to start
    // with no data.
    if (models.isEmpty()) { // 没有获取到数据时,不启动
      throw new Exception("models2devices异常,models长度为0");
    }

    List<Device> deviceList = new ArrayList<>();
    for (Model model : modelLists) {
      // Models with a null or empty device list contribute no devices.
      if ((null == model.getDevices() || model.getDevices().isEmpty())) {
        continue;
      }
      for (Device device : model.getDevices()) {
        // The default is written onto the model's shared settings before updateConfig, so every
        // device copied from that config sees an interval; only the first device's pass actually
        // changes it.
        if (null == model.getDeviceConfig().getSettings().getInterval()) {
          model.getDeviceConfig().getSettings().setInterval(DEFAULT_INTERVAL);
        }
        // update config from model
        device.updateConfig(model.getDeviceConfig());
        // 给 identifier 加个前缀
        addPrefix4Identifiers(device);
        // Runs after the config copy, so the owning model's id is what ends up in the device's
        // settings.
        device.getDeviceConfig().getSettings().setModel(model.getId());
        deviceList.add(device);
      }
    }

    return deviceList;
  }

  /**
   * 给变量的 identifiers 添加前缀
   */
  private static void addPrefix4Identifiers(Device device) {
    // add prefix if needed
    String prefix = device.getDeviceConfig().getSettings().getItemPrefix();
    // A null or empty prefix leaves the tag list untouched.
    if (!StringUtils.isEmpty(prefix)) {
      device.getDeviceConfig().setTags(addTagPrefix(device.getDeviceConfig().getTags(), prefix));
    }
  }

  /**
   * 给变量的identifiers 添加前缀
   */
  public static List<Tag> addTagPrefix(List<Tag> tags, String prefix) {
    // A null prefix becomes empty and whitespace is trimmed; for example, prefix " ns1." and
    // identifier "a" give "ns1.a", while a blank prefix returns the same list unchanged.
    String trimmedPrefix = Optional.ofNullable(prefix).orElse("").trim();
    if (trimmedPrefix.isEmpty())
      return tags;

    return tags.stream()
            .map(tag -> {
              // Each tag is copied before renaming, so the caller's Tag objects keep their old
              // identifiers.
              Tag newTag = new Tag(tag);
              newTag.setIdentifier(trimmedPrefix + newTag.getIdentifier());
              return newTag;
            })
            .collect(Collectors.toList());
  }

  /**
   * 给Op的identifiers 添加前缀
   */
  public static List<Op> addOpPrefix(List<Op> ops, String prefix) {
    // Same rule as for tags: a null or blank prefix returns the input list, otherwise each op is
    // copied and its identifier prefixed.
    String trimmedPrefix = Optional.ofNullable(prefix).orElse("").trim();
    if (trimmedPrefix.isEmpty())
      return ops;

    return ops.stream()
            .map(op -> {
              Op newOp = new Op(op);
              newOp.setIdentifier(trimmedPrefix + newOp.getIdentifier());
              return newOp;
            })
            .collect(Collectors.toList());
  }

  /**
   * 将 devices 列表 划分为多个 clientsettings
   */
  public static Map<String, SettingSinConnRead> devices2clientSettings(List<Device> devices) throws Exception {
    // 按connectionKey将定义的devices分组
    Map<String, List<Device>> conndevicesmap = devices.stream()
            .collect(Collectors.groupingBy(device -> device.getDeviceConfig().getSettings().connectionKey()));

    // 每个 connectionKey 对应一组 devices, 转换为一个 SettingSinConnRead
    Map<String, SettingSinConnRead> connsrmap = conndevicesmap.entrySet().stream()
            .map(entry -> {
              // 在 每个组 找到 Settings
              Settings settings = entry.getValue().stream()
                      .filter(device -> null != device.getDeviceConfig().getSettings())
                      .findFirst()
                      .map(device -> device.getDeviceConfig().getSettings())
                      .orElseThrow(NullPointerException::new);
              // Nested map NodeId to device id to tag ids; for example, tags t1 of d1 and t5 of d2
              // that resolve to the same NodeId give {node: {d1: [t1], d2: [t5]}}.
              Map<NodeId, Map<String, List<String>>> reverseIndex = new HashMap<>();

              // 反向索引: NodeId -> 设备id -> 数据点id列表
              entry.getValue().forEach(device -> device.getDeviceConfig().getTags()
                      .forEach(tag -> {
                        // A tag that cannot be parsed as a NodeId is logged and skipped, so one
                        // bad tag does not fail its whole connection group.
                        Optional<NodeId> nodeId = tag.toNodeIdSafe();

                        if (!nodeId.isPresent()) {
                          log.warn("无法解析为NodeId: device={}, tag={}, str={}",
                                  device.getId(), tag.getId(), tag.toNodeString());
                          return;
                        }

                        // Inner maps and lists are created on first use for a given NodeId and
                        // device id.
                        if (!reverseIndex.containsKey(nodeId.get()))     //判断map中是否包含目标属性
                          reverseIndex.put(nodeId.get(), new HashMap<>());

                        if (!reverseIndex.get(nodeId.get())
                                .containsKey(device.getId())) //判断map中是否包含对应通道属性
                          reverseIndex.get(nodeId.get())
                                  .put(device.getId(), new ArrayList<>());

                        reverseIndex.get(nodeId.get()).get(device.getId())
                                .add(tag.getId());   //map中存入对应的通道属性和通道id


                      }));

              // The group's settings, its devices and the reverse index go into one
              // SettingSinConnRead; the third argument is passed as null.
              SettingSinConnRead ssc = new SettingSinConnRead(settings, entry.getValue(),
                      null, reverseIndex);
              // Keys come from groupingBy and are therefore unique, so the toMap below cannot hit
              // a duplicate key.
              return new AbstractMap.SimpleEntry<>(entry.getKey(), ssc);
            })
            .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
    return connsrmap;
  }
}
