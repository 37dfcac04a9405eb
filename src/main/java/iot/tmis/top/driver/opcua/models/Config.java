/*
 * Holds a device's tags, commands and connection settings, and lets merge fill gaps in this
 * configuration from another one. When a list here is null or empty, merge replaces it with the
 * target's list. Otherwise merge appends only the target entries whose id is not already present.
 * Settings are filled field by field through Settings.merge.
 */
package iot.tmis.top.driver.opcua.models;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Config {
    private List<Tag> tags;
    private List<Command> commands;
    private Settings settings;

    public Config() {
    }

    public Config(List<Tag> tags, List<Command> commands, Settings settings) {
        this.tags = tags;
        this.commands = commands;
        this.settings = settings;
    }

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

    /**
     * Mutates this object and may share the target's lists by reference. Example: this object has
     * command ids a and b, and the target has a and c. Afterwards this object holds a, b and c,
     * and the a entry is the one that was already here.
     */
    public void merge(Config target) {
        if (target == null) {
            return;
        }

        if (commands == null || commands.isEmpty()) {
            // An empty or null list is replaced rather than appended to. That means the immutable
            // emptyList assigned here is never the receiver of an add call.
            this.commands = target.getCommands() == null ? Collections.emptyList() : target.getCommands();
        } else if (target.getCommands() != null) {
            Set<String> ids = this.commands.stream().map(Command::getId).collect(Collectors.toSet());
            // Appending requires this.commands to be a mutable list whenever it is non-empty.
            target.getCommands().stream().filter(tmp -> !ids.contains(tmp.getId())).forEach(this.commands::add);
        }
        if (tags == null || tags.isEmpty()) {
            this.tags = target.getTags() == null ? Collections.emptyList() : target.getTags();
        } else if (target.getTags() != null) {
            Set<String> ids = this.tags.stream().map(cn.airiot.sdk.driver.model.Tag::getId).collect(Collectors.toSet());
            target.getTags().stream().filter(tmp -> !ids.contains(tmp.getId())).forEach(this.tags::add);
        }

        if (this.settings == null) {
            // Takes the target's Settings object itself, so any later merge into this config also
            // changes the target's settings.
            this.settings = target.getSettings();
        } else if (target.getSettings() != null) {
            this.settings.merge(target.getSettings());
        }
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
