/*
 * Unit tests of TypeConvert.toVariant: trimmed whole numbers with a zero fraction convert, 1 reads
 * as true and strings are trimmed, while null, blank, fractional and non-boolean input and unknown
 * type names throw IllegalArgumentException.
 */
package iot.tmis.top.driver.opcua.service;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TypeConvertTest {

    @Test
    void toVariantReadsWholeNumbersWrittenAsDecimalsAndTrimsStrings() {
        // 12 is boxed as Integer, so SIGNED_INTEGER must yield an Integer, not a Long.
        assertEquals(12, TypeConvert.toVariant("SIGNED_INTEGER", " 12.0 ").getValue());
        assertEquals(true, TypeConvert.toVariant("BOOL", "1").getValue());
        assertEquals("a b", TypeConvert.toVariant("String", " a b ").getValue());
    }

    @Test
    void toVariantRejectsValuesThatDoNotConvert() {
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.toVariant("Int32", null));
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.toVariant("Int32", " "));
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.toVariant("Int32", "12.7"));
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.toVariant("Boolean", "maybe"));
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.toVariant("Complex", "1"));
    }
}
