package net.ralmelor.aprs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;

/**
 * An object containing weather information.
 * Fields may be null.
 * There are temperature, three rain quantities for different periods,
 * humidity, wind speed and direction, pressure, luminosity, snowfall,
 * a raw rain counter, software, weather station ID, and a comment.
 */
public final class WeatherInfo implements PacketInfo {
    /** The timestamp. */
    public TemporalAccessor timestamp = null;
    /** The instantaneous wind direction in degrees. Can be 360, not 0. */
    public Integer WindDir = null;
    /** The instantaneous wind speed. */
    public Integer Speed = null;
    /** The peak wind speed. */
    public Integer Gust = null;
    /** The temperature in degrees F. */
    public Integer Temperature = null;
    /** The humidity in percent. */
    public Byte Humidity = null;
    /** Rain in the last hour, in inches. */
    public BigDecimal HourRain = null;
    /** Rain in the last 24 hours, in inches. */
    public BigDecimal DayRain = null;
    /** Rain since midnight, in inches. */
    public BigDecimal MidnightRain = null;
    /** The barometric pressure in millibars or hectopascals. */
    public BigDecimal Pressure = null;
    /** In watts per square meter. */
    public BigDecimal Luminosity = null;
    /** Snowfall. */
    public Integer SnowFall = null;
    /** Raw rain counter. */
    public Integer RainCount = null;
    /** Software identifier. */
    public Character Software = null;
    /** Weather station identifier. */
    public String WxStation = null;
    /** The comment on the weather info. */
    public String comment = null;

    /**
     * No year or zone, so a parsed timestamp carries only month, day, hour and minute.
     */
    private static final DateTimeFormatter MDHm = DateTimeFormatter.ofPattern("MMddHHmm", Locale.US);

    /** Needed when converting a String with fixed offsets stored into numbers. */
    private static Integer convertNumber(final String textvalue,
            final int start, final int end) {
        // Only the first character is checked. A leading space or dot marks an unknown value, and
        // any other non-number also yields null.
        switch (textvalue.charAt(start)) {
            case ' ':
            case '.':
                return null;
            default:
                try {
                    return Integer.valueOf(textvalue.substring(start, end));
                } catch (final NumberFormatException e) {
                    return null;
                }
        }
    }

    /** Parses weather info associated with station with no position. */
    static WeatherInfo parsePositionlessWx(final String IFieldStr) {
        // Layout: '_' + 8-character MMddHHmm time + "cDDDsSSS" + "gGGGtTTT", at least 25
        // characters.
        if (IFieldStr.length() < 25 || IFieldStr.charAt(0) != '_'
                || IFieldStr.charAt(9) != 'c' || IFieldStr.charAt(13) != 's') {
            return null;
        }
        // The substring starts at the 'c', so the wind-first check sees 'c' at 0 and 's' at 4.
        final WeatherInfo retinfo = parseWxInfo(IFieldStr.substring(9));
        if (retinfo == null) {
            return null;
        }
        try {
            retinfo.timestamp = MDHm.parse(IFieldStr.substring(1, 9));
        } catch (final Exception e) {
            return null;
        }
        return retinfo;
    }

    /** Instances are created only by the parse methods. */
    private WeatherInfo() {
    }

    /**
     * The pattern for wind.
     */
    private static final Pattern windpat
            = Pattern.compile("^c?([0-9]{3}|\\.{3}|[ ]{3})[s/]([0-9]{3}|\\.{3}|[ ]{3})$");

    /**
     * The pattern for gust and temperature.
     */
    private static final Pattern wxpat
            = Pattern.compile("^g([0-9]{3}|\\.{3}|[ ]{3})t(-[0-9]{2}|[0-9]{3}|\\.{3}|[ ]{3}).*$");

    /**
     * The pattern for the other numeric values.
     */
    private static final Pattern numpat
            = Pattern.compile("((?>[rpPLls](?>[0-9]{3}|\\.{3}|[ ]{3}))|(?>h(?>[0-9]{2}|\\.{2}|[ ]{2}))|(?>b(?>[0-9]{4,5}|\\.{4,5}|[ ]{4,5}))|(?>#(?>[0-9]{2,5}|\\.{2,5}|[ ]{2,5})))");

    /**
     * The pattern for the weather station and comment.
     */
    private static final Pattern wxstnpat = Pattern.compile("^([0-9A-Za-z.])?([0-9A-Za-z-]{2,4})?(.*)$$");

    /**
     * Parses general weather info, which may appear on its own or as part of other frames.
     * @param wxstr weather info, starting with the wind or gust field.
     * @return the acquired weather info or null for parsing error.
     */
    public static WeatherInfo parseWeatherInfo(final String wxstr) {
        if (wxstr == null || wxstr.length() < 8) {
            return null;
        }
        int i = 0;
        final WeatherInfo retinfo = new WeatherInfo();
        if (wxstr.charAt(0) != 'g') {
            // "cDDDsSSS" is 8 characters and "DDD/SSS" is 7. Anything else that does not start
            // with 'g' is rejected.
            if (wxstr.charAt(0) == 'c' && wxstr.charAt(4) == 's') {
                i += 8; //8 characters, or 7 for "st/dir" strings
            } else if (wxstr.charAt(3) != '/') {
                return null;
            } else {
                i += 7; //8 characters, or 7 for "st/dir" strings
            }
            // region(0, i) limits windpat's anchors to the wind field alone.
            final Matcher windmatcher = MiscTools.getMatcher(windpat, wxstr).region(0, i);
            if (!windmatcher.matches()) {
                return null;
            }
            retinfo.WindDir = convertNumber(wxstr, windmatcher.start(1), windmatcher.end(1));
            // A direction of 0 means unknown, so valid directions run 1 to 360. toString writes
            // "000s000" for a null direction, which parses back to null here.
            if (retinfo.WindDir != null && retinfo.WindDir == 0) {
                retinfo.WindDir = null; //a direction of 0 is treated as unknown
            }
        // Speed is read only when the direction is known, and a null speed clears the direction
        // again. So WindDir and Speed are either both set or both null, and both stay null for
        // gust-first input.
        if (retinfo.WindDir != null) {
            retinfo.Speed = convertNumber(wxstr, windmatcher.start(2), windmatcher.end(2));
        }
        if (retinfo.Speed == null) {
            retinfo.WindDir = null;
        }
        }
        if (i >= wxstr.length()) {
            return null;
        }
        final Matcher valuesmatcher = MiscTools.getMatcher(wxpat, wxstr).region(i, wxstr.length());
        if (!valuesmatcher.matches()) {
            return null;
        }
        retinfo.Gust = convertNumber(wxstr, valuesmatcher.start(1), valuesmatcher.end(1));
        retinfo.Temperature = convertNumber(wxstr, valuesmatcher.start(2), valuesmatcher.end(2));
        int nextstr = valuesmatcher.end(2);
        if (nextstr == wxstr.length()) {
            return retinfo;
        }
        // The same matcher is reused with numpat. A field counts only if it starts exactly where
        // the previous one ended, so the first gap or unknown letter ends the loop, and the rest
        // from nextstr is handed to wxstnpat.
        valuesmatcher.usePattern(numpat).region(nextstr, wxstr.length());
        while (valuesmatcher.find() && valuesmatcher.start() == nextstr) {
            switch (wxstr.charAt(valuesmatcher.start(1))) {
                case '#':
                    retinfo.RainCount
                            = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    break;
                case 'L': {
                    final Integer lum = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (lum != null) {
                        final BigDecimal tlum = BigDecimal.valueOf(lum.intValue());
                        retinfo.Luminosity = retinfo.Luminosity == null ? tlum : retinfo.Luminosity.add(tlum);
                    }
                    }
                    break;
                case 'P': {
                    final Integer rain = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (rain != null) {
                        // Hundredths of an inch, e.g. P123 gives 1.23. The same applies to p and
                        // r.
                        retinfo.MidnightRain = BigDecimal.valueOf(rain, 2);
                    }
                    }
                    break;
                case 'b': {
                    Integer press = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (press != null) {
                        // Values above 5000 are full tenths of millibars, e.g. b10132 gives
                        // 1013.2. Smaller values have the leading 1 restored, e.g. b0132 gives
                        // 132+10000, so 1013.2.
                        if (press > 5000) { //5000 tenths of millibars
                            retinfo.Pressure = BigDecimal.valueOf(press, 1);
                        } else {
                            retinfo.Pressure = BigDecimal.valueOf(press+10000, 1);
                        }
                    }
                    }
                    break;
                case 'h': {
                    final Integer hum = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (hum != null) {
                        // h00 means 100 percent.
                        if (hum == 0) {
                            retinfo.Humidity = 100;
                        } else if (hum > 0 && hum < 100) {
                            retinfo.Humidity = hum.byteValue();
                        }
                    }
                    }
                    break;
                case 'l': {
                    final Integer lum = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (lum != null) {
                        // Scale -3 stores the value times 1000, e.g. l123 gives 123000. toString
                        // relies on scale -3 to write the 'l' form. If both L and l appear, the
                        // two values are summed.
                        final BigDecimal tlum = BigDecimal.valueOf(lum, -3);
                        retinfo.Luminosity = retinfo.Luminosity == null ? tlum : retinfo.Luminosity.add(tlum);
                    }
                    }
                    break;
                case 'p': {
                    final Integer rain = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (rain != null) {
                        retinfo.DayRain = BigDecimal.valueOf(rain, 2);
                    }
                    }
                    break;
                case 'r': {
                    final Integer rain = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    if (rain != null) {
                        retinfo.HourRain = BigDecimal.valueOf(rain, 2);
                    }
                    }
                    break;
                case 's':
                    retinfo.SnowFall = convertNumber(wxstr, valuesmatcher.start(1) + 1, valuesmatcher.end(1));
                    break;
            }
            nextstr = valuesmatcher.end();
        }
        if (nextstr >= wxstr.length()) {
            return retinfo;
        }
        valuesmatcher.usePattern(wxstnpat).region(nextstr, wxstr.length());
        if (!valuesmatcher.matches()) {
            return retinfo;
        }
        // A group that did not take part has start and end of -1, so the difference is 0.
        if (valuesmatcher.end(1) - valuesmatcher.start(1) > 0) {
            retinfo.Software = wxstr.charAt(valuesmatcher.start(1));
        }
        if (valuesmatcher.end(2) - valuesmatcher.start(2) > 0) {
            retinfo.WxStation = valuesmatcher.group(2);
        }
        if (valuesmatcher.end(3) - valuesmatcher.start(3) > 0) {
            retinfo.comment = valuesmatcher.group(3);
        }
        return retinfo;
    }

    /**
     * The full, top level I-field string for the weather.
     * @return the full I-field string, or null if it cannot be generated.
     */
    @Override
    //Always makes the report complete with the time stamp
    public String toFullIFieldString() {
        // The generated timestamp, the time now in UTC, stays set on this object afterward.
        if (timestamp == null) {
            timestamp = Instant.now().atOffset(ZoneOffset.UTC);
        }
        final String wxstr = toString();
        if (wxstr == null) {
            return null;
        }
        // parsePositionlessWx requires this '_' prefix.
        return '_' + wxstr;
    }

    /**
     * Parses general weather info, whether it was top-level or not.
     * @param IFieldStr the I-field portion of the packet, starting with the WX data type char.
     * @return a WeatherInfo object, or null for a parse error.
     */
    static WeatherInfo parseWxInfo(final String IFieldStr) {
        if (IFieldStr.length() < 8) {
            return null;
        }
        // The gust-first form needs only its 8 characters. The wind-first form needs 7 or 8 wind
        // characters plus 8 for gust and temperature, so at least 15.
        if (IFieldStr.charAt(0) == 'g' && IFieldStr.charAt(4) == 't') {
            return parseWeatherInfo(IFieldStr);
        }
        if (IFieldStr.length() < 15) {
            return null;
        }
        return parseWeatherInfo(IFieldStr);
    }

    /**
     * PeetBros UI or UI-II.
     * @param Ifield the I-field text.
     * @param startpos the starting position within the I-field.
     * @return a WeatherInfo object, or null for a parse error.
     */
    static WeatherInfo parsePeetBrosUII(final byte[] Ifield, final int startpos) {
        final WeatherInfo retinfo = new WeatherInfo();
        double factor = 1.0;
        // A '#' first byte scales the speed by 0.6.
        if (Ifield[startpos] == '#') {
            factor = 0.6;
        }
        //Offsets here are hex-character offsets, not byte offsets. Each byte can be two hex characters.
        try {
            // Only 13 characters are read. Wind or temperature that cannot be parsed rejects the
            // whole packet, while bad rain words only leave that field null.
            final String ifield = MiscTools.getASCII(Ifield, startpos + 1, 13);
            // One hex digit in 22.5-degree steps, e.g. 4 gives 90. A value of 0 is reported as
            // 360, following the field rule.
            retinfo.WindDir = (int) Math.round(22.5 * Integer.parseUnsignedInt(ifield.substring(0, 1), 16));
            if (retinfo.WindDir == 0) {
                retinfo.WindDir = 360;
            }
            // Example: hex 1C = 28, 28 * 1.0 / 1.150779 ≈ 24.3, rounded to 24.
            retinfo.Speed = (int) Math.round(factor
                    * Integer.parseUnsignedInt(ifield.substring(1, 3), 16) / 1.150779);
            // Example: hex 8A = 138, 138 - 56 = 82.
            retinfo.Temperature = Integer.parseInt(ifield.substring(3, 5),16) - 56;
            BigInteger tint;
            tint = getWORDValueFromHex(ifield, 5);
            if (tint != null) {
                // Read as tenths, then rescaled to 2 because toString writes the unscaled value as
                // hundredths. Example: 0012 = 18 gives 1.8, stored as 1.80.
                retinfo.DayRain = new BigDecimal(tint, 1).setScale(2);
            }
            tint = getWORDValueFromHex(ifield, 9);
            if (tint != null) {
                retinfo.HourRain = new BigDecimal(tint, 1).setScale(2);
            }
        } catch (final Exception e) {
            return null;
        }
        return retinfo;
    }

    /** Parses a unsigned 16-bit number from hex. */
    private static BigInteger getWORDValueFromHex(final String datastring, final int intptr) {
        try {
            // Takes exactly four hex characters. Text that is too short or not hex yields null.
            return new BigInteger(datastring.substring(intptr, intptr + 4), 16);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The text form of the Ultimeter 2000.
     * @param Ifield the I-field text, which must start with five characters of header
     * @param startpos the position in Ifield.
     * @return a WeatherInfo object, or null for a parse error.
     */
    static WeatherInfo parseUltimeter2000(final byte[] Ifield, final int startpos) {
        // 5 header characters plus at least 44 hex characters.
        if (Ifield.length - startpos < 49) {
            return null;
        }
        final WeatherInfo retinfo = new WeatherInfo();
        final String wxstr = MiscTools.getASCII(Ifield, startpos + 5, Ifield.length - startpos - 5);
        BigInteger tint;
        tint = getWORDValueFromHex(wxstr, 0);
        if (tint != null) {
            // Example: hex 0064 = 100, 100 / 16.09344 ≈ 6.2, rounded to 6.
            retinfo.Gust = (int) Math.round(tint.doubleValue() / 16.09344);
        }
        tint = getWORDValueFromHex(wxstr, 4);
        if (tint != null) {
            // Only the low byte is used, 256 steps over 360 degrees with truncation, e.g. 0x40 =
            // 64 gives 90.
            retinfo.WindDir = (tint.intValue() & 0xff) * 360 / 256; //modulo 256
            if (retinfo.WindDir == 0) {
                retinfo.WindDir = 360;
            }
        }
        tint = getWORDValueFromHex(wxstr, 8);
        if (tint != null) {
            // Tenths of a degree, truncated, e.g. 0x02D5 = 725 gives 72.
            retinfo.Temperature = tint.intValue() / 10;
        }
        tint = getWORDValueFromHex(wxstr, 12);
        if (tint != null) {
            // Hundredths, e.g. 0x0064 gives 1.00.
            retinfo.DayRain = new BigDecimal(tint, 2);
        }
        tint = getWORDValueFromHex(wxstr, 16);
        if (tint != null) {
            // Tenths, e.g. 0x2796 = 10134 gives 1013.4.
            retinfo.Pressure = new BigDecimal(tint, 1);
        }
        tint = getWORDValueFromHex(wxstr, 32);
        if (tint != null) {
            retinfo.Humidity = (byte) (tint.intValue()/10);
        }
        // Trailing words are optional. Without the final word Speed copies Gust, but if that word
        // is present and unreadable Speed stays null.
        if (wxstr.length() >= 48) {
            tint = getWORDValueFromHex(wxstr, 44);
            if (tint != null) {
                retinfo.MidnightRain = new BigDecimal(tint, 2);
            }
            if (wxstr.length() >= 52) {
                tint = getWORDValueFromHex(wxstr, 48);
                if (tint != null) {
                    retinfo.Speed = (int) Math.round(tint.doubleValue() / 16.09344);
                }
            } else {
                retinfo.Speed = retinfo.Gust;
            }
        } else {
            retinfo.Speed = retinfo.Gust;
        }
        return retinfo;
    }

    /**
     * The text form of the Ultimeter II.
     * @param Ifield the I-field text, which must start with two characters of "clear text"
     * @param startpos the position in Ifield.
     * @return a WeatherInfo object, or null for a parse error.
     */
    static WeatherInfo parseUltimeterII(final byte[] Ifield, final int startpos) {
        // 2 header characters plus at least 40 hex characters. Humidity sits at 24 here, and the
        // optional words at 40 and 44.
        if (Ifield.length - startpos < 42) {
            return null;
        }
        final WeatherInfo retinfo = new WeatherInfo();
        final String wxstr = MiscTools.getASCII(Ifield, startpos + 2, Ifield.length - startpos - 2);
        BigInteger tint;
        tint = getWORDValueFromHex(wxstr, 0);
        if (tint != null) {
            retinfo.Gust = (int) Math.round(tint.doubleValue() / 16.09344);
        }
        tint = getWORDValueFromHex(wxstr, 4);
        if (tint != null) {
            retinfo.WindDir = (tint.intValue() & 0xff) * 360 / 256; //modulo 256
            if (retinfo.WindDir == 0) {
                retinfo.WindDir = 360;
            }
        }
        tint = getWORDValueFromHex(wxstr, 8);
        if (tint != null) {
            retinfo.Temperature = tint.intValue() / 10;
        }
        tint = getWORDValueFromHex(wxstr, 12);
        if (tint != null) {
            retinfo.DayRain = new BigDecimal(tint, 2);
        }
        tint = getWORDValueFromHex(wxstr, 16);
        if (tint != null) {
            retinfo.Pressure = new BigDecimal(tint, 1);
        }
        tint = getWORDValueFromHex(wxstr, 24);
        if (tint != null) {
            retinfo.Humidity = (byte) (tint.intValue()/10);
        }
        if (wxstr.length() >= 44) {
            tint = getWORDValueFromHex(wxstr, 40);
            if (tint != null) {
                retinfo.MidnightRain = new BigDecimal(tint, 2);
            }
            if (wxstr.length() >= 48) {
                tint = getWORDValueFromHex(wxstr, 44);
                if (tint != null) {
                    retinfo.Speed = (int) Math.round(tint.doubleValue() / 16.09344);
                }
            } else {
                retinfo.Speed = retinfo.Gust;
            }
        } else {
            retinfo.Speed = retinfo.Gust;
        }
        return retinfo;
    }

    /** We already have the weather info */
    @Override
    public WeatherInfo getWeatherInfo() {
        return this;
    }

    /**
     * Generates info as it would appear in an I-field, but without the top-level identifier.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The wind block is written only together with a timestamp. Without one the text starts
        // with 'g', the gust-first form that parseWeatherInfo accepts.
        if (timestamp != null) {
            sb.append(MDHm.format(timestamp)).append('c');
        if (WindDir == null) {
            sb.append("000s000");
        } else {
        sb.append(MiscTools.formatInteger(3, WindDir)).append('s')
                .append(MiscTools.formatInteger(3, Speed));
        }
    }
        sb.append('g');
        if (Gust == null) {
            sb.append("...");
        } else {
            sb.append(MiscTools.formatInteger(3, Gust));
        }
        sb.append('t');
        if (Temperature == null) {
            sb.append("...");
        } else {
            // wxpat accepts a negative temperature only as a minus sign plus two digits.
            if (Temperature < 0) {
                sb.append(MiscTools.formatInteger(2, Temperature));
            } else {
                sb.append(MiscTools.formatInteger(3, Temperature));
            }
        }
        if (HourRain != null) {
            // The unscaled value is written, which assumes scale 2, e.g. 1.23 becomes "123".
            sb.append('r').append(MiscTools.formatInteger(3, HourRain.unscaledValue()));
        }
        if (DayRain != null) {
            sb.append('p').append(MiscTools.formatInteger(3, DayRain.unscaledValue()));
        }
        if (MidnightRain != null) {
            sb.append('P').append(MiscTools.formatInteger(3, MidnightRain.unscaledValue()));
        }
        if (Humidity != null) {
            if (Humidity == 100) {
                sb.append("h00");
            } else {
                sb.append('h').append(MiscTools.formatInteger(2, Humidity));
            }
        }
        if (Pressure != null) {
            // Tenths of millibars, e.g. 1013.2 becomes 10132.
            sb.append('b').append(MiscTools.formatInteger(5, Pressure.unscaledValue()));
        }
        if (Luminosity != null) {
            if (Luminosity.scale() == -3) {
                sb.append('l').append(MiscTools.formatInteger(3, Luminosity.unscaledValue()));
            } else {
                sb.append('L').append(MiscTools.formatInteger(3, Luminosity.unscaledValue()));
            }
        }
        if (SnowFall != null) {
            sb.append('s').append(MiscTools.formatInteger(3, SnowFall));
        }
        if (RainCount != null) {
            sb.append('#').append(MiscTools.formatInteger(3, RainCount));
        }
        if (Software != null) {
            sb.append(Software);
        }
        if (WxStation != null) {
            sb.append(WxStation);
        }
        if (comment != null) {
            sb.append(comment);
        }
        return sb.toString();
    }
}
