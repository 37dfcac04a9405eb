/*
 * Stand-in for the AirIoT driver SDK (new generation): the values of one device at one time.
 */
package cn.airiot.sdk.driver.data.model;

import java.util.List;
import java.util.Map;

public class Point {

    private String id;
    private List<Field> fields;
    private long time;
    private Map<String, String> fieldTypes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setFieldTypes(Map<String, String> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    @Override
    public String toString() {
        return "Point{id='" + id + "', fields=" + fields + ", time=" + time + '}';
    }
}
