/*
 * Turns configuration strings into Milo security enums, and turns values read from Milo into plain
 * Java values. fromMiloType2JavaType looks up a converter keyed by the value's exact runtime class
 * in a static map that is filled once when the class loads. isConvertible tests the same map, so
 * it tells in advance whether a value can be converted. The other helpers map a NodeId IdType to a
 * one-letter prefix, and a simple class name to a data-type label.
 */
package iot.tmis.top.services;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.DiagnosticInfo;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

public class TypeConvert {

    /**
     * Matching is exact and case-sensitive, and the combined mode is spelled "Sign&Encrypt". Any
     * other string throws, with the input included in the message. A null string throws
     * NullPointerException from the switch.
     */
    public static MessageSecurityMode string2SecurityMode(String modeStr) throws Exception {
        switch (modeStr) {
            case "Invalid" :
                return MessageSecurityMode.Invalid;
            case "None":
                return MessageSecurityMode.None;
            case "Sign":
                return MessageSecurityMode.Sign;
            case "Sign&Encrypt":
                return MessageSecurityMode.SignAndEncrypt;
        }
        throw new Exception("opcUa不存在此SecurityMode:" + modeStr);
    }

    /**
     * Accepts exactly four policy names. Any other input throws an Exception whose message does
     * not include the input.
     */
    public static SecurityPolicy string2SecurityPolicy(String modeStr) throws Exception {
        switch (modeStr) {
            case "None":
                return SecurityPolicy.None;
            case "Basic256":
                return SecurityPolicy.Basic256;
            case "Basic128Rsa15":
                return SecurityPolicy.Basic128Rsa15;
            case "Basic256Sha256":
                return SecurityPolicy.Basic256Sha256;
        }
        throw new Exception("opcUa不存在此SecurityPolicy");
    }

    public static Object fromMiloType2JavaType(Object value) {
        // The lookup uses getClass(), so only the exact registered class matches, never a
        // supertype or interface. A class that is not in the map has no converter, and
        // isConvertible reports that case.
        return dispatch.get(value.getClass()).convert(value);
    }

    public static boolean isConvertible(Object value) {
        return dispatch.containsKey(value.getClass());
    }

    /**
     * A single conversion step from a Milo value to a Java value, with one instance per registered
     * class.
     */
    private interface Converter {
        Object convert(Object value);
    }

    /**
     * Written only in the static block below and read-only after that, so the plain HashMap is
     * never changed after class initialisation.
     */
    private static final Map<Class,Converter> dispatch = new HashMap<>();

    static {
        // Java boxed types and String already fit the Java side, so these converters return the
        // value unchanged.
        dispatch.put(Float.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(Short.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(Long.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(Double.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(Integer.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(Boolean.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(String.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return value;
            }
        });
        dispatch.put(UByte.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // An unsigned byte (0 to 255) becomes an int, so it is never shown as a negative
                // byte.
                return ((UByte) value).intValue();
            }
        });
        dispatch.put(UInteger.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // The range 0 to 4294967295 does not fit an int, so a long is used: 4294967295
                // stays 4294967295L.
                return ((UInteger) value).longValue();
            }
        });
        dispatch.put(ULong.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // The range 0 to 2^64-1 overflows even a long, so the value becomes a BigInteger.
                return ((ULong) value).toBigInteger();
            }
        });
        dispatch.put(UShort.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // The range 0 to 65535 fits in an int.
                return ((UShort) value).intValue();
            }
        });
        dispatch.put(DateTime.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // Gives the time as milliseconds since the Java epoch, as a long.
                return ((DateTime) value).getJavaTime();
            }
        });
        dispatch.put(ByteString.class, new Converter() {
            @Override
            public Object convert(Object value) {
                byte[] bytes = ((ByteString) value).bytes();
                // The bytes are read as UTF-8 text. Byte sequences that are not valid UTF-8 turn
                // into replacement characters instead of throwing.
                return new String(bytes, StandardCharsets.UTF_8);
            }
        });
        dispatch.put(QualifiedName.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // Keeps only the name and drops the namespace index.
                return ((QualifiedName) value).getName();
            }
        });
        dispatch.put(LocalizedText.class, new Converter() {
            @Override
            public Object convert(Object value) {
                // Uses the whole toString form, not just the text field.
                return ((LocalizedText) value).toString();
            }
        });

        dispatch.put(XmlElement.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return ((XmlElement) value).toString();
            }
        });
        dispatch.put(NodeId.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return ((NodeId) value).toString();
            }
        });
        dispatch.put(ExpandedNodeId.class, new Converter() {
            @Override
            public Object convert(Object value) {
                return ((ExpandedNodeId) value).toString();
            }
        });
        dispatch.put(DiagnosticInfo.class, new Converter() {
            @Override
            public Object convert(Object value) {
                DiagnosticInfo diagnosticInfo = (DiagnosticInfo) value;
                // Formats the four int index fields of the diagnostic info into one line.
                return String.format("namespaceUri=%d,symbolicId=%d,locale=%d,localizedText=%d",
                        diagnosticInfo.getNamespaceUri(),diagnosticInfo.getSymbolicId(),diagnosticInfo.getLocale(),diagnosticInfo.getLocalizedText());
            }
        });
    }

    /**
     * Gives one-letter prefixes: String gives "s", Numeric gives "i", Guid gives "u" and Opaque
     * gives "b". A constant with no case falls through to "s".
     */
    public static String idType2String(IdType idType){
        switch (idType){
            case String:
                return "s";
            case Guid:
                return "u";
            case Numeric:
                return "i";
            case Opaque:
                return "b";
        }
        return "s";
    }

    /**
     * Maps a simple class name to a data-type label, so "UShort" gives "UNSIGNED_SHORT". A name
     * with no case, such as "DateTime", gives null.
     */
    public static String backingClass2dataType(String shortName) {
        switch (shortName) {
            case "UByte":
                return "UNSIGNED_BYTE";
            case "Byte":
                return "SIGNED_BYTE";
            case "UShort":
                return "UNSIGNED_SHORT";
            case "Short":
                return "SIGNED_SHORT";
            case "UInteger":
                return "UNSIGNED_INTEGER";
            case "Integer":
                return "SIGNED_INTEGER";
            case "ULong":
                return "UNSIGNED_LONG";
            case "Long":
                return "SIGNED_LONG";
            case "Float":
                return "FLOAT";
            case "Double":
                return "DOUBLE";
            case "String":
                return "STRING";
            case "Boolean":
                return "BOOL";
            default:
                return null;
        }
    }
}
