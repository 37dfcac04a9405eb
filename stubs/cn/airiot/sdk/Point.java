/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): the values of one device
 * at one time, as the driver hands them to the platform.
 */
package cn.airiot.sdk;

import java.util.List;
import java.util.Map;

public class Point {

    private final String id;
    private final List<Field> fields;
    private final long time;
    private final Map<String, String> fieldTypes;

    public Point(String id, List<Field> fields, long time, Map<String, String> fieldTypes) {
        this.id = id;
        this.fields = fields;
        this.time = time;
        this.fieldTypes = fieldTypes;
    }

    public String getId() {
        return id;
    }

    public List<Field> getFields() {
        return fields;
    }

    public long getTime() {
        return time;
    }
}
