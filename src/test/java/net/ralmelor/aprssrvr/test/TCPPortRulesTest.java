/*
 * Sets server-wide rules and checks them on a filtered TCP port against a full-feed port. Logins
 * matching a blocked call, station or prefix get no logresp. Packets from blocked sources or to a
 * blocked tocall are dropped. Unverified clients may pass positions only, and some packet types
 * from verified clients are not passed either.
 */
package net.ralmelor.aprssrvr.test;

import static net.ralmelor.aprssrvr.test.TestServer.SERVERCALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.aprssrvr.test.TestServer.Client;

/** The server-wide rules on a TCP port: block lists, unverified posits, packets never passed. */
class TCPPortRulesTest {
  static final int filtered = TestServer.freePort(), feed = TestServer.freePort();

  @BeforeAll
  static void start() throws Exception {
    TestServer.start("BlockedCalls=K5BAD", "BlockedStations=K5STN-3", "BlockedPrefixes=K5PF", "BlockedToCalls=APBAD",
        "UnverifiedPositsWx=true", "PassUnverifiedPackets=true",
        "ListenerPorts=" + TestServer.port("filtered", filtered, "PortType=TCP")
            + ';' + TestServer.port("feed", feed, "PortType=TCP", "FullFeed=true"));
  }

  @Test
  void blockedLoginsAndPacketsAreRefused() throws Exception {
    // One login per rule: K5BAD-1 matches the blocked call despite its SSID, K5STN-3 matches the
    // station exactly, and K5PFX starts with the prefix K5PF.
    for (String login : new String[] {"K5BAD-1", "K5STN-3", "K5PFX"}) {
      try (Client b = new Client(filtered)) {
        b.send("user " + login + " pass " + TestServer.passcode(login) + " vers test 1.0");
        StringBuilder sb = new StringBuilder();
        try {
          // Lines are collected until the stream ends or the read fails, and a refused login may
          // end either way.
          for (String line = b.readLine(3000); line != null; line = b.readLine(3000)) {
            sb.append(line);
          }
        } catch (IOException e) {
          // the refused login is reset
        }
        assertFalse(sb.toString().contains("logresp"), sb.toString());
      }
    }
    try (Client full = new Client(feed); Client c = new Client(filtered)) {
      full.login("K5FFF");
      c.login("K5ABC");
      // Four packets hit one rule each. K5STN-4 differs from the blocked station only by SSID.
      c.send("K5BAD-2>APRS,WIDE1-1:>blocked call");
      c.send("K5STN-3>APRS,WIDE1-1:>blocked station");
      c.send("K5PFXY>APRS,WIDE1-1:>blocked prefix");
      c.send("K5XYZ>APBAD,WIDE1-1:>blocked tocall");
      c.send("K5STN-4>APRS,WIDE1-1:>passed");
      // The first line on the feed is ">passed", so the four packets before it were dropped. It
      // gets qAS with the login call because its source is not K5ABC.
      assertEquals("K5STN-4>APRS,WIDE1-1,qAS,K5ABC:>passed", full.expect(">"));
    }
  }

  @Test
  void unverifiedPositsPassAndOddPacketsDoNot() throws Exception {
    try (Client full = new Client(feed); Client uv = new Client(filtered); Client c = new Client(filtered)) {
      full.login("K6FFF");
      uv.loginWith("K6UNV", "123");
      c.login("K6ABC");
      uv.send("K6UNV>APRS,TCPIP*:>unverified status");
      uv.send("K6UNV>APRS,TCPIP*:!4903.50N/07201.75W-unverified posit");
      // The unverified status line is dropped, while the posit passes with TCPIP* rewritten to
      // TCPXX* and a qAX construct.
      assertEquals("K6UNV>APRS,TCPXX*,qAX," + SERVERCALL + ":!4903.50N/07201.75W-unverified posit", full.expect("K6UNV"));
      c.send("K6ABC>APRS,TCPIP*:?APRS?");
      c.send("K6ABC>APRS,TCPIP*:}K6XYZ>APRS,TCPIP,K6ABC*:>network third party");
      c.send("K6ABC>S32U6T,TCPIP*:`(_fn\"Oj/]mic-e");
      c.send("K6ABC>APRS,TCPIP*:!4903.50N/07201.75W-not mic-e");
      c.send("K6ABC>APRS,TCPIP*:>passed");
      // The feed's next two K6ABC lines are the mic-e packet and ">passed", so the query, the
      // third-party packet with TCPIP inside and the posit are not passed. replaceAll strips
      // everything through the last ']' and leaves "mic-e".
      assertEquals("mic-e", full.expect("K6ABC").replaceAll(".*]", ""));
      assertEquals("K6ABC>APRS,TCPIP*,qAC," + SERVERCALL + ":>passed", full.expect("K6ABC"));
    }
  }
}
