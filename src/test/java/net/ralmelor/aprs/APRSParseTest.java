/*
 * Tests the APRS parser from both directions. Each case writes a TNC2 text line, turns it into
 * bytes, reads its header with parseTNCHeader and its information field with parseAPRS, then
 * checks the fields of the decoded info object. The helpers packet, posit and assertAt are the
 * shared path for this, and each failure message names the packet text. Later tests also build
 * infos in code, render them with toFullIFieldString or getTNC2Bytes and parse the text back, so
 * the writer and the parser must agree.
 */
package net.ralmelor.aprs;

import static org.junit.jupiter.api.Assertions.*;

import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/** One packet of each type through parseTNCHeader and parseAPRS, checking the decoded values. */
class APRSParseTest {
    /**
     * Tolerance in degrees, well below the 0.01-minute step of uncompressed positions (0.01/60 ≈
     * 1.7e-4 degree).
     */
    private static final double EPS = 1e-5;

    /**
     * The header is read from offset 0 of the byte array, and getPacketInfo is only read after
     * parseAPRS has run.
     */
    private static APRSPacket packet(final String tnc2) {
        final APRSPacket packet = APRSPacket.parseTNCHeader(MiscTools.getUTF8Bytes(tnc2), 0);
        assertNotNull(packet, tnc2);
        packet.parseAPRS();
        return packet;
    }

    /**
     * Checking isPosit first makes a packet of another type fail here with its own text, not later
     * on a missing field.
     */
    private static PositInfo posit(final String tnc2) {
        final APRSPacket packet = packet(tnc2);
        assertTrue(packet.isPosit(), tnc2);
        return packet.getPacketInfo().getPositInfo();
    }

    /**
     * Southern latitudes and western longitudes are negative, so callers pass signed degrees.
     */
    private static void assertAt(final PositInfo pi, final double lat, final double lon) {
        assertEquals(lat, pi.GeoLocation.getLat(), EPS);
        assertEquals(lon, pi.GeoLocation.getLong(), EPS);
    }

    @Test
    void positions() {
        // Mic-E: 33 25.64 N, 112 07.74 W, 20 knots at 251 degrees, message M3, altitude 61 m.
        PositInfo pi = posit("N0CALL-9>S32UVT:`(_fn\"Oj/]\"4T}Hello");
        // 25.64/60 = 0.427333, so the latitude is 33.427333; W makes the longitude -112.129.
        assertAt(pi, 33 + 25.64 / 60, -(112 + 7.74 / 60));
        final PositInfo.MicEInfo mice = (PositInfo.MicEInfo) pi.dataextension;
        // The four values go in one list so that a failure shows all of them; the custom flag is
        // compared as 1 or 0.
        assertEquals(List.of(251, 20, 3, 0), List.of(mice.course, mice.speed, mice.message, mice.custom ? 1 : 0));
        assertEquals(61 / 0.3048, pi.GeoLocation.Z, 0.01);
        assertEquals("/j]Hello", "" + pi.symbol[0] + pi.symbol[1] + pi.comment);

        // Uncompressed, two digits blanked: the centre of the minute, with course/speed and altitude.
        pi = posit("N0CALL>APRS:=4903.  N/07201.  W>088/036/A=001234 Hi");
        assertAt(pi, 49 + 3.5 / 60, -(72 + 1.5 / 60));
        assertEquals(4, pi.GeoLocation.getAmbiguity());
        assertTrue(pi.canMessage);
        assertEquals(88, ((PositInfo.CourseSpeed) pi.dataextension).course);
        assertEquals(1234, pi.GeoLocation.Z);
        // The altitude text stays in the comment after it is parsed.
        assertEquals("/A=001234 Hi", pi.comment);
        // The same raw position without ambiguity is equal and hashes the same; its square is lon, lat, 0, 0.
        final geography exact = posit("N0CALL>APRS:!4903.00N/07201.00W-").GeoLocation;
        assertEquals(exact, pi.GeoLocation);
        assertEquals(exact.hashCode(), pi.GeoLocation.hashCode());
        // 72 + 1/60 = 72.016667 and 3/60 = 0.05, which gives -72.016667 and 49.05.
        assertArrayEquals(new double[] {-(72 + 1 / 60.0), 49.05, 0, 0}, exact.getAmbiguitySquare(), EPS);

        // One digit kept at 0 S, 0 W: the 10-degree box and its centre lie south and west of zero.
        pi = posit("N0CALL>APRS:!0   .  S/000  .  W-");
        assertAt(pi, -5, -5);
        assertArrayEquals(new double[] {0, 0, -10, -10}, pi.GeoLocation.getAmbiguitySquare(), EPS);

        // Equator points 180 degrees of longitude apart are half the world apart; 0 S equals 0 N.
        final geography west = posit("N0CALL>APRS:!0000.00N/09000.00W-").GeoLocation;
        final geography south = posit("N0CALL>APRS:!0000.00S/09000.00W-").GeoLocation;
        // A tolerance of 1 around 20001.6, about half the Earth's circumference in kilometres.
        assertEquals(20001.6, west.distanceBetween(posit("N0CALL>APRS:!0000.00N/09000.00E-").GeoLocation), 1);
        assertEquals(west, south);
        assertEquals(west.hashCode(), south.hashCode());

        // Compressed: 49.5 N 72.75 W, course 88, speed 36 knots.
        pi = posit("N0CALL>APRS:!/5L!!<*e7>7P[");
        assertAt(pi, 49.5, -72.75);
        assertEquals(36, ((PositInfo.CourseSpeed) pi.dataextension).speed);

        // Timestamped, can message.
        pi = posit("N0CALL>APRS:@092345z4903.50N/07201.75W-Home");
        // "092345z" is read as day 9, 23:45.
        assertEquals(List.of(9, 23, 45), List.of(pi.timestamp.get(ChronoField.DAY_OF_MONTH),
                pi.timestamp.get(ChronoField.HOUR_OF_DAY), pi.timestamp.get(ChronoField.MINUTE_OF_HOUR)));
        assertTrue(pi.canMessage);
        assertEquals("Home", pi.comment);

        // Weather station.
        final APRSPacket wx = packet("N0CALL>APRS:!4903.50N/07201.75W_220/004g005t077r000p000P000h50b09900wRSW");
        assertTrue(wx.isPosit() && wx.isWeather());
        final WeatherInfo wi = wx.getPacketInfo().getWeatherInfo();
        // Leading zeros are dropped: 004 becomes 4 and t077 becomes 77.
        assertEquals(List.of(220, 4, 5, 77), List.of(wi.WindDir, wi.Speed, wi.Gust, wi.Temperature));

        // NMEA, symbol from the destination GPSMV (a car).
        pi = posit("N0CALL>GPSMV:$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        // 7.038/60 = 0.1173, so the latitude is 48.1173; E keeps the longitude positive.
        assertAt(pi, 48 + 7.038 / 60, 11 + 31.0 / 60);
        assertEquals(84, ((PositInfo.CourseSpeed) pi.dataextension).course);
        assertEquals('>', pi.symbol[1]);
        // Each of these gives null: a sentence without its '*' checksum when the second argument
        // is true, an unknown sentence type, and an empty string.
        assertNull(PositInfo.calcGPS("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W", true));
        assertNull(PositInfo.calcGPS("$GPXYZ,1,2*00", false));
        assertNull(PositInfo.calcGPS("", true));

        // Maidenhead, symbol from the SSID -9 (a car).
        pi = posit("N0CALL-9>APRS:[IO91SX] London");
        assertAt(pi, 51 + (23 * 2.5 + 1.25) / 60, -2 + (18 * 5 + 2.5) / 60);
        assertEquals("/> London", "" + pi.symbol[0] + pi.symbol[1] + pi.comment);
    }

    /** Weather from a position goes out as a positionless report, stamped now, and comes back. */
    @Test
    void weather() {
        final WeatherInfo wi = packet("N0CALL>APRS:!4903.50N/07201.75W_220/004g005t077s012h50").getPacketInfo().getWeatherInfo();
        // s012 is read as 12 and h50 as 50.
        assertEquals("12 50", wi.SnowFall + " " + wi.Humidity);
        final WeatherInfo back = packet("N0CALL>APRS:" + wi.toFullIFieldString()).getPacketInfo().getWeatherInfo();
        // Wind, speed, snow and humidity come back unchanged after rendering and parsing again.
        assertEquals("220 4 12 50", back.WindDir + " " + back.Speed + " " + back.SnowFall + " " + back.Humidity);
    }

    /** A gated packet gated again is wrapped under the header of the packet it carries. */
    @Test
    void thirdParty() {
        final APRSPacket gated = packet("GATE>APRS,TCPIP*:}N0CALL>APDW16,TCPIP,GATE*:>On the air");
        final APRSPacket again = gated.createThirdParty(CallsignSSID.parse("GATE2"), CallsignSSID.parse("APRS"),
                List.of(), CallsignSSID.parse("TCPIP"));
        // The expected text has no path on the outer header, and the inner header ends in GATE2*
        // where it had GATE*.
        assertEquals("GATE2>APRS:}N0CALL>APDW16,TCPIP,GATE2*:>On the air", MiscTools.getUTF8(again.getTNC2Bytes()));
    }

    @Test
    void objectsAndItems() {
        final String live = ";LEADER   *092345z4903.50N/07201.75W>088/036";
        APRSPacket packet = packet("N0CALL>APRS:" + live);
        ObjectItemInfo obj = packet.getPacketInfo().getObjectItemInfo();
        assertFalse(packet.isPosit() || packet.isItem() || obj.killed);
        // The parsed name comes back without its padding.
        assertEquals("LEADER", obj.name);
        assertAt(obj.getPositInfo(), 49 + 3.5 / 60, -(72 + 1.75 / 60));
        // Rendering the parsed object gives the received text back character for character,
        // padding included.
        assertEquals(live, obj.toFullIFieldString());

        obj = packet("N0CALL>APRS:;LEADER   _092345z4903.50N/07201.75W>").getPacketInfo().getObjectItemInfo();
        assertTrue(obj.killed);

        // The item name runs up to the '!' and keeps its inner space.
        packet = packet("N0CALL>APRS:)AID #2!4903.50N/07201.75WA");
        obj = packet.getPacketInfo().getObjectItemInfo();
        assertTrue(packet.isItem());
        assertEquals("AID #2", obj.name);
        assertEquals('A', obj.getPositInfo().symbol[1]);
    }

    @Test
    void statusQueryCapabilities() {
        final StatusInfo status = (StatusInfo) packet("N0CALL>APRS:>092345zNet Control").getPacketInfo();
        assertEquals("Net Control", status.status);
        assertEquals(9, status.timestamp.get(ChronoField.DAY_OF_MONTH));

        final QueryInfo query = (QueryInfo) packet("N0CALL>APRS:?IGATE? 34.02,-117.15,0200").getPacketInfo();
        assertEquals("IGATE", query.query);
        // The footprint keeps the space that follows the closing '?'.
        assertEquals(" 34.02,-117.15,0200", query.footprint);
        // A query without a closing '?' gives no info.
        assertNull(packet("N0CALL>APRS:?Is anyone there").getPacketInfo());

        final CapabilitiesInfo caps = (CapabilitiesInfo) packet("N0CALL>APRS:<IGATE,MSG_CNT=43,LOC_CNT=14").getPacketInfo();
        final Map<String, String> expected = new java.util.LinkedHashMap<>();
        expected.put("IGATE", null);
        expected.put("MSG_CNT", "43");
        expected.put("LOC_CNT", "14");
        assertEquals(expected, caps.capabilities);
        assertEquals("<IGATE,MSG_CNT=43,LOC_CNT=14", caps.toFullIFieldString());
    }

    /** Infos built in code go out through toFullIFieldString and come back through the parser. */
    @Test
    void roundTrip() {
        final ciPropMap props = new ciPropMap();
        props.setProperty("Latitude", "49.0583333");
        props.setProperty("Longitude", "-72.0291667");
        props.setProperty("Symbol", "/-");
        props.setProperty("Comment", "Home");
        props.setProperty("Altitude", "1234");
        final PositInfo out = new PositInfo(props);
        out.canMessage = true;
        final StatusInfo status = new StatusInfo();
        status.status = "On the air";
        final CallsignSSID call = CallsignSSID.parse("N0CALL");
        for (final PacketInfo info : List.<PacketInfo>of(out, status)) {
            final APRSPacket sent = new APRSPacket(call, CallsignSSID.parse("APRS"), List.of(), -1, info);
            final APRSPacket back = packet(MiscTools.getUTF8(sent.getTNC2Bytes()));
            // Both the raw information field of the parsed packet and its re-rendered info must
            // equal the text that was sent.
            assertEquals(info.toFullIFieldString(), back.IFieldStr);
            assertEquals(info.toFullIFieldString(), back.getPacketInfo().toFullIFieldString());
        }
        // 49.0583333 degrees is 49 degrees 3.50 minutes and -72.0291667 is 72 degrees 1.75 minutes
        // W; the altitude is written with six digits.
        assertEquals("=4903.50N/07201.75W-/A=001234Home", out.toFullIFieldString());
        // 35 degrees 59.9994 minutes rounds up to 36 degrees.
        props.setProperty("Latitude", "-35.99999");
        // This PositInfo does not set canMessage, and the expected text starts with '!'.
        assertEquals("!3600.00S/07201.75W-/A=001234Home", new PositInfo(props).toFullIFieldString());
        // With no properties, the position is not valid.
        assertFalse(new PositInfo(new ciPropMap()).GeoLocation.isValid());
    }
}
