/*
 * Stand-in for the AirIoT driver SDK (new generation): a debug request, a plain holder filled from the request.
 */
package cn.airiot.sdk.driver.grpc;

public class Debug {

    private String serialNo;
    private String deviceId;
    private String tagId;
    private Object command;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public Object getCommand() {
        return command;
    }

    public void setCommand(Object command) {
        this.command = command;
    }
}
