package net.ralmelor.aprs;

import java.time.temporal.TemporalAccessor;

/** A status report: '>', an optional ddHHmmz timestamp, then free text. */
public final class StatusInfo implements PacketInfo {
    /** Null when the report has none. */
    TemporalAccessor timestamp = null;
    public String status = "";

    public StatusInfo() {
    }

    /** The whole information field, starting with '>'. */
    static StatusInfo parseStatus(final String IFieldStr) {
        final StatusInfo retinfo = new StatusInfo();
        // Only a UTC day/hour/minute timestamp is allowed in a status report.
        if (IFieldStr.length() >= 8 && IFieldStr.charAt(7) == 'z'
                && (retinfo.timestamp = PositInfo.parseTimestamp(IFieldStr.substring(1, 8))) != null) {
            // Status text starts after the seven timestamp characters, e.g. ">092345zNet Control"
            // gives "Net Control".
            retinfo.status = IFieldStr.substring(8);
        } else {
            // When the 'z' test passes but parseTimestamp returns null, the seven characters stay
            // in the status text. A bare ">" gives an empty status.
            retinfo.status = IFieldStr.substring(1);
        }
        return retinfo;
    }

    @Override
    public String toFullIFieldString() {
        // Null timestamp and null status both write nothing, so the result is at least ">".
        return '>' + (timestamp == null ? "" : PositInfo.formatTimestamp(timestamp)) + (status == null ? "" : status);
    }
}
