/*
 * Runs the core packet pipeline: incoming client packets are filtered, and accepted ones go out to
 * every connected client. Submitting threads call ProcessPacket, which rejects packets by path,
 * third-party status, duplication, q-algorithm result, content and Mic-E repeats, counting and
 * logging each rejection. A packet that passes is handed off and waits until the processing thread
 * takes it. That thread sends each packet to every registered client, counts it, keeps posits and
 * objects in the history list and logs it. init must run first to read configuration and start the
 * thread.
 */
package net.ralmelor.aprssrvr;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.ObjectItemInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.QueryInfo;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.TimedConcurrentLinkedQueue;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class DupeProcessing extends Thread {
    private static final Logger classlogger = Logger.getLogger(DupeProcessing.class.getName());

    /**
     * Concurrent key set, so clients can join or leave while the run loop is delivering to them.
     */
    private static final ConcurrentHashMap.KeySetView<ClientRcv,Boolean> clientSet = ConcurrentHashMap.newKeySet();
    public static void AddClient(final ClientRcv newclient) {
        clientSet.add(newclient);
    }
    public static void RemoveClient(final ClientRcv oldclient) {
        clientSet.remove(oldclient);
    }

    /**
     * transfer makes each ProcessPacket caller wait until the run loop takes its packet, so the
     * queue stays short and submitters are slowed to the pace of delivery.
     */
    private static final TransferQueue<ClientRcv.ClientPacket> inputQueue = new LinkedTransferQueue<>();
    /**
     * Runs on the submitting thread, and every early return drops the packet after counting and
     * logging it. Order matters: the dupe list is updated before the q-algorithm test, so a copy
     * of a packet rejected there still counts as a dupe later.
     */
    public static void ProcessPacket(final ClientRcv.ClientPacket packet) {
        // uvNetID in the path marks an unverified source; these packets are blocked only when
        // PassUnverifiedPackets is off.
        if (dontPassUnverified && packet.path.contains(ClientRcv.uvNetID)) {
            errorPackets.increment();
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return;
        }

        // Network third party packets are always rejected
        if (packet.isNetThirdParty()) {
            errorPackets.increment();
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return;
        }

        // unpack all 3rdParties as some are network and some are nonnetwork
        final APRSPacket outpack = packet.getDeepest3rdParty();
        // Copies are judged on the innermost third-party payload, so the same payload under
        // another wrapper is still a dupe. add returns false when an equal packet was added within
        // the hold time. The extra packets from getCompensateDupes are recorded too, so their
        // later arrival counts as a dupe.
        if (dupeCheckEnabled) {
            if (!dupeList.add(outpack)) {
                dupePackets.increment();
                LogPort.StandardLogPorts.DupeLogPort.SendLog(packet);
                return;
            }
            outpack.getCompensateDupes().forEach(dupeList::add);
        }

        // A negative result is an error, a positive one marks a loop, and only zero lets the
        // packet continue.
        int oktopass = packet.qAlgorithm();
        if (oktopass < 0) {
            errorPackets.increment();
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return;
        }
        if (oktopass > 0) {
            loopPackets.increment();
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return;
        }

        // Parse once here so later stages can use the PacketInfo
        outpack.parseAPRS();

        final PacketInfo pi = outpack.getPacketInfo();
        // Only packets that the parser could not classify reach these prefix checks, and each
        // check ignores case.
        if (pi == null && outpack.dataField.length > 0) {
            // Block unparsed DX cluster, Java title/message and user list packets
            switch (outpack.dataField[0]) {
            case (byte)'D':
                if (outpack.dataField.length > 6) {
                    String tstr = MiscTools.getASCII(outpack.dataField, 0, 6);
                    if (tstr.equalsIgnoreCase("DX de ")) {
                        errorPackets.increment();
                        LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                        return;
                    }
                }
                break;
            case (byte)'J':
            // JAVATITLE and JAVATITL2 must fill all nine bytes, while any nine-byte start
            // beginning with JAVAMSG is blocked.
            case (byte)'j': if(outpack.dataField.length >= 9) {
                String tstr = MiscTools.getASCII(outpack.dataField, 0, 9);

                if (tstr.equalsIgnoreCase("JAVATITLE")
                    || tstr.equalsIgnoreCase("JAVATITL2")
                    || tstr.toUpperCase(Locale.US).startsWith("JAVAMSG")) {
                    errorPackets.increment();
                    LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                    return;
                }
            }
            break;
            case (byte)'U':
                if (outpack.dataField.length >= 8
                    && MiscTools.getASCII(outpack.dataField, 0, 8).equalsIgnoreCase("USERLIST")) {
                    errorPackets.increment();
                    LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                    return;
                }
                break;
            }
        }

        if (pi instanceof QueryInfo) {
            errorPackets.increment();
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            return;
        }

        if (pi instanceof MessageInfo) {
            // Messages whose addressee ClientRcv reports as blocked are dropped.
            if (ClientRcv.isBlocked(((MessageInfo)pi).Addressee)) {
                errorPackets.increment();
                LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                return;
            }
        }
        
        // A Mic-E posit records its source call. A non-Mic-E posit from that call within the next
        // 30 seconds is counted as a dupe, so only the Mic-E form gets through.
        if (pi instanceof PositInfo) {
            if (((PositInfo)pi).dataextension instanceof PositInfo.MicEInfo) {
                miceList.add(outpack.OrgCall);
            } else {
                if (miceList.contains(outpack.OrgCall)) {
                    dupePackets.increment();
                    LogPort.StandardLogPorts.DupeLogPort.SendLog(packet);
                    return;
                }
            }
        }

        // Build the TNC2 bytes once before the packet is handed on.
        packet.getTNC2Bytes();
        // Adjunct preprocessing runs after the TNC2 bytes are built and before the hand-off.
        PacketServerAdjInterface.preprocessPacket(packet);

        try {
            // If the waiting thread is interrupted, the packet is not delivered and no counter
            // changes.
            inputQueue.transfer(packet);
        } catch (InterruptedException ex) {}
    }

    /**
     * Recent packets used for duplicate detection, held for 30 seconds.
     */
    private static final TimedSet<APRSPacket> dupeList = new TimedSet<>(30, TimeUnit.SECONDS);
    private static final TimedSet<CallsignSSID> miceList = new TimedSet<>(30, TimeUnit.SECONDS);
    /**
     * Posit and object/item packets recently sent out; init sets the hold time from History, in
     * minutes.
     */
    public static final TimedConcurrentLinkedQueue<ClientRcv.ClientPacket> historyList = new TimedConcurrentLinkedQueue<>(30, TimeUnit.MINUTES);
    private static final LongAdder dupePackets = new LongAdder();
    /**
     * Only the run loop writes this; volatile so that getStatus on another thread sees a recent
     * value.
     */
    private static volatile long goodPackets = 0;
    public static final LongAdder errorPackets = new LongAdder();
    private static final LongAdder loopPackets = new LongAdder();

    /**
     * Set by init before the processing thread starts and read by every ProcessPacket call.
     */
    private static boolean dontPassUnverified = false;
    private static boolean dupeCheckEnabled = false;

    /**
     * Without init no thread takes from inputQueue, and every ProcessPacket call that passes the
     * filters would block in transfer. Defaults are loaded first so later reads see them, the
     * other subsystems are configured from the same properties, and the thread starts last.
     */
    public static void init(final ciPropMap dupeProps) {
        dupeProps.loadDefaultsFromResource(DupeProcessing.class);
        MiscTools.scheduledTasks.setCorePoolSize(dupeProps.<Integer>getProperty("ScheduledCoreSize", 1));
        // With unverified packets blocked, UnverifiedPositsWx is forced off in the shared
        // properties, so later readers of those properties see it disabled.
        dontPassUnverified = !dupeProps.getBooleanProperty("PassUnverifiedPackets");
        if (dontPassUnverified) {
            dupeProps.setProperty("UnverifiedPositsWx", false);
        }
        dupeCheckEnabled = !dupeProps.getBooleanProperty("DupeCheckDisable");
        // When dupe checking is disabled, both timed sets are shut down.
        if (!dupeCheckEnabled) {
            dupeList.shutdown();
            miceList.shutdown();
        }
        historyList.setHoldTime(dupeProps.getLongProperty("History"), TimeUnit.MINUTES);
        LoginAuthority.initProviders(dupeProps);
        PacketServerAdjInterface.initAdjuncts(dupeProps);
        PortListener.maxTotalConns = dupeProps.getIntegerProperty("MaxTotalConnections");
        ClientRcv.initNetwork(dupeProps);
        final Thread t = new DupeProcessing();
        if (dupeProps.<Boolean>getProperty("DupeMaxPriority", Boolean.FALSE)) {
            t.setPriority(Thread.MAX_PRIORITY);
        }
        t.start();
    }

    /**
     * Builds an XML snapshot of the counters, queue depth, list sizes and cache sizes; each value
     * is read separately, without locking.
     */
    public static XMLElement getStatus(boolean detailed) {
        XMLElement tel, retel = XMLElement.createElement("dupeprocessor");
        if (detailed) {
            retel.appendChild(XMLElement.getClassInfo(DupeProcessing.class));
        }
        tel = XMLElement.createElement("servercall", ClientRcv.serverCall.callSSID);
        retel.appendChild(tel);
        tel = XMLElement.createElement("duplicatepackets");
        retel.appendChild(tel);
        tel.setAttribute("packets", dupePackets);
        tel = XMLElement.createElement("goodpackets");
        tel.setAttribute("packets", Long.toString(goodPackets));
        retel.appendChild(tel);
        tel = XMLElement.createElement("blockedpackets");
        tel.setAttribute("packets", errorPackets);
        retel.appendChild(tel);
        tel = XMLElement.createElement("loopedpackets");
        tel.setAttribute("packets", loopPackets);
        retel.appendChild(tel);
        tel = XMLElement.createElement("dupequeuedepth");
        retel.appendChild(tel);
        tel.setAttribute("packets", Integer.toString(inputQueue.size()));
        // Queue wait time is always reported as 0.
        tel.setAttribute("ms", "0");
        tel = XMLElement.createElement("dupechecklist");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(dupeList.size()));
        tel.setAttribute("msholdtime", Long.toString(dupeList.getHoldTime(TimeUnit.MILLISECONDS)));
        tel = XMLElement.createElement("historylist");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(historyList.size()));
        tel.setAttribute("msholdtime", Long.toString(historyList.getHoldTime(TimeUnit.MILLISECONDS)));
        tel = XMLElement.createElement("micepackets");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(miceList.size()));
        tel.setAttribute("msholdtime", Long.toString(miceList.getHoldTime(TimeUnit.MILLISECONDS)));
        tel = XMLElement.createElement("callsigncache");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(CallsignSSID.callsignCacheSize()));
        tel = XMLElement.createElement("ssidcache");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(CallsignSSID.ssidCacheSize()));
        tel = XMLElement.createElement("callssidcache");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(CallsignSSID.cacheSize()));
        tel = XMLElement.createElement("objnamecache");
        retel.appendChild(tel);
        tel.setAttribute("size", Integer.toString(ObjectItemInfo.nameCachSize()));
        retel.appendChild(PacketServerAdjInterface.getAllStatus(detailed));
        return retel;
    }

    /**
     * A new thread inherits daemon status from its creator, so this forces non-daemon and the JVM
     * keeps running while the pipeline does.
     */
    private DupeProcessing() {
        super("Core Packet Processing");
        if (this.isDaemon()) {
            this.setDaemon(false);
        }
    }

    @Override
    public void run() {
        // The outer loop logs any Exception and re-enters the inner loop, so the thread keeps
        // running. The packet being handled at that moment is processed no further.
        for (;;) {
            try {
                for (;;) {
                    final ClientRcv.ClientPacket packet = inputQueue.take();

                    // A parallelism threshold of 1 lets the map spread delivery across the common
                    // ForkJoinPool, and the call returns only after all clients are visited. A
                    // client whose SendPacket returns true is closed.
                    clientSet.getMap().forEachKey(1, client -> {
                        if(client.xmtThread.SendPacket(packet)) {
                            client.close();
                        }
                    });

                    goodPackets++;

                    final PacketInfo pi = packet.getPacketInfo();

                    // Only packets with posit or object/item info go into the history list.
                    if (pi != null && (pi.getPositInfo() != null || pi.getObjectItemInfo() != null)) {
                        historyList.offer(packet);
                    }
                    LogPort.StandardLogPorts.StandardLogPort.SendLog(packet);
                } // for(;;)
            } catch (Exception ex) {
                classlogger.log(Level.WARNING, "Exception occurred during dupe processing.", ex);
            } // try
        } // for(;;)
    }
}
