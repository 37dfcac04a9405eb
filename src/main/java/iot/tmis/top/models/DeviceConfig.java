/*
 * Mutable holder for a device's tags, commands and settings. Device.updateConfig fills missing
 * tags and commands from a model's config and replaces these lists with new ones.
 */
package iot.tmis.top.models;

import java.util.List;

public class DeviceConfig {

    /**
     * All fields start null. Device.updateConfig sets settings to a new Settings when it is null
     * and always sets new tag and command lists.
     */
    private List<Tag> tags;
    private List<Command> commands;
    private Settings settings;

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "DeviceConfig{" +
                "tags=" + tags +
                ", commands=" + commands +
                ", settings=" + settings +
                '}';
    }
}
