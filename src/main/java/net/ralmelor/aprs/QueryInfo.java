package net.ralmelor.aprs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;

/**
 * A general query: ?APRS?, ?IGATE? or ?WX?, optionally followed by a target footprint
 * "latitude,longitude,radius". Directed queries travel in messages instead (MessageInfo).
 */
public final class QueryInfo implements PacketInfo {
    private static final Pattern querypat = Pattern.compile(
            "^\\?(APRS|IGATE|WX)\\?( ?-?[0-9]{1,2}(?:\\.[0-9]*)?,-?[0-9]{1,3}(?:\\.[0-9]*)?,[0-9]{1,4})?\\s*$");

    /** "APRS", "IGATE" or "WX". */
    public final String query;
    /** The footprint as written, "" when there is none. */
    final String footprint;

    private QueryInfo(final String query, final String footprint) {
        this.query = query;
        this.footprint = footprint;
    }

    /** The whole information field, starting with '?'. Null for anything but a general query. */
    static QueryInfo parseQuery(final String IFieldStr) {
        final Matcher match = MiscTools.getMatcher(querypat, IFieldStr);
        if (!match.matches()) return null;
        // Group 2 keeps the space that may precede the footprint, so toFullIFieldString writes the
        // footprint back exactly as it came in; a query without one gets "".
        return new QueryInfo(match.group(1), match.start(2) < 0 ? "" : match.group(2));
    }

    @Override
    public String toFullIFieldString() {
        // Any trailing whitespace the pattern let through is not written back.
        return '?' + query + '?' + footprint;
    }
}
