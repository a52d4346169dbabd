/*
 * Runs server A in a child JVM with one full-feed TCP port, one UDP port, three HTTP ports and a
 * status port. Server B runs in this JVM and has four send-only dialers aimed at A: one over UDP
 * and three over HTTP. One packet sent to B must reach A's feed. B's status page must then show
 * that each dialer sent one packet, and A's page must show that each of the four receiving ports
 * passed one.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import net.ralmelor.aprssrvr.UpstreamDialer;

/**
 * Job 5: send-only dialers. B's packet goes to A as a UDP datagram with the login first, and as
 * HTTP POSTs: to a URL with the login in the body, with an APRS-IS header (gzip body), and with
 * a Basic header. Each dialer counts it sent and each of A's ports passes it.
 */
class UniUpstreamTest {
  /**
   * The index of each aHttp entry matches the u0, u1 and u2 dialer that targets it.
   */
  static final int aFeed = TestServer.freePort(), aUdp = TestServer.freePort(), aStatus = TestServer.freePort();
  static final int[] aHttp = {TestServer.freePort(), TestServer.freePort(), TestServer.freePort()};
  static final int bPort = TestServer.freePort(), bStatus = TestServer.freePort();
  static Process a;

  /**
   * Writes a dialer properties file that begins with the send-only dialer class and the loopback
   * host, followed by the given lines.
   */
  static String uni(String name, String... lines) {
    String[] all = Arrays.copyOf(new String[] {"Class=net.ralmelor.aprssrvr.UniUpstreamDialer", "RemoteHost=127.0.0.1"}, lines.length + 2);
    System.arraycopy(lines, 0, all, 2, lines.length);
    return TestServer.file(name, all);
  }

  @BeforeAll
  static void start() throws Exception {
    // A's listeners are listed in this order, and the status-page check further down relies on
    // that order.
    a = TestServer.child("T2SRVA", aFeed, "ListenerPorts=" + TestServer.port("a.properties", aFeed, "PortType=TCP", "FullFeed=true")
        + ';' + TestServer.port("au.properties", aUdp, "PortType=UDP")
        + ';' + TestServer.port("h0.properties", aHttp[0], "PortType=HTTP")
        + ';' + TestServer.port("h1.properties", aHttp[1], "PortType=HTTP")
        + ';' + TestServer.port("h2.properties", aHttp[2], "PortType=HTTP")
        + ';' + TestServer.port("as.properties", aStatus, "PortType=Status"));
    // B's first dialer, the UDP one, is created at start from the UpstreamDialers setting.
    TestServer.start("ListenerPorts=" + TestServer.port("b.properties", bPort, "PortType=TCP")
        + ';' + TestServer.port("bs.properties", bStatus, "PortType=Status"), "AllowBidirectional=true",
        "UpstreamDialers=" + uni("udp.properties", "Protocol=UDP", "RemotePort=" + aUdp));
    // one send-only dialer per file: the others join through the same factory
    UpstreamDialer.createUpstreamDialers(new String[] {uni("u0.properties", "Protocol=HTTP", "URL=http://127.0.0.1:" + aHttp[0] + "/")}, true);
    // Has no URL, so the target is given by RemotePort against the RemoteHost that uni writes. It
    // uses the APRS-IS header and a compressed body.
    UpstreamDialer.createUpstreamDialers(new String[] {uni("u1.properties", "Protocol=HTTP", "RemotePort=" + aHttp[1], "AuthType=APRS-IS", "Compress=true")}, true);
    // Same remote setup as the previous dialer, but authenticates with a Basic header.
    UpstreamDialer.createUpstreamDialers(new String[] {uni("u2.properties", "Protocol=HTTP", "RemotePort=" + aHttp[2], "AuthType=Basic")}, true);
  }

  @AfterAll
  static void stop() throws Exception {
    // Asks A to end, then waits up to 10 s for it to exit.
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  void bPacketReachesAByEachWay() throws Exception {
    try (TestServer.Client aRx = new TestServer.Client(aFeed); TestServer.Client bSrc = new TestServer.Client(bPort)) {
      aRx.login("K3FEED");
      bSrc.login("K1ABC");
      bSrc.send("K1ABC>APRS,TCPIP*:>uni");
      // The expected line is B's packet with qAO and T2TEST added to the path.
      assertEquals("K1ABC>APRS,TCPIP*,qAO,T2TEST:>uni", aRx.expect(">uni"));
      long sent = 0;
      // Polls B's status page up to 50 times, 100 ms apart (about 5 s), until four dialers show
      // the packet.
      for (int i = 0; i < 50 && sent < 4; i++, Thread.sleep(100)) {
        // Each part after a <clientxmt> tag is cut at </clientxmt>, and the parts with packets="1"
        // are counted. Text before the first tag is skipped.
        sent = Arrays.stream(TestServer.http(bStatus, "GET / HTTP/1.1\r\n\r\n").split("<clientxmt>")).skip(1)
            .filter(x -> x.split("</clientxmt>")[0].contains("packets=\"1\"")).count();
      }
      assertEquals(4, sent, "dialers that counted the packet sent");
      // Part 0 is the text before the first listener and part 1 is A's feed. Parts 2 to 5 are the
      // UDP port and the three HTTP ports, in configuration order.
      String[] ports = TestServer.http(aStatus, "GET / HTTP/1.1\r\n\r\n").split("<portlistener>");
      for (int i = 2; i <= 5; i++) {
        // Only the text before <xmtd is checked, so transmit counts do not take part in the match.
        assertTrue(ports[i].split("<xmtd")[0].contains("packets=\"1\""), ports[i]);
      }
    }
  }
}
