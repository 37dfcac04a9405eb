/*
 * Mutable holder for one node address and a value to go with it. Every field except value is kept
 * as text, including the namespace index, so any conversion to a number is left to the caller.
 */
package iot.tmis.top.driver.opcua.models;

public class Op {
    /**
     * Kept as a String here, while the Tag in this package uses an int, so a caller must parse it
     * before using it as an index.
     */
    private String namespaceIndex;
    private String identifier;
    private String idType;
    private String dataType;
    /**
     * Any object is accepted, and nothing here checks it against dataType.
     */
    private Object value;
    private String param;

    public String getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(String namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // value is printed without quotes because it need not be a String, while the text fields
        // are quoted.
        return "Op{" +
                "namespaceIndex='" + namespaceIndex + '\'' +
                ", identifier='" + identifier + '\'' +
                ", idType='" + idType + '\'' +
                ", dataType='" + dataType + '\'' +
                ", value=" + value +
                ", param='" + param + '\'' +
                '}';
    }
}
