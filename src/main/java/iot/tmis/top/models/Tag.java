/*
 * One OPC UA point built on the SDK Tag. It adds a namespace index, identifier, identifier type,
 * read-write flag, write parameters and data type. The node lookup and value conversion come from
 * the UaPoint default methods, which read these fields.
 */
package iot.tmis.top.models;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class Tag extends cn.airiot.sdk.model.Tag implements UaPoint {

    /**
     * A primitive int, so an unset index is 0, not null.
     */
    private int namespaceIndex;
    private String identifier;
    private String idType;
    private boolean rw = false; // default is read only
    /**
     * The raw value that toVariant converts for a write, using its toString() form.
     */
    private Object params;
    /**
     * The default "Float" matches the FLOAT case of object2Variant once it is upper-cased.
     */
    private String dataType = "Float";

    public Tag() {
    }

    /**
     * Copies the base-class fields through their setters and this class's fields directly. params
     * is copied as a reference, so both tags share the same params object.
     */
    public Tag(Tag another) {
        this.setId(another.getId());
        this.setName(another.getName());
        this.setTagValue(another.getTagValue());
        this.setFixed(another.getFixed());
        this.setMod(another.getMod());
        this.setRange(another.getRange());
        this.rw = another.rw;
        this.idType = another.idType;
        this.identifier = another.identifier;
        this.namespaceIndex = another.namespaceIndex;
        this.params = another.params;
        this.dataType = another.dataType;
    }


    /**
     * Converts params according to dataType. A null params throws NullPointerException at the
     * toString() call, before any conversion happens.
     */
    @Override
    public Variant toVariant() throws NumberFormatException, IllegalArgumentException {
        return this.object2Variant(this.getParams().toString()); // NumberFormatException may throw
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

    public boolean isRw() {
        return rw;
    }

    public void setRw(boolean rw) {
        this.rw = rw;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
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
        return "{" +
                " id='" + this.getId() + '\'' +
                " name='" + this.getName() + '\'' +
                " namespaceIndex='" + this.getNamespaceIndex() + '\'' +
                ", identifier='" + this.getIdentifier() + '\'' +
                ", idType='" + this.getIdType() + '\'' +
                ", rw='" + this.isRw() + '\'' +
                ", params='" + this.getParams() + '\'' +
                ", dataType='" + this.getDataType() + '\'' +
                ", tagValue=" + this.getTagValue() +
                ", fixed=" + this.getFixed() +
                ", mod=" + this.getMod() +
                ", range=" + this.getRange() +
                '}';
    }

}
