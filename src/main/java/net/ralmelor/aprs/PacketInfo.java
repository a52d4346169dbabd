package net.ralmelor.aprs;

import net.ralmelor.util.MiscTools;

/**
 * The decoded information field of an APRS packet. Only toFullIFieldString must be written by
 * every kind of packet; the rest have defaults for kinds that carry no such data.
 */
public interface PacketInfo {
    /** The whole information field, starting with its data type identifier. */
    String toFullIFieldString();

    /**
     * The information field without its data type identifier. It is cut from
     * toFullIFieldString, never from toString, because several toString methods call this one.
     */
    default String toIFieldString() {
        final String full = toFullIFieldString();
        // Null or empty is returned as is, so substring(1) never fails.
        return (full == null || full.isEmpty()) ? full : full.substring(1);
    }

    /** The raw information field bytes, the UTF-8 form of toFullIFieldString. */
    default byte[] createIField() {
        // Built from toFullIFieldString, so the bytes include the data type identifier.
        return MiscTools.getUTF8Bytes(toFullIFieldString());
    }

    default boolean isTelemetry() {
        return false;
    }

    default PositInfo getPositInfo() {
        return null;
    }

    default WeatherInfo getWeatherInfo() {
        return null;
    }

    default ObjectItemInfo getObjectItemInfo() {
        return null;
    }
}
