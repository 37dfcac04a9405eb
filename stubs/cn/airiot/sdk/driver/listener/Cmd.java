/*
 * Stand-in for the AirIoT driver SDK (new generation): a request for one device, C the command or tag it carries.
 */
package cn.airiot.sdk.driver.listener;

public class Cmd<C> {

    private String deviceId;
    private String serialNo;
    private C command;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public C getCommand() {
        return command;
    }

    public void setCommand(C command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "Cmd{deviceId='" + deviceId + "', serialNo='" + serialNo + "', command=" + command + '}';
    }
}
