/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): the platform's part of a
 * data point definition.
 */
package cn.airiot.sdk.model;

public class Tag {

    private String id;
    private String name;
    private Object tagValue;
    private Object fixed;
    private Object mod;
    private Object range;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTagValue() {
        return tagValue;
    }

    public void setTagValue(Object tagValue) {
        this.tagValue = tagValue;
    }

    public Object getFixed() {
        return fixed;
    }

    public void setFixed(Object fixed) {
        this.fixed = fixed;
    }

    public Object getMod() {
        return mod;
    }

    public void setMod(Object mod) {
        this.mod = mod;
    }

    public Object getRange() {
        return range;
    }

    public void setRange(Object range) {
        this.range = range;
    }
}
