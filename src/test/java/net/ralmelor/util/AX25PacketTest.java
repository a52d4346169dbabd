/*
 * Builds a UI frame with PID 0xF0 and an empty information field, encodes it, and parses it back.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AX25PacketTest {
    @Test
    void uiFrameWithPidAndNoInformationParses() {
        AX25Packet sent=new AX25Packet(AX25Packet.AddressField.createDefaultAddress("APRS"),
                AX25Packet.AddressField.createDefaultAddress("N0CALL-9"), new AX25Packet.UFrame(0, 0, false),
                new AX25Packet.PID((byte)0xf0), new byte[0]);
        AX25Packet parsed=AX25Packet.parsePacket(sent.createPacket());
        assertEquals(sent, parsed);
        // Re-encoding the parsed packet must give the same bytes, not just an equal object.
        assertArrayEquals(sent.createPacket(), parsed.createPacket());
    }
}
