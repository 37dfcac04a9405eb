/*
 * Plain mutable holder for a command: an id, a list of Op entries and a map of named values.
 * Getters and setters do no checks and make no copies, so the caller and this object share the
 * same list and map.
 */
package iot.tmis.top.driver.opcua.models;

import java.util.List;
import java.util.Map;

public class Command {
    private String id;
    private List<Op> ops;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Op> getOps() {
        return ops;
    }

    public void setOps(List<Op> ops) {
        this.ops = ops;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Null fields print as the text null rather than failing.
        return "Command{" +
                "id='" + id + '\'' +
                ", ops=" + ops +
                ", params=" + params +
                '}';
    }
}
