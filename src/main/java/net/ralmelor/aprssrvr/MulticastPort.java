package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 *
 * There are a few differences between this and the standard InternalClientRcv
 * since this does not do a TCP connect and functions as a UDP multicast sender.
 *
 * The socket is kept open until the port is closed. Send errors will
 * trigger a close of the socket and end of the worker thread.
 */
public final class MulticastPort extends InternalClientRcv {

    private static final Logger classlogger = Logger.getLogger(MulticastPort.class.getName());

    /**
     * Forces the port to be read-only, non-upstream and not local-only before the superclass reads
     * the properties, so these settings override whatever the configuration supplied.
     */
    private static ciPropMap InitProps(final ciPropMap portProps) {
        portProps.setProperty("ReadOnly", true);
        portProps.setProperty("Upstream", false);
        portProps.setProperty("LocalOnly", false);
        return portProps;
    }

    private final InetSocketAddress localAddr, MulticastAddr;
    private final MulticastSocket sock;

    /**
     * Constructor used by the factory method.
     *
     * @param portProps
     */
    private MulticastPort(final ciPropMap portProps) {
        // InitProps runs before super, so the superclass already sees the forced flags.
        super(InitProps(portProps), "MULTICAST");

        // An unresolvable NICAddress is logged and leaves a null address, so the socket binds to
        // the wildcard address on NICPort.
        InetAddress NICAddress = null;
        try {
            if (portProps.containsKey("NICAddress")) {
                NICAddress = InetAddress.getByName(portProps.getProperty("NICAddress"));
            }
        } catch (UnknownHostException e) {
            classlogger.log(Level.WARNING, portProps.getProperty("NICAddress"), e);
        }
        // NICPort is used both for binding and as the destination port of the multicast group; 0
        // means unset and disables the port below.
        localAddr = new InetSocketAddress(NICAddress, portProps.getProperty("NICPort", 0));

        InetAddress tma = null;
        try {
            if (portProps.containsKey("MulticastAddress")) {
                tma = InetAddress.getByName(portProps.getProperty("MulticastAddress"));
            }
        } catch (UnknownHostException e) {
            classlogger.log(Level.WARNING, portProps.getProperty("MulticastAddress"), e);
        }
        // Without a resolvable multicast group address and a positive port, the port is left
        // inert: no socket, no transmit thread and no login.
        if ((tma == null) || !tma.isMulticastAddress() || (localAddr.getPort() <= 0)) {
            sock = null;
            MulticastAddr = null;
        } else {
            MulticastAddr = new InetSocketAddress(tma, localAddr.getPort());

            MulticastSocket tsock = null;
            try {
                // If the constructor itself throws, tsock is still null and the close below
                // throws, which the empty catch absorbs.
                tsock = new MulticastSocket(localAddr);
                // A TTL of 0 (the default) keeps datagrams on the local host.
                tsock.setTimeToLive(portProps.getProperty("TTL", 0));
            } catch (IOException e) {
                classlogger.log(Level.WARNING, "Multicast setup error", e);
                try {
                    tsock.close();
                } catch (Exception e2) {
                    ;
                }
                tsock = null;
            }
            sock = tsock;

            // On socket failure no transmit thread is created, so nothing will try to send on a
            // null socket.
            if (sock == null) {
                return;
            }

            xmtThread = new MulticastXmt();
            setInternalClientLogin(false, portProps.getProperty("ServerCommand"));
        }
    }

    /**
     * Stub null constructor providing an instance that acts as a factory for
     * this class.
     */
    public MulticastPort() {
        MulticastAddr = null;
        sock = null;
        localAddr = null;
    }

    /**
     * The receive side does nothing; packets queued for this port are sent
     * by the transmit thread.
     */
    @Override
    public void run() {
    }

    @Override
    public String getLogText() {
        return "Multicast " + localAddr.getAddress().getHostAddress() + " " + localAddr.getPort();
    }

    @Override
    public XMLElement getStatus(final boolean detailed) {
        final XMLElement retxml = super.getStatus(detailed);
        if (detailed) {
            final XMLElement tel = XMLElement.createElement("networkinterface",
                    localAddr.getAddress().getHostAddress());
            tel.setAttribute("port", localAddr.getPort());
            retxml.appendChild(tel);
        }
        return retxml;
    }

    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @Override
    public void close() {
        // Ensure close() is called only once.
        if (isClosed.getAndSet(true)) {
            return;
        }

        super.close();
        try {
            // sock is null on the factory instance and on inert ports; the resulting exception is
            // swallowed.
            sock.close();
        } catch (Exception e2) {
            ;
        }
    }

    @Override
    protected InternalClientRcv getInternalClient(final ciPropMap props) {
        // A ClientType of Multicast skips loading helpers; any other type must load them first, or
        // no port is created.
        if ("Multicast".equalsIgnoreCase(props.getProperty("ClientType"))) {
            return new MulticastPort(props);
        }

        if (!loadHelper(props)) {
            return null;
        }

        // check the currently configured helpers for plugin filtering/clients
        return new MulticastPort(props);
    }

    private class MulticastXmt extends ClientXmt {

        /**
         * One packet object is reused for every send; only this transmit thread touches it, so no
         * locking is needed.
         */
        private final DatagramPacket sdp = new DatagramPacket(MiscTools.emptybyteArray, 0);

        private MulticastXmt() {
            super();
            try {
                sdp.setSocketAddress(MulticastAddr);
            } catch (Exception e) {
                ;
            }
        }

        @Override
        protected boolean sendPacketToClient(final ClientPacket packetOut) {
            return passPacketToClient(packetOut);
        }

        @Override
        public void run() {
            try {
                outqueue.enable();
                while (true) {
                    final ClientPacket packet = GetPacket();
                    // A cleared queue signals shutdown and ends the thread, even if a packet was
                    // just taken.
                    if (outqueue.isCleared()) {
                        return;
                    }
                    // A null packet means nothing was ready; yield and poll again.
                    if (packet == null) {
                        Thread.yield();
                        continue;
                    }
                    sdp.setData(packet.getTNC2Bytes());
                    // Any send failure leaves the loop, and the finally clause closes the whole
                    // port.
                    sock.send(sdp);
                }
            } catch (IOException e) {
                MulticastPort.classlogger.log(Level.WARNING, "Multicast Send Error", e);
            } finally {
                MulticastPort.this.close();
            }
        }
    }
}
