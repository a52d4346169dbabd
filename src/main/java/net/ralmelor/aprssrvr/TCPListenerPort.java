/*
 * Accepts TCP connections, or TLS connections when an HTTP port has a PKCS12 certificate, on one
 * configured address and port, and gives each accepted socket its own receiver on the shared
 * subthreads executor. Plain client ports run TCPClientRcv, which writes a greeting, reads the
 * login line, then reads packets and comment commands while its TCPClientXmt thread drains the
 * output queue with keepalives and optional UDP delivery. HTTP ports run HTTPClientRcv, which
 * handles a GET that upgrades to a websocket by handing the socket to a TCPClientRcv, and handles
 * POST or PUT as a batch of uploaded packets. The portConnections and currentConnections counters
 * go up in each TCPClientRcv constructor and down once in its close, and the one UDPSocket is
 * shared by every client of the port.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.http.HTTPHeader;
import net.ralmelor.http.WebSocketServer;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.PwdED;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

/**
 * With srvrSock null, an instance built by the no-arg constructor returns from run at once;
 * configured instances come from getListener, whose props pass through InitProps before the base
 * class constructor reads them.
 */
public final class TCPListenerPort extends PortListener {
  private static final Logger classlogger = Logger.getLogger(TCPListenerPort.class.getName());

  /**
   * If either system property is unset, string concatenation inserts the text "null" in its place.
   */
  private static final String srvrNameVersion = System.getProperty("ralmelor.packagename") + ' ' + System.getProperty("ralmelor.packageversion");
  /**
   * Written to every TCP client as its first line, before the login line is read.
   */
  private static final byte[] initialComment = MiscTools.getUTF8Bytes("# " + srvrNameVersion + "\r\n");
  /**
   * A keepalive line is this prefix followed by a space-separated timestamp, the server call, the
   * listener port and the optional KeepAliveMessage, ending in CRLF.
   */
  private static final String keepalivelineprefix = "# " + srvrNameVersion + ' ';

  /**
   * When true, accepted sockets go to HTTPClientRcv rather than TCPClientRcv.
   */
  private final boolean HTTPClient;
  /**
   * Comma-joined DNS names from the certificate; when the keystore has several aliases, the last
   * alias that has any SAN list sets the value.
   */
  private String subjectAltNames = "";

  private final UDPSocket UDPsock;
  private final boolean UDPMandatory;

  /**
   * Matches the extra login text a client uses to ask for UDP, e.g. "UDP 12345 more" gives group 1
   * = "12345"; the port is one to five digits, so values up to 99999 can match and are
   * range-checked later.
   */
  private static final Pattern udpregex = Pattern.compile("^UDP\\s+([0-9]{1,5}+)(?>\\s+(.+)?+)?+$");

  /**
   * Runs inside the super(...) argument, so these overrides are in place before the base class
   * reads the properties. History ports become read-only and non-HTTP; HTTP ports lose adjuncts
   * and full feed and get -1 hold and last-heard times.
   */
  private static ciPropMap InitProps(ciPropMap portProps) {
    portProps.setProperty("Upstream", false);
    if (portProps.getProperty("History", false)) {
      portProps.setProperty("HTTPClient", false);
      portProps.setProperty("ReadOnly", true);
      portProps.setProperty("LocalOnly", false);
    } else if (portProps.getProperty("HTTPClient", false)) {
      portProps.setProperty("ServerAdjuncts", false);
      portProps.setProperty("FullFeed", false);
      portProps.setProperty("MessageHoldTime", -1L);
      portProps.setProperty("LastHeardTime", -1L);
    }
    return portProps;
  }

  /**
   * Null when the bind or TLS setup failed or for StatusHTTP ports; run then returns at once and
   * no UDP socket is opened.
   */
  private final ServerSocket srvrSock;

  /**
   * In nanoseconds, or -1 when keepalives are off.
   */
  private final long keepAliveInterval;
  private final String keepAliveMessage;
  /**
   * Twice the keepalive interval; TCPClientXmt.SendPacket uses it to judge how long the queue may
   * go unpulled.
   */
  private final long lastSendTimeout;

  /**
   * Every field is set to its "off" value: no server socket, no UDP, keepalives disabled.
   */
  public TCPListenerPort() {
    HTTPClient = false;
    UDPsock = null;
    UDPMandatory = false;
    srvrSock = null;
    keepAliveInterval = -1L;
    keepAliveMessage = "";
    lastSendTimeout = -1L;
  }

  private TCPListenerPort(ciPropMap portProps) {
    super(InitProps(portProps));

    // The interval defaults to 20 seconds: 20 becomes 20,000,000,000 ns, and lastSendTimeout
    // becomes 40 s. Zero or negative disables keepalives and the last-send check.
    if (portProps.getProperty("KeepAliveInterval", 20L) > 0L) {
      keepAliveInterval = TimeUnit.SECONDS.toNanos(portProps.getProperty("KeepAliveInterval", 20L));
      keepAliveMessage = portProps.getProperty("KeepAliveMessage", "").trim();
      lastSendTimeout = keepAliveInterval * 2L;
    } else {
      keepAliveInterval = -1L;
      keepAliveMessage = "";
      lastSendTimeout = -1L;
    }

    // StatusHTTP ports open no socket of their own, so run returns immediately.
    if ("StatusHTTP".equalsIgnoreCase(portProps.getProperty("PortType"))) {
      HTTPClient = true;
      UDPsock = null;
      UDPMandatory = false;
      srvrSock = null;
      return;
    }

    // UDPMandatory implies UDP is offered
    UDPMandatory = portProps.getProperty("UDPMandatory", false);
    boolean offerUDP = UDPMandatory || portProps.getProperty("OfferUDP", false);

    HTTPClient = portProps.getProperty("HTTPClient", false);
    String pkfile = portProps.getProperty("PKCS12Cert", "");
    ServerSocket ss = null;
    // A plain ServerSocket is used for every non-HTTP port and for HTTP ports without a
    // PKCS12Cert; TLS is only built when both HTTPClient and a certificate file are set.
    if (!HTTPClient || pkfile.isEmpty()) {
      try {
        ss = new ServerSocket();
        // listenerPort comes from the base class; a bind failure is only logged, leaving ss null.
        ss.bind(listenerPort);
      } catch (IOException e1) {
        classlogger.log(Level.WARNING, listenerPort.toString(), e1);
        if (ss != null) {
          try {
            ss.close();
          } catch (IOException e2) {
            // eat the error
          }
        }
        ss = null;
      }
    } else {
      try {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The keystore password is taken from the certpwd property through PwdED.decPassword, with
        // a built-in default when the property is absent, and the same chars unlock the key
        // manager below.
        char[] pwd = PwdED.decPassword(portProps.getProperty("certpwd", "2I3duI89GGBWYOvg2bxyhw==")).toCharArray();
        try (FileInputStream fis = new FileInputStream(MiscTools.getFile(pkfile))) {
          ks.load(fis, pwd);
        }
        Instant now = Instant.now();
        // Each certificate alias is only logged and checked; a not-yet-valid or expired
        // certificate is reported as severe but does not stop the socket from being created.
        for (String alias : Collections.list(ks.aliases())) {
          X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
          if (cert == null) {
            continue;
          }
          classlogger.info(pkfile + " alias=" + alias);
          classlogger.info(alias + " Subject=" + cert.getSubjectX500Principal().getName());
          Collection<List<?>> sanlist = cert.getSubjectAlternativeNames();
          if (sanlist != null) {
            // Keeps SAN entries whose type tag is 2, the X.509 dNSName form, and joins their
            // values with commas.
            subjectAltNames = sanlist.stream()
                                     .filter(list -> list.get(0).equals(2))
                                     .map(list -> list.get(1).toString())
                                     .collect(Collectors.joining(","));
          }
          classlogger.info(alias + " SANs=" + subjectAltNames);
          Instant certdate = cert.getNotBefore().toInstant();
          if (now.isBefore(certdate)) {
            classlogger.severe(alias + " is not yet valid!");
          }
          certdate = cert.getNotAfter().toInstant();
          if (now.isAfter(certdate)) {
            classlogger.severe(alias + " has expired!");
          } else if (now.until(certdate, ChronoUnit.DAYS) < 30L) {
            classlogger.warning(alias + " expires in " + now.until(certdate, ChronoUnit.DAYS) + " days.");
          }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers are passed, so the context only presents the server key and uses the
        // platform defaults for trust.
        ctx.init(kmf.getKeyManagers(), null, SecureRandom.getInstanceStrong());
        // Backlog 0 lets the implementation pick its default, and the socket binds to the same
        // address and port as listenerPort.
        SSLServerSocket ssl = (SSLServerSocket) ctx.getServerSocketFactory()
                                                   .createServerSocket(listenerPort.getPort(), 0, listenerPort.getAddress());
        // Protocols and cipher suites are chosen by HTTPHeader.HTTPSecure from the lists this
        // socket supports.
        ssl.setSSLParameters(HTTPHeader.HTTPSecure.setProtocolsCiphers(
                ssl.getSSLParameters(),
                ssl.getSupportedCipherSuites(),
                ssl.getSupportedProtocols()));
        ss = ssl;
      } catch (Exception e1) {
        classlogger.log(Level.WARNING, "Error creating secure socket", e1);
      }
    }
    srvrSock = ss;

    if (srvrSock != null) {
      // UDP is never opened on HTTP client ports or when TCP binding failed. A failed UDP bind
      // is logged and leaves UDPsock null, so clients fall back to TCP.
      if (offerUDP && !HTTPClient) {
        UDPSocket tudp = null;
        try {
          tudp = new UDPSocket();
        } catch (IOException e1) {
          classlogger.log(Level.WARNING, "UDP " + listenerPort.toString(), e1);
        }
        UDPsock = tudp;
        if (UDPsock != null) {
          // The UDP reader runs on the shared executor for as long as its loop runs; clients use
          // the same channel to send.
          subthreads.execute(UDPsock);
        }
      } else {
        UDPsock = null;
      }
    } else {
      UDPsock = null;
    }

    if (portProps.getProperty("LocalOnly", false)) {
      // This writes a static field on UpstreamDialer, so it affects the whole process and is not
      // reset here.
      UpstreamDialer.isSubnet = true;
    }
  }

  @Override
  public XMLElement getStatus(boolean detailed) {
    // The detailed form adds the listening address and port, plus the certificate SANs when
    // present.
    XMLElement retxml = super.getStatus(detailed);
    if (detailed) {
      XMLElement tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
      tel.setAttribute("port", listenerPort.getPort());
      if (!subjectAltNames.isEmpty()) {
        tel.setAttribute("sans", subjectAltNames);
      }
      retxml.appendChild(tel);
    }
    // Optional.get throws if the base status has no "connections" element, so the base class must
    // always supply one.
    XMLElement tel = retxml.getFirstElementByTagName("connections").get();
    tel.setAttribute("current", portConnections.get());
    return retxml;
  }

  /**
   * Sent to a client turned away because the port is at its connection limit.
   */
  private static final byte[] portFullMsg = MiscTools.getUTF8Bytes("# Port Full\r\n");
  /**
   * Thirty seconds in nanoseconds; a queue whose oldest item waits longer makes
   * TCPClientXmt.SendPacket return true.
   */
  static private final long maxwaittime = TimeUnit.SECONDS.toNanos(30L);

  @Override
  public void run() {
    // Without a server socket there is nothing to accept.
    if (srvrSock == null) { return; }
    while (true) {
      Socket connsock;
      try {
        // Blocks for the next client; any IOException, including the one from a closed server
        // socket, ends the listener thread.
        connsock = srvrSock.accept();
      } catch (IOException e) {
        classlogger.log(Level.WARNING, "Accept Error", e);
        return;
      }
      if (connsock == null) { continue; }

      // A linger time of 0 makes close reset the connection at once instead of a graceful
      // shutdown.
      if (alwaysBlock.contains(connsock.getInetAddress())) {
        try {
          connsock.setSoLinger(true, 0);
        } catch (SocketException e) {
          // eat the error
        }
        try {
          connsock.close();
        } catch (IOException e) {
          // eat the error
        }
        Thread.yield();
        continue;
      }

      try {
        // For TLS sockets, HTTPHeader.HTTPSecure adjusts the per-connection parameters; if that
        // throws, the socket is closed and not counted.
        if (connsock instanceof SSLSocket) {
          ((SSLSocket) connsock).setSSLParameters(HTTPHeader.HTTPSecure.setEndIDAppProtos(((SSLSocket) connsock).getSSLParameters()));
        }
      } catch (Exception e) {
        try {
          connsock.close();
        } catch (IOException e1) {
          // eat the error
        }
        Thread.yield();
        continue;
      }
      // Counted after the block list and TLS setup, so rejected addresses never add to
      // totalConnections.
      totalConnections.incrementAndGet();

      if (connsock.isClosed()) {
        Thread.yield();
        continue;
      }

      if (HTTPClient) {
        // HTTP connections skip the limit check here; HTTPClientRcv checks it only when a
        // websocket is about to be opened.
        subthreads.execute(new HTTPClientRcv(connsock));
      } else if (atMaxConnections() && !alwaysAllow.contains(connsock.getInetAddress())) {
        try {
          OutputStream os = connsock.getOutputStream();
          os.write(portFullMsg);
          os.flush();
        } catch (IOException e) {
          // nop
        } finally {
          try {
            connsock.close();
          } catch (IOException e) {
            // nop
          }
        }
      } else {
        subthreads.execute(new TCPClientRcv(connsock));
      }
      Thread.yield();
    }
  }

  private static final Set<String> supportedPortTypes = createPortTypeSet("TCP", "HTTP", "HTTPS", "StatusHTTP");

  @Override
  protected PortListener getListener(ciPropMap props) {
    // The property is trimmed before the set lookup and upper-cased for the switch, so the case
    // labels must stay upper-case.
    if (supportedPortTypes.contains(props.getProperty("PortType", "").trim())) {
      switch (props.getProperty("PortType", "").trim().toUpperCase()) {
      case "TCP":
        return new TCPListenerPort(props);

      case "HTTP":
      case "STATUSHTTP":
      case "HTTPS":
        // HTTP, HTTPS and StatusHTTP all force HTTPClient; HTTPS only gets TLS if PKCS12Cert is
        // set as well.
        props.setProperty("HTTPClient", true);
        return new TCPListenerPort(props);
      }
    }
    // Types not handled above are passed to loadHelper, and a listener is built only if it returns
    // true.
    return loadHelper(props) ? new TCPListenerPort(props) : null;
  }

  /**
   * A datagram channel on the listener's own address and port, used only to send packets to UDP
   * clients; anything received on it is read and dropped.
   */
  private class UDPSocket implements Runnable {
    private final DatagramChannel ds;
    private final ByteBuffer rdp = ByteBuffer.allocate(1);

    private UDPSocket() throws IOException {
      // 1 byte buffer because any data sent is discarded
      ds = DatagramChannel.open();
      try {
        // On bind failure the channel is closed before rethrowing, so the constructor's caller
        // only sees the IOException.
        ds.bind(listenerPort);
      } catch (IOException e) {
        ds.close();
        throw e;
      }
    }

    @Override
    public void run() {
      // The loop has no exit; an IOException from receive is swallowed and the next receive is
      // tried.
      if (ds == null) { return; }
      while (true) {
        rdp.clear();
        try {
          ds.receive(rdp);
        } catch (IOException e) {
          // eat the error
        }
        Thread.yield();
      }
    }

    /**
     * Called from each client's transmit thread with that client's UDP address.
     */
    private void sendData(ByteBuffer xmtbuf, SocketAddress rmtsa) throws IOException {
      ds.send(xmtbuf, rmtsa);
    }
  }

  /**
   * An APRS-IS authorization scheme wins; otherwise a Basic header is converted by APRSISLogin
   * into the same login form.
   */
  private static String getHTTPAuthority(HTTPHeader reqhdr) {
    String authority = reqhdr.getAuthorizationHeaderT68("APRS-IS");
    if (authority != null) { return authority; }
    return APRSISLogin.parseBasicToAPRSISLogin(reqhdr.getAuthorizationHeaderT68("Basic"));
  }

  /**
   * Case-insensitive set of websocket subprotocols offered in the upgrade.
   */
  private static final Set<String> wsprotocols = Stream.of("history", "readwrite")
                                                       .collect(Collectors.toCollection(() -> new TreeSet<>(
                                                               String.CASE_INSENSITIVE_ORDER)));

  /**
   * The negotiated subprotocol picks the session: "history" is read-only with -1 hold and
   * last-heard times, any other is read-write. Both keep server adjuncts on and full feed off.
   */
  private static ciPropMap initWebSocketProps(WebSocketServer ws) {
    ciPropMap props = new ciPropMap();
    props.setProperty("History", "history".equalsIgnoreCase(ws.porttype));
    if ("history".equalsIgnoreCase(ws.porttype)) {
      props.setProperty("HTTPClient", false);
      props.setProperty("ReadOnly", true);
      props.setProperty("LocalOnly", false);
      props.setProperty("ServerAdjuncts", true);
      props.setProperty("FullFeed", false);
      props.setProperty("MessageHoldTime", -1L);
      props.setProperty("LastHeardTime", -1L);
    } else {
      props.setProperty("HTTPClient", false);
      props.setProperty("ReadOnly", false);
      props.setProperty("LocalOnly", false);
      props.setProperty("ServerAdjuncts", true);
      props.setProperty("FullFeed", false);
    }
    return props;
  }

  /**
   * One client session, from a plain TCP socket or an upgraded websocket: run reads the login and
   * incoming lines, and the TCPClientXmt thread writes queued packets back. rmtUDP is non-null
   * only when UDP delivery was agreed at login, and replynum numbers replies to messages sent to
   * the server.
   */
  private class TCPClientRcv extends PortRcv {
    private final int BufferSize;
    private final Socket sock;
    private final InetSocketAddress remoteAddr;
    private final boolean isHistory;
    private SocketAddress rmtUDP = null;
    private int replynum = 0;

    /**
     * WebSocketServer is used as a Socket here; the session props come from the negotiated
     * subprotocol rather than the listener.
     */
    private TCPClientRcv(WebSocketServer sock) {
      super(initWebSocketProps(sock));
      isHistory = portProps.getProperty("History", false);
      this.sock = sock;
      this.remoteAddr = (InetSocketAddress) sock.getRemoteSocketAddress();
      BufferSize = portProps.getProperty("BufferSize", 512);

      // These increments are undone exactly once in close, which the isClosed flag guards.
      currentConnections.incrementAndGet();
      portConnections.incrementAndGet();
      this.xmtThread = new TCPClientXmt(sock.getOutputStream());
      addClient();
    }

    /**
     * Uses the listener's props; linger 0 means close resets the connection. If the output stream
     * cannot be obtained, xmtThread stays null.
     */
    private TCPClientRcv(Socket sock) {
      super();
      isHistory = TCPListenerPort.this.portProps.getProperty("History", false);
      this.sock = sock;
      try {
        sock.setSoLinger(true, 0);
      } catch (SocketException e1) {
        // eat the exception
      }
      this.remoteAddr = (InetSocketAddress) sock.getRemoteSocketAddress();

      BufferSize = portProps.getProperty("BufferSize", 512);
      currentConnections.incrementAndGet();
      portConnections.incrementAndGet();

      OutputStream os = null;
      try {
        os = sock.getOutputStream();
      } catch (IOException e1) {
        // eat the exception
      }
      if (os == null) {
        xmtThread = null;
      } else {
        this.xmtThread = new TCPClientXmt(os);
      }
      addClient();
    }

    /**
     * Both the receive loop and the transmit thread call close, so the flag makes only the first
     * call do the work.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @Override
    public void close() {
      if (isClosed.getAndSet(true)) { return; }

      super.close();

      portConnections.decrementAndGet();
      currentConnections.decrementAndGet();
      PortListener.closeTCP(sock);
      // A disconnect is logged only for sessions that reached a login.
      if (Login != null) {
        LogPort.StandardLogPorts.ConnectLogSend(this, true);
      }
    }

    @Override
    public XMLElement getStatus(boolean detailed) {
      XMLElement retxml = super.getStatus(detailed);
      if (detailed) {
        XMLElement tel = XMLElement.createElement("client", remoteAddr.getAddress().getHostAddress());
        tel.setAttribute("port", remoteAddr.getPort());
        retxml.appendChild(tel);
        tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
        tel.setAttribute("port", listenerPort.getPort());
        retxml.appendChild(tel);
      }
      return retxml;
    }

    private volatile String logtxt = null;

    @Override
    public String getLogText() {
      // Built once and cached; it needs Login to be set, so it must not be called before a login.
      if (logtxt == null) {
        logtxt = Login.login.callSSID
                + " tcp " + listenerPort.getAddress().getHostAddress() + ' ' + listenerPort.getPort()
                + " r " + remoteAddr.getAddress().getHostAddress() + ' ' + remoteAddr.getPort();
      }
      return logtxt;
    }

    /**
     * The login reply from processLoginLine; run adds " UDP" and the CRLF before queueing it.
     */
    private StringBuilder logresp = null;

    private byte[] processCommentLine(byte[] buffer, int startpos, int length) {
      // Needs at least three bytes starting with '#', adjuncts offered on the port and no
      // FixedCommand; otherwise null means no reply.
      if (length >= 3 && buffer[startpos] == '#') {
        if (xmtThread != null && xmtThread.SrvrAdjuncts.length > 0 && FixedCommand == null) {
          // The command text is read from index 1, which matches the only caller, where startpos
          // is 0; the reply is sent back as a comment line, "#" + reply + CRLF.
          return MiscTools.getUTF8Bytes('#'
                  + processServerAdjunctCommand(MiscTools.getUTF8(buffer, 1, length - 1))
                  + "\r\n");
        }
      }
      return null;
    }

    @Override
    protected boolean processServerMessagePacket(ClientPacket packet) {
      if (packet.containsThirdParty()) {
        // For third-party traffic only the innermost packet is checked: a message to the server
        // inside it is dropped with no reply.
        APRSPacket tpack = packet.getDeepest3rdParty();
        if (tpack.dataField[0] == ':' && tpack.dataField.length >= 11) {
          tpack.parseAPRS();
          PacketInfo pi = tpack.getPacketInfo();
          return !(pi instanceof MessageInfo) || !((MessageInfo) pi).Addressee.equals(SERVER) && !((MessageInfo) pi).Addressee.equals(serverCall);
        }
        return true;
      }

      // An APRS message has a 9-character addressee at indexes 1 to 9 with ':' at index 10, e.g.
      // ":SERVER   :text"; anything else passes through.
      if (packet.dataField[0] != ':' || packet.dataField.length < 11 || packet.dataField[10] != ':') { return true; }

      CallsignSSID addresseecall = CallsignSSID.parse(MiscTools.getASCII(packet.dataField, 1, 9).trim());

      if (!SERVER.equals(addresseecall) && !serverCall.equals(addresseecall)) { return true; }

      if ((xmtThread == null) || !Login.canSendPackets || isUpstream) {
        // packet is not from client, can't respond to
        // messages or not verified so we do not respond
        // to the message
        return false;
      }

      // Only messages whose origin is the logged-in call itself get an answer.
      if (!packet.OrgCall.equals(Login.login)) {
        return false;
      }

      packet.parseAPRS();
      PacketInfo pi = packet.getPacketInfo();
      if (!(pi instanceof MessageInfo)) { return false; }
      // message is addressed to SERVER/serverCall, owned by the client
      // sending the message so now process it.

      MessageInfo msginfo = (MessageInfo) pi;

      if (msginfo.msginfo instanceof MessageInfo.ackRejInfo) {
        // Ignore ack and rejs
        return false;
      }

      // A message ID without a reply-ack number is the older numbered form, so it gets an explicit
      // ack first; reply-ack messages are acknowledged inside the reply ID built below.
      if (msginfo.MessageID != null && msginfo.AckNumber == null) {
        if (xmtThread != null) {
          // message is trackable, user wants an ack
          sendPacket(addresseecall, serverDest, 0, msginfo.ackRej(packet.OrgCall, true), serverqAZPath);
        }
      }

      StringBuilder sb = new StringBuilder();

      // xmtThread was checked for null above, so SrvrAdjuncts can be read here.
      if (xmtThread.SrvrAdjuncts.length == 0) {
        sb.append("Server commands not supported on this port.");
      } else if (FixedCommand != null) {
        sb.append("User commands not supported on this port.");
      } else {
        sb.append(processServerAdjunctCommand(msginfo.msgText));
      }

      if (xmtThread == null) { return false; }
      MessageInfo tmsg = new MessageInfo(Login.login);
      tmsg.msgText = sb.toString();
      if (msginfo.MessageID == null) {
        sendPacket(addresseecall, serverDest, 0, tmsg, serverqAZPath);
      } else {
        StringBuilder msgn = new StringBuilder();
        // Older form: a plain decimal counter. Reply-ack form: a two-character base-36 number, '}'
        // and the incoming message number; replynum 5 gives "05}", 40 gives "14}", and the count
        // wraps to 0 at 1296, which is 36 times 36.
        if (msginfo.AckNumber == null) {
          msgn.append(replynum++);
        } else {
          if (replynum < 36) {
            msgn.append('0');
          }
          msgn.append(Integer.toString(replynum++, 36));
          msgn.append('}').append(msginfo.MessageNumber);
          if (replynum >= 1296) { replynum = 0; }
        }
        tmsg.MessageID = msgn.toString();
        sendPacket(addresseecall, serverDest, 0, tmsg, serverqAZPath);
      }
      return false;
    }

    @Override
    public void run() {
      if (isClosed.get()) { return; }
      Matcher mudp = udpregex.matcher("");
      try {
        ((TCPClientXmt) xmtThread).os.write(initialComment);
        ((TCPClientXmt) xmtThread).os.flush();

        LineInputStream lis = new LineInputStream(sock.getInputStream(), BufferSize,
                true);
        // A websocket session whose login was already handled by HTTPClientRcv skips this step.
        if (Login == null) {
          // The read timeout applies only while waiting for the login line; 0 afterwards means
          // reads wait with no limit.
          sock.setSoTimeout(APRSISLogin.getTimeoutInt());
          logresp = processLoginLine(lis, rcvdCounts);
          sock.setSoTimeout(0);
          if (logresp == null) {
            // A failed login returns with no output queue enabled, and finally closes the session.
            xmtThread = null;
            return;
          }
        }
        LogPort.StandardLogPorts.ConnectLogSend(this, false);

        if (UDPsock != null) {
          // only set to != null for TCP ports
          if (Login.extrainfo == null && UDPMandatory) {
            // UDP is mandatory, can't connect
            return;
          }
          int UDPPort = -1;
          if (!Login.extrainfoIsEmpty()) {
            mudp.reset(Login.extrainfo.toString());
            if (mudp.matches()) {
              try {
                // Five digits always fit in an int, so the range check below is what rejects
                // values like 70000; "0" stays 0 and is treated as no UDP.
                UDPPort = Integer.parseUnsignedInt(mudp.group(1));
              } catch (NumberFormatException e1) {
                // eat the error
              }
              if (UDPPort > 65535) {
                UDPPort = -1;
              }

              if (UDPMandatory && UDPPort <= 0) {
                // UDP is mandatory, can't connect
                return;
              }

              if (UDPPort > 0) {
                // " UDP" goes right after ", server <call>" in the login response, to confirm UDP
                // delivery.
                final String server = ", server " + serverCall.callSSID;
                // The text is inserted right after ", server " plus the server call in the login
                // reply.
                logresp.insert(logresp.indexOf(server) + server.length(), " UDP");
              }
            } else if (UDPMandatory) {
              // UDP is mandatory, can't connect
              return;
            }
          }
          if (UDPPort > 0) {
            // UDP goes to the client's TCP source address at the port it asked for.
            rmtUDP = new InetSocketAddress(remoteAddr.getAddress(), UDPPort);
          }
        }
        logresp.append("\r\n");
        if (Login.canSendPackets && !isXmtOnly) {
          // Only clients that can inject packets, on ports that are not transmit-only, get Nagle
          // turned off.
          sock.setTcpNoDelay(true);
        }
        if (isHistory) {
          // History sessions get the login reply followed by every history packet that
          // sendPacketToClient accepts, as one stream.
          xmtThread.outqueue.enable(Stream.concat(
                  Stream.of(getRawClientPacket(MiscTools.getUTF8Bytes(logresp.toString()))),
                  DupeProcessing.historyList.stream().filter(xmtThread::sendPacketToClient)));
        } else {
          xmtThread.outqueue.enable(getRawClientPacket(MiscTools.getUTF8Bytes(logresp.toString())));
        }

        for (;;) {
          // Null means end of stream, which is turned into an EOFException so finally closes the
          // session.
          byte[] line = lis.readLine(true);
          if (line == null) {
            throw new EOFException();
          }

          if (line.length == 0) {
            // blank line
            updateRcvdTotals(lis.getBytesReadLine() + 1, true, false);
            Thread.yield();
            continue;
          }

          if (line[0] == '#') {
            // process has a comment, ignore
            updateRcvdTotals(line.length, true, false);

            byte[] saresp = processCommentLine(line, 0, line.length);
            if (saresp != null) {
              // server offers server adjunct commands, and
              // user has entered a command as a comment
              xmtThread.outqueue.enable(getRawClientPacket(saresp));
            }
            Thread.yield();
            continue;
          }

          // Unverified logins are counted but not parsed unless LoginAuthority allows unverified
          // posits and weather.
          if (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx()) {
            // unverified (or user logged with pass -1),
            // can't inject packets
            updateRcvdTotals(line.length, true, false);
            Thread.yield();
            continue;
          }

          // A line that does not parse is counted as an error packet and still adds to the
          // received totals.
          ClientPacket packet = parseTNC2Header(line, 0);
          if (packet == null) {
            updateRcvdTotals(line.length, true, false);
            DupeProcessing.errorPackets.increment();
          } else {
            updateRcvdTotals(line.length, true, true);
            passPacket(packet);
          }
          Thread.yield();
        }
      } catch (IOException e1) {
        if (!sock.isConnected()) {
          classlogger.log(Level.WARNING, "TCP Run Error", e1);
        }
      } finally {
        close();
      }
    }

    /**
     * Drains the session's output queue to the socket, interleaving raw lines and keepalives and
     * sending regular packets by UDP when rmtUDP is set.
     */
    private class TCPClientXmt extends PortXmt {
      private final OutputStream os;
      /**
       * Two extra bytes hold the CRLF added after a packet of up to BufferSize bytes.
       */
      private final nsByteArrayOutputStream tcpbuf = new nsByteArrayOutputStream(BufferSize + 2);

      private TCPClientXmt(OutputStream os) {
        this.os = os;
        // Tracks when the queue was last pulled, which SendPacket and the status report use.
        if (keepAliveInterval > 0L) {
          outqueue.UseLastPull();
        }
      }

      @Override
      protected boolean sendPacketToClient(ClientPacket packetOut) {
        // Packets of BufferSize bytes or more are never sent; with the default 512, a 512-byte
        // packet is skipped.
        return passPacketToClient(packetOut) && packetOut.getTNC2Bytes().length < BufferSize;
      }

      @Override
      protected XMLElement getStatus(boolean detailed) {
        XMLElement retel = super.getStatus(detailed);
        retel.getFirstElementByTagName("xmtqueue").get().setAttribute("lastpulldelay", outqueue.LastPullDelay(TimeUnit.MILLISECONDS));
        return retel;
      }

      @Override
      public boolean SendPacket(ClientPacket packetOut) {
        // A disabled queue takes nothing and returns false at once.
        if (outqueue.isDisabled()) {
          return false;
        }
        // True when the base class returns true, when the oldest item has waited over 30 seconds,
        // or when the queue has not been pulled for over lastSendTimeout (40 s with the default
        // keepalive).
        return super.SendPacket(packetOut)
                || outqueue.QueueDepth(TimeUnit.NANOSECONDS) > maxwaittime
                || (lastSendTimeout > 0L && outqueue.LastPullDelay(TimeUnit.NANOSECONDS) > lastSendTimeout);
      }

      @Override
      public void run() {
        try {
          // The first GetPacket blocks until the queue is enabled by run; a cleared queue means
          // the session ended first.
          ClientPacket packet = GetPacket();
          if (outqueue.isCleared()) { return; }

          // Raw lines addressed to this receiver carry an empty origin call and are written
          // exactly as stored, without the CRLF step below.
          if (packet.getClientRcv().equals(TCPClientRcv.this) && CallsignSSID.emptyCall.equals(packet.OrgCall)) {
            // first packet is a raw one to the client, stuff it out
            updateXmtdTotals(packet.dataField.length, true, false);
            os.write(packet.dataField);
            os.flush();
          }

          long lasttcpout = System.nanoTime();
          for (;;) {
            if (keepAliveInterval > 0) {
              // Time left until a keepalive is due; with a 20 s interval and the last write 15 s
              // ago, the wait below lasts at most 5 s.
              long curdiff = keepAliveInterval - (System.nanoTime() - lasttcpout);
              if (curdiff <= 0) {
                StringJoiner keepaliveline = new StringJoiner(" ", keepalivelineprefix, "\r\n");
                keepaliveline.add(Instant.now().toString())
                             .add(ClientRcv.serverCall.callSSID)
                             .add(Integer.toString(listenerPort.getPort()));
                if (!keepAliveMessage.isEmpty()) {
                  keepaliveline.add(keepAliveMessage);
                }
                packet = getRawClientPacket(MiscTools.getUTF8Bytes(keepaliveline.toString()));
              } else {
                packet = GetPacket(curdiff, TimeUnit.NANOSECONDS);
              }
            } else {
              packet = GetPacket();
            }
            // A null packet means the timed wait ran out, or the queue was cleared, which ends the
            // thread.
            if (packet == null) {
              if (outqueue.isCleared()) { return; }
              continue;
            }

            if (packet.getClientRcv().equals(TCPClientRcv.this) && CallsignSSID.emptyCall.equals(packet.OrgCall)) {
              // raw packet to the client, stuff it out
              os.write(packet.dataField);
              os.flush();
              updateXmtdTotals(packet.dataField.length, true, false);
              lasttcpout = System.nanoTime();
              continue;
            }

            // After UDP is agreed, only raw lines still go over TCP; lasttcpout is not reset here,
            // so keepalives keep going out on TCP at the set interval.
            if (rmtUDP != null) {
              // listening port and client both support UDP
              if (packet.getTNC2Bytes().length < BufferSize) {
                // if packet is < BufferSize, send via UDP otherwise skip packet
                UDPsock.sendData(ByteBuffer.wrap(packet.getTNC2Bytes()), rmtUDP);
                updateXmtdUDPTotals(packet.getTNC2Bytes().length, true, true);
              }
              // intentionally forget TCP if establish client support UDP
              continue;
            }

            // Packet and CRLF are built in one buffer so each packet reaches the stream in a
            // single write.
            tcpbuf.reset();
            tcpbuf.write(packet.getTNC2Bytes());
            tcpbuf.write('\r');
            tcpbuf.write('\n');
            tcpbuf.writeTo(os);
            // Transmit-only ports skip the per-packet flush.
            if (!isXmtOnly) {
              os.flush();
            }
            updateXmtdTotals(tcpbuf.size(), true, true);
            lasttcpout = System.nanoTime();
          }
        } catch (IOException e) {
          // Errors after the socket has been closed are not logged.
          if (!sock.isClosed()) {
            classlogger.log(Level.FINE, e, () -> "TCP Xmt");
          }
        } finally {
          // Closing the receiver ends the whole session, including the read loop in run.
          TCPClientRcv.this.close();
        }
      }
    }
  }

  /**
   * Handles one HTTP request per connection: a websocket upgrade on GET, a batch of uploaded
   * packets on PUT or POST, and 405 for anything else.
   */
  class HTTPClientRcv extends PortRcv {
    private final Socket sock;
    private final InetAddress clientAddr;
    private final int clientPort;
    private HTTPHeader requestHeader = null;

    private HTTPClientRcv(Socket sock) {
      super(false);
      this.sock = sock;
      this.clientAddr = sock.getInetAddress();
      this.clientPort = sock.getPort();
    }

    /**
     * For a request that was already read; run then skips reading the header and counts the
     * connection itself.
     */
    HTTPClientRcv(HTTPHeader requestHeader) throws IOException {
      this(requestHeader.getSocket());
      this.requestHeader = requestHeader;
    }

    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @Override
    public void close() {
      // Once the socket has been handed to a TCPClientRcv, the flag is already set, so this close
      // leaves it open.
      if (isClosed.getAndSet(true)) { return; }

      PortListener.closeTCP(sock);
    }

    @Override
    public XMLElement getStatus(boolean detailed) {
      XMLElement retxml = super.getStatus(detailed);
      if (detailed) {
        XMLElement tel = XMLElement.createElement("client", clientAddr.getHostAddress());
        tel.setAttribute("port", Integer.toString(clientPort));
        retxml.appendChild(tel);
        tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
        tel.setAttribute("port", Integer.toString(listenerPort.getPort()));
        retxml.appendChild(tel);
      }
      return retxml;
    }

    private volatile String logtxt = null;

    @Override
    public String getLogText() {
      if (logtxt == null) {
        logtxt = Login.login.callSSID
                + " http " + listenerPort.getAddress().getHostAddress() + ' ' + listenerPort.getPort()
                + " r " + clientAddr.getHostAddress() + ' ' + clientPort;
      }
      return logtxt;
    }

    @Override
    public void run() {
      try {
        if (requestHeader == null) {
          // The request header must arrive within 10 seconds; a timeout lands in the
          // SocketTimeoutException handler.
          sock.setSoTimeout(10000);
          requestHeader = HTTPHeader.readRequest(sock);
          if (requestHeader == null) { throw new IOException("Invalid HTTP request."); }
          rcvPortCounts.add(requestHeader.rcvCounters);
        } else {
          totalConnections.incrementAndGet();
        }

        if (requestHeader.getMethod() == HTTPHeader.HTTPMethod.GET) {
          sock.setSoTimeout(0);
          // Only websocket upgrades are served on GET; a plain GET gets 405 naming POST and PUT.
          if (!WebSocketServer.isWSRequest(requestHeader)) {
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc405, false);
            resp.setHeader("Allow", "POST,PUT");
            xmtPortCounts.add(resp.write());
            // not a websocket request
            return;
          }

          // verify authorization
          String authority = getHTTPAuthority(requestHeader);
          // An authority shorter than 16 characters is treated as if none were sent, and the
          // session starts without a login.
          if (authority != null && authority.length() >= 16) {
            // have the option of APRS-IS pass or basic authorization
            // albeit this code doesn't care what is passed

            // parse base 64 encoded authority into elements and process login line
            try (LineInputStream b64is = new LineInputStream(
                    new ByteBufferInputStream(MiscTools.getASCIIBytes(authority)),
                    authority.length() + 1)) {
              // processLoginLine sets Login when the login is accepted; the returned reply is not
              // kept here.
              processLoginLine(b64is, new AtomicCounters());
            }

            // Both schemes are offered in the 401 challenge.
            if (Login == null) {
              HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc401, true);
              resp.setHeader("WWW-Authenticate", "APRS-IS realm=\"APRS-IS Valid Login\"");
              resp.setHeader("WWW-Authenticate", "Basic realm=\"user passcode only\"");
              xmtPortCounts.add(resp.write());
              return;
            }
            requestHeader.replaceHeader("Authentication-Info", "login=verified");
          } else {
            requestHeader.replaceHeader("Authentication-Info", null);
          }

          // try to create the web socket
          WebSocketServer ws = WebSocketServer.createWebSocket(requestHeader, wsprotocols);
          xmtPortCounts.add(requestHeader.xmtCounters);
          if (ws == null) {
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc426, false);
            resp.setHeader("Connection", "Upgrade");
            resp.setHeader("Upgrade", "websocket");
            xmtPortCounts.add(resp.write());
            return;
          }

          // The connection limit applies only here, when the websocket is about to become a client
          // session.
          if (atMaxConnections() && !alwaysAllow.contains(sock.getInetAddress())) {
            try {
              OutputStream tos = ws.getOutputStream();
              tos.write(portFullMsg);
              tos.flush();
            } catch (IOException e) {
              // nop
            } finally {
              try {
                ws.close();
              } catch (IOException e) {
                // nop
              }
            }
            return;
          }
          // hand off to a TCPClientRcv instance
          isClosed.set(true);
          TCPClientRcv tcr = new TCPClientRcv(ws);
          // A login from the Authorization header is made again by the session itself, so that it
          // is registered, read-only for history, and its transmitter started as in-band.
          if (Login != null && (tcr.logresp = tcr.processLoginLine(new LineInputStream(
                  new ByteBufferInputStream(MiscTools.getASCIIBytes(authority)), authority.length() + 1), tcr.rcvdCounts)) == null) {
            tcr.close();
            return;
          }
          // This HTTP thread serves the whole websocket session until it ends.
          tcr.run(); // run in the current thread rather than via execute
        } else if (requestHeader.getMethod() == HTTPHeader.HTTPMethod.PUT
                || requestHeader.getMethod() == HTTPHeader.HTTPMethod.POST) {
          // make sure content type is correct
          if (!"application/octet-stream".equals(requestHeader.getHeaderValue("content-type"))) {
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc415, true);
            xmtPortCounts.add(resp.write());
            return;
          }

          // make sure content length was sent
          long contentlength = requestHeader.getContentLength();
          // A declared length under 8 bytes is refused with 411 before any body is read.
          if (contentlength < 8L) {
            // do not process a batched upload shorter than 8 bytes
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc411, true);
            xmtPortCounts.add(resp.write());
            return;
          }

          // calculated allowed maximum content-length from gzip encoding
          long maxlength;
          // A gzip-encoded body may declare at most 4096 bytes and a plain body 8192; larger gets
          // 413.
          if (requestHeader.containsIgnoreCase("content-encoding", "gzip")) {
            // limit for a gzip encoded body
            maxlength = 4096L;
          } else {
            // limit for an unencoded body
            maxlength = 8192L;
          }

          // check against allowed maximum content-length
          if (contentlength > maxlength) {
            // content length too large
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc413, true);
            xmtPortCounts.add(resp.write());
            return;
          }

          LineInputStream bis = new LineInputStream(requestHeader.getContent(), 512);

          String authority = getHTTPAuthority(requestHeader);
          if (authority != null && authority.length() >= 16) {
            // parse base 64 encoded authority into elements and process login line
            // have the option of APRS-IS pass or basic authorization
            try (LineInputStream b64is = new LineInputStream(
                    new ByteBufferInputStream(MiscTools.getASCIIBytes(authority)),
                    authority.length() + 1)) {
              processLoginLine(b64is, new AtomicCounters());
            }
          } else {
            // authenticate from first packet
            processLoginLine(bis, new AtomicCounters());
          }

          // The upload needs a login that can send packets, unless LoginAuthority allows
          // unverified posits and weather.
          if (Login == null || !(Login.canSendPackets || LoginAuthority.isAllowUnverifiedPositsWx())) {
            // failed pass authentication
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc401, true);
            resp.setHeader("WWW-Authenticate", "APRS-IS realm=\"APRS-IS Valid Login\"");
            resp.setHeader("WWW-Authenticate", "Basic realm=\"user passcode only\"");
            xmtPortCounts.add(resp.write());
            return;
          }

          // A blocked call, or one already in qVerified, gets 409 Conflict.
          if (isBlocked(Login.login)
                  || qVerified.containsKey(Login.login)) {
            // blocked call or Q-verified
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc409, true);
            xmtPortCounts.add(resp.write());
            return;
          }

          int packetsin = 0;
          for (byte[] inpckt = bis.readLine(true);
                  inpckt != null;
                  inpckt = bis.readLine(true)) {
            if (inpckt.length == 0) {
              // Packets already passed before this line stay passed; only the response changes to
              // 413.
              if (bis.getBytesReadLine() > 0) {
                // blank line in the middle of the upload indicates
                // that the content length is wrong, return 413
                HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc413, true);
                xmtPortCounts.add(resp.write());
                return;
              }
              // else it is just padding at the end of the packet
            } else {
              ClientPacket packet = parseTNC2Header(inpckt, 0);
              if (packet == null) {
                DupeProcessing.errorPackets.increment();
                updateRcvdTotals(inpckt.length, true, false);
              } else {
                updateRcvdTotals(inpckt.length, true, true);
                // Only packets that passPacket accepts add to the count sent back in
                // x-packetsrcvd.
                if (passPacket(packet)) {
                  ++packetsin;
                }
              }
            }
          }

          // Reading only lines that failed to parse or were rejected still ends in 400.
          if (packetsin == 0) {
            // indicate we didn't parse any packets
            HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc400, false);
            xmtPortCounts.add(resp.write());
          } else {
            // return 204 response indicate we read packets
            try {
              HTTPHeader verified = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc204, true);
              // Only the APRS-IS scheme is confirmed as verified; a Basic login gets 204 without
              // Authentication-Info.
              if (authority != null && authority.startsWith("APRS-IS ") && authority.length() >= 16) {
                verified.setHeader("Authentication-Info", "login=verified");
              }
              verified.setHeader("x-packetsrcvd", packetsin);
              xmtPortCounts.add(verified.write());
            } catch (IOException e) {
              // eat the Exception.
              // anything done in remotes cannot cause rcv to drop,
              // we've read what we're going to read
            }
          }
        } else {
          // Methods other than GET, PUT and POST get 405.
          HTTPHeader resp = requestHeader.createResponse(HTTPHeader.HTTPStatusCode.sc405, false);
          resp.setHeader("Allow", "POST,PUT");
          xmtPortCounts.add(resp.write());
        }
      } catch (SocketTimeoutException ste) {
        // force soLinger(0) on timeout
        try {
          // No response is sent on a timeout; linger 0 makes the close below reset the connection.
          sock.setSoLinger(true, 0);
        } catch (Exception e2) {
          // eat the exception
        }
      } catch (IOException e) {
        // reaches here if the connection
        // is dropped, or some other unpleasantness
        classlogger.log(Level.FINE, e, () -> "HTTP read error");
        // A failed attempt to send the 400 is ignored, since the connection may already be gone.
        try {
          // Some error, return a 400
          xmtPortCounts.add(HTTPHeader.sendResponse(sock, HTTPHeader.HTTPStatusCode.sc400));
        } catch (IOException e1) {
          // eat the error in this case
        }
      } finally {
        // Runs on every path; after a websocket handoff, the flag set before the handoff makes it
        // do nothing.
        close();
      }
    }
  }
}
