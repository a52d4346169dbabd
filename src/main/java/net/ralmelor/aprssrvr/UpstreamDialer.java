/*
 * Dials out from this server to configured upstream servers and keeps one connection per dialer
 * alive. Each dialer thread cycles through a list of host:port or WebSocket targets, using a
 * per-target cache of resolved addresses, and runs each UpstreamClientRcv on that same thread
 * until the connection ends. After logging in, the receiver reads lines, parses TNC2 packets and
 * passes them on, while an optional transmit thread writes outgoing packets back over the same
 * socket with CRLF endings. When a UDP port is configured, one shared UDPReceiver per local
 * address hands each datagram to the UDPSocket whose connection has the same remote address.
 * Datagrams that parse as packets also refresh the TCP connection's data-timeout clock.
 */
package net.ralmelor.aprssrvr;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.http.WebSocketClient;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

public final class UpstreamDialer implements Runnable {

  private static final Logger classlogger = Logger.getLogger(UpstreamDialer.class.getName());
  /**
   * The dialer loops, UDP receivers and UDP packet handlers started here all run on this shared
   * executor.
   */
  private static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;
  /**
   * When true, a bidirectional property file no longer excludes the other files in
   * createUpstreamDialers.
   */
  public static boolean isSubnet = false;

  /**
   * Loads each property file and picks which dialers to build, then builds them after the scan.
   * Files already marked Upstream are skipped. A file that fails to load is logged and skipped,
   * and the scan goes on with the next file.
   */
  public final static void createUpstreamDialers(String[] propfiles, final boolean allowBidirectional) {
    if (propfiles == null || propfiles.length == 0) return;
    final List<ciPropMap> proplist = new ArrayList<>(propfiles.length);
    ciPropMap biprops = null;
    for (final String propfile : propfiles) {
      try (final InputStream is = Files.newInputStream(Paths.get(propfile.trim()))) {
        final ciPropMap props = new ciPropMap();
        props.load(is);
        // A UniUpstreamDialer file, when allowed, builds that dialer and returns at once, so the
        // files collected before it get no UpstreamDialer.
        if( props.getPropertyString("Class").filter(str -> str.endsWith("UniUpstreamDialer")).isPresent() ) {
          if( allowBidirectional) {
            new UniUpstreamDialer(props);
            return;
          }
          continue;
        } else
            if (props.getProperty("Upstream", Boolean.valueOf(false))) {
          continue;
        } else if (props.getProperty("Bidirectional", Boolean.valueOf(false))) {
            // A bidirectional file is ignored when bidirectional links are not allowed, or when an
            // earlier bidirectional file was already taken.
            if( !allowBidirectional || (biprops != null) ) {
          } else {
            biprops = props;
            // Outside subnet mode the first accepted bidirectional file replaces everything
            // collected so far and ends the scan. Non-bidirectional files after an accepted one
            // are added only in subnet mode.
            if( !isSubnet ) {
              proplist.clear();
              proplist.add(props);
              break;
            }
            else proplist.add(props);
          }
  } else if ((biprops == null) || isSubnet) proplist.add(props);
      } catch (Exception ioe) {
        classlogger.log(Level.WARNING, propfile, ioe);
      }
    }
    proplist.forEach(props -> new UpstreamDialer(props));
  }
  /**
   * One UDPReceiver per local socket address, shared by every dialer configured with that address
   * and port.
   */
  private static final Map<SocketAddress, UDPReceiver> udpports = new HashMap<>();

  private static final class UDPReceiver implements Runnable {

    /**
     * Registered UDP endpoints, one per live upstream connection that uses UDP. The copy-on-write
     * set lets connections register and leave while the receive thread iterates it.
     */
    private final Set<UpstreamClientRcv.UDPSocket> udprcvrs = new CopyOnWriteArraySet<>();
    private final static int BufferSize = 512;
    private final DatagramChannel ds;

    /**
     * Returns the existing receiver for this address or binds a new one. If binding fails, the
     * failure is logged and null is returned, and computeIfAbsent stores no mapping, so a later
     * call tries to bind again.
     */
    private static UDPReceiver setUDP(final SocketAddress sa) {
      return udpports.computeIfAbsent(sa, vsa -> {
        try {
          return new UDPReceiver(vsa);
        } catch (IOException e) {
          classlogger.log(Level.WARNING, "Can't create UDP listener socket", e);
        }
        return null;
      });
    }
    /**
     * A single buffer and line reader are reused for every datagram, which works because only this
     * receiver's thread reads them.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
    private final ByteBufferInputStream bis = new ByteBufferInputStream(buffer);
    private final LineInputStream lis = new LineInputStream(bis, BufferSize);

    /**
     * Binding happens before the thread starts, so run never sees an unbound channel.
     */
    private UDPReceiver(final SocketAddress sa) throws IOException {
      ds = DatagramChannel.open().bind(sa);
      subthreads.execute(this);
    }

    private void add(final UpstreamClientRcv.UDPSocket udpsock) {
      udprcvrs.add(udpsock);
    }

    private void remove(final UpstreamClientRcv.UDPSocket udpsock) {
      udprcvrs.remove(udpsock);
    }

    @Override
    public void run() {
      try {
        for (;;) {
          buffer.clear();
          final SocketAddress sa = ds.receive(buffer);
          final int inlen = buffer.position();
          // Empty datagrams are dropped. A datagram that fills all 512 bytes is dropped as well,
          // since DatagramChannel silently discards any bytes that do not fit.
          if ((inlen > 0) && (inlen < BufferSize)) {
            // The sender must match the registered remote address in both IP and port. Datagrams
            // from unknown senders are discarded.
            udprcvrs.stream().
                filter(udpsock -> udpsock.rmtaddr.equals(sa)).
                findFirst().
                ifPresent(udpsock -> {
                  // Points the stream at the new datagram's length and clears the line reader's
                  // leftover state. One readLine is done per datagram, and only a non-empty result
                  // is queued.
                  bis.resetPointers(inlen);
                  lis.clear();
                  try {
                    final byte[] linein;
                    if ((linein = lis.readLine(false)).length > 0) {
                      udpsock.inqueue.offer(linein);
                    }
                  } catch (IOException e) {
                  }
                });
          }
          Thread.yield();
        }
      } catch (final IOException ex) {
        // A receive failure closes the channel and ends this thread. Registered sockets then get
        // no more datagrams from it.
        classlogger.log(Level.SEVERE, "UDP receive failed", ex);
        try {
          ds.close();
        } catch (Exception ex1) {
        }
      }
    }
  }
  private final ciPropMap dialerProps;
  /**
   * Filled once by the constructor and afterwards only iterated by run.
   */
  private ArrayList<InetAddressCache> remoteaddrs = new ArrayList<>();
  /**
   * Local bind address for outgoing sockets. Its port is always 0, so the system picks the port.
   */
  private final InetSocketAddress localAddr;
  /**
   * Temporary file that gets unparsable lines appended, or null when error logging is off or the
   * file could not be created.
   */
  private final File errorpackfile;
  /**
   * Shared UDP receiver, or null when UDP is not configured. UpstreamClientRcv tests this field to
   * decide whether to announce UDP and create a UDPSocket.
   */
  private final UDPReceiver udprcvr;

  /**
   * Forces upstream-specific settings into the shared properties before anything else reads them.
   * The dialer thread starts only when at least one server entry was usable.
   */
  public UpstreamDialer(final ciPropMap props) {
    this.dialerProps = props;
    dialerProps.setProperty("Upstream", true);
    dialerProps.setProperty("MessageHoldTime", -1L);
    dialerProps.setProperty("LastHeardTime", -1L);
    dialerProps.setProperty("ServerAdjuncts", false);
    dialerProps.setProperty("History", false);
    // With no UpstreamServers there is nothing to dial: the fields are nulled and no thread is
    // started.
    if (dialerProps.getProperty("UpstreamServers") == null) {
      localAddr = null;
      errorpackfile = null;
      udprcvr = null;
      return;
    }
    final String tstr = dialerProps.getProperty("NICAddress");
    InetSocketAddress tlcladdr;
    // A missing or unusable NICAddress falls back to the wildcard address.
    if (tstr == null) {
      tlcladdr = new InetSocketAddress(0);
    } else {
      try {
        tlcladdr = new InetSocketAddress(tstr, 0);
      } catch (Exception ex) {
        tlcladdr = new InetSocketAddress(0);
      }
    }
    localAddr = tlcladdr;
    dialerProps.getPropertiesStream("UpstreamServers").map(String::trim).forEach(straddr -> {
      if (straddr.startsWith("ws://") || straddr.startsWith("wss://")) {
        try {
          remoteaddrs.add(new InetAddressCache(URI.create(straddr)));
        } catch (final Exception e) {
          classlogger.log(Level.WARNING, straddr, e);
        }
      } else {
        int colon;
        if ((colon = straddr.lastIndexOf(':')) > 0) {

          try {
            remoteaddrs.add(
                new InetAddressCache(straddr.substring(0, colon),
                    Integer.parseUnsignedInt(straddr.substring(colon + 1)))
            );
          } catch (NumberFormatException e) {
            classlogger.log(Level.WARNING, straddr, e);
          }
        } else {
          classlogger.warning("No port number: " + straddr);
        }
      }
    });
    // Lines that fail to parse are appended to a new rcvpackerr*.log file in the working
    // directory.
    if (dialerProps.getProperty("logerrors", Boolean.valueOf(false))) {
      File tfile = null;
      try {
        tfile = File.createTempFile("rcvpackerr", ".log", new File(System.getProperty("user.dir")));
      } catch (java.io.IOException ioe) {
        classlogger.log(Level.WARNING, "Unable to create temp file", ioe);
      }
      errorpackfile = tfile;
    } else {
      errorpackfile = null;
    }
    if (remoteaddrs.isEmpty()) {
      udprcvr = null;
      return;
    }
    // UDPPort must be positive. The receiver binds to the NIC address, or to the wildcard address,
    // with that port.
    if (dialerProps.getProperty("UDPPort", Integer.valueOf(-1)) > 0) {
      udprcvr = UDPReceiver.setUDP(new InetSocketAddress(localAddr.getAddress(),
          dialerProps.getProperty("UDPPort", Integer.valueOf(-1))));
    } else {
      udprcvr = null;
    }
    subthreads.execute(this);
  }

  @Override
  public void run() {
    // Rotates through the servers without end. Each turn of the loop advances to the next server,
    // so the addresses of different servers are tried in alternation.
    Iterator<InetAddressCache> itaddr = remoteaddrs.iterator();
    for (;;) {
      Thread.yield();
      if (!itaddr.hasNext()) itaddr = remoteaddrs.iterator();
      // hasNext may do a DNS lookup here, which blocks this thread.
      final InetAddressCache iac = itaddr.next();
      if (iac.hasNext()) {
        final InetSocketAddress isa = iac.next();
        if (iac.WebSocketUri == null) {
          try {
            final Socket conn = new Socket();
            // Each connection runs to its end on this thread, so a dialer holds at most one
            // upstream link at a time.
            conn.bind(localAddr);
            conn.connect(isa);
            new UpstreamClientRcv(conn).run();
          } catch (final Exception ex) {
            classlogger.log(Level.INFO, isa + " from " + localAddr, ex);
            try {
              // A failed connect, or any exception escaping the receiver, waits 10 seconds before
              // the next server is tried.
              TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException ex1) {
            } // Ignore this exception
          }
        } else {
          try {
            final AtomicCounters rcounters = new AtomicCounters();
            final AtomicCounters xcounters = new AtomicCounters();
            // The WebSocket client gets the address resolved here, while the URI supplies the
            // host. A null connection becomes a NullPointerException and gets the same 10-second
            // back-off.
            new UpstreamClientRcv(Objects.requireNonNull(WebSocketClient.connect(iac.WebSocketUri, isa.getAddress(), rcounters, xcounters), "Connect failed."), rcounters, xcounters).run();
          } catch (Exception ex) {
            classlogger.log(Level.INFO, iac.WebSocketUri.toString(), ex);
            try {
              TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException ex1) {
            } // Ignore this exception
          }
        }
      } else if ((remoteaddrs.size() > 1) || iac.hasNext()) {
      } else {
        // Reached only with a single server. The hasNext check in the else-if re-resolves a list
        // that has just run out, so this 60-second wait mostly occurs when the name has never
        // resolved.
        try {
          TimeUnit.SECONDS.sleep(60);
        } catch (InterruptedException ex) {
        } // Ignore this exception
      }
    }
  }
  /**
   * One hour in nanoseconds, the lifetime of a cached DNS result.
   */
  private final static long onehour = TimeUnit.HOURS.toNanos(1);

  /**
   * A single upstream connection. It logs in, reads packets until the socket fails or the data
   * times out, and owns the optional transmit thread and UDP endpoint.
   */
  private class UpstreamClientRcv extends ClientRcv {

    /**
     * Carries UDP packets for this connection. The receiver queues lines from the matching sender,
     * and this endpoint's own thread parses and passes them.
     */
    private final class UDPSocket implements java.lang.Runnable, Closeable {

      private final SocketAddress rmtaddr;
      private final ResetableBlockingQueue<byte[]> inqueue = new ResetableBlockingQueue<>();

      private UDPSocket() {
        // The TCP peer's remote address, IP and port, is the key that UDPReceiver matches datagram
        // senders against.
        this.rmtaddr = sock.getRemoteSocketAddress();
        udprcvr.add(this);
        subthreads.execute(this);
      }
      private final AtomicBoolean isClosed = new AtomicBoolean(false);

      @Override
      public void close() {
        // Idempotent: only the first call shuts the queue down and leaves the receiver.
        if (isClosed.getAndSet(true)) {
          return;
        }
        inqueue.shutdown();
        udprcvr.remove(this);
      }

      /**
       * Interrupts are ignored, so only a returned value, including null, ends the wait.
       */
      private byte[] rcvPacket() {
        for (;;) {
          try {
            return inqueue.take();
          } catch (InterruptedException ex) {
          }
        }
      }

      @Override
      public void run() {
        for (;;) {
          final byte[] tbuf;
          // A null from the queue ends this thread.
          if ((tbuf = rcvPacket()) == null) return;
          final ClientPacket packet;
          if ((packet = parseTNC2Header(tbuf, 0)) == null) {
            DupeProcessing.errorPackets.increment();
            updateRcvdUDPTotals(tbuf.length, true, false);
            if (errorpackfile != null) {
              try (final FileOutputStream fos = new FileOutputStream(errorpackfile, true)) {
                fos.write(tbuf);
                fos.write('\r');
                fos.write('\n');
                fos.flush();
              } catch (final Exception ex) {
                classlogger.log(Level.WARNING, "Error writing to error packet file", ex);
              }
            }
          } else {
            // Refreshes the data-timeout clock that the TCP loop checks, so UDP traffic keeps the
            // connection alive.
            packetIn = System.nanoTime();
            passPacket(packet);
            updateRcvdUDPTotals(tbuf.length, true, true);
          }
        } // while true
      }
    }

    private UDPSocket UDPSock = null;

    /**
     * Used for WebSocket links. The client's own byte counters are added to this connection's
     * receive totals and, when there is a transmit thread, to its transmit totals.
     */
    private UpstreamClientRcv(final Socket sock, final AtomicCounters rcounters, final AtomicCounters xcounters) {
      this(sock);
      rcvdCounts.add(rcounters);
      if (xmtThread != null) {
        xmtThread.xmtdCounts.add(xcounters);
      }
    }
    private final int BufferSize;
    private final Socket sock;
    /**
     * Read timeout in milliseconds, for example the default 30 gives 30000.
     */
    private final int datatimeout;
    private final long datatimeoutlong;
    /**
     * Defaults to true only when UDP is in use, because data may then arrive over UDP while the
     * TCP side goes quiet.
     */
    private final boolean datatimeoutcheck;
    /**
     * Time of the last passed packet. It is volatile because the UDP thread writes it and the TCP
     * read loop reads it.
     */
    private volatile long packetIn = System.nanoTime();

    private UpstreamClientRcv(final Socket sock) {
      super(dialerProps);
      this.sock = sock;
      this.ServerCommand = portProps.getProperty("ServerCommand");
      BufferSize = portProps.getProperty("BufferSize", Integer.valueOf(512));
      this.datatimeout = portProps.getProperty("Timeout", Integer.valueOf(30)) * 1000;
      this.datatimeoutlong = TimeUnit.MILLISECONDS.toNanos(datatimeout);
      this.datatimeoutcheck = dialerProps.getProperty("DataTimeoutCheck", Boolean.valueOf(udprcvr != null));
      try {
        // A receive-only link gets no transmit thread. A bidirectional link gets a bridge
        // transmitter when BridgeConnector is set, and the normal one otherwise.
        if( portProps.getProperty("Bidirectional", Boolean.valueOf(false))) {
          if( portProps.getProperty("BridgeConnector", Boolean.valueOf(false))) {
            this.xmtThread = new UpstreamBridgeXmt(sock.getOutputStream());
          } else {
            this.xmtThread = new UpstreamClientXmt(sock.getOutputStream());
          }
        } else this.xmtThread = null;
        addClient();
      } catch (final IOException ioe) {
        // If the output stream can't be obtained, the connection is closed, and run then returns
        // at once.
        this.xmtThread = null;
        this.close();
      }
    }
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @Override
    public void close() {
      // Idempotent. It closes the parent, the UDP endpoint and the socket, and closing the socket
      // makes a blocked read fail and end run.
      if (isClosed.getAndSet(true)) {
        return;
      }
      super.close();
      if (UDPSock != null) {
        UDPSock.close();
      }
      try {
        sock.close();
      } catch (IOException ex) {
      }
    }

    @Override
    public XMLElement getStatus(final boolean detailed) {
      XMLElement retxml = super.getStatus(detailed);
      if (detailed) {
        XMLElement tel = XMLElement.createElement("remoteserver", sock.getInetAddress().getHostAddress());
        tel.setAttribute("port", sock.getPort());
        retxml.appendChild(tel);
        if (this.Login != null) {
          if (!this.Login.extrainfoIsEmpty()) {
            tel = XMLElement.createElement("upstreamfilter", this.Login.extrainfo.toString());
            retxml.appendChild(tel);
          }
        }
        // Shows the configured bind address rather than the socket's actual one, so the port
        // reported is 0.
        tel = XMLElement.createElement("networkinterface", localAddr.getAddress().getHostAddress());
        tel.setAttribute("port", localAddr.getPort());
        retxml.appendChild(tel);
      }
      return (retxml);
    }
    private volatile String logtxt = null;

    @Override
    public String getLogText() {
      // Built once, on first use after login, since it reads Login.
      if (logtxt == null) {
        logtxt = Login.login.callSSID + " up " + sock.getLocalAddress().getHostAddress() + " r " + sock.getInetAddress().getHostAddress() + " " + sock.getPort();
      }
      return (logtxt);
    }

    @Override
    public void run() {
      if (isClosed.get()) {
        return;
      }
      try {
        // Extra login text: "UDP" and the local UDP port, then ServerCommand, joined by spaces. A
        // receiver on port 5000 with no ServerCommand gives "UDP 5000".
        final StringJoiner udpsrvrcmd = new StringJoiner(" ");
        if (udprcvr != null) {
          udpsrvrcmd.add("UDP").add(Integer.toString(((InetSocketAddress) udprcvr.ds.getLocalAddress()).getPort()));
        }
        if (ServerCommand != null) {
          udpsrvrcmd.add(ServerCommand);
        }
        final APRSISLogin.APRSISLoginInfo ologin = LoginAuthority.
          logInstance(APRSISLogin.class).createLogin(serverCall, serverSoftwareName, serverSoftwareVersion, udpsrvrcmd.toString(), (xmtThread != null), false);
        final LineInputStream sis = new LineInputStream(sock.getInputStream(), this.BufferSize);
        final OutputStream tos;
        if (xmtThread == null) {
          tos = sock.getOutputStream();
        } else {
          // The cast also holds for UpstreamBridgeXmt, which extends UpstreamClientXmt.
          tos = ((UpstreamClientXmt) xmtThread).os;
        }
        final AtomicCounters incounts = new AtomicCounters();
        final AtomicCounters outcounts = new AtomicCounters();
        // The login exchange runs under the login timeout. The data timeout replaces it only after
        // a valid login.
        sock.setSoTimeout(APRSISLogin.getTimeoutInt());
        Login = ologin.loginToRemoteServer(sis, tos, incounts, outcounts, dialerProps.getProperty("Base64Encode", Boolean.valueOf(false)));
        rcvdCounts.add(incounts);
        if (xmtThread != null) {
          xmtThread.xmtdCounts.add(outcounts);
        }
        // A missing login or an empty callsign means the peer is not taken as a valid server.
        if ((Login == null) || Login.login.equals(CallsignSSID.emptyCall)) {
          classlogger.log(Level.INFO, "{0} not valid server.", sock.getRemoteSocketAddress());
          this.close();
          return;
        }
        sock.setSoTimeout(datatimeout);
        if (xmtThread != null) {
          // A bidirectional link is dropped when the login does not allow sending packets.
          if (!Login.canSendPackets) {
            classlogger.log(Level.INFO, "{0} did not validate.", sock.getRemoteSocketAddress());
            xmtThread = null;
            this.close();
            return;
          }
          // Disables Nagle's algorithm, so each forwarded line is sent at once.
          sock.setTcpNoDelay(true);
        }
        // Rebuilds the login record from the values the server returned.
        Login = LoginAuthority.logInstance(APRSISLogin.class).
          createLogin(Login.login, Login.software, Login.version, Login.extrainfo, true, false);
        processValidLogin(null);
        if (udprcvr != null) {
          UDPSock = new UDPSocket();
        }
        classlogger.log(Level.INFO, "Upstream connected:{0}", sock.toString());
        for (;;) {
          final byte[] line;
          // A null line is treated as a data timeout.
          if ((line = sis.readLine(true)) == null) {
            throw new EOFException("Data Timeout");
          }
          // Only lines that parse as packets refresh packetIn. With the check on and a 30-second
          // timeout, 30 seconds of only comments or blank lines end the connection.
          if (datatimeoutcheck && (System.nanoTime() - packetIn > datatimeoutlong)) {
            throw new EOFException("Data Timeout");
          }
          if (line.length == 0) {
            updateRcvdTotals(sis.getBytesReadLine() + 1, true, false);
          } else if (line[0] == '#') {
            updateRcvdTotals(line.length + 1, true, false);
          } else {
            final ClientPacket packet;
            if ((packet = parseTNC2Header(line, 0)) == null) {
              updateRcvdTotals(line.length + 1, true, false);
              DupeProcessing.errorPackets.increment();
              if (errorpackfile != null) {
                try (final FileOutputStream fos = new FileOutputStream(errorpackfile, true)) {
                  fos.write(line);
                  fos.write('\r');
                  fos.write('\n');
                  fos.flush();
                } catch (final Exception ex) {
                  classlogger.log(Level.WARNING, "Error writing to error packet file", ex);
                }
              }
            } else {
              packetIn = System.nanoTime();
              passPacket(packet);
              updateRcvdTotals(line.length, true, true);
            }
          } // else
          Thread.yield();
        }
      } catch (final IOException e) {
        // An exception on a socket that is already closed comes from close being called, so it is
        // not logged.
        if (!sock.isClosed()) {
          classlogger.log(Level.WARNING, "Error in thread", e);
        }
      } finally {
        this.close();
      }
    }

    /**
     * Writes queued packets to the upstream socket. Each packet is one TNC2 line ending in CRLF.
     */
    protected class UpstreamClientXmt extends ClientXmt {

      private final OutputStream os;
      /**
       * Two bytes beyond BufferSize leave room for the CRLF.
       */
      private final nsByteArrayOutputStream tcpbuf = new nsByteArrayOutputStream(BufferSize + 2);

      protected UpstreamClientXmt(final OutputStream os) {
        super();
        this.os = os;
      }

      @Override
      protected boolean sendPacketToClient(final ClientPacket packetOut) {
        // Packets whose originating receiver is local-only are never sent upstream.
        return !packetOut.getClientRcv().isLocalOnly && passPacketToClient(packetOut);
      }

      @Override
      public void run() {
        try {
          outqueue.enable();
          for (;;) {
            final ClientPacket packet = GetPacket();
            // A cleared queue ends the thread. A null packet without clearing only means there is
            // nothing to send yet.
            if (outqueue.isCleared()) {
              break;
            } else if (packet == null) {
              Thread.yield();
              continue;
            }
            // The line and its CRLF are built in one buffer and written with one call, so a line
            // is never split across separate writes.
            tcpbuf.reset();
            tcpbuf.write(packet.getTNC2Bytes());
            tcpbuf.write('\r');
            tcpbuf.write('\n');
            tcpbuf.writeTo(os);
            updateXmtdTotals(tcpbuf.size(), true, true);
          }
        } catch (IOException ex) {
        } finally {
          // Any end of transmission, including a write failure, closes the whole connection and so
          // also ends its read loop.
          UpstreamClientRcv.this.close();
        }
      }
    }

    private class UpstreamBridgeXmt extends UpstreamClientXmt {

      private UpstreamBridgeXmt(final OutputStream os) {
        super(os);
      }

      @Override
      protected boolean sendPacketToClient(final ClientPacket packetOut) {
        // Unlike the normal transmitter, this one skips the local-only test. It sends every packet
        // except those whose originating client has a Login equal to this link's Login, so packets
        // are not sent back over the link they came in on.
        return !UpstreamClientRcv.this.Login.equals(packetOut.getClientRcv().Login);
      }
    }
  }

  /**
   * Resolves one target name and hands out its addresses one at a time, each with the target's
   * port. It looks the name up again after an hour, or after a full pass through the list.
   */
  private class InetAddressCache implements Iterator<InetSocketAddress> {

    /**
     * Starts older than one hour so that the first hasNext always does a lookup.
     */
    private long lastLookup = -1 - onehour;
    private InetAddress[] addresses = null;
    private int addrndx = 0;
    private final String strAddress;
    private final int iPort;
    public final URI WebSocketUri;

    public InetAddressCache(final URI wsUri) {
      this.WebSocketUri = wsUri;
     // Without an explicit port, "ws" uses 80 and any other scheme uses 443.
     if(this.WebSocketUri.getPort() == -1 ) {
        iPort =  WebSocketUri.getScheme().equals("ws") ? 80 : 443;
     } else iPort = this.WebSocketUri.getPort();
     strAddress = this.WebSocketUri.getHost();
    }

    public InetAddressCache(final String strAddress, final int iPort) {
      if( strAddress.startsWith("ws:") ) {
        WebSocketUri = URI.create("ws://"+strAddress.substring(3)+":"+iPort+ "/" );
        this.strAddress = strAddress.substring(3);
      } else if( strAddress.startsWith("wss:") ) {
        WebSocketUri = URI.create("wss://"+strAddress.substring(4)+":"+iPort+ "/" );
        this.strAddress = strAddress.substring(4);
      } else {
        WebSocketUri = null;
        this.strAddress = strAddress;
      }
      this.iPort = iPort;
    }

    @Override
    public boolean hasNext() {
      // A lookup that succeeds restarts the list at index 0, even in the middle of a pass.
      if ((addresses == null) || ((System.nanoTime() - lastLookup) > onehour)) {
        try {
          addresses = InetAddress.getAllByName(strAddress);
          lastLookup = System.nanoTime();
          addrndx = 0;
        } catch (UnknownHostException ex) {
          // If a lookup fails after one has already succeeded, the old list is kept and nothing is
          // logged.
          if (addresses == null) {
            classlogger.log(Level.WARNING, strAddress, ex);
          }
        } catch (Exception ex) {
          classlogger.log(Level.WARNING, strAddress, ex);
        }
      }
      if (addresses == null) {
        return false;
      }
      // When the list is used up, hasNext resets the index and marks the lookup stale, then
      // returns false. A pass therefore gives exactly one false, and the next call does a fresh
      // lookup.
      if (addrndx == addresses.length) {
        addrndx = 0;
        lastLookup = -1 - onehour;
        return false;
      }
      return true;
    }

    @Override
    public InetSocketAddress next() {
      if ((addresses == null) || (addrndx == addresses.length)) {
        throw new NoSuchElementException("No InetAddress available");
      }
      // Returns the current address with the target's port, then moves the index on.
      return new InetSocketAddress(addresses[addrndx++], iPort);
    }

    @Override
    public void remove() {
      // Addresses can't be removed. This always throws.
      throw new UnsupportedOperationException("Not supported yet.");

    }
  }
}
