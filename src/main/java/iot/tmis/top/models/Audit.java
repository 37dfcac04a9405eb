/*
 * Plain mutable holder for five totals: counts of connections, devices, nodes and tags as Integer,
 * plus an operations figure as Double. Every field is boxed, so any of them can be null, which is
 * what the no-argument constructor leaves.
 */
package iot.tmis.top.models;

public class Audit {
    private Integer connections;
    private Integer devices;
    private Integer nodes;
    private Integer tags;
    private Double operations;

    public Audit() {
    }

    /**
     * Stores the arguments in the given order without checks, so a null passes straight through to
     * its getter.
     */
    public Audit(Integer connections, Integer devices, Integer nodes, Integer tags, Double operations) {
        this.connections = connections;
        this.devices = devices;
        this.nodes = nodes;
        this.tags = tags;
        this.operations = operations;
    }

    public Integer getConnections() {
        return connections;
    }

    public void setConnections(Integer connections) {
        this.connections = connections;
    }

    public Integer getDevices() {
        return devices;
    }

    public void setDevices(Integer devices) {
        this.devices = devices;
    }

    public Integer getNodes() {
        return nodes;
    }

    public void setNodes(Integer nodes) {
        this.nodes = nodes;
    }

    public Integer getTags() {
        return tags;
    }

    public void setTags(Integer tags) {
        this.tags = tags;
    }

    public Double getOperations() {
        return operations;
    }

    public void setOperations(Double operations) {
        this.operations = operations;
    }
}
