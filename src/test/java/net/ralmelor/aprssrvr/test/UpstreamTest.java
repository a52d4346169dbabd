/*
 * Server A runs in a child JVM with a full-feed TCP port. Server B runs in this JVM, with its own
 * full feed and an upstream dialer pointed at A. A packet sent to A must appear on B's feed. A is
 * then ended and started again on the same port, and a second packet must appear too, which shows
 * B dialled again.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: B dials A's full feed over TCP, passes A's packets, and dials again when A drops it. */
class UpstreamTest {
  static final int aFeed = TestServer.freePort(), bFeed = TestServer.freePort();
  /**
   * Kept in a field so that A can be restarted later with the same settings.
   */
  static final String[] aLines = {"ListenerPorts=" + TestServer.port("a.properties", aFeed, "PortType=TCP", "FullFeed=true")};
  static Process a;

  @BeforeAll
  static void start() throws Exception {
    // child returns only once A's TCP port accepts connections.
    a = TestServer.child("T2SRVA", aFeed, aLines);
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", bFeed, "PortType=TCP", "FullFeed=true"),
        "UpstreamDialers=" + TestServer.file("up.properties", "UpstreamServers=127.0.0.1:" + aFeed));
  }

  @AfterAll
  static void stop() throws Exception {
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  /** Sends numbered packets of call until the feed shows one; returns that line without the number. */
  static String relay(TestServer.Client src, String call, TestServer.Client feed, String text, int seconds) throws Exception {
    // Each pass sends one packet with the pass number appended, so no two sends carry the same
    // text. With seconds=10 at most ten packets are sent.
    for (int i = 0; i < seconds; i++) {
      src.send(call + ">APRS,TCPIP*:>" + text + i);
      // Drains the feed until a read waits 1 s with nothing, so each pass takes at least one
      // second.
      for (String line; (line = feed.readLine(1000)) != null; ) {
        // Strips the trailing number, so "first3" becomes "first" and the expected text does not
        // depend on which try got through.
        if (line.contains(text)) { return line.replaceAll("\\d+$", ""); }
      }
    }
    // A null result makes the caller's assertEquals fail.
    return null;
  }

  @Test
  void aPacketsReachBFeedAndBDialsAgain() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(bFeed); TestServer.Client src = new TestServer.Client(aFeed)) {
      feed.login("K3FEED");
      src.login("K2ABC");
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA:>first", relay(src, "K2ABC", feed, "first", 10));
    }
    // Dropping A cuts B's upstream link.
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
    // The new A listens on the same port, so B's dialer can find it again.
    a = TestServer.child("T2SRVA", aFeed, aLines);
    try (TestServer.Client feed = new TestServer.Client(bFeed); TestServer.Client src = new TestServer.Client(aFeed)) {
      feed.login("K3FEED");
      src.login("K2ABC");
      // Allows 25 tries rather than 10, giving B time to notice the drop and dial again.
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA:>again", relay(src, "K2ABC", feed, "again", 25));
    }
  }
}
