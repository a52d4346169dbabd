/*
 * Tests that ciPropMap matches keys regardless of case, splits semicolon lists into trimmed
 * non-empty entries, rejects a null stream, adds keys from class-linked resource defaults, and
 * lets typed getters fall back to given values.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ciPropMapTest {
    private static ciPropMap load(String text) throws IOException {
        ciPropMap props=new ciPropMap();
        // ISO-8859-1 turns each character of the ASCII test text into exactly one byte.
        props.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        return props;
    }

    @Test
    void keysIgnoreCaseAndListsAreTrimmed() throws IOException {
        ciPropMap props=load("telBITSInfo=abc\nList= a ; ;b;\n");
        props.setProperty("FLAG", true);
        assertEquals("abc", props.getProperty("telBitsInfo"));
        assertTrue(props.getBooleanProperty("flag"));
        // " a ; ;b;" yields a and b, so entries are trimmed and blank ones, the trailing one
        // included, are dropped.
        assertArrayEquals(new String[] {"a", "b"}, props.getProperties("list"));
        assertEquals(0, props.getPropertiesStream("absent").count());
        assertThrows(IOException.class, () -> props.load(null));
    }

    @Test
    void resourceDefaultsFillGapsAndTypedGettersFallBack() throws IOException {
        ciPropMap props=load("port= 1 \n");
        props.loadDefaultsFromResource(ciPropMapTest.class);
        props.loadDefaultsFromResource(String.class); // no such resource: nothing added, nothing thrown
        assertEquals("1 ", props.getProperty("PORT")); // untrimmed
        // The typed getter still reads 1 from "1 ".
        assertEquals(1L, props.getProperty("Port", 0L).longValue());
        assertEquals("from resource", props.getProperty("extra"));
        assertEquals(5, props.getProperty("Count", 5));
        assertTrue(props.getProperty("absent", Boolean.TRUE).booleanValue());
        // With no default, a missing key gives null rather than an exception.
        assertNull(props.getIntegerProperty("absent"));
    }
}
