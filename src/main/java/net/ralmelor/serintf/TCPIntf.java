/*
 * Provides a serial interface carried over a TCP client connection. The constructor reads the
 * remote address, port and optional local NIC address from the properties; when a remote address
 * parses, it finishes setup and hands this object to the subthreads executor. run then loops
 * forever: it connects, publishes the socket streams in is and os, sends any init bytes, signals
 * the connection through the isconnected semaphore and blocks in the base-class run until the link
 * ends, then retries after a pause. TCPIntfOutput waits on that same semaphore before writing
 * queued messages to os, so is, os and isconnected are the state the two threads share.
 */
package net.ralmelor.serintf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public class TCPIntf extends SerialIntf {

  private static final Logger classlogger =
      Logger.getLogger(TCPIntf.class.getName());

  @Override
  public XMLElement getStatus(boolean detailed) {
    // The detailed form adds remote and local addresses and ports, when there is a remote address.
    // An address not resolved shows its host name.
    XMLElement retxml = super.getStatus(detailed);
    if (detailed && remoteAddr != null) {
      XMLElement tel = XMLElement.createElement("remoteinfo", remoteAddr.isUnresolved()
          ? remoteAddr.getHostString() : remoteAddr.getAddress().getHostAddress());
      tel.setAttribute("port", remoteAddr.getPort());
      retxml.appendChild(tel);
      tel = XMLElement.createElement("localinfo", localAddr.isUnresolved()
          ? localAddr.getHostString() : localAddr.getAddress().getHostAddress());
      tel.setAttribute("port", localAddr.getPort());
      retxml.appendChild(tel);
    }
    return retxml;
  }

  public TCPIntf() {
    super();
    remoteAddr = null;
    localAddr = null;
  }

  /**
   * A missing host or port makes InetSocketAddress throw, since the port then defaults to -1,
   * which is out of range. remoteAddr stays null, so no connect thread starts and run returns at
   * once.
   */
  protected TCPIntf(final ciPropMap portProps) {
    super(portProps);
    InetSocketAddress rmtaddr = null;
    try {
      rmtaddr = new InetSocketAddress(portProps.getProperty("SerialIPAddress"),
          portProps.getProperty("SerialIPPort", -1));
    } catch (Exception e) {
      classlogger.log(Level.WARNING,
          "Error parsing SerialIPAddress & SerialIPPort", e);
    }
    remoteAddr = rmtaddr;
    final String nicaddr = portProps.getProperty("NICAddress");
    if (nicaddr == null) {
      // Port 0 with the wildcard address lets the operating system choose the local interface and
      // port.
      localAddr = new InetSocketAddress(0);
    } else {
      InetSocketAddress tlcladdr;
      try {
        tlcladdr = new InetSocketAddress(nicaddr, 0);
      } catch (Exception e) {
        tlcladdr = new InetSocketAddress(0);
      }
      localAddr = tlcladdr;
    }
    if (remoteAddr == null) {
      return;
    }
    FinishInit();
    subthreads.execute(this);
  }

  protected final InetSocketAddress remoteAddr;
  protected final InetSocketAddress localAddr;

  // semaphore to indicate whether or not the port is currently
  // connected
  private final Semaphore isconnected = new Semaphore(0);

  @Override
  public SerialInputStream getInputStream() {
    return new SerialInputStream();
  }

  @Override
  protected SerialIntfOutput getSerialIntfOutput() {
    return new TCPIntfOutput();
  }

  protected void overridableRun() throws SocketException {
    super.run();
  }

  @Override
  public void run() {
    if (remoteAddr == null) {
      return;
    }
    try {
      TimeUnit.SECONDS.sleep(1);
    } catch (InterruptedException ie) {
    }
    while (true) {
      // A host name not resolved at construction is looked up again on each attempt.
      final InetSocketAddress rmtaddr = remoteAddr.isUnresolved()
          ? new InetSocketAddress(remoteAddr.getHostString(), remoteAddr.getPort()) : remoteAddr;
      try (Socket sock = new Socket(rmtaddr.getAddress(),
          rmtaddr.getPort(), localAddr.getAddress(), localAddr.getPort())) {
        // Nagle's algorithm is disabled except for loopback connections
        sock.setTcpNoDelay(!rmtaddr.getAddress()
            .isLoopbackAddress());
        is = sock.getInputStream();
        os = sock.getOutputStream();
        final byte[] tbytes = getInitBytes();
        if ((tbytes != null) && (tbytes.length > 0)) {
          os.write(tbytes);
          os.flush();
        }
        // The permit is released only after the init bytes are flushed, so queued output always
        // follows them on the wire.
        isconnected.release();
        // This blocks while the connection is read. Its return or exception closes the socket
        // through try-with-resources.
        overridableRun();

      } catch (Exception e) {
        classlogger.log(Level.WARNING,
            "Issue with connection to " + remoteAddr, e);
      } finally {
        // Draining here keeps a permit that was never taken from letting the writer use the dead
        // stream after reconnect.
        isconnected.drainPermits();
      }
      try {
        TimeUnit.SECONDS.sleep(10);
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected SerialIntf getSerialInterface(final ciPropMap props) {
    // The interface is accepted when InterfaceType equals TCP, ignoring case, or when loadHelper
    // accepts the properties; otherwise null signals no match.
    if (!"TCP".equalsIgnoreCase(props.getProperty("InterfaceType"))
        && !loadHelper(props)) {
      return null;
    }
    return new TCPIntf(props);
  }

  private class TCPIntfOutput extends SerialIntfOutput {

    @Override
    public void run() {
      // A message whose write failed is kept here and written first on the next connection.
      byte[] outbytes = null;
      while (true) {
        try {
          // Each connection's single permit is consumed here. After a write error breaks the inner
          // loop, the writer blocks until run releases a permit for the next connection.
          isconnected.acquire();
          while (true) {
            try {
              if (outbytes == null) {
                outbytes = outqueue.take();
              }
              os.write(outbytes);
              os.flush();
              pace(outbytes.length);
              outbytes = null;
            } catch (final InterruptedException ie) {
              return;
            } catch (final IOException ioe) {
              classlogger.log(Level.WARNING, "Serial Port Error", ioe);
              try {
                // Closing the stream also ends the reader side, so run reconnects.
                os.close();
              } catch (final Exception e) {
              } // ignore any errors here
              break;
            }
          }
        } catch (final InterruptedException ie) {
          return;
        }
      }
    }
  }

}
