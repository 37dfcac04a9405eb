/*
 * Converts between OPC UA built-in values and plain Java values in both directions. convert looks
 * up a value's exact runtime class in a static map of functions and applies the one it finds.
 * toVariant parses a value's text into a Variant of the type named by a data-type string. The map
 * is filled once in the static initializer and afterwards only read. Signed 16/32/64-bit integers
 * go through toWholeNumber, which accepts a whole number within range and rejects anything else
 * instead of truncating.
 */
package iot.tmis.top.driver.opcua.service;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.DiagnosticInfo;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class TypeConvert {
    // 规则1: key是需要转换的数据类型, value是处理方法function
    // 规则2: key, value成对出现, 方便查看数据类型
    private final static Map<Class<?>, Function<Object, Object>> converts = new HashMap<>();

    static {
        // 基础类型
        converts.put(Byte.class, input -> input);
        // Boxed primitives and String are already plain Java values, so they are returned
        // unchanged.
        converts.put(Short.class, input -> input);
        converts.put(Integer.class, input -> input);
        converts.put(Long.class, input -> input);
        converts.put(Float.class, input -> input);
        converts.put(Double.class, input -> input);
        converts.put(Boolean.class, input -> input);
        converts.put(String.class, input -> input);

        // 无符号数字类型
        converts.put(UByte.class, input -> ((UByte) input).intValue());
        // UShort goes up to 65535, which still fits in an int.
        converts.put(UShort.class, input -> ((UShort) input).intValue());
        // UInteger can reach 4294967295, which is above Integer.MAX_VALUE, so it widens to long.
        converts.put(UInteger.class, input -> ((UInteger) input).longValue());
        // ULong can exceed Long.MAX_VALUE, so only BigInteger holds every value.
        converts.put(ULong.class, input -> ((ULong) input).toBigInteger());
        // DateTime becomes its Java-epoch time value.
        converts.put(DateTime.class, input -> ((DateTime) input).getJavaTime());

        converts.put(ByteString.class, input -> {
            // bytesOrEmpty yields an empty array for a null ByteString, so the result is "" rather
            // than an exception.
            byte[] bytes = ((ByteString) input).bytesOrEmpty();
            return new String(bytes, StandardCharsets.UTF_8);
        });

        // Only the name part is kept, and the namespace index is dropped.
        converts.put(QualifiedName.class, input -> ((QualifiedName) input).getName());
        converts.put(LocalizedText.class, input -> ((LocalizedText) input).toString());
        converts.put(XmlElement.class, input -> ((XmlElement) input).toString());
        converts.put(NodeId.class, input -> ((NodeId) input).toString());
        converts.put(ExpandedNodeId.class, input -> ((ExpandedNodeId) input).toString());
        converts.put(DiagnosticInfo.class, input -> {
            DiagnosticInfo info = (DiagnosticInfo) input;
            // The four diagnostic fields are index numbers, which is why %d is used rather than
            // their text.
            return String.format("namespaceUri=%d,symbolicId=%d,locale=%d,localizedText=%d",
                    info.getNamespaceUri(), info.getSymbolicId(), info.getLocale(), info.getLocalizedText());
        });
    }

    /**
     * 数据类型转换过程: byte, short, int, long, float, double, boolean, String
     */
    public static Object convert(Object value) {
        // A null value passes through as null instead of failing the lookup.
        if (value == null) {
            return null;
        }

        // The lookup uses the exact class, so a subclass of a registered type is not matched and
        // ends in the exception below.
        Class<?> tClass = value.getClass();
        Function<Object, Object> convert = converts.get(tClass);
        if (convert == null) {
            throw new IllegalArgumentException("不支持的数据类型: " + tClass.getName());
        }

        return convert.apply(value);
    }

    public static Variant toVariant(String dataType, Object value) throws NumberFormatException, IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }

        // Surrounding whitespace is removed first, so " 12 " parses as 12.
        String valueStr = value.toString().trim();
        // STRING is handled before the empty check, so an empty or blank value is still a valid
        // string.
        if ("STRING".equalsIgnoreCase(dataType)) {
            return new Variant(valueStr);
        }
        if (valueStr.isEmpty()) {
            throw new IllegalArgumentException("cannot parse \"\" to " + dataType);
        }

        // Matching ignores case, and each type accepts two aliases.
        switch (dataType.toUpperCase()) {
            case "UBYTE":
            case "UNSIGNED_BYTE":
                return new Variant(Unsigned.ubyte(valueStr));
            case "UINT16":
            case "UNSIGNED_SHORT":
                return new Variant(Unsigned.ushort(valueStr));
            case "UINT32":
            case "UNSIGNED_INTEGER":
                return new Variant(Unsigned.uint(valueStr));
            case "UINT64":
            case "UNSIGNED_LONG":
                return new Variant(Unsigned.ulong(valueStr));
            case "SBYTE":
            case "SIGNED_BYTE":
                // SBYTE goes straight to Byte.valueOf, so only plain integer text from -128 to 127
                // works, and "12.0" throws NumberFormatException.
                return new Variant(Byte.valueOf(valueStr));
            case "INT16":
            case "SIGNED_SHORT":
                // The narrowing cast cannot wrap because toWholeNumber has already checked the
                // short range.
                return new Variant((short) toWholeNumber(dataType, valueStr, Short.MIN_VALUE, Short.MAX_VALUE));
            case "INT32":
            case "SIGNED_INTEGER":
                return new Variant((int) toWholeNumber(dataType, valueStr, Integer.MIN_VALUE, Integer.MAX_VALUE));
            case "INT64":
            case "SIGNED_LONG":
                return new Variant(toWholeNumber(dataType, valueStr, Long.MIN_VALUE, Long.MAX_VALUE));
            case "FLOAT":
                // The text is parsed as a double and then narrowed, so "0.1" becomes the nearest
                // float.
                return new Variant(Double.valueOf(valueStr).floatValue());
            case "DOUBLE":
                return new Variant(Double.valueOf(valueStr));
            case "BOOLEAN":
            case "BOOL":
                try {
                    // Numeric text counts as true from 0.5 upward: "1" gives true, while "0.4" and
                    // "-3" give false.
                    double n = Double.parseDouble(valueStr);
                    return new Variant(n >= 0.5);
                } catch (NumberFormatException | NullPointerException e) {
                    // Non-numeric text is accepted only as "true" or "false" in any case, so "yes"
                    // throws.
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        return new Variant(Boolean.valueOf(valueStr));
                    }

                    throw new IllegalArgumentException("数据类型转换失败, dataType=" + dataType + ", value=" + value, e);
                }
            default:
                throw new IllegalArgumentException("数据类型转换失败, 不支持的数据类型, dataType=" + dataType + ", value=" + value);
        }
    }

    /**
     * 有符号整数按原值写入: 可写作 12.0, 带小数或超出范围时报错, 不截断也不回绕
     */
    private static long toWholeNumber(String dataType, String valueStr, long min, long max) {
        // Non-numeric text fails here with NumberFormatException, before the BigDecimal check.
        Double.parseDouble(valueStr); // 不是数字时抛出 NumberFormatException
        try {
            // BigDecimal keeps the exact value: "12.0" gives 12 and "1e2" gives 100, while "12.5"
            // throws ArithmeticException.
            long n = new BigDecimal(valueStr).longValueExact();
            if (n >= min && n <= max) {
                return n;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // 带小数或超出 long 范围
        }
        // Reached for a fraction, a value outside min..max (for example "40000" for INT16), or
        // text such as "NaN" that BigDecimal rejects.
        throw new IllegalArgumentException("数据类型转换失败, 不是范围内的整数, dataType=" + dataType + ", value=" + valueStr);
    }
}
