/*
 * Serves the server's status as XML over HTTP on one listening port. run accepts connections,
 * refuses blocked addresses and those over the connection limit, and hands every other socket to
 * serve on the subthreads executor. serve reads one request and passes POST, PUT and websocket
 * GETs to the StatusHTTP sublistener. For everything else it answers itself: 405 for methods other
 * than GET and HEAD, status XML for "/" and "/detail", and 404 for any other path. The connection
 * counters are raised when serve starts and lowered exactly once, either just before the hand-off
 * or in finally.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.http.HTTPHeader;
import net.ralmelor.http.WebSocketServer;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.GCTask;
import net.ralmelor.util.ManagementInfo;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * The status port (PortType=Status). A GET for "/" answers the status XML and "/detail" the
 * detailed one. Websocket upgrades, POSTs and PUTs are handed, with their header already read, to
 * a StatusHTTP sublistener built from a copy of this port's properties.
 */
public final class StatusListenerPort extends PortListener {
  private static final Logger classlogger = Logger.getLogger(StatusListenerPort.class.getName());

  private final ServerSocket srvrSock;
  private final TCPListenerPort httpPort;

  /**
   * Service-loader prototype: it only answers getListener.
   */
  public StatusListenerPort() {
    // With srvrSock null, run returns at once, so the prototype never listens.
    srvrSock = null;
    httpPort = null;
  }

  private StatusListenerPort(ciPropMap portProps) {
    super(portProps);
    ciPropMap subprops = new ciPropMap(portProps);
    // PortType is changed on subprops so that createSublistener is asked for a StatusHTTP port
    // rather than another Status port; the cast requires it to return a TCPListenerPort.
    subprops.setProperty("PortType", "StatusHTTP");
    httpPort = (TCPListenerPort) createSublistener(subprops);

    ServerSocket ss;
    // A bind failure is only logged and leaves srvrSock null, so construction still succeeds but
    // run serves nothing.
    try {
      ss = new ServerSocket();
      ss.bind(listenerPort);
    } catch (IOException e) {
      classlogger.log(Level.WARNING, listenerPort.toString(), e);
      ss = null;
    }
    srvrSock = ss;
  }

  @Override
  protected PortListener getListener(ciPropMap props) {
    // The match ignores case and surrounding spaces, so " status " also qualifies; otherwise
    // loadHelper decides, and null means these properties are not for this class.
    if ("Status".equalsIgnoreCase(props.getProperty("PortType", "").trim()) || loadHelper(props)) {
      return new StatusListenerPort(props);
    }
    return null;
  }

  @Override
  public void run() {
    if (srvrSock == null) { return; }
    while (true) {
      final Socket sock;
      try {
        sock = srvrSock.accept();
      } catch (IOException e) {
        classlogger.log(Level.WARNING, "Accept Error", e);
        // An accept error ends the loop and with it this listener.
        return;
      }
      // Addresses in alwaysBlock are always refused; at the connection limit, only addresses in
      // alwaysAllow get through.
      if (alwaysBlock.contains(sock.getInetAddress())
              || (atMaxConnections() && !alwaysAllow.contains(sock.getInetAddress()))) {
        try {
          // A linger time of 0 makes the close reset the connection instead of shutting it down
          // gracefully.
          sock.setSoLinger(true, 0);
        } catch (SocketException e) {
          // eat the error
        }
        closeTCP(sock);
        continue;
      }
      totalConnections.incrementAndGet();
      // Serving on the executor keeps a slow client from holding up accept.
      subthreads.execute(() -> serve(sock));
    }
  }

  private void serve(Socket sock) {
    boolean handedOn = false;
    currentConnections.incrementAndGet();
    portConnections.incrementAndGet();
    try {
      // A client that takes more than 10 seconds to send its header gets a timeout, which is
      // logged at FINE before the socket is closed.
      sock.setSoTimeout(10000);
      HTTPHeader request = HTTPHeader.readRequest(sock);
      if (request == null) { throw new IOException("Invalid HTTP request."); }
      rcvPortCounts.add(request.rcvCounters);
      HTTPHeader.HTTPMethod method = request.getMethod();
      if (httpPort != null && (method == HTTPHeader.HTTPMethod.POST || method == HTTPHeader.HTTPMethod.PUT
              || (method == HTTPHeader.HTTPMethod.GET && WebSocketServer.isWSRequest(request)))) {
        // handedOn stops finally from lowering the counters a second time and from closing the
        // socket, which HTTPClientRcv goes on using on this same thread.
        handedOn = true;
        portConnections.decrementAndGet();
        currentConnections.decrementAndGet();
        httpPort.new HTTPClientRcv(request).run();
        return;
      }
      HTTPHeader resp;
      // A request without a target gets an empty path, so a GET or HEAD for it receives a 404.
      String path = (request.getTarget() == null) ? "" : request.getTarget().getPath();
      if (method != HTTPHeader.HTTPMethod.GET && method != HTTPHeader.HTTPMethod.HEAD) {
        resp = request.createResponse(HTTPHeader.HTTPStatusCode.sc405, false);
        resp.setHeader("Allow", "GET,HEAD");
      } else if ("/".equals(path) || "/detail".equals(path)) {
        // The path alone chooses the detail level, and the body is the XML text encoded as UTF-8.
        byte[] xml = MiscTools.getUTF8Bytes(getServerStatus("/detail".equals(path)).toString());
        resp = request.createResponse(HTTPHeader.HTTPStatusCode.sc200, "application/xml", xml, true);
      } else {
        resp = request.createResponse(HTTPHeader.HTTPStatusCode.sc404, false);
      }
      xmtPortCounts.add(resp.write());
    } catch (IOException e) {
      classlogger.log(Level.FINE, e, () -> "Status request error");
    } finally {
      if (!handedOn) {
        portConnections.decrementAndGet();
        currentConnections.decrementAndGet();
        closeTCP(sock);
      }
    }
  }

  /**
   * One root element holding the status of every part of the server.
   */
  public static XMLElement getServerStatus(boolean detailed) {
    // Each part of the server adds its own child element, in this order. The detailed flag is
    // passed to every part, and when it is true a jvm element with VM, OS, memory and thread
    // figures is also added.
    XMLElement retxml = XMLElement.createElement("aprsserver");
    retxml.setAttribute("software", ClientRcv.serverSoftwareName);
    retxml.setAttribute("version", ClientRcv.serverSoftwareVersion);
    retxml.setAttribute("time", System.currentTimeMillis());
    retxml.appendChild(DupeProcessing.getStatus(detailed));
    retxml.appendChild(PortListener.getAllStatus(detailed));
    retxml.appendChild(ClientRcv.getAllStatus(detailed));
    retxml.appendChild(SerialIntf.getAllStatus(detailed));
    retxml.appendChild(GCTask.getStatus(detailed));
    if (detailed) {
      XMLElement jvm = XMLElement.createElement("jvm");
      jvm.setAttribute("vendor", ManagementInfo.getVmVendor());
      jvm.setAttribute("version", ManagementInfo.getVmVersion());
      jvm.setAttribute("specversion", ManagementInfo.getSpecVersion());
      jvm.setAttribute("starttime", ManagementInfo.getStartTime());
      jvm.setAttribute("uptime", ManagementInfo.getUptime());
      jvm.setAttribute("os", ManagementInfo.getOSName());
      jvm.setAttribute("osversion", ManagementInfo.getOSVersion());
      jvm.setAttribute("arch", ManagementInfo.getArch());
      jvm.setAttribute("processors", ManagementInfo.getAvailableProcessors());
      jvm.setAttribute("heapused", ManagementInfo.getHeapUsed());
      jvm.setAttribute("heapcommitted", ManagementInfo.getHeapCommitted());
      jvm.setAttribute("nonheapused", ManagementInfo.getNonHeapUsed());
      jvm.setAttribute("nonheapcommitted", ManagementInfo.getNonHeapCommitted());
      jvm.setAttribute("threads", ManagementInfo.getThreadCount());
      jvm.setAttribute("peakthreads", ManagementInfo.getPeakThreadCount());
      jvm.setAttribute("startedthreads", ManagementInfo.getTotalStartedThreadCount());
      retxml.appendChild(jvm);
    }
    return retxml;
  }
}
