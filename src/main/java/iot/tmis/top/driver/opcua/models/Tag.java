/*
 * Extends the SDK's Tag with three fields that locate a node: an int namespace index, an
 * identifier and its id type. The id itself is inherited from the parent.
 */
package iot.tmis.top.driver.opcua.models;

public class Tag extends cn.airiot.sdk.driver.model.Tag {
    /**
     * A primitive int, so it reads 0 when it was never set.
     */
    private int namespaceIndex;
    private String identifier;
    private String idType;

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(int namespaceIndex) {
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

    @Override
    public String toString() {
        // id comes from the parent through getId(), and no other parent fields appear in this
        // text.
        return "Tag{" +
                "id='" + getId() + '\'' +
                ", namespaceIndex=" + namespaceIndex +
                ", identifier='" + identifier + '\'' +
                ", idType='" + idType + '\'' +
                '}';
    }
}
