package net.ralmelor.aprs;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * A station position: Mic-E, uncompressed (with position ambiguity), compressed, NMEA or
 * Maidenhead, with its symbol, data extension, altitude and comment. A weather station symbol
 * ('_') carries weather after the position. Generated text is always the uncompressed form.
 * GeoLocation.Z holds the altitude in feet, the unit APRS writes.
 */
public class PositInfo implements PacketInfo {
    /** A data extension of a position: PHG, RNG or DFS, kept as its 7 characters. */
    public static class DataExtension {
        private final String text;

        DataExtension(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Course and speed, written "ccc/sss". */
    public static class CourseSpeed extends DataExtension {
        /** Degrees 1 to 360, 0 when unknown. */
        public final int course;
        /** Knots. */
        public final int speed;

        CourseSpeed(final int course, final int speed) {
            // Locale.US keeps the digits ASCII whatever the default locale is.
            super(String.format(Locale.US, "%03d/%03d", course, speed));
            this.course = course;
            this.speed = speed;
        }
    }

    /** What a Mic-E report adds to course and speed: its message code. */
    public static final class MicEInfo extends CourseSpeed {
        /** 0 to 6 for message M0 (Off Duty) to M6 (Priority), or C0 to C6 when custom; 7 is Emergency. */
        public final int message;
        public final boolean custom;

        MicEInfo(final int course, final int speed, final int message, final boolean custom) {
            super(course, speed);
            this.message = message;
            this.custom = custom;
        }
    }

    /** Never null; invalid (isValid() false) when no position is known. */
    public final geography GeoLocation = new geography();
    public boolean canMessage = false;
    public String comment = "";
    /** Symbol table (or overlay) then symbol code. */
    public final char[] symbol = {'/', '/'};
    public DataExtension dataextension = null;
    /** The report time of a '/' or '@' position, null for the others. */
    TemporalAccessor timestamp = null;
    private WeatherInfo weather = null;

    private PositInfo() {
    }

    /**
     * The position of an internal client, from the properties Latitude and Longitude (decimal
     * degrees, south and west negative), Symbol (table then code), Comment and Altitude (feet).
     * Without a readable Latitude and Longitude the position stays invalid.
     */
    public PositInfo(final ciPropMap props) {
        GeoLocation.setLat(toDouble(props.getProperty("Latitude")));
        GeoLocation.setLong(toDouble(props.getProperty("Longitude")));
        // A NaN altitude is never written by toPositString.
        GeoLocation.Z = toDouble(props.getProperty("Altitude"));
        final String sym = props.getProperty("Symbol");
        // Anything but exactly two characters keeps the default "//".
        if (sym != null && sym.length() == 2) {
            symbol[0] = sym.charAt(0);
            symbol[1] = sym.charAt(1);
        }
        final String text = props.getProperty("Comment");
        if (text != null) comment = text;
    }

    private static double toDouble(final String text) {
        if (text == null) return Double.NaN;
        try {
            return Double.parseDouble(text.trim());
        } catch (final NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A new position at the given decimal degrees, or null if they are out of range. */
    private static PositInfo at(final double lat, final double lon) {
        final PositInfo pi = new PositInfo();
        pi.GeoLocation.setLat(lat);
        pi.GeoLocation.setLong(lon);
        // A value out of range gives null, not a clamped position.
        return pi.GeoLocation.isValid() ? pi : null;
    }

    /**
     * A new position from latitude text "DDMM.mm", whose trailing digits may be blanked for
     * position ambiguity, and a longitude in decimal degrees. Null if malformed.
     */
    private static PositInfo at(final String ddmm, final boolean south, final double lon) {
        // The '.' at index 4 is dropped: "4903.5 " gives "49035 ". Blanks count only at the end.
        final String digits = ddmm.substring(0, 4) + ddmm.substring(5);
        final String kept = digits.stripTrailing();
        // A blank between digits, as in "49 3.50", or an all-blank latitude is malformed.
        if (kept.isEmpty() || kept.indexOf(' ') >= 0) return null;
        // Blanks read as 0, so the position is the start of the ambiguous range, not its middle.
        final PositInfo pi = at((south ? -1 : 1) * geography.convertDDMMToDD(ddmm.replace(' ', '0')), lon);
        // The geography ambiguity level is the number of digits kept: 1 blank is level 5.
        if (pi != null && kept.length() < digits.length()) pi.GeoLocation.setAmbiguity(kept.length());
        return pi;
    }

    private static boolean isTable(final char table) {
        return table == '/' || table == '\\' || (table >= '0' && table <= '9') || (table >= 'A' && table <= 'Z');
    }

    /*
     * Timestamps, 7 characters: ddHHmm then 'z' (UTC) or '/' (local), or HHmmss then 'h' (UTC).
     * The UTC formatters carry their zone, so an Instant can be formatted too.
     */
    private static final DateTimeFormatter DHMz = DateTimeFormatter.ofPattern("ddHHmm'z'", Locale.US).withZone(ZoneOffset.UTC);
    /**
     * There is no zone here. formatTimestamp relies on that missing zone to pick this form again.
     */
    private static final DateTimeFormatter DHMlocal = DateTimeFormatter.ofPattern("ddHHmm'/'", Locale.US);
    private static final DateTimeFormatter HMSh = DateTimeFormatter.ofPattern("HHmmss'h'", Locale.US).withZone(ZoneOffset.UTC);

    /** The 7 characters of a timestamp, or null if they are none. */
    static TemporalAccessor parseTimestamp(final String text) {
        // The caller must pass at least 7 characters, and the 7th picks the form.
        final DateTimeFormatter fmt = switch (text.charAt(6)) {
            case 'z' -> DHMz;
            case '/' -> DHMlocal;
            case 'h' -> HMSh;
            default -> null;
        };
        if (fmt == null) return null;
        try {
            final TemporalAccessor ts = fmt.parse(text);
            // The parser leaves a day of month without month unchecked.
            if (ts.isSupported(ChronoField.DAY_OF_MONTH)
                    && !ChronoField.DAY_OF_MONTH.range().isValidValue(ts.getLong(ChronoField.DAY_OF_MONTH))) return null;
            return ts;
        } catch (final DateTimeParseException e) {
            return null;
        }
    }

    /** A parsed day timestamp keeps its form (UTC or local); anything without a day is written as HMS. */
    static String formatTimestamp(final TemporalAccessor ts) {
        if (!ts.isSupported(ChronoField.DAY_OF_MONTH)) return HMSh.format(ts);
        // Only a DHMlocal result lacks a zone. A 'z' result carries UTC from its formatter.
        return (ts.query(TemporalQueries.zone()) == null ? DHMlocal : DHMz).format(ts);
    }

    /** Value of base-91 digits ('!' to '|'), or -1 if a character is out of range. */
    private static int base91(final String text, final int start, final int end) {
        int value = 0;
        for (int i = start; i < end; i++) {
            final char c = text.charAt(i);
            if (c < '!' || c > '|') return -1;
            // Example: "#$" is 2*91+3 = 185. Four digits stay below 91^4, well within int.
            value = value * 91 + c - '!';
        }
        return value;
    }

    /*
     * Mic-E: the destination call's 6 characters carry the latitude digits, 3 message bits and
     * the north, longitude-offset and west flags. Information bytes 1-3 are the longitude, 4-6
     * speed and course, 7 the symbol code and 8 the table, all offset by 28.
     */
    static PositInfo calcMicE(final APRSPacket packet) {
        // Only the call part is used, so a destination SSID is ignored.
        final String dest = packet.DestCall.callsign;
        final byte[] data = packet.dataField;
        // Byte 0 is the data type identifier. Bytes 1 to 8 are the fixed fields checked below.
        if (dest.length() != 6 || data.length < 9) return null;
        for (int i = 1; i < 9; i++) {
            // Bytes are signed, so anything above 127 is negative here.
            if (data[i] < 28) return null;
        }
        final char[] lat = new char[7];
        lat[4] = '.';
        int msgbits = 0;
        boolean custom = false;
        for (int i = 0; i < 6; i++) {
            final char c = dest.charAt(i);
            final char digit;
            // 'A'-'J' and 'P'-'Y' stand for 0-9 with a flag set. 'K', 'L' and 'Z' are a blanked,
            // ambiguous digit.
            if (c >= '0' && c <= '9') digit = c;
            else if (c >= 'A' && c <= 'J') digit = (char) (c - 'A' + '0');
            else if (c >= 'P' && c <= 'Y') digit = (char) (c - 'P' + '0');
            else if (c == 'K' || c == 'L' || c == 'Z') digit = ' ';
            else return null;
            // Index 4 is skipped because it holds the '.', so lat reads "DDMM.mm".
            lat[i < 4 ? i : i + 1] = digit;
            if (i < 3) {
                // 'A'-'K' set a custom bit, 'P'-'Z' a standard one.
                msgbits = msgbits << 1 | ((c >= 'P' || (c >= 'A' && c <= 'K')) ? 1 : 0);
                custom |= c >= 'A' && c <= 'K';
            }
        }
        // A character 'P' or above at index 4 is the longitude offset and adds 100 degrees.
        int deg = data[1] - 28 + (dest.charAt(4) >= 'P' ? 100 : 0);
        // Example: byte 118 with the offset gives 118-28+100 = 190, so 0 degrees. Byte 108 gives
        // 180, so 100 degrees.
        if (deg >= 180 && deg <= 189) deg -= 80;
        else if (deg >= 190 && deg <= 199) deg -= 190;
        int min = data[2] - 28;
        // Minutes 60 and up encode 0 and up.
        if (min >= 60) min -= 60;
        final int hundredths = data[3] - 28;
        if (deg > 179 || min > 59 || hundredths > 99) return null;
        // Example: 112 degrees 7.74 minutes gives 112 + 7.74/60 = 112.129.
        final double lon = deg + (min + hundredths / 100d) / 60;
        // At index 3, a character below 'P' means south. At index 5, 'P' or above means west.
        final PositInfo pi = at(String.valueOf(lat), dest.charAt(3) < 'P', dest.charAt(5) >= 'P' ? -lon : lon);
        if (pi == null || !isTable((char) data[8])) return null;
        // Speed is byte 4 in tens plus the tens digit of byte 5: 8 and 47 give 80 + 4 = 84 knots.
        int speed = (data[4] - 28) * 10 + (data[5] - 28) / 10;
        if (speed >= 800) speed -= 800;
        // Course is the units digit of byte 5 in hundreds plus byte 6: 47 and 38 give 738, less
        // 400, so 338.
        int course = (data[5] - 28) % 10 * 100 + data[6] - 28;
        if (course >= 400) course -= 400;
        // Three set bits give message 0, and none gives 7, Emergency.
        pi.dataextension = new MicEInfo(course, speed, 7 - msgbits, custom);
        pi.symbol[0] = (char) data[8];
        pi.symbol[1] = (char) data[7];
        // Bytes 0-8 are ASCII, so the text index matches the byte index.
        String text = packet.IFieldStr.substring(9);
        // An altitude is 3 base-91 digits (meters + 10000) and '}', possibly after one radio
        // type character.
        final int brace = text.indexOf('}');
        // A '}' at index 3 means no type character and at 4 one such character. Anywhere else it
        // stays in the comment.
        if (brace == 3 || brace == 4) {
            final int alt = base91(text, brace - 3, brace);
            if (alt >= 0) {
                // Stored in feet: 10100 is 100 m, about 328 ft.
                pi.GeoLocation.Z = (alt - 10000) / 0.3048;
                // The altitude and its '}' are cut out, while a type character before them stays
                // in the comment.
                text = text.substring(0, brace - 3) + text.substring(brace + 1);
            }
        }
        pi.comment = text;
        return pi;
    }

    /**
     * Course/speed accepts '.' and blanks for unknown, and PHG, RNG and DFS take four digits.
     * Every match is 7 characters, which substring(7) below relies on.
     */
    private static final Pattern extpat = Pattern.compile("^(?:[0-9. ]{3}/[0-9. ]{3}|(?:PHG|RNG|DFS)[0-9]{4})");
    /**
     * Feet, 6 characters: '-' and five digits, or six digits.
     */
    private static final Pattern altpat = Pattern.compile("/A=(-[0-9]{5}|[0-9]{6})");

    /**
     * Uncompressed "DDMM.mmN/DDDMM.mmW>" or compressed "/YYYYXXXX>csT" position, after the
     * data type character and, when timestamped, a 7-character timestamp.
     */
    static PositInfo calcPositLatLon(String text, final boolean timestamped) {
        TemporalAccessor ts = null;
        if (timestamped) {
            // ts stays null for an untimestamped position.
            if (text.length() < 7 || (ts = parseTimestamp(text.substring(0, 7))) == null) return null;
            text = text.substring(7);
        }
        final PositInfo pi;
        String rest;
        if (text.isEmpty()) return null;
        // Uncompressed latitude starts with a digit; a compressed table never is one.
        if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            // 19 = 8 latitude, table, 9 longitude, code.
            if (text.length() < 19) return null;
            final char ns = text.charAt(7), table = text.charAt(8), ew = text.charAt(17);
            if ((ns != 'N' && ns != 'S') || (ew != 'E' && ew != 'W') || !isTable(table)) return null;
            // Longitude blanks read as 0. The ambiguity level comes from the latitude alone.
            final double lon = geography.convertDDMMToDD(text.substring(9, 17).replace(' ', '0'));
            pi = at(text.substring(0, 7), ns == 'S', ew == 'W' ? -lon : lon);
            if (pi == null) return null;
            pi.symbol[0] = table;
            pi.symbol[1] = text.charAt(18);
            rest = text.substring(19);
            // A weather station's wind direction/speed stands where course/speed would.
            if (pi.symbol[1] != '_' || (pi.weather = WeatherInfo.parseWxInfo(rest)) == null) {
                // This is also reached when a '_' symbol's weather does not parse, so the text is
                // then read as an ordinary extension.
                final Matcher extmatch = MiscTools.getMatcher(extpat, rest);
                if (extmatch.lookingAt()) {
                    final String ext = extmatch.group();
                    rest = rest.substring(7);
                    pi.dataextension = ext.charAt(3) == '/'
                            ? new CourseSpeed(toInt(ext.substring(0, 3)), toInt(ext.substring(4)))
                            : new DataExtension(ext);
                }
            }
        } else if (text.length() >= 13) {
            char table = text.charAt(0);
            // Compressed overlays 0-9 are written as 'a'-'j'.
            if (table >= 'a' && table <= 'j') table = (char) (table - 'a' + '0');
            final int y = base91(text, 1, 5), x = base91(text, 5, 9);
            // y/380926 is degrees south of 90 and x/190463 degrees east of -180, e.g. x 34283340
            // gives 0.
            if (!isTable(table) || y < 0 || x < 0 || (pi = at(90 - y / 380926d, -180 + x / 190463d)) == null) return null;
            pi.symbol[0] = table;
            pi.symbol[1] = text.charAt(9);
            final char c = text.charAt(10);
            final int s = text.charAt(11) - '!', type = text.charAt(12) - '!';
            // A blank c means no cs bytes, and s below 0 means a byte below '!'. Course is c*4
            // degrees and speed 1.08^s-1 knots: s 20 gives 3.66, so 4. Altitude is 1.002^cs feet,
            // and '{' is a range of 2*1.08^s miles.
            if (c != ' ' && s >= 0) {
                // Compression type bits 3-4 equal to 2 (a GGA source) make cs an altitude.
                if ((type & 0x18) == 0x10) pi.GeoLocation.Z = Math.pow(1.002, (c - '!') * 91 + s);
                else if (c >= '!' && c <= 'z') pi.dataextension = new CourseSpeed((c - '!') * 4, (int) Math.round(Math.pow(1.08, s) - 1));
                else if (c == '{') pi.dataextension = new DataExtension(String.format(Locale.US, "RNG%04d", Math.round(2 * Math.pow(1.08, s))));
            }
            rest = text.substring(13);
            // A weather station's compressed course and speed are its wind. They move into the
            // weather and stop being an extension.
            if (pi.symbol[1] == '_' && (pi.weather = WeatherInfo.parseWxInfo(rest)) != null
                    && pi.dataextension instanceof CourseSpeed) {
                pi.weather.WindDir = ((CourseSpeed) pi.dataextension).course;
                pi.weather.Speed = ((CourseSpeed) pi.dataextension).speed;
                pi.dataextension = null;
            }
        } else {
            return null;
        }
        pi.timestamp = ts;
        // With weather, the rest belongs to WeatherInfo, so no altitude or comment is read.
        if (pi.weather == null) {
            final Matcher altmatch = MiscTools.getMatcher(altpat, rest);
            // The "/A=" text stays in the comment, so toPositString does not add a second one.
            if (altmatch.find()) pi.GeoLocation.Z = Integer.parseInt(altmatch.group(1));
            pi.comment = rest;
        }
        return pi;
    }

    /** A number of 3 characters, or 0 for "..." or blanks (unknown). */
    private static int toInt(final String text) {
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An NMEA sentence: RMC (with course and speed), GGA (with altitude) or GLL, from any talker.
     * Only a valid fix is taken. A checksum, when present, must be right; one from the local GPS
     * (fromLocalGps true) must be present, since serial lines garble. Anything else gives null.
     */
    public static PositInfo calcGPS(final String nmea, final boolean fromLocalGps) {
        String body = nmea.trim();
        final int star = body.indexOf('*');
        if (star >= 0) {
            // A checksum needs two characters after '*' and a leading '$'.
            if (star + 3 > body.length() || !body.startsWith("$")) return null;
            int sum = 0;
            // XOR of every character between '$' and '*'.
            for (int i = 1; i < star; i++) sum ^= body.charAt(i);
            // %02X gives uppercase, and the case-blind compare also accepts "*4a".
            if (!String.format("%02X", sum).equalsIgnoreCase(body.substring(star + 1, star + 3))) return null;
            body = body.substring(0, star);
        } else if (fromLocalGps) {
            return null;
        }
        // Limit -1 keeps empty trailing fields, so the indexes stay fixed.
        final String[] f = MiscTools.commaPattern.split(body, -1);
        // The talker is any two characters, e.g. $GPRMC or $GNRMC, and substring(3) is the
        // sentence type.
        if (f[0].length() != 6 || f[0].charAt(0) != '$') return null;
        final PositInfo pi;
        switch (f[0].substring(3)) {
            case "RMC" -> {
                // f[2] "A" is an active fix. "V" or empty is refused.
                if (f.length < 9 || !"A".equals(f[2]) || (pi = fromNMEA(f, 3)) == null) return null;
                final double speed = toDouble(f[7]), course = toDouble(f[8]);
                if (!Double.isNaN(speed) && !Double.isNaN(course)) {
                    // APRS writes north as 360; 0 means unknown.
                    final int icourse = (int) Math.round(course) % 360;
                    pi.dataextension = new CourseSpeed(icourse == 0 ? 360 : icourse, (int) Math.round(speed));
                }
            }
            case "GGA" -> {
                // f[6] is the fix quality, and empty or "0" means no fix.
                if (f.length < 10 || f[6].isEmpty() || "0".equals(f[6]) || (pi = fromNMEA(f, 2)) == null) return null;
                // f[9] is meters. An empty field gives NaN, which toPositString leaves out.
                pi.GeoLocation.Z = toDouble(f[9]) / 0.3048;
            }
            case "GLL" -> {
                // The status at index 6 is checked only when present. Sentences without it are
                // taken.
                if (f.length < 5 || (f.length > 6 && !"A".equals(f[6])) || (pi = fromNMEA(f, 1)) == null) return null;
            }
            default -> {
                return null;
            }
        }
        return pi;
    }

    /** Latitude, N/S, longitude, E/W from four NMEA fields starting at index i. */
    private static PositInfo fromNMEA(final String[] f, final int i) {
        final boolean south = "S".equals(f[i + 1]), west = "W".equals(f[i + 3]);
        if ((!south && !"N".equals(f[i + 1])) || (!west && !"E".equals(f[i + 3]))) return null;
        final double lat = geography.convertDDMMToDD(f[i]), lon = geography.convertDDMMToDD(f[i + 2]);
        return at(south ? -lat : lat, west ? -lon : lon);
    }

    /**
     * Field A-R, square digits, optional subsquare A-X, then ']'.
     */
    private static final Pattern maidenpat = Pattern.compile("^([A-R]{2})([0-9]{2})([A-X]{2})?\\]", Pattern.CASE_INSENSITIVE);

    /**
     * A grid locator beacon "[IO91SX]comment" (4 or 6 characters), up to index end. The position
     * is the centre of the square. The symbol is left to SetSymbolByCall.
     */
    static PositInfo calcMaidenhead(final String text, final int end) {
        // Region start 1 skips the '['. With anchoring bounds, '^' matches there, and the ']' must
        // fall before end.
        final Matcher match = MiscTools.getMatcher(maidenpat, text).region(1, end);
        if (!match.lookingAt()) return null;
        final String field = match.group(1).toUpperCase(Locale.US), square = match.group(2);
        final String sub = match.start(3) < 0 ? null : match.group(3).toUpperCase(Locale.US);
        final int commentstart = match.end();
        // A field is 20 x 10 degrees, a square 2 x 1 degrees, a subsquare 5 x 2.5 minutes.
        double lon = (field.charAt(0) - 'A') * 20 + (square.charAt(0) - '0') * 2 - 180;
        double lat = (field.charAt(1) - 'A') * 10 + square.charAt(1) - '0' - 90;
        if (sub == null) {
            // Half a square moves the point to its centre.
            lon += 1;
            lat += 0.5;
        } else {
            lon += ((sub.charAt(0) - 'A') * 5 + 2.5) / 60;
            lat += ((sub.charAt(1) - 'A') * 2.5 + 1.25) / 60;
        }
        final PositInfo pi = at(lat, lon);
        // The comment starts after the ']' and stops at end.
        if (pi != null) pi.comment = text.substring(commentstart, end);
        return pi;
    }

    /** Primary-table symbols of the SSIDs 1 to 15, for a station that sends none. */
    private static final String ssidSymbols = " aUfbYX's><OjRkv";

    /**
     * Sets the symbol of a position format that has none. A destination GPSxyz, SPCxyz or SYMxyz
     * names it (xy the symbol, z an optional overlay of the alternate table); otherwise the
     * source SSID picks a vehicle.
     */
    public void SetSymbolByCall(final APRSPacket packet) {
        final String dest = packet.DestCall.callsign;
        if (dest.length() >= 5 && (dest.startsWith("GPS") || dest.startsWith("SPC") || dest.startsWith("SYM"))) {
            final char x = dest.charAt(3), y = dest.charAt(4);
            final boolean letter = y >= 'A' && y <= 'Z';
            final int code = switch (x) {
                // Each case pairs a primary-table letter with its alternate twin, and y selects
                // within a run of codes. Example: GPSMV gives ':'+4, which is '>'.
                case 'B', 'O' -> (y >= 'B' && y <= 'P') ? '!' + y - 'B' : -1;
                case 'P', 'A' -> (letter || (y >= '0' && y <= '9')) ? y : -1;
                case 'M', 'N' -> (y >= 'R' && y <= 'X') ? ':' + y - 'R' : -1;
                case 'H', 'D' -> (y >= 'S' && y <= 'X') ? '[' + y - 'S' : -1;
                case 'L', 'S' -> letter ? Character.toLowerCase(y) : -1;
                case 'J', 'Q' -> (y >= '1' && y <= '4') ? '{' + y - '1' : -1;
                default -> -1;
            };
            if (code >= 0) {
                // The first letter of each pair selects the primary table.
                final boolean primary = "BPMHLJ".indexOf(x) >= 0;
                // An alternate symbol takes index 5 as overlay when it is a table character, else
                // '\\'.
                symbol[0] = primary ? '/' : (dest.length() > 5 && isTable(dest.charAt(5))) ? dest.charAt(5) : '\\';
                symbol[1] = (char) code;
                return;
            }
        }
        final int ssid = packet.OrgCall.SSID.value;
        // Index 0 is unused: SSID 0 and -1 leave the symbol unchanged.
        if (ssid > 0 && ssid < ssidSymbols.length()) {
            symbol[0] = '/';
            symbol[1] = ssidSymbols.charAt(ssid);
        }
    }

    /**
     * The position as it follows the data type character and timestamp: "DDMM.mmN", table,
     * "DDDMM.mmW", code, then weather, or the data extension, altitude and comment.
     */
    String toPositString() {
        // 19 = 8 latitude, table, 9 longitude, code, as the parser reads them.
        final char[] buf = new char[19];
        GeoLocation.toLatDDMMString(buf, 0);
        buf[8] = symbol[0];
        GeoLocation.toLongDDMMString(buf, 9);
        buf[18] = symbol[1];
        final StringBuilder sb = new StringBuilder(64).append(buf);
        // Nothing follows the weather: no extension, altitude or comment is written.
        if (weather != null) {
            // The wind takes the place of course/speed; toString starts at the gust.
            return sb.append(weather.WindDir == null ? "..." : MiscTools.formatInteger(3, weather.WindDir)).append('/')
                    .append(weather.Speed == null ? "..." : MiscTools.formatInteger(3, weather.Speed))
                    .append(weather).toString();
        }
        if (dataextension != null) sb.append(dataextension);
        final String text = comment == null ? "" : comment;
        // An altitude already in the comment is not written twice.
        if (!Double.isNaN(GeoLocation.Z) && !text.contains("/A=")) {
            // A negative altitude gives "-00100", 6 characters, matching altpat.
            sb.append(String.format(Locale.US, "/A=%06d", Math.round(GeoLocation.Z)));
        }
        return sb.append(text).toString();
    }

    /** A standard position: '!' or '=' (can message), or '/' or '@' when it has a timestamp. */
    @Override
    public String toFullIFieldString() {
        // An untimestamped position takes '!' or '=', so the timestamp decides the identifier.
        if (timestamp == null) return (canMessage ? '=' : '!') + toPositString();
        return (canMessage ? '@' : '/') + formatTimestamp(timestamp) + toPositString();
    }

    @Override
    public PositInfo getPositInfo() {
        return this;
    }

    @Override
    public WeatherInfo getWeatherInfo() {
        return weather;
    }
}
