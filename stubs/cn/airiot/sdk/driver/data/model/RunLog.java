/*
 * Stand-in for the AirIoT driver SDK (new generation): the outcome of a command, reported to the platform.
 */
package cn.airiot.sdk.driver.data.model;

public class RunLog {

    private final String serialNo;
    private final String status;
    private final long time;
    private final String message;

    public RunLog(String serialNo, String status, long time, String message) {
        this.serialNo = serialNo;
        this.status = status;
        this.time = time;
        this.message = message;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
