/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): a request for one device
 * (nodeId is the device id) with the command or tag it carries.
 */
package cn.airiot.sdk.model;

public class Command {

    private String nodeId;
    private Object command;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Object getCommand() {
        return command;
    }

    public void setCommand(Object command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "Command{nodeId='" + nodeId + "', command=" + command + '}';
    }
}
