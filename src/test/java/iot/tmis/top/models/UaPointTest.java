/*
 * Unit tests of Tag.object2Variant on tags that set only dataType, covering trailing zeros,
 * booleans and rejected input.
 */
package iot.tmis.top.models;

import org.junit.jupiter.api.Test;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UaPointTest {

    private static Tag tag(String dataType) {
        Tag tag = new Tag();
        tag.setDataType(dataType);
        return tag;
    }

    @Test
    void object2VariantTrimsZerosAndReadsBooleansFromNumbersOrWords() {
        assertEquals(7, tag("Int32").object2Variant("7.0").getValue());
        // 7.00 reduces to 7 and UNSIGNED_BYTE yields Milo's UByte.
        assertEquals(ubyte(7), tag("UNSIGNED_BYTE").object2Variant("7.00").getValue());
        // A nonzero number such as 0.5 reads as true, and words are matched ignoring case.
        assertEquals(true, tag("Bool").object2Variant("0.5").getValue());
        assertEquals(false, tag("Boolean").object2Variant("FALSE").getValue());
    }

    @Test
    void object2VariantRejectsValuesThatDoNotConvert() {
        // 7.5 throws NumberFormatException, a subclass of IllegalArgumentException, as it is not
        // whole.
        assertThrows(NumberFormatException.class, () -> tag("Int16").object2Variant("7.5"));
        assertThrows(IllegalArgumentException.class, () -> tag("Boolean").object2Variant("maybe"));
        assertThrows(IllegalArgumentException.class, () -> tag("Complex").object2Variant("1"));
    }
}
