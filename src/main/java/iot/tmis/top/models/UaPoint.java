/*
 * Describes an OPC UA point by namespace index, identifier, identifier type and data type. From
 * these four values the default methods build a NodeId, a node string, a key string and a typed
 * Variant. toNodeId and toNodeString treat a null or empty identifier type as "s", the string
 * form. object2Variant turns a textual value into the Variant type named by getDataType for
 * writing.
 */
package iot.tmis.top.models;

import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.springframework.util.StringUtils;

public interface UaPoint {

    /**
     * nsIndex in opc ua standard
     */
    int getNamespaceIndex();

    /**
     * identifier in opc ua standard
     */
    String getIdentifier();

    /**
     * identifier type in opc ua standard
     */
    String getIdType();

    /**
     * Data Type of the point
     */
    String getDataType();

    Variant toVariant() throws NumberFormatException, IllegalArgumentException;


    /**
     * For identifier type "s", in any letter case, the NodeId is built directly, so the identifier
     * is taken literally even if it contains ';' or '='. Any other type is formatted by
     * toNodeString and parsed. For example, index 2, type "i" and identifier "5" become
     * "ns=2;i=5".
     */
    default NodeId toNodeId() throws UaRuntimeException {
        String t = StringUtils.isEmpty(this.getIdType()) ? "s" : this.getIdType();
        if (t.equalsIgnoreCase("s")) {
            return new NodeId(this.getNamespaceIndex(), this.getIdentifier());
        } else {
            return NodeId.parse(toNodeString());
        }
    }

    /**
     * Catches every exception from toNodeId, including a parse failure on a bad identifier, and
     * returns empty instead.
     */
    default Optional<NodeId> toNodeIdSafe() {
        try {
            return Optional.of(toNodeId());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * For example, index 3, type "i" and identifier "1001" give "ns=3;i=1001". The type letter is
     * used as given, without changing its case.
     */
    default String toNodeString() {
        return String.format("ns=%d;%s=%s",
                this.getNamespaceIndex(),
                StringUtils.isEmpty(this.getIdType()) ? "s" : this.getIdType(),
                this.getIdentifier());
    }


    /**
     * Uses value.toString(), so a null value, or a null data type, throws NullPointerException.
     * The type name is matched after upper-casing, and each type accepts two spellings. Integer
     * types pass through trimZeros first, so "12.0" works but "12.5" throws NumberFormatException.
     */
    default Variant object2Variant(Object value) throws NumberFormatException, IllegalArgumentException {
        String valueStr = value.toString();
        switch (this.getDataType().toUpperCase()) {
            /**
             * string types
             */
            case "STRING":
                return new Variant(valueStr);
            /**
             * numeric types
             */
            case "UBYTE":
            case "UNSIGNED_BYTE":
                return new Variant(Unsigned.ubyte(trimZeros(valueStr)));
            case "UINT16":
            case "UNSIGNED_SHORT":
                return new Variant(Unsigned.ushort(trimZeros(valueStr)));
            case "UINT32":
            case "UNSIGNED_INTEGER":
                return new Variant(Unsigned.uint(trimZeros(valueStr)));
            case "UINT64":
            case "UNSIGNED_LONG":
                return new Variant(Unsigned.ulong(trimZeros(valueStr)));
            // Signed types parse with the boxed valueOf, so an out-of-range text such as "200" for
            // a byte throws NumberFormatException.
            case "SBYTE":
            case "SIGNED_BYTE":
                return new Variant(Byte.valueOf(trimZeros(valueStr)));
            case "INT16":
            case "SIGNED_SHORT":
                return new Variant(Short.valueOf(trimZeros(valueStr)));
            case "INT32":
            case "SIGNED_INTEGER":
                return new Variant(Integer.valueOf(trimZeros(valueStr)));
            case "INT64":
            case "SIGNED_LONG":
                return new Variant(Long.valueOf(trimZeros(valueStr)));
            // FLOAT and DOUBLE skip trimZeros, because their parsers already accept a decimal
            // point.
            case "FLOAT":
                return new Variant(Float.parseFloat(valueStr));
            case "DOUBLE":
                return new Variant(Double.valueOf(valueStr));
            case "BOOLEAN":
            case "BOOL":
                // A numeric text counts as true at 0.5 or more, for example "0.7" gives true and
                // "0" gives false. Otherwise only "true" or "false", ignoring case, is accepted,
                // and any other text throws IllegalArgumentException.
                try {
                    Float n = Float.valueOf(valueStr);
                    return new Variant(n.floatValue() >= 0.5);
                } catch (NumberFormatException | NullPointerException e) {
                    // try to parse boolean directly
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        return new Variant(Boolean.valueOf(valueStr));
                    }
                    throw new IllegalArgumentException("写入数据类型转换失败:" + this.toString(), e);
                }
            // A data type outside the listed names cannot be written and throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("写入数据类型转换失败:" + this.toString());
        }
    }

    /**
     * Joins the four fields with single backslashes. Unlike toNodeString, it uses the raw
     * identifier type, so an unset type prints as "null" or as an empty part.
     */
    default String pointString() {
        return getNamespaceIndex() + "\\" + getIdentifier() + "\\" + getIdType() + "\\" + getDataType();
    }

    /**
     * Removes only an exact ".0" or ".00" ending, so "5.0" and "5.00" both become "5". "5.000" and
     * "5.5" stay unchanged and later fail to parse as integers.
     */
    default String trimZeros(String valueStr) {
        // trim .00 or .0 suffix
        if (valueStr.endsWith(".0")) {
            return valueStr.substring(0, valueStr.length() - 2);
        } else if (valueStr.endsWith(".00")) {
            return valueStr.substring(0, valueStr.length() - 3);
        }
        return valueStr;
    }
}
