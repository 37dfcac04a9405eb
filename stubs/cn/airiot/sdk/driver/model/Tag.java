/*
 * Stand-in for the AirIoT driver SDK (new generation): the platform's part of a data point definition.
 */
package cn.airiot.sdk.driver.model;

public class Tag {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
