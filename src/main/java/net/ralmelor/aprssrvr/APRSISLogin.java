/*
 * Handles the APRS-IS text login in both directions. parseLogin reads lines from a stream until
 * one fits the login grammar, either directly or after base64 decoding. It then checks the
 * passcode against calcPasscode and returns an APRSISLoginInfo whose canSendPackets records
 * whether the login was verified. The inner APRSISLoginInfo drives the outgoing side:
 * loginToRemoteServer waits for the upstream banner, sends a line built by genLogin, and reads the
 * server's answer to learn the upstream callsign. Every wait uses the static timeout that Init
 * sets, so Init must run before any login is handled.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public final class APRSISLogin extends LoginAuthority {
    private static final Logger classlogger = Logger.getLogger(APRSISLogin.class.getName());

    /**
     * Groups are the callsign with an optional one- or two-character SSID, a passcode of up to
     * five digits with an optional leading minus, then software, version and all remaining text.
     * Each later group is allowed only when the ones before it are present. All quantifiers are
     * possessive, leading control and space characters are skipped, and case is ignored, so a
     * lowercase callsign also matches.
     */
    private static final Pattern loginregex = Pattern.compile(
        "^[\\x00-\\x20]*user\\s+([0-9A-Z]{1,9}+(?>-[0-9A-Z]{1,2})?+)"               // 1 - callsign-ssid
        + "(?>\\s+pass\\s+([-]?+[0-9]{1,5}+)"                                       // 2 - optional passcode
        + "(?>\\s+vers\\s+(\\S+)"                                                   // 3 - optional software
        + "(?>\\s+(\\S+)"                                                           // 4 - optional version
        + "(?>\\s+(.+)?+)?+)?+)?+)?+$", Pattern.CASE_INSENSITIVE);                  // 5 - optional remaining args
    /**
     * Matches a whole line of base64 characters that starts with a fixed prefix; only such lines
     * are tried as encoded logins in parseLogin.
     */
    private static final Pattern base64login = Pattern.compile(
        "^[\\x00-\\x20]*(dXNlci[+/=0-9A-Za-z]+)$");                            // 1 - base64

    /**
     * Wait limit in milliseconds shared by parseLogin and every remote login; it stays zero until
     * Init runs.
     */
    private static long timeout;
    public static final int getTimeoutInt() {
        return (int)timeout;
    }

    @Override
    protected void Init(final ciPropMap props) {
        // LoginTimeout is read in seconds, defaulting to 30, and stored as milliseconds, so the
        // default becomes 30000.
        timeout = TimeUnit.SECONDS.toMillis(props.getProperty("LoginTimeout", 30L));
    }

    /**
     * APRSISLoginInfo is an inner class, so each instance made here is bound to this authority;
     * that binding is how its methods reach createLogin and the timeout.
     */
    @Override
    public APRSISLoginInfo createLogin(final CallsignSSID login, final String software, final String version, final Object extrainfo, boolean canSendPackets, boolean isRemote) {
        return new APRSISLoginInfo(login, software, version, extrainfo, canSendPackets, isRemote);
    }

    /**
     * Only the base callsign is hashed, so every SSID of one call shares a passcode. For callsign
     * AB: 0x73E2 ^ ('A' << 8 = 0x4100) = 0x32E2, then ^ 'B' (0x42) = 0x32A0, which masks to 12960.
     * The 15-bit mask keeps results in 0..32767.
     */
    public static int calcPasscode(final CallsignSSID logincall) {
        int hash = 0x73E2;
        final char[] hashuser = logincall.callsign.toUpperCase(Locale.US).toCharArray();

        for (int i = 0; i < hashuser.length; i++) {
           // The i++ here plus the loop's own increment move two characters per pass. The first
           // character of a pair goes into the high byte and the second into the low byte, and an
           // odd last character gets only the high-byte step.
           hash ^= hashuser[i++] << 8;
           if (i < hashuser.length) {
               hash ^= hashuser[i];
           }
        }
        return hash & 0x7fff;
    }

    /**
     * Returns null when a line arrives after the deadline or the matched callsign is invalid, and
     * throws EOFException if the stream ends first. Non-matching lines are dropped without reply.
     * The deadline is only tested after a line has been read.
     */
    public APRSISLoginInfo parseLogin(final LineInputStream is, final AtomicCounters bytecount) throws IOException {
        final long endtime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        // Both matchers are created once on empty text and reset for each line.
        Matcher tm = MiscTools.getMatcher(loginregex, "");
        Matcher b64 = base64login.matcher("");
        do {
            Thread.yield();
            final byte[] loginline = is.readLine(true);
            if (loginline == null) {
                throw new EOFException();
            }
            // The line is counted before the deadline test, so even a line that arrives too late
            // shows up in the byte counts.
            bytecount.add(is.getBytesReadLine(), 1);
            // Comparing by subtraction keeps the test correct even if nanoTime wraps around.
            if (System.nanoTime() - endtime > 0) {
                return null;
            }
            // continue jumps to the loop test, which fails again on the previous non-matching
            // text, so the loop simply reads the next line.
            if (loginline.length == 0) {
                continue;
            }
            String tstr = MiscTools.getASCII(loginline);
            b64.reset(tstr);
            // When the line looks like base64, the decoded text replaces it. If decoding throws,
            // the raw text is kept and parsed as it is.
            if (b64.matches()) {
                try {
                    tstr = MiscTools.getASCII(Base64.getDecoder().decode(b64.group(1)));
                } catch (IllegalArgumentException iae) {
                }
            }
            classlogger.fine(tstr);

            tm.reset(tstr);
        } while (!tm.matches());

        final String logincallssid = tm.group(1);
        final String passcode = tm.group(2);
        final String swname = tm.group(3);
        final String swvers = tm.group(4);
        String adjunctcmd = tm.group(5);

        final CallsignSSID login = CallsignSSID.parse(logincallssid);
        if (!login.isValidCallSSID) {
            return null;
        }
        // A login without a passcode is accepted as receive-only: canSendPackets is false and no
        // software, version or extra text is kept.
        if (passcode == null) {
            return new APRSISLoginInfo(login, null, null, null, false, true);
        }

        boolean isvalid = false;
        try {
            // parseUnsignedInt rejects a leading minus, so a passcode such as -1 leaves isvalid
            // false instead of throwing. Any other value must equal calcPasscode for this
            // callsign.
            isvalid = calcPasscode(login) == Integer.parseUnsignedInt(passcode);
        } catch (NumberFormatException nfe) {}
        // ValidateCallsigns comes from the parent class; when it is set, a correct passcode still
        // gives no send rights unless the call is a ham call.
        if (isvalid && ValidateCallsigns && !login.isHamCall()) {
            isvalid = false;
        }
        // Trailing text that is only whitespace counts as no adjunct command.
        if (adjunctcmd != null && adjunctcmd.trim().isEmpty()) {
            adjunctcmd = null;
        }
        return new APRSISLoginInfo(login, swname, swvers, adjunctcmd, isvalid, true);
    }
    /**
     * Basic credential text: a name of 1 to 9 letters, digits or hyphens, optionally followed by a
     * colon and up to five digits or hyphens.
     */
    private static Pattern basicpat = Pattern.compile("^([-0-9A-Za-z]{1,9})(?::([-0-9]{0,5}))?$");
    /**
     * Converts a base64 HTTP Basic credential into a base64 login line that parseLogin accepts.
     * For AB1CD:123 the text built is user AB1CD pass 123 vers HTTP Basic. Bad base64, text that
     * does not match, or any other exception gives null.
     */
    public static String parseBasicToAPRSISLogin(String b64basic) {
        try {
            final String basicstr = MiscTools.getASCII(Base64.getDecoder().decode(b64basic)).trim();
            final Matcher basicmatch = MiscTools.getMatcher(basicpat, basicstr);
            if (!basicmatch.matches()) {
                return null;
            }
            StringBuilder sb = new StringBuilder(30 + basicstr.length());
            sb.append("user ").append(basicmatch.group(1)).append(" pass ");
            // An empty password and a missing colon both give a zero-length span (start and end
            // are both -1 when the group did not take part), and both become passcode -1.
            if (basicmatch.end(2) - basicmatch.start(2) == 0) {
                sb.append("-1");
            } else {
                sb.append(basicmatch.group(2));       // passcode
            }
            sb.append(" vers HTTP Basic");
            return Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sb.toString()));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Splits on single whitespace characters, so a run of spaces in the banner gives empty tokens.
     */
    private static final Pattern whitespacepat = Pattern.compile("\\s");
    public final class APRSISLoginInfo extends LoginInfo {
        protected APRSISLoginInfo(final CallsignSSID login, final String software, final String version, final Object extrainfo, boolean canSendPackets, boolean isRemote) {
            super(login, software, version, extrainfo, canSendPackets, isRemote);
        }

        public APRSISLoginInfo loginToRemoteServer(final LineInputStream is, final OutputStream os, final AtomicCounters inByteCount, final AtomicCounters outByteCount) throws IOException {
            return loginToRemoteServer(is, os, inByteCount, outByteCount, false);
        }
        /**
         * Client side of a login on an already open connection. One deadline covers the banner
         * wait and the reply wait together. Returns a new login info naming the upstream server,
         * or null on timeout or write failure; EOFException if the stream ends.
         */
        public APRSISLoginInfo loginToRemoteServer(final LineInputStream is, final OutputStream os, final AtomicCounters inByteCount, final AtomicCounters outByteCount, final boolean b64) throws IOException {
            final StringJoiner sj = genLogin();
            byte[] loginline;
            final long endtime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            String tstr;

            // Waits for the first non-empty line that starts with "# "; earlier lines are only
            // logged. Empty lines skip the deadline test.
            for (tstr = null;;) {
                loginline = is.readLine(true);
                if (loginline == null) {
                    throw new EOFException();
                }
                inByteCount.add(is.getBytesReadLine() + 1, 1);
                if (loginline.length == 0) {
                    continue;
                }
                tstr = MiscTools.getASCII(loginline);
                classlogger.fine(tstr);
                if (tstr.startsWith("# ")) {
                    break;
                }
                if (System.nanoTime() - endtime > 0) {
                    return null;
                }
                Thread.yield();
            }
            byte[] outline;
            final String[] st = whitespacepat.split(tstr);
            final APRSISLoginInfo linfo;
            // Token 0 is the '#', so tokens 1 and 2 become software and version. A shorter banner
            // gives blank software and version and drops the extra info.
            if (st.length < 3) {
                linfo = APRSISLogin.this.createLogin(CallsignSSID.emptyCall, "", "", null, canSendPackets, true);
            } else {
                linfo = APRSISLogin.this.createLogin(CallsignSSID.emptyCall, st[1], st[2], extrainfo, canSendPackets, true);
            }

            // An aprsd upstream gets a plain line with no extra info and no base64, and its reply
            // is read as a USERLIST message instead of a logresp line.
            if (linfo.software.equalsIgnoreCase("aprsd")) {
                outline = MiscTools.getASCIIBytes(sj.toString() + "\r\n");
            } else {
                if (!extrainfoIsEmpty()) {
                    sj.add(extrainfo.toString());
                }
                if (b64) {
                    outline = MiscTools.getASCIIBytes(Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sj.toString())) + "\r\n");
                } else {
                    outline = MiscTools.getASCIIBytes(sj.toString() + "\r\n");
                }
            }

            // A write failure ends the login with null instead of throwing.
            try {
                os.write(outline);
                os.flush();
                outByteCount.add(outline.length, 1);
            } catch (IOException ex) {
                return null;
            }

            if (linfo.software.equalsIgnoreCase("aprsd")) {
                for (;;) {
                    byte[] inputline = is.readLine(true);
                    if (inputline == null) {
                        throw new EOFException();
                    }
                    inByteCount.add(is.getBytesReadLine() + 1, 1);
                    if (inputline.length == 0) {
                        continue;
                    }
                    tstr = MiscTools.getASCII(inputline);
                    // The text before the first '>' becomes the login callsign. The "erified user"
                    // test accepts both Verified and Unverified replies to this server's call, and
                    // send rights survive only if the reply is not "Unverified user".
                    if (tstr.indexOf("::USERLIST :") > 0 && tstr.indexOf("erified user " + ClientRcv.serverCall.callSSID) > 0) {
                        return APRSISLogin.this.createLogin(CallsignSSID.parse(tstr.substring(0, tstr.indexOf('>'))), linfo.software, linfo.version, null, linfo.canSendPackets && !tstr.contains("Unverified user"), isRemote);
                    }
                    if (System.nanoTime() - endtime > 0) {
                        return null;
                    }
                    Thread.yield();
                }
            }

            // Built per call because it embeds the login callsign. Group 2 is the server callsign,
            // group 3 the quoted adjunct command and group 4 any trailing text after it.
            final Pattern logresppat = Pattern.compile("^#\\s+logresp\\s+" + login
                                    + "\\s+(unverified|verified),\\s+server\\s+([0-9A-Za-z-]{3,9})"
                                    + "(?>\\s+UDP)?+(?>,\\s+adjunct\\s+\"(.+)\")?+(?>\\s+(.+))?+$");

            // Lines that do not match are skipped until the deadline passes. Group 1 gives
            // verified or unverified, and group 2 gives the upstream callsign that becomes the
            // result's login.
            final Matcher matcher = MiscTools.getMatcher(logresppat, "");
            String upstrcall;
            for (;;) {
                byte[] inputline = is.readLine(true);
                if (inputline == null) {
                    throw new EOFException();
                }
                inByteCount.add(is.getBytesReadLine() + 1, 1);
                if (inputline.length == 0) {
                    continue;
                }
                matcher.reset(MiscTools.getASCII(inputline));
                if (matcher.matches()) {
                    upstrcall = matcher.group(2);
                    break;
                }
                if (System.nanoTime() - endtime > 0) {
                    return null;
                }
                Thread.yield();
            }
            final String adjcmt = matcher.group(3);
            // Send rights need both this login's canSendPackets and a verified reply.
            if (adjcmt == null) {
                return APRSISLogin.this.createLogin(CallsignSSID.parse(upstrcall), linfo.software, linfo.version, null, linfo.canSendPackets && !matcher.group(1).equals("unverified"), isRemote);
            } else {
                // The adjunct command from the logresp line is passed on as the extra info.
                return APRSISLogin.this.createLogin(CallsignSSID.parse(upstrcall), linfo.software, linfo.version, adjcmt.trim(), linfo.canSendPackets && !matcher.group(1).equals("unverified"), isRemote);
            }
        }
        /**
         * Builds the same line that loginToRemoteServer sends to a non-aprsd server, ending in CR
         * LF. With b64, only the text before CR LF is encoded.
         */
        public byte[] generateLoginLine(final boolean b64) {
            final StringJoiner sj = genLogin();
            if (!extrainfoIsEmpty()) {
                sj.add(extrainfo.toString());
            }
            if (b64) {
                return MiscTools.getASCIIBytes(Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sj.toString())) + "\r\n");
            } else {
                return MiscTools.getASCIIBytes(sj.toString() + "\r\n");
            }
        }
        public byte[] generateLoginLine() {
            return generateLoginLine(false);
        }
        /**
         * Builds "user <server call> pass <code> vers <software> <version>" with no terminator, so
         * callers can add fields. The code is calcPasscode of this login's callsign, or -1 when it
         * cannot send packets.
         */
        private StringJoiner genLogin() {
            final StringJoiner sj = new StringJoiner(" ", "user ", "");
            sj.add(ClientRcv.serverCall.callSSID);
            sj.add("pass");
            if (canSendPackets) {
                sj.add(Integer.toString(calcPasscode(login)));
            } else {
                sj.add("-1");
            }
            sj.add("vers").add(ClientRcv.serverSoftwareName).add(ClientRcv.serverSoftwareVersion);
            return sj;
        }
        /**
         * Base64 of "servercall:passcode", in the form that parseBasicToAPRSISLogin reads back.
         */
        public String generateBasicB64() {
            final StringJoiner sj = new StringJoiner(":");
            sj.add(ClientRcv.serverCall.callSSID);
            if (canSendPackets) {
                sj.add(Integer.toString(calcPasscode(login)));
            } else {
                sj.add("-1");
            }
            return Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sj.toString()));
        }
    }
}
