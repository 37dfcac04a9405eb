/*
 * Flat description of one OPC UA node, used both as browse output and as /convert input, and
 * turned into a Tag through toTag. The node-based constructors copy the name, namespace,
 * identifier text, node class and id type from the SDK node; only the variable constructor fills
 * in a real data type.
 */
package iot.tmis.top.controllers;

import iot.tmis.top.models.Tag;
import iot.tmis.top.services.TypeConvert;

import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class SimpleNode {

    private String name;
    private Integer namespaceIndex;
    private String identifier;
    private String nodeClass;
    private String idType;
    /**
     * Stays unknown unless the UaVariableNode constructor or the setter replaces it.
     */
    private String dataType = "unknown";

    /**
     * The empty constructor plus the setters let request bodies such as the /convert list be bound
     * into instances.
     */
    public SimpleNode() {
    }

    /**
     * Defaults the id type to s.
     */
    public SimpleNode(String name, Integer namespaceIndex, String identifier, String nodeClass) {
        this(name, namespaceIndex, identifier, nodeClass, "s");
    }

    public SimpleNode(String name, Integer namespaceIndex, String identifier, String nodeClass, String idType) {
        this.name = name;
        this.namespaceIndex = namespaceIndex;
        this.identifier = identifier;
        this.nodeClass = nodeClass;
        this.idType = idType;
    }

    public SimpleNode(UaNode node) {
        this.name = node.getBrowseName().getName();
        this.namespaceIndex = node.getNodeId().getNamespaceIndex().intValue();
        // The identifier is stored as text whatever its kind; idType keeps the kind, so the pair
        // can be turned back into a node id string.
        this.identifier = node.getNodeId().getIdentifier().toString();
        this.nodeClass = node.getNodeClass().name();
        this.idType = TypeConvert.idType2String(node.getNodeId().getType());
        this.dataType = "unknown";
    }

    public SimpleNode(UaVariableNode node) {
        this.name = node.getBrowseName().getName();
        this.namespaceIndex = node.getNodeId().getNamespaceIndex().intValue();
        this.identifier = node.getNodeId().getIdentifier().toString();
        this.nodeClass = node.getNodeClass().name();
        this.idType = TypeConvert.idType2String(node.getNodeId().getType());
        // A builtin type is named by its Java backing class, so a Double variable gives Double;
        // any other data type gets a fixed marker text instead.
        if (BuiltinDataType.isBuiltin(node.getDataType())) {
            this.dataType = BuiltinDataType.getBackingClass(node.getDataType()).getSimpleName();
        } else {
            this.dataType = "unknown or not builtin";
        }
    }

    /**
     * Both id and identifier come from the identifier text, and the data type name is passed
     * through TypeConvert.backingClass2dataType.
     */
    public Tag toTag() {
        Tag tag = new Tag();
        tag.setNamespaceIndex(this.namespaceIndex);
        tag.setIdentifier(this.identifier);
        tag.setId(this.identifier);
        tag.setName(this.name);
        tag.setIdType(this.idType);
        tag.setDataType(TypeConvert.backingClass2dataType(this.dataType));
        return tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(Integer namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNodeClass() {
        return nodeClass;
    }

    public void setNodeClass(String nodeClass) {
        this.nodeClass = nodeClass;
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
}
