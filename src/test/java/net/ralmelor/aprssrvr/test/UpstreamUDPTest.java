/*
 * Server A, in a child JVM, offers UDP on its full-feed port. Server B's dialer, which has its own
 * UDP port, links to A. A packet sent to A must reach B's feed, and B's status page must show UDP
 * bytes received.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 3: B logs in with "UDP port" to A's OfferUDP port and passes what A sends by datagram. */
class UpstreamUDPTest {
  /**
   * The UDPPort number is not kept, because the test only reads B's status page.
   */
  static final int aFeed = TestServer.freePort(), bFeed = TestServer.freePort(), bStatus = TestServer.freePort();
  static Process a;

  @BeforeAll
  static void start() throws Exception {
    a = TestServer.child("T2SRVA", aFeed, "ListenerPorts=" + TestServer.port("a.properties", aFeed, "PortType=TCP", "FullFeed=true", "OfferUDP=true"));
    // UDPPort gives B's dialer a fresh local port to receive datagrams on.
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", bFeed, "PortType=TCP", "FullFeed=true")
            + ';' + TestServer.port("status.properties", bStatus, "PortType=Status"),
        "UpstreamDialers=" + TestServer.file("up.properties", "UpstreamServers=127.0.0.1:" + aFeed, "UDPPort=" + TestServer.freePort()));
  }

  @AfterAll
  static void stop() throws Exception {
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  void aPacketsArriveByDatagram() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(bFeed); TestServer.Client src = new TestServer.Client(aFeed)) {
      feed.login("K3FEED");
      src.login("K2ABC");
      // relay comes from UpstreamTest and uses the same numbered-packet retry.
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA:>udp", UpstreamTest.relay(src, "K2ABC", feed, "udp", 10));
      String page = TestServer.http(bStatus, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
      // The (?s) flag lets . cross line breaks. The rcvdtotals element must be directly followed
      // by a udp element whose byte count starts with 1 to 9, so at least one byte arrived by UDP.
      assertTrue(page.matches("(?s).*<rcvdtotals[^>]*><udp bytes=\"[1-9].*"), page);
    }
  }
}
