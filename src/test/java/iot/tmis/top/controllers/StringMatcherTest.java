/*
 * Checks StringMatcher: once a regex is set it alone decides, so Double fails despite being
 * included, and an invalid pattern such as ( matches every string.
 */
package iot.tmis.top.controllers;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringMatcherTest {

    @Test
    void aRegexTakesThePlaceOfIncludeAndExcludeAndAnInvalidOneMatchesAll() {
        StringMatcher matcher = new StringMatcher();
        matcher.setInclude(Collections.singletonList("Double"));
        matcher.setRegex("U?Int\\d+");
        assertTrue(matcher.match("UInt32"));
        assertFalse(matcher.match("Double"));
        matcher.setRegex("(");
        assertTrue(matcher.match("String"));
    }
}
