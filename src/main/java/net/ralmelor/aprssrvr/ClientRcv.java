/*
 * Receives packets from one APRS client connection and checks them against server-wide block lists
 * and login rules; a q-construct path algorithm is also provided. Accepted packets go on to
 * DupeProcessing, and a nested transmit side decides which packets go back out to that client.
 * initNetwork must run before any instance is used: it sets the static network identities,
 * q-network letters, verified server entries and static block lists, and it starts a file watcher
 * that keeps the dynamic block lists in step with their files. A subclass builds an instance and
 * logs the client in, which leads to processValidLogin; that method registers verified logins in
 * qVerified and starts the ClientXmt side with any server adjunct commands applied. Incoming
 * packets pass through passPacket, and outgoing ones are filtered by ClientXmt.passPacketToClient,
 * while counters on both sides feed the XML from getStatus and getAllStatus.
 */
package net.ralmelor.aprssrvr;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.WeatherInfo;
import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;
import net.ralmelor.util.StringPrefixSet;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * Abstract receive side of one client connection; subclasses supply run and getLogText. A subclass
 * registers the instance with addClient, and close removes it from the live table. The shared
 * static state (block lists, qVerified, counters, network calls) is read by every instance.
 */
public abstract class ClientRcv implements Runnable, Closeable {

    private static final Logger classlogger
            = Logger.getLogger(ClientRcv.class.getName());

    //<editor-fold defaultstate="collapsed" desc="Static stuff">
    public static final String serverSoftwareName
            = System.getProperty("ralmelor.packagename");
    /**
     * Both software properties come from System.getProperty, so each is null when the JVM was
     * started without the matching -D setting.
     */
    public static final String serverSoftwareVersion
            = System.getProperty("ralmelor.packageversion");

    /**
     * Connections between addClient and close; getAllStatus reports its size as "current" and
     * appends one status element per entry.
     */
    private static final Set<ClientRcv> clientTable
            = ConcurrentHashMap.newKeySet();
    /**
     * Incremented by every addClient and never decremented, so getAllStatus can report connections
     * since start ("total") beside the live count.
     */
    private static final LongAdder totalClients = new LongAdder();

    /**
     * Trailing path element that qAlgorithm rewrites into a qAR or qAr construct when a verified
     * client sends a path ending in it.
     */
    private static final CallsignSSID ICall = CallsignSSID.create("I");

    /**
     * Filled only by initNetwork from AlwaysqTrace; qAlgorithm switches packets from these
     * originators to the trace ('I') form of their q construct.
     */
    private static final Set<CallsignSSID> qTrace = new HashSet<>();

    //<editor-fold defaultstate="collapsed" desc="qStation enum">
    public static enum qStation {

        /**
         * Each name is a q call on network letter A; resetNetwork rewrites the second letter of
         * every station call when another network letter is configured.
         */
        qAC, qAI, qAO, qAo, qAR, qAr, qAS, qAU, qAX, qAZ;

        /**
         * Not final because resetNetwork replaces it with the call for the configured network
         * letter.
         */
        private CallsignSSID qcs = CallsignSSID.create(name());

        public CallsignSSID getStation () { return qcs; }

        /**
         * Network letter of this server; qAlgorithm compares the second character of an incoming q
         * call with it to decide whether the construct is local.
         */
        private static char qNetID = 'A';
        /**
         * Letters that isAllowedQ accepts; after initNetwork it contains qNetID, because
         * resetNetwork sets it to that letter and setAllowed appends the letter when missing.
         */
        private static String allowedQNets = "A";

        /**
         * Example: network 'X' turns qAC into qXC and qAZ into qXZ, and allowedQNets becomes "X";
         * 'A' leaves the defaults untouched.
         */
        private static void resetNetwork(char network) {
            if (network != 'A') {
                qNetID = network;
                allowedQNets = ""+network;

                for (qStation qs : values()) {
                    // Only index 1 is replaced, so the 'q' and the third letter that gives the
                    // construct's meaning stay the same.
                    char[] tq = qs.name().toCharArray();
                    tq[1] = network;
                    qs.qcs = CallsignSSID.parse(String.copyValueOf(tq));
                }
            }
        }

        /**
         * Example: allowed "BC" with qNetID 'X' gives "BCX"; a null or empty argument keeps the
         * current list.
         */
        private static void setAllowed(String allowed) {
            if (allowed != null && !allowed.isEmpty()) {
                allowedQNets = allowed;
                if (allowedQNets.indexOf(qNetID) < 0)
                    allowedQNets += qNetID;
            }
        }

        /**
         * Tests for a valid qStation that is in the Allowed list.
         *
         * @param qPath
         * @return
         */
        private static boolean isAllowedQ(CallsignSSID qPath) {
            // Only a three-character call starting with 'q' is a q construct; example: "qBR"
            // passes when allowedQNets is "AB", "qXR" does not.
            if (qPath.callSSID.length() == 3 && qPath.callSSID.charAt(0)=='q') {
                return allowedQNets.indexOf(qPath.callSSID.charAt(1)) > -1;
            } else {
                return false;
            }
        }
    }
    //</editor-fold>

    public static CallsignSSID netID, serverCall;
    /**
     * Replaces netID as the single path element of packets from unverified clients that
     * processPacketForNetwork accepts.
     */
    protected static CallsignSSID uvNetID;

    /**
     * One-element array holding netID; processPacketForNetwork copies it into the path when it
     * rewrites a verified client's own packet.
     */
    public static final CallsignSSID[] netPath = new CallsignSSID[1];
    /**
     * Holds netID, the qAZ call and serverCall, filled by initNetwork; serverqAZPathList is an
     * Arrays.asList view of this array, so it shows those entries once they are set.
     */
    protected static final CallsignSSID[] serverqAZPath = new CallsignSSID[3];
    protected static final CallsignSSID serverDest
            = CallsignSSID.create(MiscTools.createDestAddress(ClientRcv.class, "S"));
    protected static final CallsignSSID SERVER = CallsignSSID.create("SERVER");
    protected static final CallsignSSID[] uvNetPath = new CallsignSSID[1];
    protected static final List<CallsignSSID> serverqAZPathList
            = Arrays.asList(serverqAZPath);

    /**
     * Runs the dynamic block-list watcher started by initNetwork.
     */
    protected static final ExecutorService subthreads
            = MiscTools.threadPerTaskExecSvc;
    /**
     * Runs ClientXmt tasks submitted by startThread.
     */
    private static final ExecutorService xmtThreads
            = MiscTools.threadPerTaskExecSvc;

    /**
     * Maps each verified login call to its live connection; processValidLogin uses it to handle
     * duplicate logins and qLoopCheck uses it to spot looping packets.
     */
    protected static final ConcurrentMap<CallsignSSID,ClientRcv> qVerified
            = new ConcurrentHashMap<>();

    /**
     * The ordering matters: netID and the q network letter must be set before serverqAZPath is
     * filled, because that array takes the qAZ call after resetNetwork has changed it.
     */
    public static void initNetwork(ciPropMap props) {
        serverCall
                = CallsignSSID.parse(props.getProperty("ServerCall").trim());

        netID = CallsignSSID.create(props.getProperty("NetworkID").trim());
        netPath[0] = netID;
        uvNetID = CallsignSSID.create(
                props.getProperty("UnverifiedNetworkID").trim());
        uvNetPath[0] = uvNetID;
        // resetNetwork must run before setAllowed, since setAllowed appends the current qNetID to
        // the allowed letters.
        qStation.resetNetwork(props.getCharProperty("qNetwork"));
        qStation.setAllowed(props.getProperty("AllowedQNetworks").trim());

        // AlwaysqTrace entries that do not parse to a valid CallSSID are dropped.
        props.getPropertiesStream("AlwaysqTrace").map(CallsignSSID::parse)
                .filter(tcall -> tcall.isValidCallSSID)
                .forEach(qTrace::add);

        // The qAZ station is read here, after resetNetwork, so the stored path carries this
        // server's network letter.
        serverqAZPath[0] = netID;
        serverqAZPath[1] = qStation.qAZ.getStation();
        serverqAZPath[2] = serverCall;

        // These entries are put after each ServerClientRcv constructor returns, so they end up in
        // qVerified whatever processValidLogin did during construction; qLoopCheck then treats
        // SERVER and serverCall as verified logins.
        qVerified.put(SERVER, new ServerClientRcv(SERVER));
        qVerified.put(serverCall, new ServerClientRcv(serverCall));

        // Added after the ServerClientRcv for serverCall is built, so that instance's own login
        // check does not see it, while later clients logging in with the server's call are
        // rejected by processValidLogin.
        blockedStations.add(serverCall);
        props.getPropertiesStream("BlockedStations").map(String::trim)
                .filter(MiscTools::notEmpty).map(CallsignSSID::parse)
                .forEach(blockedStations::add);

        // Keys compare without case, and computeIfAbsent keeps the first entry, so "nocall" here
        // is a no-op next to the built-in "NOCALL".
        props.getPropertiesStream("BlockedCalls").map(String::trim)
                .filter(MiscTools::notEmpty)
                .forEach(c -> {
                    blockedCalls.computeIfAbsent(c,CallsignSSID::create);
                });

        props.getPropertiesStream("BlockedToCalls").map(String::trim)
                .filter(MiscTools::notEmpty)
                .forEach(c -> {
                    blockedToCalls.computeIfAbsent(c,CallsignSSID::create);
                });

        // Only prefixes of 4 to 8 characters are kept; shorter or longer entries are silently
        // dropped.
        props.getPropertiesStream("BlockedPrefixes").map(String::trim)
                .filter(p -> p.length() >= 4 && p.length() <= 8)
                .forEach(blockedPrefixes::add);

        //<editor-fold defaultstate="collapsed" desc="Dynamic Block Lists">
        //<editor-fold defaultstate="collapsed" desc="Initial loading">
        props.getPropertyString("BlockedCallsList").map(String::trim)
                .filter(MiscTools::notEmpty).ifPresent(bclfilename -> {
                    // The path is stored even if reading fails, so the watcher still loads the
                    // list once the file is created or changed.
                    dbcPath = MiscTools.getPath(bclfilename);
                    try {
                        //noinspection ConstantConditions
                        Files.readAllLines(dbcPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim).filter(MiscTools::notEmpty)
                                .forEach(c -> {
                                    // Lines are trimmed and blank lines skipped; each remaining
                                    // line becomes a case-insensitive key.
                                    dynamicBlockedCalls.computeIfAbsent(c,CallsignSSID::create);
                                });
                    } catch (IOException ignored) { }
                });

        // Station lists are parsed into full CallsignSSID values, so entries match only the exact
        // call with its SSID.
        props.getPropertyString("BlockedStationsList").map(String::trim)
                .filter(MiscTools::notEmpty).ifPresent(bslfilename -> {
                    dbsPath = MiscTools.getPath(bslfilename);
                    try {
                        //noinspection ConstantConditions
                        Files.readAllLines(dbsPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim).filter(MiscTools::notEmpty)
                                .map(CallsignSSID::parse)
                                .forEach(dynamicBlockedStations::add);
                    } catch (IOException ignored) { }
                });

        // Loaded the same way as the blocked-calls list, into the map that isToBlocked checks
        // against destination calls.
        props.getPropertyString("BlockedToCallsList").map(String::trim)
                .filter(MiscTools::notEmpty).ifPresent(btclfilename -> {
                    dbtPath = MiscTools.getPath(btclfilename);
                    try {
                        //noinspection ConstantConditions
                        Files.readAllLines(dbtPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim).filter(MiscTools::notEmpty)
                                .forEach(c -> {
                                    dynamicBlockedToCalls.computeIfAbsent(c,CallsignSSID::create);
                                });
                    } catch (IOException ignored) { }
                });

        // The same 4 to 8 character rule as the static prefixes applies to the file.
        props.getPropertyString("BlockedPrefixesList").map(String::trim)
                .filter(MiscTools::notEmpty).ifPresent(bpfxfilename -> {
                    dbpPath = MiscTools.getPath(bpfxfilename);
                    try {
                        //noinspection ConstantConditions
                        Files.readAllLines(dbpPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim)
                                .filter(p -> p.length() >= 4 && p.length() <= 8)
                                .forEach(dynamicBlockedPrefixes::add);
                    } catch (IOException ignored) { }
                });
        //</editor-fold>

        if (dbcPath != null || dbsPath != null || dbtPath != null
                || dbpPath != null) {
            // The watcher thread starts only when at least one list file is configured, and it
            // runs until its key becomes invalid or an exception ends it.
            subthreads.execute(() -> {
                try (WatchService watcher
                             = FileSystems.getDefault().newWatchService()) {
                    if (dbcPath != null) {
                        // WatchService watches directories, so the parent directory is registered
                        // and events are matched to the list files by file name further down.
                        dbcPath.getParent().register(watcher,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    if (dbsPath != null) {
                        dbsPath.getParent().register(watcher,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    if (dbtPath != null) {
                        dbtPath.getParent().register(watcher,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    if (dbpPath != null) {
                        dbpPath.getParent().register(watcher,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                    }

                    // take blocks until a registered directory reports an event.
                    for (;;) {
                        WatchKey wkey = watcher.take();

                        for (WatchEvent<?> event:wkey.pollEvents()) {
                            WatchEvent.Kind<?> kind = event.kind();
                            // An overflow means events were lost; it is logged and skipped, and
                            // the lists keep their contents until the next event for their file.
                            if (kind == StandardWatchEventKinds.OVERFLOW) {
                                classlogger.warning("Overflow WatchEvent watching for "
                                        +"dymanic block list change"); continue;
                            }

                            try {
                                // Event contexts are names relative to the watched directory, so
                                // only the file name is compared; the first configured list whose
                                // name matches handles the event.
                                if (dbcPath != null && dbcPath.getFileName().equals(event.context())) {
                                    // Deleting the file clears the dynamic list.
                                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) dynamicBlockedCalls.clear();
                                    else {
                                        //noinspection ConstantConditions
                                        List<String> bcs
                                                = Files.readAllLines(dbcPath,StandardCharsets.US_ASCII).stream()
                                                .map(String::trim)
                                                .filter(MiscTools::notEmpty)
                                                .collect(Collectors.toList());
                                        // A file with no non-blank lines clears the list as well.
                                        if (bcs.isEmpty()) dynamicBlockedCalls.clear();
                                        else {
                                            bcs.forEach(c -> {
                                                dynamicBlockedCalls.computeIfAbsent(c, CallsignSSID::create);
                                            });
                                            // New entries are added before stale ones are removed,
                                            // so a call present in both the old and new file stays
                                            // blocked throughout; example: old {A,B}, file {B,C}
                                            // gives {A,B,C}, then {B,C}.
                                            dynamicBlockedCalls.keySet().retainAll(bcs);
                                        }
                                    }
                                } else if (dbsPath != null && dbsPath.getFileName().equals(event.context())) {
                                    // Deleting the stations file clears the dynamic station list.
                                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) dynamicBlockedStations.clear();
                                    else {
                                        //noinspection ConstantConditions
                                        List<CallsignSSID> bsc
                                                = Files.readAllLines(dbsPath,StandardCharsets.US_ASCII).stream()
                                                .map(String::trim)
                                                .filter(MiscTools::notEmpty)
                                                .map(CallsignSSID::parse)
                                                .collect(Collectors.toList());
                                        // A stations file with no non-blank lines also clears the
                                        // list.
                                        if (bsc.isEmpty()) dynamicBlockedStations.clear();
                                        else {
                                            dynamicBlockedStations.addAll(bsc);
                                            // Same add-then-retain order as the calls list, so
                                            // stations listed before and after the change are
                                            // never absent in between.
                                            dynamicBlockedStations.retainAll(bsc);
                                        }
                                    }
                                } else if (dbtPath != null && dbtPath.getFileName().equals(event.context())) {
                                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) dynamicBlockedToCalls.clear();
                                    else {
                                        //noinspection ConstantConditions
                                        List<String> btc
                                                = Files.readAllLines(dbtPath,StandardCharsets.US_ASCII).stream()
                                                .map(String::trim)
                                                .filter(MiscTools::notEmpty)
                                                .collect(Collectors.toList());
                                        // A to-calls file with no non-blank lines clears the
                                        // dynamic to-call list.
                                        if (btc.isEmpty()) dynamicBlockedToCalls.clear();
                                        else {
                                            btc.forEach(c -> {
                                                dynamicBlockedToCalls.computeIfAbsent(c, CallsignSSID::create);
                                            });
                                            // Same add-then-retain order, so destination calls
                                            // listed before and after the change stay blocked
                                            // throughout the reload.
                                            dynamicBlockedToCalls.keySet().retainAll(btc);
                                        }
                                    }
                                } else if (dbpPath != null && dbpPath.getFileName().equals(event.context())) {
                                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) dynamicBlockedPrefixes.clear();
                                    else {
                                        //noinspection ConstantConditions
                                        List<String> bpfx
                                                = Files.readAllLines(dbpPath, StandardCharsets.US_ASCII).stream()
                                                .map(String::trim)
                                                .filter(p -> p.length() >= 4 && p.length() <= 8)
                                                .collect(Collectors.toList());
                                        // The list is cleared when no line of 4 to 8 characters
                                        // remains.
                                        if (bpfx.isEmpty()) dynamicBlockedPrefixes.clear();
                                        else {
                                            dynamicBlockedPrefixes.addAll(bpfx);
                                            // Same add-then-retain order as the other lists, so
                                            // prefixes present before and after the change stay in
                                            // the set.
                                            dynamicBlockedPrefixes.retainAll(bpfx);
                                        }
                                    }
                                }
                            } catch (IOException ioex) {
                                // A read failure leaves that list as it was and the watcher keeps
                                // running.
                                classlogger.log(Level.WARNING,
                                        "Unable to read "+event.context().toString(),ioex);
                            }
                        }

                        // reset returns false once the directory can no longer be watched; the
                        // thread then ends and the dynamic lists keep their last contents.
                        if (!wkey.reset()) {
                            classlogger.severe("Dynamic block list watcher key is no longer registered");
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, including an interrupt in take, ends the watcher thread.
                    classlogger.log(Level.SEVERE,
                            "Error using dynamic block lists for watching",e);
                }
            });
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Packet parsing methods">
    /**
     * Augments the <code>APRSPacket#parseTNCHeader(byte[], int)</code>
     * method and creates a ClientPacket out of the returned APRSPacket.
     *
     * @param pkt data buffer to parse.
     * @param startpos index of first byte to parse.
     *
     * @return the parsed ClientPacket, or null if some serious error
     * in parsing occurs.
     */
    public ClientPacket parseTNC2Header(byte[] pkt, int startpos) {
        // A null from the APRSPacket parser is passed on as null instead of being wrapped.
        APRSPacket retpack = APRSPacket.parseTNCHeader(pkt, startpos);
        return (retpack==null) ? null
                : new ClientPacket(retpack);
    }

    /**
     * Uses the raw byte stream of information received and parses it into a
     * ClientPacket.
     *
     * @param rawdata information received.
     * @return the ClientPacket that was represented by the information.
     */
    public final ClientPacket getRawClientPacket(byte[] rawdata) {
        // Builds a packet with empty origin and destination calls, no path and lastdigi -1,
        // holding the bytes unparsed.
        return new ClientPacket(rawdata);
    }

    /**
     * Augments the <code>APRSPacket#parseAX25Header(AX25Packet)</code>
     * method and creates a ClientPacket out of the returned APRSPacket.
     *
     * @param ax25packet data buffer to parse.
     *
     * @return the parsed ClientPacket, or null if some serious error
     * in parsing occurs.
     */
    public final ClientPacket parseAX25Header(AX25Packet ax25packet) {
        // A null from parseAX25Header is returned as null.
        APRSPacket tpkt = APRSPacket.parseAX25Header(ax25packet);
        return (tpkt==null) ? null : new ClientPacket(tpkt);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Main Instance Properties">
    //<editor-fold defaultstate="collapsed" desc="Basic Properties">
    private final Instant connectTime = Instant.now();
    /**
     * Set by the subclass before login; processValidLogin starts it when non-null and sets it to
     * null when the login is rejected.
     */
    protected ClientXmt xmtThread = null;

    /**
     * When false, qAlgorithm turns local qAR/qAr, qAS and some qAC constructs into qAo or qAO.
     */
    public final boolean supportsLastHeard;
    /**
     * True only through the UDP constructor; qAlgorithm then gives every packet without a q
     * construct a qAU construct.
     */
    protected final boolean isUDP;
    /**
     * Set from ReadOnly; passPacket drops every packet from such a port.
     */
    protected final boolean isXmtOnly;
    /**
     * Set from Upstream; upstream links are treated like verified clients when packets are
     * accepted and q constructs are built.
     */
    protected final boolean isUpstream;
    /**
     * Defaults to the Upstream setting; upstream full feeds skip packets whose source connection
     * has this set.
     */
    protected final boolean isLocalOnly;

    /**
     * Null until a login is set; passPacket reads Login.canSendPackets directly, so packets must
     * only be passed after login.
     */
    protected volatile LoginAuthority.LoginInfo Login = null;
    /**
     * Last command given to processServerAdjunctCommand; StartXmtThread replays it as the
     * adjuncts' default command.
     */
    protected volatile String ServerCommand = null;
    /**
     * When non-null, StartXmtThread sends this to the adjuncts and ignores the commands the client
     * sent.
     */
    protected String FixedCommand = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="IN counters">
    protected static final AtomicCounters totRcvdCounts = new AtomicCounters();
    protected static final AtomicCounters totRcvdUDPCounts = new AtomicCounters();

    /**
     * Per-connection counters built with the given parent counters; the main constructors pass the
     * class-wide totals as parents.
     */
    protected final AtomicCounters rcvdCounts;
    protected final AtomicCounters rcvdUDPCounts;

    /**
     * Updated whenever a line is received and reported as "lastlinein" in getStatus.
     */
    protected volatile Instant lastLineRcvd = Instant.now();

    /**
     * Updates AtomicCounter(s) with statistics for bytes received and
     * number of lines received.
     *
     * @param bytes number of bytes received.
     * @param isline sets if a line (meaningful data) was received
     * @param ispacket set if an APRSPacket has been received
     */
    protected final void updateCounters(
            AtomicCounters ac, int bytes, boolean isline, boolean ispacket) {
        // Picks the add overload by kind; example: an 80-byte packet that is also a line adds (80,
        // 1, 1), a packet that is not a line adds (80, 0, 1), a plain line adds (80, 1) and raw
        // bytes add only 80.
        if (ispacket) ac.add(bytes, isline?1:0 , 1L);
        else if (isline) ac.add(bytes, 1L);
        else ac.add(bytes);
    }

    protected final void updateRcvdTotals(
            int bytesRcvd, boolean lineRcvd, boolean packetRcvd) {
        // The time is taken before counting, so the last-line stamp moves only for meaningful
        // lines, not for raw bytes.
        if (lineRcvd) lastLineRcvd=Instant.now();
        updateCounters(rcvdCounts, bytesRcvd, lineRcvd, packetRcvd);
    }

    protected final void updateRcvdUDPTotals(int bytesRcvd, boolean lineRcvd, boolean packetRcvd) {
        if (lineRcvd) lastLineRcvd = Instant.now();
        // UDP traffic goes to the separate UDP counters but moves the same last-line time.
        updateCounters(rcvdUDPCounts, bytesRcvd, lineRcvd, packetRcvd);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Out counters">
    protected static final AtomicCounters totXmtdCounts = new AtomicCounters();
    /**
     * Class-wide transmit totals, used as parents by the default ClientXmt constructor and
     * reported by getAllStatus.
     */
    protected static final AtomicCounters totXmtdUDPCounts = new AtomicCounters();

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Config Cloned ciPropMap">
    public final ciPropMap portProps;
    //</editor-fold>

    public static XMLElement getAllStatus(boolean detailed) {
        // Builds a "clients" element with "rcvdtotals" and "xmtdtotals", each with a nested "udp"
        // child, plus "total" and "current" attributes and one status element per live client.
        XMLElement retxml = XMLElement.createElement("clients");

        XMLElement txml = XMLElement.createElement("rcvdtotals");
        // getNumbers yields bytes, lines and packets at indexes 0, 1 and 2, matching the add order
        // in updateCounters.
        Number[] tots = totRcvdCounts.getNumbers();
        txml.setAttribute("bytes",tots[0]);
        txml.setAttribute("lines",tots[1]);
        txml.setAttribute("packets",tots[2]);
        retxml.appendChild(txml);

        XMLElement uxml = XMLElement.createElement("udp");
        tots = totRcvdUDPCounts.getNumbers();
        uxml.setAttribute("bytes",tots[0]);
        uxml.setAttribute("lines",tots[1]);
        uxml.setAttribute("packets",tots[2]);
        // The UDP totals are nested inside the receive totals element, not placed directly under
        // "clients".
        txml.appendChild(uxml);

        txml = XMLElement.createElement("xmtdtotals");
        tots = totXmtdCounts.getNumbers();
        txml.setAttribute("bytes",tots[0]);
        txml.setAttribute("lines",tots[1]);
        txml.setAttribute("packets",tots[2]);
        retxml.appendChild(txml);

        uxml = XMLElement.createElement("udp");
        tots = totXmtdUDPCounts.getNumbers();
        uxml.setAttribute("bytes",tots[0]);
        uxml.setAttribute("lines",tots[1]);
        uxml.setAttribute("packets",tots[2]);
        txml.appendChild(uxml);

        // totalClients counts every connection ever added; clientTable.size() counts only those
        // not yet closed.
        retxml.setAttribute("total",totalClients);
        retxml.setAttribute("current",clientTable.size());

        //noinspection Convert2MethodRef
        clientTable.forEach(k -> retxml.appendChild(k.getStatus(detailed)));

        return retxml;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors and Closable">
    //<editor-fold defaultstate="collapsed" desc="Null Constructor">
    protected ClientRcv()
    {
        // Counters and portProps stay null, so the counting and status methods need one of the
        // other constructors.
        rcvdCounts=rcvdUDPCounts=null;
        supportsLastHeard=isXmtOnly=isUpstream=isLocalOnly=false;
        portProps=null;
        isUDP=false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Main Port Constructors (Connection Oriented)">
    protected ClientRcv(ciPropMap portProps) {
        // The class-wide receive totals become the parents of this connection's counters.
        this(portProps,totRcvdCounts,totRcvdUDPCounts);
    }

    protected ClientRcv(ciPropMap portProps,
                        AtomicCounters rcvSuperCounters,
                        AtomicCounters rcvUDPSuperCounters) {
        rcvdCounts = new AtomicCounters(rcvSuperCounters);
        rcvdUDPCounts = new AtomicCounters(rcvUDPSuperCounters);

        // Every setting written below goes into this.portProps, and ClientXmt later reads the
        // results from there.
        this.portProps = new ciPropMap(portProps);
        isUDP=false;

        // Both default to false when not configured.
        isUpstream=this.portProps.getProperty("Upstream",false);
        isXmtOnly=this.portProps.getProperty("ReadOnly",false);

        //Full feeds set message hold and last heard time to -1
        if (this.portProps.getProperty("FullFeed", isUpstream)) {
            this.portProps.setProperty("MessageHoldTime",-1L);
            this.portProps.setProperty("LastHeardTime",-1L);
            // Full feeds never get server adjuncts, so ClientXmt builds an empty adjunct array for
            // them.
            this.portProps.setProperty("ServerAdjuncts",false);
            // Full feeds count as supporting last-heard even though LastHeardTime is -1 here.
            supportsLastHeard=true;
        } else if (isXmtOnly) {
            // Read-only ports get no message hold and no last-heard tracking.
            this.portProps.setProperty("MessageHoldTime",-1L);
            this.portProps.setProperty("LastHeardTime",-1L);
            supportsLastHeard=false;
        } else {
            // Defaults of 30 and 60 are minutes, the unit ClientXmt passes to its TimedSets.
            this.portProps.setProperty("MessageHoldTime",
                        this.portProps.getProperty("MessageHoldTime",30L));
            this.portProps.setProperty("LastHeardTime",
                    this.portProps.getProperty("LastHeardTime",60L));
            // Derived from the final setting; example: a configured LastHeardTime of 0 gives
            // false.
            supportsLastHeard = this.portProps.getProperty("LastHeardTime",-1L) > 0;
        }
        // LocalOnly defaults to the Upstream setting.
        isLocalOnly=this.portProps.getProperty("LocalOnly",isUpstream);
    }

    /**
     * Registration is separate from construction; close removes the instance from clientTable but
     * totalClients keeps the count.
     */
    protected final void addClient() {
        totalClients.increment();
        clientTable.add(this);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="UDP Constructors">
    private static ciPropMap connectionlessProps(ciPropMap portProps) {
        // Connectionless ports get no message hold or last-heard time, and the server and login
        // command settings are removed.
        ciPropMap retprops = new ciPropMap(portProps);
        retprops.setProperty("MessageHoldTime",-1L);
        retprops.setProperty("LastHeardTime",-1L);

        retprops.getProperty("ReadOnly",false);
        retprops.getProperty("Upstream",false);

        retprops.remove("ServerCommand");
        // FixedCommand is set to false here rather than removed.
        retprops.setProperty("FixedCommand",false);
        retprops.remove("LoginCommands");

        return retprops;
    }

    protected ClientRcv(ciPropMap portProps, boolean isUDP) {
        // Same as the next constructor with the class-wide totals as parent counters.
        this(portProps, isUDP, totRcvdCounts, totRcvdUDPCounts);
    }

    protected ClientRcv(ciPropMap portProps, boolean isUDP,
                        AtomicCounters rcvSuperCounters,
                        AtomicCounters rcvUDPSuperCounters) {
        rcvdCounts = new AtomicCounters(rcvSuperCounters);
        rcvdUDPCounts = new AtomicCounters(rcvUDPSuperCounters);

        this.isUDP=isUDP;
        // Unlike the connection-oriented constructor, the properties pass through
        // connectionlessProps first.
        this.portProps = connectionlessProps(portProps);

        // Connectionless ports are never full-feed-capable, read-only or upstream; only LocalOnly
        // is read from the settings.
        supportsLastHeard=isXmtOnly=isUpstream=false;
        isLocalOnly=this.portProps.getProperty("LocalOnly",false);
    }
    //</editor-fold>

    private final ReentrantLock isCloseable = new ReentrantLock();
    /**
     * getAndSet makes close run its body once, even when called again or from several threads.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    //<editor-fold defaultstate="collapsed" desc="Main Closeable implementation">
    @Override
    public void close() {
        if (isClosed.getAndSet(true)) return;

        // Held while the connection is torn down; processValidLogin uses tryLock and returns null
        // when it cannot get it, and because the lock is reentrant a close called from inside
        // processValidLogin on the same thread still proceeds.
        isCloseable.lock();

        if (Login!=null && Login.login!=null && Login.canSendPackets) {
            // The two-argument remove deletes the entry only while it still maps to this
            // connection, so a newer connection that replaced it keeps its registration.
            qVerified.remove(Login.login, this);
        }

        // Closing the transmit side also removes the client from DupeProcessing and closes its
        // adjuncts.
        if (xmtThread != null) xmtThread.close();

        clientTable.remove(this);
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Output Methods">
    /**
     * Constructs the client status message from all the various subobject status
     * message methods.
     *
     * @param detailed boolean set if you want full detailed output.
     *
     * @return XMLElement with status of the ClientRcv.
     */
    public XMLElement getStatus(boolean detailed) {
        // Produces a "clientrcv" element with connect and last-line times, upstream and read-only
        // flags, login details, receive counts and the transmit side's status.
        XMLElement retel = XMLElement.createElement("clientrcv");

        XMLElement timeel = XMLElement.createElement("time");
        retel.appendChild(timeel);

        XMLElement txml = XMLElement.createElement("connect");
        txml.setAttribute("utc", Long.toString(connectTime.toEpochMilli()));
        timeel.appendChild(txml);

        if (detailed)
            retel.appendChild(XMLElement.getClassInfo(getClass()));
        retel.appendChild(XMLElement.createElement("upstream",
                Boolean.toString(isUpstream)));
        retel.appendChild(XMLElement.createElement("readonly",
                Boolean.toString(isXmtOnly)));

        if (Login != null) {
            XMLElement tel = XMLElement.createElement("login");
            retel.appendChild(tel);

            // Login.login is read without a null check here, so a login set through this class
            // always carries a call.
            XMLElement lxml = XMLElement.createElement("callssid",Login.login.callSSID);
            lxml.setAttribute("verified",Boolean.toString(Login.canSendPackets));
            tel.appendChild(lxml);

            if (Login.software != null) {
                lxml = XMLElement.createElement("software",Login.software);
                // "n/a" stands in for the software version when the client gave none.
                if (Login.version == null)
                    lxml.setAttribute("version","n/a");
                else lxml.setAttribute("version",Login.version);
                tel.appendChild(lxml);
            }
        }

        XMLElement tel = XMLElement.createElement("lastlinein");
        tel.setAttribute("utc", Long.toString(lastLineRcvd.toEpochMilli()));
        timeel.appendChild(tel);

        tel = XMLElement.createElement("rcvdfrom");
        retel.appendChild(tel);

        Number[] tots = rcvdCounts.getNumbers();
        tel.setAttribute("bytes",tots[0].toString());
        tel.setAttribute("lines",tots[1].toString());
        tel.setAttribute("packets",tots[2].toString());

        XMLElement utel = XMLElement.createElement("udp");
        tel.appendChild(utel);

        tots=rcvdUDPCounts.getNumbers();
        utel.setAttribute("bytes",tots[0].toString());
        utel.setAttribute("lines",tots[1].toString());
        utel.setAttribute("packets",tots[2].toString());

        // Transmit status is included only after a transmit side has been created.
        if (xmtThread != null) retel.appendChild(xmtThread.getStatus(detailed));

        return retel;
    }

    public abstract String getLogText();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="processValidLogin - only call in derived login methods">
    protected final void setInternalClientLogin(
            CallsignSSID station, boolean canSend, String command) {

        // Builds the login through the APRSISLogin authority, using this class's simple name as
        // the software and its package specification version as the version, then runs the normal
        // login processing.
        Login = LoginAuthority.logInstance(APRSISLogin.class).createLogin(
                station, getClass().getSimpleName(),
                LocalPackage.getPackage(getClass()).getSpecificationVersion(),
                command, canSend, false);
        processValidLogin(command);
    }

    /**
     * Non-APRS logins are never verified, so such clients cannot send packets unless unverified
     * posits are allowed or the port is upstream.
     */
    protected final void setInternalNonAPRSClientLogin(AX25Packet.AddressField station) {
        Login = LoginAuthority.logInstance(APRSISLogin.class).createLogin(
                CallsignSSID.create(station), getClass().getSimpleName(),
                LocalPackage.getPackage(getClass()).getSpecificationVersion(),
                null, false, false);
        processValidLogin(null);
    }

    /**
     * Returns the empty call rather than null before login.
     */
    public final CallsignSSID getLogin() {
        if (Login!=null && Login.login!=null) return Login.login;
        else return CallsignSSID.emptyCall;
    }

    /**
     * Processes a valid login by setting properties, start the transmit thread,
     * etc.  This method's standard return of "" should be OK for the calling
     * derived class to return back to the client a generic non-null response to
     * the login command.
     *
     * @param serverCmd string with the command after the login information that
     *                  was passed by the client.
     *
     * @return Response string that is generic, an error message, or
     * null if unable to continue with login.
     */
    protected final String processValidLogin(String serverCmd) {

        // Returns null when the lock is held elsewhere, for example while another thread is
        // closing this connection.
        if (!isCloseable.tryLock()) return null;
        try {
            // A blocked login closes the connection and no transmit side is started.
            if (isBlocked(Login.login)) {
                xmtThread = null;
                close();
                return null;
            }

            if (Login.canSendPackets) {
                // putIfAbsent registers this connection only when no verified connection holds the
                // same login.
                ClientRcv oldConn = qVerified.putIfAbsent(Login.login, this);

                if (oldConn != null) {
                    // A duplicate of a local login rejects the new connection; a duplicate of a
                    // remote one replaces it, and the displaced connection is closed.
                    if (!oldConn.Login.isRemote) {
                        xmtThread = null;
                        close();
                        return null;
                    } else {
                        // put is used now so that this connection wins even if the entry changed
                        // since putIfAbsent; whatever it displaced is closed.
                        oldConn = qVerified.put(Login.login, this);

                        if (oldConn != null) oldConn.close();
                    }
                }
            }

            // Without a transmit side the login succeeds but nothing is sent to the client.
            if (xmtThread == null) {
                return "";
            } else {
                return StartXmtThread(serverCmd);
            }
        } finally {
            isCloseable.unlock();
        }
    }

    /**
     * Standard method to call to set the client to start begin receiving
     * information.  Intended to be the return response for a request to login.
     *
     * @return the standard empty string response, or a response from downstream
     * if the adjuncts generate an initial response.
     */
    protected String StartXmtThread(String serverCmd) {

        // Adjunct commands are applied before startThread, so the transmit side starts with its
        // filters already set.
        if (xmtThread.SrvrAdjuncts.length > 0) {
            if (FixedCommand != null) {
                // A fixed command takes priority and any command the client sent with its login is
                // ignored.
                String retstr = processServerAdjunctDefaultCommand(FixedCommand);
                DupeProcessing.AddClient(xmtThread.startThread());
                return retstr;
            } else {
                String retstr;
                if (ServerCommand != null) {
                    // A stored ServerCommand is replayed as the default; otherwise the adjuncts
                    // get a null default.
                    retstr = processServerAdjunctDefaultCommand(ServerCommand);
                } else retstr = processServerAdjunctDefaultCommand(null);

                if (serverCmd != null && !serverCmd.trim().isEmpty())
                    retstr = processServerAdjunctCommand(serverCmd);

                // startThread returns the outer ClientRcv, which is what DupeProcessing registers.
                DupeProcessing.AddClient(xmtThread.startThread());

                // A null response becomes "", the generic success reply.
                if (retstr == null) return "";
                else return retstr;
            }
        } else {
            DupeProcessing.AddClient(xmtThread.startThread());
        }
        return "";
    }

    /**
     * Shared reply used when no adjunct returns a response.
     */
    private static final String cmdNotSupported = "Command not supported";
    /**
     * Utility method to pass command to all Adjuncts and set a default command.
     *
     * @param defaultcommand the default command for the server.
     * @return the concatenated set of all the responses.
     */
    protected final String processServerAdjunctDefaultCommand(String defaultcommand) {
        // Responses are joined with single spaces; example: responses "filter set" and null give
        // "filter set", and no responses at all give "Command not supported".
        StringJoiner saresps = new StringJoiner(" ");
        saresps.setEmptyValue(cmdNotSupported);

        // Requires xmtThread to be set; every adjunct gets the default command, including null.
        for (PacketServerAdjInterface.PacketServerAdjClient sa:xmtThread.SrvrAdjuncts) {
            String resp = sa.setDefaultCommand(defaultcommand);
            if (resp != null) saresps.add(resp);
        }

        return saresps.toString();
    }

    /**
     * Utility method to pass command to all Adjuncts.
     * @param command the command for the server(s).
     * @return the concatenated set of all the responses.
     */
    protected final String processServerAdjunctCommand(String command) {
        // Without a transmit side or adjuncts the command is refused without being stored.
        if (xmtThread == null || xmtThread.SrvrAdjuncts.length == 0)
            return "Server commands not supported";

        // Stored before dispatch so that a later StartXmtThread replays it as the default.
        ServerCommand=command;

        StringJoiner saresps = new StringJoiner(" ");
        saresps.setEmptyValue(cmdNotSupported);

        for (PacketServerAdjInterface.PacketServerAdjClient sa : xmtThread.SrvrAdjuncts) {
            String resp = sa.setCommand(command);
            if (resp != null) saresps.add(resp);
        }

        return saresps.toString();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Blocked Databases">
    //<editor-fold defaultstate="collapsed" desc="BlockedCalls">
    private static final Map<String,CallsignSSID> blockedCalls
            = Stream.of("SERVER","NOCALL","N0CALL","USERLIST","javaMSG","javaTITLE","javaTITL2","KIPSS")
            .collect(Collectors.toMap(k -> k, CallsignSSID::create,
                    (v1,v2) -> v1, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
    /**
     * The watcher thread writes the dynamic maps while isBlocked and isToBlocked read them, hence
     * the concurrent skip-list maps; these keep the same case-insensitive order as the static
     * TreeMaps, which are written only in initNetwork.
     */
    private static final Map<String,CallsignSSID> dynamicBlockedCalls = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Set by initNetwork when BlockedCallsList is configured; a non-null value makes the watcher
     * handle this file.
     */
    private static Path dbcPath = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BlockedStations">
    private static final Set<CallsignSSID> blockedStations = new HashSet<>();
    /**
     * Concurrent set because the watcher thread replaces its contents while packets are checked.
     */
    private static final Set<CallsignSSID> dynamicBlockedStations = ConcurrentHashMap.newKeySet();
    /**
     * Set when BlockedStationsList is configured; the watcher reloads dynamicBlockedStations from
     * it.
     */
    private static Path dbsPath = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BlockedToCalls">
    private static final Map<String,CallsignSSID> blockedToCalls
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Reloaded from dbtPath by the watcher thread while isToBlocked reads it.
     */
    private static final Map<String,CallsignSSID> dynamicBlockedToCalls = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Set when BlockedToCallsList is configured; the watcher reloads dynamicBlockedToCalls from
     * it.
     */
    private static Path dbtPath = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BlockedPrefixes">
    private static final StringPrefixSet blockedPrefixes = new StringPrefixSet(true);
    /**
     * Reloaded by the watcher from dbpPath, holding only entries of 4 to 8 characters.
     */
    private static final StringPrefixSet dynamicBlockedPrefixes = new StringPrefixSet(true);
    /**
     * Set when BlockedPrefixesList is configured; the watcher reloads dynamicBlockedPrefixes from
     * it.
     */
    private static Path dbpPath = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Full Block Check">
    public static final boolean isBlocked(CallsignSSID teststation) {
        // Station sets match the full CallsignSSID, while the call maps and prefix sets are
        // checked with the callsign field alone.
        return blockedStations.contains(teststation)
                || blockedCalls.containsKey(teststation.callsign)
                || blockedPrefixes.contains(teststation.callsign)
                || dynamicBlockedStations.contains(teststation)
                || dynamicBlockedCalls.containsKey(teststation.callsign)
                || dynamicBlockedPrefixes.contains(teststation.callsign);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="To Call Block Check">
    public static final boolean isToBlocked(CallsignSSID tocall) {
        // Only destination calls are checked here, against the static and dynamic to-call maps by
        // callsign field.
        return blockedToCalls.containsKey(tocall.callsign)
                || dynamicBlockedToCalls.containsKey(tocall.callsign);

    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Packet and ClientPacket subAprsPacket classes">
    /**
     * Sends the information passed as an APRSPacket.
     * @param origin CallsignSSID of originator.
     * @param destination the TO address of the destination.
     * @param lastdigi position of last digi in path to be used
     * @param Ifield All data after the colon of the packet's header.
     * @param path array of other path CallsignSSID(s)
     */
    protected final void sendPacket(
            CallsignSSID origin, CallsignSSID destination,
            int lastdigi, byte[] Ifield, CallsignSSID... path) {
        // Packets the server injects for this connection are counted as received with header plus
        // data length, then go through the same passPacket checks as client packets.
        ClientPacket cp = new ClientPacket(origin, destination, lastdigi, Ifield, path);
        updateRcvdTotals(cp.TNC2HeaderLength()+cp.dataField.length, true, true);
        passPacket(cp);
    }

    /**
     * Sends the information passed as a parsed APRSPacket.
     * @param origin CallsignSSID of originator.
     * @param destination the TO address of the destination.
     * @param lastdigi position of last digi in path to be used
     * @param pinfo parsed PacketInfo for the information field of the packet.
     * @param path array of other path CallsignSSID(s)
     */
    protected final void sendPacket(
            CallsignSSID origin, CallsignSSID destination,
            int lastdigi, PacketInfo pinfo, CallsignSSID... path) {
        // Same as the raw overload, but the information field is already parsed.
        ClientPacket cp = new ClientPacket(origin, destination, lastdigi, pinfo, path);
        updateRcvdTotals(cp.TNC2HeaderLength()+cp.dataField.length, true, true);
        passPacket(cp);
    }

    /**
     * Primary entry point for processing ClientPacket that are received from
     * clients.  Performs the bulk of normal server functions on packet reception.
     *
     * @param packet the ClientPacket received from clients.
     */
    public boolean passPacket(ClientPacket packet) {

        // Read-only ports are refused; unverified logins are refused unless unverified posits are
        // allowed or the port is upstream.
        if (isXmtOnly || (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx() && !isUpstream)) {
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return false;
        }

        // Any third-party packet whose path names netID or uvNetID is refused.
        if (packet.isNetThirdParty()) { //Third-party network headers are always bad
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return false;
        }

        if (xmtThread != null) {
            // A packet whose path equals netID, qAZ and serverCall is never forwarded; it goes
            // back to this client only when it came from the login, SERVER or serverCall and
            // SendPacket returns true.
            if (serverqAZPathList.equals(packet.path)) {
                if ((Login.login.equals(packet.OrgCall) || SERVER.equals(packet.OrgCall)
                        || serverCall.equals(packet.OrgCall)) && xmtThread.SendPacket(packet)) {
                    close();
                }
                return false;
            }

            // The originator is recorded as heard on this connection before the network rules run,
            // so even packets rejected below count toward lastHeard.
            xmtThread.lastHeard.add(packet.OrgCall);
        }

        // processPacketForNetwork may rewrite the path or change it to the unverified network ID;
        // false means the packet cannot go to the network.
        if (!packet.processPacketForNetwork()) {
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return false;
        }

        // Every APRSPacket yielded by iterating the packet is checked for a blocked originator or
        // destination, and one hit rejects the whole packet.
        for (APRSPacket tpack:packet) {
            if (isBlocked(tpack.OrgCall)
                    || isToBlocked(tpack.DestCall)) {
                DupeProcessing.errorPackets.increment();
                LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                return false;
            }
        }

        // Subclasses can consume server-addressed packets by returning false; otherwise the
        // originators of nested third-party packets are marked heard before DupeProcessing takes
        // the packet.
        if (processServerMessagePacket(packet)) {
            if (packet.containsThirdParty() && xmtThread != null) {
                packet.getAll3rdParty().map(tpacket -> tpacket.OrgCall)
                        .forEach(xmtThread.lastHeard::add);
            }
            DupeProcessing.ProcessPacket(packet);
            return true;
        } else return false;


    }

    /**
     * Overriden method that is used if the ClientRcv can receive messages meant
     * for the server.  Will be called before DupeProcessing.ProcessPacket(ClientPacket)
     * so any Packet processing to be performed by the server should be in this
     * method.
     *
     * @param packet ClientPacket to process.
     *
     * @return true, unless the packet is not be sent further for processing
     * by the DupeProcessor.Null (default) method always returns true
     */
    protected boolean processServerMessagePacket(ClientPacket packet) {return true;}
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Nested ClientXmt class (Runnable, Closeable)">
    public abstract class ClientXmt implements Runnable, Closeable {

        /**
         * Index i matches ClientPacket.SAObjects[i]; checkSA relies on both arrays having the same
         * order.
         */
        protected final PacketServerAdjInterface.PacketServerAdjClient[] SrvrAdjuncts;

        /**
         * Defaults to the Upstream setting, the same default the outer constructor uses for
         * FullFeed.
         */
        private final boolean isFullFeed
                = ClientRcv.this.portProps.getProperty("FullFeed",ClientRcv.this.isUpstream);

        //<editor-fold defaultstate="collapsed" desc="Default Constructor">
        //Creates and configures the local and super AtomicCounters for XMT
        protected ClientXmt() {
            // The class-wide transmit totals become the parents of this transmit side's counters.
            this(totXmtdCounts, totXmtdUDPCounts);
        }
        //</editor-fold>


        //<editor-fold defaultstate="collapsed" desc="Super Counter Constructor">
        //Creates and configures the local and super AtomicCounters for XMT
        protected ClientXmt(AtomicCounters superXmtdCounts,
                            AtomicCounters superXmtdUDPCounts) {
            xmtdCounts = new AtomicCounters(superXmtdCounts);
            xmtdUDPCounts = new AtomicCounters(superXmtdUDPCounts);

            // Full-feed ports had ServerAdjuncts forced to false by the outer constructor, so they
            // always get the empty array.
            if (ClientRcv.this.portProps.getProperty("ServerAdjuncts",false)) {
                SrvrAdjuncts = PacketServerAdjInterface.createServerAdjClients(ClientRcv.this);
            } else {
                SrvrAdjuncts = PacketServerAdjInterface.emptyPSAClientArray;
            }
        }
        //</editor-fold>

        protected final ClientRcv startThread() {
            // Submits the outer xmtThread field, not this object, so that field must already refer
            // to this transmit side.
            xmtThreads.execute(xmtThread);
            return ClientRcv.this;
        }

        //<editor-fold defaultstate="collapsed" desc="close method">
        @Override
        public void close() {
            // Cleanup runs only when outqueue.shutdown() returns true; the client then leaves
            // DupeProcessing, both timed sets are shut down and each adjunct is closed.
            if (outqueue.shutdown()) {
                DupeProcessing.RemoveClient(ClientRcv.this);

                messagesSent.shutdown();
                lastHeard.shutdown();

                for (PacketServerAdjInterface.PacketServerAdjClient psac:SrvrAdjuncts) psac.close();
            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="sendPacketToClient">
        protected abstract boolean sendPacketToClient(ClientPacket packet) ;
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Queue Methods">
        //Queue for packet to send, owned by ClientRcv
        protected final ResetableBlockingQueue<ClientPacket> outqueue
                = new ResetableBlockingQueue<>(false);

        /**
         * Entry method used by ClientRcv.passPacket to add packetOut to the
         * outqueue for transmission to the client.
         *
         * @param packetOut ClientPacket to be sent out to the client.
         */
        public boolean SendPacket(ClientPacket packetOut) {
            // A disabled queue refuses packets at once.
            if (outqueue.isDisabled()) return false;

            // The packet is queued only when sendPacketToClient accepts it; a null packet throws
            // before that check.
            if (sendPacketToClient(Objects.requireNonNull(packetOut))) {
                outqueue.offer(packetOut);
            }
            return false;
        }

        /**
         * Waits until a packet arrives; interrupts are swallowed and the wait restarts.
         */
        protected final ClientPacket GetPacket() {
            for (;;) {
                try {
                    return outqueue.take();
                } catch (InterruptedException ignored) {}
            }
        }

        /**
         * Returns null when interrupted, as well as whatever poll returns when nothing arrives in
         * time.
         */
        protected final ClientPacket GetPacket(long waittime, TimeUnit unit) {
            try {
                return outqueue.poll(waittime, unit);
            } catch (InterruptedException ie) {
                return null;
            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Counter Properties">
        protected volatile Instant lastLineXmtd = Instant.now();
        /**
         * Per-transmit counters built with the parent totals given to the constructor.
         */
        protected final AtomicCounters xmtdCounts;
        protected final AtomicCounters xmtdUDPCounts;

        /**
         * Updates AtomicCounter(s) with statistics for bytes transmitted and
         * number of lines transmitted.
         *
         * @param bytesXmtd number of bytes transmitted
         * @param lineXmtd disposition for line-based out
         * @param packetXmtd disposition for packet-based out
         */
        protected final void updateXmtdTotals
        (int bytesXmtd, boolean lineXmtd, boolean packetXmtd) {
            // Same counting rules as updateCounters on the receive side, with lastLineXmtd moved
            // for each line sent.
            if (lineXmtd) lastLineXmtd=Instant.now();
            ClientRcv.this.updateCounters(xmtdCounts, bytesXmtd, lineXmtd, packetXmtd);
        }

        protected final void updateXmtdUDPTotals(int bytesXmtd, boolean lineXmtd, boolean packetXmtd) {
            // UDP output goes to its own counters but moves the same last-line time.
            if (lineXmtd) lastLineXmtd=Instant.now();
            ClientRcv.this.updateCounters(xmtdUDPCounts, bytesXmtd, lineXmtd, packetXmtd);
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="getStatus method">
        protected XMLElement getStatus(boolean detailed) {
            // Produces a "clientxmt" element with counts sent, queue depth and age, and one status
            // element per adjunct when there are any.
            XMLElement retel = XMLElement.createElement("clientxmt");
            if (detailed) retel.appendChild(XMLElement.getClassInfo(getClass()));

            retel.appendChild(XMLElement.createElement("upstream",
                    Boolean.toString(ClientRcv.this.isUpstream)));

            XMLElement tel = XMLElement.createElement("sentto");
            retel.appendChild(tel);

            tel.appendChild(XMLElement.createElement("lastlinems",
                    Long.toString(lastLineXmtd.toEpochMilli())));

            Number[] tots=xmtdCounts.getNumbers();
            tel.setAttribute("bytes",tots[0].toString());
            tel.setAttribute("lines",tots[1].toString());
            tel.setAttribute("packets",tots[2].toString());

            XMLElement utel = XMLElement.createElement("udp");
            tel.appendChild(utel);

            tots=xmtdUDPCounts.getNumbers();
            utel.setAttribute("bytes",tots[0].toString());
            utel.setAttribute("lines",tots[1].toString());
            utel.setAttribute("packets",tots[2].toString());

            tel = XMLElement.createElement("xmtqueue");
            retel.appendChild(tel);

            tel.setAttribute("depth", Integer.toString(outqueue.size()));
            // QueueDepth is reported in milliseconds next to the packet count.
            tel.setAttribute("depthms", Long.toString(outqueue.QueueDepth(TimeUnit.MILLISECONDS)));

            if (SrvrAdjuncts.length > 0) {
                tel = XMLElement.createElement("adjuncts");
                retel.appendChild(tel);
                for (PacketServerAdjInterface.PacketServerAdjClient sa : SrvrAdjuncts) {
                    tel.appendChild(sa.getStatus(detailed));
                }
            }
            return retel;
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Duplicate Processing">
        //Processing for messages private and possibly duplicate
        protected final TimedSet<CallsignSSID> messagesSent
                = new TimedSet<>(
                ClientRcv.this.portProps.getProperty("MessageHoldTime",-1L),
                TimeUnit.MINUTES);

        //<editor-fold defaultstate="collapsed" desc="passClientMsgAndSACheck">
        /**
         * Performs pass checks for messages for the active client or simple
         * messages being sent to the server object.
         *
         * @param packet ClientPacket to pass check
         *
         * @return true if message should be passed.
         */
        private boolean passClientMsgAndSACheck(ClientPacket packet) {
            // Every adjunct must see every packet, so checkSA runs before the early returns below.
            boolean saval = checkSA(packet); //Make sure call this first for adjuncts

            //Posits from stations that messaged this client and messages
            //addressed to this client always pass
            APRSPacket tpack = packet.getDeepest3rdParty();

            // A posit from a station this client messaged passes once, and the station is removed
            // so later posits need another message.
            if (tpack.isPosit() && messagesSent.contains(tpack.OrgCall)) {
                messagesSent.remove(tpack.OrgCall);
                return true;
            } else if (tpack.getPacketInfo() instanceof MessageInfo
                    && ClientRcv.this.Login.login.equals(
                    ((MessageInfo)tpack.getPacketInfo()).Addressee)) {
                // A message addressed to this login passes, and its sender is recorded so its next
                // posit also passes.
                messagesSent.add(tpack.OrgCall);
                return true;
            } else return saval;
        }
        //</editor-fold>

        protected final TimedSet<CallsignSSID> lastHeard
                = new TimedSet<>(ClientRcv.this.portProps.getProperty("LastHeardTime",-1L),
                TimeUnit.MINUTES);

        /**
         * Decides whether a packet is to be passed to this client.
         *
         * @param packet ClientPacket to check
         * @return true if the packet should be sent to the client.
         */
        protected final boolean passPacketToClient(ClientPacket packet) {

            // Packets from this same connection come back only when they are server-originated
            // messages with no third-party content.
            if (ClientRcv.this.Login.equals(packet.getClientRcv().Login)) {
                packet.parseAPRS();
                return !packet.containsThirdParty()
                        && packet.getPacketInfo() instanceof MessageInfo
                        && (SERVER.equals(packet.OrgCall)
                            || serverCall.equals(packet.OrgCall));
            }

            if (!ClientRcv.this.Login.canSendPackets) {
                //Client is not allowed to send packets.

                //An upstream that can't send doesn't get any packets
                if (ClientRcv.this.isUpstream) {
                    // An upstream that cannot send gets nothing; a non-upstream full feed gets
                    // everything; other unverified clients get only what an adjunct asks for.
                    return false;
                } else if (isFullFeed) {    //Full feeds get all packets
                    return true;
                } else return checkSA(packet);
                //Only Server Adjuncts can decide for non-full feeds
            } else {    //Clients that can send packets
                if (isFullFeed) {
                    if (ClientRcv.this.isUpstream) {
                        // Upstream full feeds skip packets from local-only connections; other full
                        // feeds get every packet.
                        return !packet.getClientRcv().isLocalOnly;
                    } else return true;
                } else if (passClientMsgAndSACheck(packet)) return true;
            }    //Clients that can send packets

            // An empty last-heard set ends the checks; this is always the case on ports where
            // LastHeardTime is -1.
            if (lastHeard.isEmpty()) return false;

            APRSPacket testpacket = packet.getDeepest3rdParty();

            // A message to a station heard on this connection passes, and its sender is recorded
            // in messagesSent so the sender's next posit passes too.
            if (testpacket.getPacketInfo() instanceof MessageInfo
                    && lastHeard.contains(
                            ((MessageInfo)testpacket.getPacketInfo()).Addressee)) {
                messagesSent.add(testpacket.OrgCall);
                return true;
            }

            // Also passes when the originator was heard here and the packet's first path element
            // is netID.
            if (lastHeard.contains(packet.OrgCall)
                    && !packet.path.isEmpty()
                    && netID.equals(packet.path.get(0)))
                return true;

            // Checks qpath from index 1, skipping the q call itself; example: qAR, DIGI, IGATE
            // passes when DIGI or IGATE was heard here.
            return IntStream.range(1,packet.qpath.size())
                    .mapToObj(packet.qpath::get)
                    .anyMatch(lastHeard::contains);
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="checkSA">
        private boolean checkSA(ClientPacket packet) {
            // Does not stop at the first true, so each adjunct gets its object for every packet.
            boolean retval = false;
            for (int i = 0; i < SrvrAdjuncts.length; i++) {
                if (SrvrAdjuncts[i].toClient(packet.SAObjects[i]))
                    retval = true;
            }
            return retval;
        }
        //</editor-fold>

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ClientPacket extends APRSPacket">
    public class ClientPacket extends APRSPacket {
        /**
         * One entry per adjunct of the transmit side, read by checkSA at the matching index.
         */
        public Object[] SAObjects;
        /**
         * A subList view of path whenever a q construct is found, so writes to qpath also change
         * path.
         */
        public List<CallsignSSID> qpath = Collections.emptyList();

        //<editor-fold defaultstate="collapsed" desc="Data Only Constructor">
        @SuppressWarnings("CopyConstructorMissesField")
        private ClientPacket(byte[] unparsedData) {
            //@formatter:off
            super(CallsignSSID.emptyCall, CallsignSSID.emptyCall,
                    Collections.<CallsignSSID>emptyList(), -1, unparsedData);
            //@formatter:on

            qpath = Collections.emptyList();
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Unparsed Constructor">
        public ClientPacket(CallsignSSID origin, CallsignSSID destination,
                            int lastdigi, byte[] Ifield, CallsignSSID... path) {
            // The path is a fresh ArrayList because qAlgorithm and processPacketForNetwork add,
            // remove and set its elements.
            super(origin, destination, new ArrayList<>(path.length), lastdigi, Ifield);
            Collections.addAll(this.path, path);
            // lastdigi is assigned again after the path is filled.
            this.lastdigi=lastdigi;
            setqPath();
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Parsed Data Constructor">
        public ClientPacket(CallsignSSID origin, CallsignSSID destination,
                            int lastdigi, PacketInfo pinfo, CallsignSSID... path) {
            super(origin, destination, new ArrayList<>(path.length), lastdigi, pinfo);
            Collections.addAll(this.path, path);
            this.lastdigi=lastdigi;
            setqPath();
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="APRSPacket Copy Constructor">
        private ClientPacket(APRSPacket packet) {
            // The q construct is located right after the packet is built.
            super(packet);
            setqPath();
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Copy Constructor">
        protected ClientPacket(ClientPacket packet, CallsignSSID neworg) {
            // The copy takes the same SAObjects array and the same qpath list object as the source
            // packet.
            super(packet,neworg);
            SAObjects=packet.SAObjects;
            qpath=packet.qpath;
        }
        //</editor-fold>

        @Override
        public ClientPacket changeOrgCall(CallsignSSID neworg) {
            // Changing the originator builds a new ClientPacket through the copy constructor.
            return new ClientPacket(this, neworg);
        }

        public final ClientRcv getClientRcv() { return ClientRcv.this; }

        /**
         * Searches from the end for the last q call; example: path DIGI, qAR, IGATE gives qpath
         * qAR, IGATE; no q call gives an empty qpath.
         */
        private void setqPath() {
            for (int i=path.size()-1; i>=0; i--) {
                String testcall=path.get(i).callSSID;

                if (testcall.length() == 3 && testcall.charAt(0) == 'q') {
                    qpath=path.subList(i,path.size());
                    return;
                }
            }
            qpath=Collections.emptyList();
        }

        /**
         * Appends the provided q construct station and client call to the
         * packet's path and sets the qpath to them.
         *
         * @param q the q* CallsignSSID that modifies the path.
         */
        public final void AddqPath(CallsignSSID q, CallsignSSID clientCall) {
            // The client call follows the q call, and qpath becomes a view of those last two
            // elements.
            Collections.addAll(path, q, clientCall);
            qpath = path.subList(path.size()-2, path.size());
        }

        /**
         * Applies the q algorithm to the packet's path.
         *
         * @return -1 if should not pass, 0 if q not changed, 1 if a loop is detected
         */
        public final int qAlgorithm() {
            // A qpath of size one is a q call with nothing after it; trailing q calls are removed
            // from the path and a q call found earlier becomes the new qpath start.
            if (qpath.size() == 1) {
                qpath = Collections.emptyList();

                int q;
                for (q = path.size()-1; q>=0; q--) {
                    if (path.get(q).callSSID.length() == 3 && path.get(q).callSSID.charAt(0)=='q') {
                        // After a removal q steps down to the new last index, so a run of trailing
                        // q calls is all removed; example: WIDE2-1, qAR leaves WIDE2-1 and an
                        // empty qpath.
                        if (q == (path.size()-1)) path.remove(q);
                        else break;
                    }
                }

                // When no earlier q call exists q ends at -1 and qpath stays empty, which sends
                // the packet to Step 1.
                if (q>=0) qpath = path.subList(q, path.size());
            }

            //Step 1
            if (qpath.isEmpty()) {
                if (isUDP) {
                    // Connectionless packets get a qAU construct whatever the login.
                    AddqPath(qStation.qAU.getStation(),serverCall);
                } else if (OrgCall.equals(Login.login)) {
                    // A verified or upstream client's own packet gets qAC when a transmit side
                    // exists, qAO when it does not, and unverified own packets get qAX.
                    if (Login.canSendPackets || isUpstream) {
                        if (getClientRcv().xmtThread == null) {
                            AddqPath(qStation.qAO.getStation(),serverCall);
                        } else {
                            AddqPath(qStation.qAC.getStation(), serverCall);
                        }
                    } else //noinspection SpellCheckingInspection
                        AddqPath(qStation.qAX.getStation(), serverCall);
                } else {
                    if (Login.canSendPackets || isUpstream) {
                        if (path.size() > 1 && path.get(path.size()-1).equals(ICall)) {
                            path.set(path.size()-1, path.get(path.size()-2));

                            if (path.get(path.size()-2).equals(Login.login)) {
                                path.set(path.size()-2, qStation.qAR.getStation());
                            } else {
                                path.set(path.size()-2, qStation.qAr.getStation());
                            }

                            // A lastdigi pointing into the new q construct is reset to -1 so the
                            // construct is not marked as digipeated.
                            if (lastdigi >= path.size()-2) lastdigi=-1;
                            qpath = path.subList(path.size()-2, path.size());
                        } else {
                            // Otherwise the packet from another station gets qAS followed by the
                            // login.
                            AddqPath(qStation.qAS.getStation(), Login.login);
                        }
                    } else return -1; //Non-verified clients are dropped
                }
            } else { //Step 1b - incoming already has a q construct
                // A lastdigi inside the existing q construct rejects the packet.
                if (lastdigi >= path.size() - qpath.size())
                    return -1; // err - q construct already used

                if (!qStation.isAllowedQ(qpath.get(0))) return -1;

                // A third letter 'Z' marks a local-only construct, which is never accepted from a
                // client.
                if (qpath.get(0).callSSID.charAt(2)=='Z') return -1;    //Local only

                if (qpath.get(0).equals(qStation.qAC.getStation())) {    //ok if local tx.
                    // qAC is accepted only with lastdigi 0 and exactly one element, netID, before
                    // it.
                    if (lastdigi != 0 || (path.size()-qpath.size()) != 1 || !path.get(0).equals(netID))
                        return -1; // err - must be from local tx
                }

                // A detected loop returns 1 and stops further processing.
                if (qLoopCheck()) return 1;
            }

            // qpath has at least one element here, since both Step 1 and Step 1b leave a construct
            // in place.
            String qcallSSID = qpath.get(0).callSSID;

            // Only constructs on this server's network letter are downgraded, and only on ports
            // without last-heard support.
            if (!supportsLastHeard && qcallSSID.charAt(1)==qStation.qNetID) {
                switch (qcallSSID.charAt(2)) {
                    case 'r':
                    case 'R':
                        qcallSSID = qStation.qAo.getStation().callSSID;
                        qpath.set(0, qStation.qAo.getStation());
                        break;
                    case 'S':
                        qcallSSID = qStation.qAO.getStation().callSSID;
                        qpath.set(0, qStation.qAO.getStation());
                        break;
                    case 'C':
                        // qAC keeps its form only for the login's own packet ending in serverCall;
                        // otherwise it becomes qAO.
                        if (!Login.login.equals(OrgCall) || !serverCall.equals(qpath.get(qpath.size() - 1))) {
                            qcallSSID = qStation.qAO.getStation().callSSID;
                            qpath.set(0, qStation.qAO.getStation());
                        }
                        break;
                }
            }

            // A trace construct drops a trailing serverCall, adds the login if it is absent, then
            // appends serverCall; example: qAI, IGATE from login IGATE becomes qAI, IGATE,
            // serverCall.
            if (qcallSSID.charAt(2)=='I') {
                if (qpath.get(qpath.size()-1).equals(serverCall)) {
                    qpath.remove(qpath.size()-1);
                }

                if (!qpath.stream().anyMatch(Predicate.isEqual(Login.login))) {
                    qpath.add(Login.login);
                }

                qpath.add(serverCall);
            } else if (qTrace.contains(OrgCall)) {
                if (qpath.get(qpath.size()-1).equals(serverCall)) {
                    qpath.remove(qpath.size()-1);
                }

                if (!qpath.stream().anyMatch(Predicate.isEqual(Login.login))) {
                    qpath.add(Login.login);
                }

                qpath.add(serverCall);
                qpath.set(0,CallsignSSID.create(qcallSSID.substring(0,2)+'I'));
            }
            return 0;
        }

        /**
         * Runs only from Step 1b, where qpath has at least two elements; returns true when a
         * verified login appears where it should not.
         */
        private boolean qLoopCheck() {
            CallsignSSID qcall;

            // A packet whose originator is another verified login arriving over this connection
            // counts as a loop.
            if (qVerified.containsKey(OrgCall)
                    && !Login.login.equals(OrgCall)) {
                //Error - symbol previous login in Q position.
                return true;
            }

            qcall = qpath.get(1);

            // With a two-element construct, the element after the q call loops if it is a verified
            // login that is serverCall, SERVER, or not this login.
            if (qpath.size() == 2) {
                return qVerified.containsKey(qcall) && (
                        serverCall.equals(qcall)
                        || SERVER.equals(qcall)
                        || !Login.login.equals(qcall));
            }

            // The first verified call from index 2 onward decides: it loops if it is a server
            // call, not this login, or not the last element.
            for (int i = 2, n = qpath.size()-1; i <= n; i++) {
                qcall = qpath.get(i);

                if (qVerified.containsKey(qcall)) //Error - verified previous login in Q pos.
                    return serverCall.equals(qcall)
                            || SERVER.equals(qcall)
                            || !Login.login.equals(qcall)
                            || i != n;
            }

            // With no verified calls found, any repeated call in the construct counts as a loop.
            return new HashSet<>(qpath).size() != qpath.size();
        }

        public final boolean processPacketForNetwork() {
            // For verified or upstream clients, their own packets keep their path only with a qAZ
            // or qAI construct naming the login; otherwise the path becomes netID alone with
            // lastdigi 0.
            if (Login.canSendPackets || isUpstream) {
                if (OrgCall.equals(Login.login)) {
                    if (qpath.size() != 2 || !(qStation.qAZ.getStation().equals(qpath.get(0))
                            || qStation.qAI.getStation().equals(qpath.get(0)))
                            || !qpath.get(1).equals(Login.login)) {
                        qpath = Collections.emptyList();
                        path.clear();
                        Collections.addAll(path, netPath);
                        lastdigi = 0;
                    }
                }

                return true;
            } else if (!containsThirdParty() && OrgCall.equals(Login.login)
                    && path.size() == 1 && lastdigi == 0 && path.get(0).equals(netID)) {
                // An unverified client's own direct packet is moved to the unverified network ID
                // and passes only as a position or weather report.
                path.set(0,uvNetID);
                parseAPRS();
                return (getPacketInfo() instanceof PositInfo
                        || getPacketInfo() instanceof WeatherInfo);
            } else return false;
        }
        //</editor-fold>

        public final boolean isNetThirdParty() {
            // True when any packet from getAll3rdParty has netID or uvNetID in its path.
            return getAll3rdParty().map(tpack->tpack.path).flatMap(Collection::stream)
                    .anyMatch(Predicate.isEqual(netID).or(Predicate.isEqual(uvNetID)));
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ServerClientRcv nested class">
    private static class ServerClientRcv extends ClientRcv {

        //<editor-fold defaultstate="collapsed" desc="Server Config Properties">
        private static ciPropMap setdef() {
            // The server's own logins are marked local-only.
            ciPropMap props = new ciPropMap();

            props.setProperty("LocalOnly",true);

            return props;
        }
        //</editor-fold>

        private ServerClientRcv(CallsignSSID callsign) {
            // Built through the connectionless constructor with isUDP false, then logged in as a
            // verified client with no command and no transmit side.
            super(setdef(),false);
            setInternalClientLogin(callsign,true,null);
        }

        @Override
        public String getLogText() {
            // Both methods throw, so these entries exist only to be looked up in qVerified.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void run() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    //</editor-fold>
}
