/*
 * Holds one write operation as a node address plus a value, and turns the value into a Milo
 * Variant through object2Variant. That method must come from UaPoint, the only type implemented
 * here. The copy constructor copies each field, sharing the same value object.
 */
package iot.tmis.top.models;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class Op implements UaPoint {

    private String param;
    private Object value;
    /**
     * A primitive int that reads 0 when unset, while the driver package's Op keeps this field as a
     * String.
     */
    private int namespaceIndex;
    private String identifier;
    private String idType;
    private String dataType;

    public Op() {
    }

    /**
     * Shallow copy: value is the same reference, so changes to a mutable value made through one Op
     * show in the other.
     */
    public Op(Op another) {
        this.param = another.param;
        this.value = another.value;
        this.namespaceIndex = another.namespaceIndex;
        this.identifier = another.identifier;
        this.idType = another.idType;
        this.dataType = another.dataType;
    }

    @Override
    public Variant toVariant() throws NumberFormatException, IllegalArgumentException {
        return this.object2Variant(this.getValue()); // NumberFormatException may throw
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(int namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        // namespaceIndex is printed inside quotes even though it is an int.
        return "{" +
                " param='" + this.getParam() + '\'' +
                ", value=" + this.getValue() +
                ", namespaceIndex='" + this.getNamespaceIndex() + '\'' +
                ", identifier='" + this.getIdentifier() + '\'' +
                ", idType='" + this.getIdType() + '\'' +
                ", dataType='" + this.getDataType() + '\'' +
                '}';
    }
}
