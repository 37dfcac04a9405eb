/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): the type of a point's field.
 */
package cn.airiot.sdk.model;

public enum FieldType {
    STRING("string"),
    FLOAT("float");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
