/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): one value of a point.
 */
package cn.airiot.sdk;

import cn.airiot.sdk.model.Tag;

public class Field {

    private final Tag tag;
    private final Object value;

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
}
