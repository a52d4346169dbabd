/*
 * Starts the server with a filtered TCP port, a full-feed TCP port and a status port, then drives
 * one test through its core path. A verified client's packet reaches the feed once with a qAC
 * construct naming the server. A repeat of that packet and an unverified client's packet reach no
 * one, and the status page reports the server call and a client count.
 */
package net.ralmelor.aprssrvr.test;

import static net.ralmelor.aprssrvr.test.TestServer.SERVERCALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The core job from the program's start: logins, a packet passed to a full feed with its
 * q-construct, duplicates dropped, unverified packets held back, and the status page.
 */
class ServerStartTest {
  static final int filtered = TestServer.freePort(), fullfeed = TestServer.freePort(), status = TestServer.freePort();

  @BeforeAll
  static void start() throws Exception {
    TestServer.start("ListenerPorts=" + TestServer.port("filtered.properties", filtered, "PortType=TCP")
            + ';' + TestServer.port("fullfeed.properties", fullfeed, "PortType=TCP", "FullFeed=true")
            + ';' + TestServer.port("status.properties", status, "PortType=Status"));
  }

  @Test
  void clientPacketsReachFullFeedOnceAndStatusCountsClients() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(fullfeed);
         TestServer.Client client = new TestServer.Client(filtered);
         TestServer.Client unverified = new TestServer.Client(filtered)) {
      // The banner is the first line on connect, read before any login.
      assertEquals("# aprsserver 4.0r1", feed.readLine(5000), "banner: name and version from the manifest");
      feed.login("K3FEED");
      assertEquals("# logresp K1ABC-1 verified, server " + SERVERCALL, client.login("K1ABC-1"));
      // The passcode "123" does not match the call, so the login is answered as unverified.
      assertTrue(unverified.loginWith("K2BAD", "123").startsWith("# logresp K2BAD unverified, server " + SERVERCALL));

      String packet = "K1ABC-1>APRS,TCPIP*:>start test";
      client.send(packet);
      assertEquals("K1ABC-1>APRS,TCPIP*,qAC," + SERVERCALL + ":>start test", feed.expect("start test"));
      // The repeat is a duplicate. With the unverified packet after it, expectNone checks that for
      // 3 s no further "K" line reaches the feed.
      client.send(packet);
      unverified.send("K2BAD>APRS,TCPIP*:>unverified text");
      feed.expectNone("K", 3000);

      String page = TestServer.http(status, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
      assertTrue(page.startsWith("HTTP/1.1 200"), page);
      assertTrue(page.contains(SERVERCALL), page);
      // The filtered port holds two connected clients here, client and unverified, matching the
      // count being checked.
      assertTrue(page.contains("current=\"2\""), page);
    }
  }
}
