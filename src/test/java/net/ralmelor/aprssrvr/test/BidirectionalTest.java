/*
 * Starts a fake upstream that answers each login as unverified, a child server A, and a server B
 * whose bidirectional dialer lists the fake first and A second. It then uses client and feed ports
 * on both servers to check which packets cross the link. A's status page confirms the result.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 2: a bidirectional dialer answered "unverified" leaves that server for the next one in its
 * list, A, where it logs in verified; packets of B's clients reach A, those of a LocalOnly port do
 * not (no BridgeConnector), and A's packets are not sent back.
 */
class BidirectionalTest {
  /**
   * A gets a full-feed port and a status port; B gets a client port, a LocalOnly port and a
   * full-feed port.
   */
  static final int aFeed = TestServer.freePort(), aStatus = TestServer.freePort();
  static final int bPort = TestServer.freePort(), bLocal = TestServer.freePort(), bFeed = TestServer.freePort();
  static Process a;
  static ServerSocket unverified;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free loopback port, which getLocalPort later supplies to the
    // dialer's server list.
    unverified = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // Each accepted connection gets a banner, has one login line read and gets an unverified
    // logresp, then is drained until the peer closes; any exception ends the thread.
    Thread fake = new Thread(() -> {
      while (true) {
        try (Socket s = unverified.accept()) {
          s.getOutputStream().write("# fake server\r\n".getBytes(StandardCharsets.US_ASCII));
          new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
          s.getOutputStream().write("# logresp T2TEST unverified, server T2FAKE\r\n".getBytes(StandardCharsets.US_ASCII));
          s.getInputStream().readAllBytes();
        } catch (Exception e) {
          return;
        }
      }
    });
    // Daemon, so the endless accept loop does not keep the test JVM alive.
    fake.setDaemon(true);
    fake.start();
    a = TestServer.child("T2SRVA", aFeed, "ListenerPorts=" + TestServer.port("a.properties", aFeed, "PortType=TCP", "FullFeed=true")
        + ';' + TestServer.port("as.properties", aStatus, "PortType=Status"));
    // AllowBidirectional is set for B as a whole, next to the dialer's own Bidirectional flag.
    TestServer.start("ListenerPorts=" + TestServer.port("b.properties", bPort, "PortType=TCP")
            + ';' + TestServer.port("local.properties", bLocal, "PortType=TCP", "LocalOnly=true")
            + ';' + TestServer.port("feed.properties", bFeed, "PortType=TCP", "FullFeed=true"),
        "AllowBidirectional=true",
        "UpstreamDialers=" + TestServer.file("up.properties", "UpstreamServers=127.0.0.1:" + unverified.getLocalPort() + ";127.0.0.1:" + aFeed,
            "Bidirectional=true"));
  }

  @AfterAll
  static void stop() throws Exception {
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  void bClientPacketsReachAAndAPacketsDoNotGoBack() throws Exception {
    try (TestServer.Client aRx = new TestServer.Client(aFeed); TestServer.Client bRx = new TestServer.Client(bFeed);
         TestServer.Client bSrc = new TestServer.Client(bPort); TestServer.Client local = new TestServer.Client(bLocal);
         TestServer.Client aSrc = new TestServer.Client(aFeed)) {
      aRx.login("K3FEED");
      bRx.login("K4FEED");
      bSrc.login("K1ABC");
      local.login("K5LOC");
      aSrc.login("K2ABC");
      // A packet sent into A shows up on B's feed with A's qAC path, so the dialer is linked to A
      // before B's packets are sent.
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA:>from a", UpstreamTest.relay(aSrc, "K2ABC", bRx, "from a", 10));
      local.send("K5LOC>APRS,TCPIP*:>local only");
      bSrc.send("K1ABC>APRS,TCPIP*:>from b");
      // B's client packet reaches A with qAC and B's call T2TEST added.
      assertEquals("K1ABC>APRS,TCPIP*,qAC,T2TEST:>from b", aRx.expect("from b"));
      // The LocalOnly packet, sent earlier, is still absent on A after 2 s.
      aRx.expectNone("local only", 2000);
      String page = TestServer.http(aStatus, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
      // Zero duplicate and looped counts on A's status page show that A's own packets were not
      // sent back to it.
      assertTrue(page.contains("<duplicatepackets packets=\"0\"/>") && page.contains("<loopedpackets packets=\"0\"/>"), page);
    }
  }
}
