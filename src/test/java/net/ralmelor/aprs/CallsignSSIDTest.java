/*
 * Checks how callsign-SSID text is parsed: which strings count as valid, how valid ones split into
 * callsign and SSID, that parse and create give equal and equally hashed values, that AX.25
 * conversion round-trips, and which calls count as ham calls.
 */
package net.ralmelor.aprs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.ralmelor.util.AX25Packet;

class CallsignSSIDTest {
    @Test
    void validityAndEquality() {
        Stream.of("qAC", "qAr", "I", "TCPIP", "WIDE1-1", "N0CALL-15", "javaTITL2", "N0CALL-AB")
                .forEach(text -> assertTrue(CallsignSSID.parse(text).isValidCallSSID, text));
        // Empty text, an underscore separator, a five-character SSID, a trailing hyphen and ten
        // characters with no SSID all parse as invalid.
        Stream.of("", "NWS_ABC", "NWS-ABCDE", "N0CALL-", "ABCDEFGHIJ")
                .forEach(text -> assertFalse(CallsignSSID.parse(text).isValidCallSSID, text));
        // Null gives back the shared emptyCall instance itself, not a new empty value.
        assertSame(CallsignSSID.emptyCall, CallsignSSID.parse(null));
        // Invalid text is still kept whole in callSSID.
        assertEquals("NWS_ABC", CallsignSSID.parse("NWS_ABC").callSSID);

        final CallsignSSID call = CallsignSSID.parse("N0CALL-15");
        assertEquals("N0CALL", call.callsign);
        assertEquals("15", call.SSID.SSIDstr);
        assertEquals("N0CALL-15", call.toString());
        assertEquals(call, CallsignSSID.create("N0CALL-15"));
        assertEquals(call.hashCode(), CallsignSSID.create("N0CALL-15").hashCode());
        assertEquals(call, CallsignSSID.create(call.toAX25(false)));
        // Equality is case-sensitive, so "qAR" and "qAr" differ.
        assertNotEquals(CallsignSSID.parse("qAR"), CallsignSSID.parse("qAr"));
        assertThrows(IllegalArgumentException.class, () -> CallsignSSID.parse("qAR").toAX25(false));

        final CallsignSSID nws = CallsignSSID.create("NWS", "ABC", "NWS_ABC");
        assertEquals("NWS", nws.callsign);
        assertEquals("ABC", nws.SSID.SSIDstr);
        // The three-part create equals parsing the underscore form.
        assertEquals(CallsignSSID.parse("NWS_ABC"), nws);
        assertEquals(AX25Packet.AddressField.createDefaultAddress("N0CALL-9"), CallsignSSID.parse("N0CALL-9").toAX25(true));

        assertTrue(CallsignSSID.parse("W1AW-9").isHamCall());
        assertTrue(CallsignSSID.parse("2e0abc").isHamCall());
        Stream.of("TCPIP", "SERVER", "WIDE1-1", "APRS", "T2TEXAS")
                .forEach(text -> assertFalse(CallsignSSID.parse(text).isHamCall(), text));
    }
}
