/*
 * StringPrefixSet matches a string when it begins with a stored prefix, with or without case, and
 * addAll and retainAll follow the same case rule.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class StringPrefixSetTest {
    @Test
    void matchesPrefixesWithCaseRule() {
        StringPrefixSet ci=new StringPrefixSet(true);
        ci.add("N0CA");
        assertTrue(ci.contains("n0call"));
        // N0C is shorter than the stored N0CA, so it does not match.
        assertFalse(ci.contains("N0C"));
        assertFalse(ci.contains("K0CALL"));
        ci.addAll(List.of("n0ca", "W1AW"));
        // Keeps N0CA, which equals n0ca ignoring case, and drops W1AW.
        ci.retainAll(List.of("n0ca"));
        assertTrue(ci.contains("N0CALL"));
        assertFalse(ci.contains("W1AWX"));

        // With the case rule off, a lower-case string does not match an upper-case prefix.
        StringPrefixSet cs=new StringPrefixSet(false);
        cs.add("N0CA");
        assertFalse(cs.contains("n0call"));
        assertTrue(cs.contains("N0CALL"));
    }
}
