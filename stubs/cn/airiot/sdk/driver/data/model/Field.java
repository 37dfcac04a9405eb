/*
 * Stand-in for the AirIoT driver SDK (new generation): one value of a point.
 */
package cn.airiot.sdk.driver.data.model;

import cn.airiot.sdk.driver.model.Tag;

public class Field {

    private final Tag tag;
    private Object value;

    public Field(Tag tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public Tag getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return tag.getId() + "=" + value;
    }
}
