/*
 * Runs two servers, A in a child process with the call T2SRVA and B in the test JVM. Each server's
 * Srvr-Srvr port lists the other's port and call. A client packet sent to A must reach B's full
 * feed with A's qAC construct, and A's status must show no duplicate or looped packets.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: Srvr-Srvr UDP ports naming each other; A's client packet reaches B's feed, not back. */
class SrvrSrvrTest {
  static final int aPort = TestServer.freePort(), aSrvr = TestServer.freePort(), aStatus = TestServer.freePort();
  static final int bFeed = TestServer.freePort(), bSrvr = TestServer.freePort();
  static Process a;

  @BeforeAll
  static void start() throws Exception {
    // Each ServerList entry is address, port and call of the peer, here pointing at B's Srvr-Srvr
    // port.
    a = TestServer.child("T2SRVA", aPort, "ListenerPorts=" + TestServer.port("a.properties", aPort, "PortType=TCP")
        + ';' + TestServer.port("asrvr.properties", aSrvr, "PortType=Srvr-Srvr", "ServerList=127.0.0.1," + bSrvr + ",T2TEST")
        + ';' + TestServer.port("as.properties", aStatus, "PortType=Status"));
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", bFeed, "PortType=TCP", "FullFeed=true")
        + ';' + TestServer.port("bsrvr.properties", bSrvr, "PortType=Srvr-Srvr", "ServerList=127.0.0.1," + aSrvr + ",T2SRVA"));
  }

  /**
   * The child server outlives the test JVM unless it is destroyed here.
   */
  @AfterAll
  static void stop() throws Exception {
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  void aClientPacketReachesBFeedAndNotBack() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(bFeed); TestServer.Client src = new TestServer.Client(aPort)) {
      feed.login("K3FEED");
      src.login("K2ABC");
      src.send("K2ABC>APRS,TCPIP*:>srvr");
      // The qAC construct carries T2SRVA, the server where the client logged in, not B's call.
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA:>srvr", feed.expect(">srvr"));
      // The pause lets any copy sent back from B arrive at A before A's counters are read.
      Thread.sleep(1000);
      String page = TestServer.http(aStatus, "GET / HTTP/1.1\r\n\r\n");
      assertTrue(page.contains("<duplicatepackets packets=\"0\"/>") && page.contains("<loopedpackets packets=\"0\"/>"), page);
    }
  }
}
