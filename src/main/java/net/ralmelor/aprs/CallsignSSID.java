package net.ralmelor.aprs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.Cache;

/**
 * An immutable station call with its optional SSID, as written in a TNC2 header. The text keeps
 * its case, so a lowercase 'q' still marks a q construct. Two calls are equal when their text is
 * equal. Valid calls are shared through caches, so a busy server keeps one instance of each.
 */
public final class CallsignSSID {
    /** The SSID, the text after the '-'. */
    public static final class SSIDPart {
        /** The SSID text, "" when there is none. */
        public final String SSIDstr;
        /** 0 to 15 when the SSID fits an AX.25 address, else -1. */
        final int value;

        private SSIDPart(final String SSIDstr) {
            this.SSIDstr = SSIDstr;
            // An empty SSID is AX.25 SSID 0.
            this.value = SSIDstr.isEmpty() ? 0
                    : ax25ssidpat.matcher(SSIDstr).matches() ? Integer.parseInt(SSIDstr) : -1;
        }
    }

    /** 1 to 9 letters or digits, then optionally '-' and 1 or 2 letters or digits. */
    private static final Pattern callssidpat = Pattern.compile("^([0-9A-Za-z]{1,9}+)(?:-([0-9A-Za-z]{1,2}+))?+$");
    /**
     * Only 0 to 15 without a leading zero match, so "05" and "16" get -1, and parseInt only ever
     * sees one or two digits.
     */
    private static final Pattern ax25ssidpat = Pattern.compile("^(?:[0-9]|1[0-5])$");
    /**
     * Prefix (one or two letters, a digit and one or two letters, or a letter and a digit), a
     * digit, then a suffix of up to four characters ending in a letter.
     */
    private static final Pattern hamcallpat = Pattern.compile(
            "^(?:[A-Z]{1,2}|[0-9][A-Z]{1,2}|[A-Z][0-9])[0-9][0-9A-Z]{0,3}[A-Z]$", Pattern.CASE_INSENSITIVE);

    /**
     * These caches are declared before emptyCall on purpose. Static fields are set in text order,
     * and emptyCall calls ssidPart, which would find ssidCache still null if it were moved below.
     */
    private static final Cache<CallsignSSID> cache = new Cache<>();
    private static final Cache<SSIDPart> ssidCache = new Cache<>();
    private static final Cache.StringCache callsignCache = Cache.newStringCache();

    /** The placeholder for "no call": empty and invalid. */
    public static final CallsignSSID emptyCall = new CallsignSSID("", ssidPart(""), "", false);

    /** The call without its SSID. */
    public final String callsign;
    public final SSIDPart SSID;
    /** The call and SSID exactly as written. */
    public final String callSSID;
    public final boolean isValidCallSSID;

    private CallsignSSID(final String callsign, final SSIDPart SSID, final String callSSID,
                         final boolean isValidCallSSID) {
        this.callsign = callsign;
        this.SSID = SSID;
        this.callSSID = callSSID;
        this.isValidCallSSID = isValidCallSSID;
    }

    private static SSIDPart ssidPart(final String ssid) {
        // SSIDPart objects are shared by text, so each SSID's AX.25 value is worked out once.
        return ssidCache.get(ssid, SSIDPart::new);
    }

    /**
     * Parses untrusted text. It never returns null and never throws: null or empty text gives
     * emptyCall, and malformed text gives an uncached instance marked invalid that keeps the text.
     */
    public static CallsignSSID parse(final String callSSID) {
        if (callSSID == null || callSSID.isEmpty()) return emptyCall;
        final Matcher match = callssidpat.matcher(callSSID);
        // Malformed text is not cached, so arbitrary input cannot grow the cache. The whole text
        // serves as callsign too.
        if (!match.matches()) return new CallsignSSID(callSSID, ssidPart(""), callSSID, false);
        final String callsign = match.group(1);
        // start(2) is -1 when the optional SSID group took no part, e.g. "N0CALL", so the SSID
        // becomes "" rather than null.
        final String ssid = match.start(2) < 0 ? "" : match.group(2);
        // The key is the whole text, so "N0CALL-0" and "N0CALL" are distinct and unequal, though
        // both have SSID value 0.
        return cache.get(callSSID, key -> new CallsignSSID(callsignCache.get(callsign), ssidPart(ssid), key, true));
    }

    /** For names the server itself holds, such as "qAC" or "SERVER". The result equals parse's. */
    public static CallsignSSID create(final String callSSID) {
        return parse(callSSID);
    }

    /** Builds a call from parts that parse would refuse, such as "NWS_ABC"; nothing is checked. */
    public static CallsignSSID create(final String callsign, final String ssid, final String callSSID) {
        // Validity here is only the pattern check on callSSID. The callsign and ssid parts are not
        // compared with it, and the result is not cached.
        return new CallsignSSID(callsignCache.get(callsign), ssidPart(ssid), callSSID,
                callssidpat.matcher(callSSID).matches());
    }

    public static CallsignSSID create(final AX25Packet.AddressField address) {
        return parse(address.toString());
    }

    /** Throws IllegalArgumentException when the call does not fit an AX.25 address. */
    public AX25Packet.AddressField toAX25(final boolean Cbit) {
        // An SSID such as "AB" arrives here as value -1.
        return AX25Packet.AddressField.createDefaultAddress(callsign, SSID.value, Cbit);
    }

    public int length() {
        return callSSID.length();
    }

    /** Whether the call, without SSID, has the form of an amateur radio call, in any case. */
    public boolean isHamCall() {
        // Only the callsign is tested, so the SSID never changes the result. For malformed text
        // the callsign is the whole text.
        return hamcallpat.matcher(callsign).matches();
    }

    public static int callsignCacheSize() {
        return callsignCache.size();
    }

    public static int ssidCacheSize() {
        return ssidCache.size();
    }

    public static int cacheSize() {
        return cache.size();
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the text is compared, so "n0call" and "N0CALL" are unequal.
        return obj instanceof CallsignSSID && callSSID.equals(((CallsignSSID) obj).callSSID);
    }

    @Override
    public int hashCode() {
        return callSSID.hashCode();
    }

    @Override
    public String toString() {
        return callSSID;
    }
}
