package net.ralmelor.aprs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.ralmelor.util.MiscTools;

/** Station capabilities: '<' then comma-separated tokens TOKEN or TOKEN=value, e.g. "<IGATE,MSG_CNT=43". */
public final class CapabilitiesInfo implements PacketInfo {
    /** Tokens in their order, each with its value, or null for a bare token. */
    public final Map<String, String> capabilities = new LinkedHashMap<>();

    public CapabilitiesInfo() {
    }

    /** Null when there is no token or a token has no name. */
    static CapabilitiesInfo parseCapabilities(final APRSPacket packet) {
        // With fewer than two characters there is no token after the '<'.
        if (packet.IFieldStr == null || packet.IFieldStr.length() < 2) return null;
        final CapabilitiesInfo retinfo = new CapabilitiesInfo();
        // Limit -1 keeps empty tokens, so "<A,,B" or a trailing comma gives an empty name and
        // null.
        for (final String token : MiscTools.commaPattern.split(packet.IFieldStr.substring(1), -1)) {
            final int eq = token.indexOf('=');
            final String key = eq < 0 ? token : token.substring(0, eq);
            if (key.isEmpty()) return null;
            // A repeated token replaces the earlier value but keeps its first position. "IGATE="
            // stores "", not null.
            retinfo.capabilities.put(key, eq < 0 ? null : token.substring(eq + 1));
        }
        return retinfo;
    }

    @Override
    public String toFullIFieldString() {
        return capabilities.entrySet().stream()
                .map(e -> e.getValue() == null ? e.getKey() : e.getKey() + '=' + e.getValue())
                .collect(Collectors.joining(",", "<", ""));
    }
}
