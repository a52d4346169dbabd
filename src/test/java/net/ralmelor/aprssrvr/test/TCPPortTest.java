/*
 * Starts one server with ten listener ports, one per option under test, and checks a TCP client
 * port's behaviour over loopback. Clients log in on the filtered port while a full-feed client
 * shows what is passed onward. Tests cover message delivery to heard stations, answers to SERVER
 * messages, q-construct building and loop counting, and port options. Those options are UDP
 * delivery, mandatory UDP, history replay, keepalives, connection limits and IP allow and block
 * lists.
 */
package net.ralmelor.aprssrvr.test;

import static net.ralmelor.aprssrvr.test.TestServer.SERVERCALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.aprssrvr.test.TestServer.Client;

/** A TCP client port's jobs over loopback: messages, server messages, q-constructs, port options. */
class TCPPortTest {
  static final int filtered = TestServer.freePort(), feed = TestServer.freePort(), history = TestServer.freePort(),
      udp = TestServer.freePort(), udpOnly = TestServer.freePort(), keepalive = TestServer.freePort(),
      max = TestServer.freePort(), maxAllow = TestServer.freePort(), block = TestServer.freePort(), status = TestServer.freePort();

  @BeforeAll
  static void start() throws Exception {
    TestServer.start("ListenerPorts=" + String.join(";",
        TestServer.port("filtered", filtered, "PortType=TCP"),
        TestServer.port("feed", feed, "PortType=TCP", "FullFeed=true"),
        TestServer.port("history", history, "PortType=TCP", "FullFeed=true", "History=true"),
        TestServer.port("udp", udp, "PortType=TCP", "OfferUDP=true"),
        TestServer.port("udponly", udpOnly, "PortType=TCP", "UDPMandatory=true"),
        TestServer.port("keepalive", keepalive, "PortType=TCP", "KeepAliveInterval=1", "KeepAliveMessage=still here"),
        TestServer.port("max", max, "PortType=TCP", "MaximumConnects=1"),
        TestServer.port("maxallow", maxAllow, "PortType=TCP", "MaximumConnects=1", "AlwaysAllowIP=127.0.0.1"),
        TestServer.port("block", block, "PortType=TCP", "AlwaysBlockIP=127.0.0.1"),
        TestServer.port("status", status, "PortType=Status")));
  }

  /** The lines a client reads until the server closes it or 3 s pass. */
  private static String rest(Client c) {
    StringBuilder sb = new StringBuilder();
    try {
      // A thrown IOException is treated like the end of the stream, so a refused client returns
      // what was read before the reset.
      for (String line = c.readLine(3000); line != null; line = c.readLine(3000)) {
        sb.append(line).append('\n');
      }
    } catch (IOException e) {
      // a reset ends the stream
    }
    return sb.toString();
  }

  @Test
  void messagesAndLastHeardReachFilteredClient() throws Exception {
    try (Client to = new Client(filtered); Client from = new Client(filtered); Client gate = new Client(filtered);
         Client full = new Client(feed)) {
      full.login("K1FFF");
      to.login("K1AAA");
      from.login("K1BBB");
      gate.login("K1GGG");
      // K1AAA sends its own packet first, so the server has heard it on this port before the
      // message addressed to it.
      to.send("K1AAA>APRS,TCPIP*:>on the air");
      from.send("K1BBB>APRS,TCPIP*::K1AAA    :hello{1");
      // The recipient also gets the sender's next posit. By the end it has seen no other K1 line,
      // so "posit two" is not delivered to it.
      to.expect("::K1AAA    :hello{1");
      from.send("K1BBB>APRS,TCPIP*:!4903.50N/07201.75W-posit one");
      to.expect("posit one");
      from.send("K1BBB>APRS,TCPIP*:!4903.50N/07201.75W-posit two");
      // A plain RF path from a client that is not the source gets qAS plus the client's call.
      gate.send("K1XYZ>APRS,WIDE1-1:>gated");
      assertEquals("K1XYZ>APRS,WIDE1-1,qAS,K1GGG:>gated", full.expect(">gated"));
      // With ",K1GGG,I" at the end of the path, that pair is replaced by qAR,K1GGG. With another
      // call before the I, as in K1DIG,I, the result is qAr,K1DIG.
      gate.send("K1XYW>APRS,WIDE1-1,K1GGG,I:>igated");
      assertEquals("K1XYW>APRS,WIDE1-1,qAR,K1GGG:>igated", full.expect(">igated"));
      gate.send("K1XYV>APRS,K1DIG,I:>relayed");
      assertEquals("K1XYV>APRS,qAr,K1DIG:>relayed", full.expect(">relayed"));
      // A message to K1XYZ goes to gate, the client that gated K1XYZ's packet.
      from.send("K1BBB>APRS,TCPIP*::K1XYZ    :to gated{2");
      gate.expect("::K1XYZ    :to gated{2");
      to.expectNone("K1", 2000);
    }
  }

  @Test
  void serverMessagesAreAnsweredAndNotForwarded() throws Exception {
    try (Client c = new Client(filtered); Client full = new Client(feed)) {
      full.login("K2FFF");
      c.login("K2ABC");
      c.send("K2ABC>APRS,TCPIP*::SERVER   :help{5");
      // A message to SERVER is acked from "SERVER>", and a message to the server's own call is
      // acked from that call.
      assertTrue(c.expect("::K2ABC    :ack5").startsWith("SERVER>"));
      c.expect("::K2ABC    :Server commands not supported on this port.{");
      c.send("K2ABC>APRS,TCPIP*::" + SERVERCALL + "   :help{6");
      assertTrue(c.expect("::K2ABC    :ack6").startsWith(SERVERCALL + '>'));
      // For the message ID "AB}" the reply carries "{02}AB", its own number 02 followed by the ID
      // it answers.
      c.send("K2ABC>APRS,TCPIP*::SERVER   :help{AB}");
      c.expect("::K2ABC    :Server commands not supported on this port.{02}AB");
      full.expectNone("K2ABC", 2000);
    }
  }

  @Test
  void qConstructsAndLoops() throws Exception {
    try (Client c = new Client(filtered); Client other = new Client(filtered); Client full = new Client(feed)) {
      full.login("K3FFF");
      c.login("K3ABC");
      other.login("K3OTH");
      // For the login station's own packet the path is rebuilt as TCPIP*,qAC,server call, and
      // WIDE2-1 is dropped.
      c.send("K3ABC>APRS,WIDE2-1:>own");
      assertEquals("K3ABC>APRS,TCPIP*,qAC," + SERVERCALL + ":>own", full.expect(">own"));
      // The qAZ packet never arrives, since the next K3XYZ line is "used". In "used", the '*'
      // after K3QQQ is removed.
      c.send("K3XYZ>APRS,qAZ,K3QQQ:>zed");
      c.send("K3XYZ>APRS,qAR,K3QQQ*:>used");
      assertEquals("K3XYZ>APRS,qAR,K3QQQ:>used", full.expect("K3XYZ"));
      // K3OTH is another client logged in here, so this packet counts as looped and is not passed.
      // That is the single loop the status page reports.
      c.send("K3XYZ>APRS,qAR,K3OTH:>looped");
      c.send("K3XYZ>APRS,qAR,K3QQQ:>kept");
      assertEquals("K3XYZ>APRS,qAR,K3QQQ:>kept", full.expect("K3XYZ"));
      c.send("K3HOP>APRS,WIDE1-1,WIDE2-1:>multi-hop");
      assertEquals("K3HOP>APRS,WIDE1-1,WIDE2-1,qAS,K3ABC:>multi-hop", full.expect(">multi-hop"));
      // The '*' is kept only on the last used hop, so RELAY* becomes RELAY and WIDE2* stays.
      c.send("K3HOP-1>APRS,RELAY*,WIDE2*:>relayed hops");
      assertEquals("K3HOP-1>APRS,RELAY,WIDE2*,qAS,K3ABC:>relayed hops", full.expect(">relayed hops"));
      // The third-party packet with TCPIP inside is not passed, while the one with an RF inner
      // path gets qAS.
      c.send("K3GAT>APRS,TCPIP*:}K3TNL>APRS,TCPIP,K3GAT*:>network inside");
      c.send("K3GAT>APRS,TCPIP*:}K3INN>APRS,WIDE2,K3GAT*:>third party");
      assertEquals("K3GAT>APRS,TCPIP*,qAS,K3ABC:}K3INN>APRS,WIDE2,K3GAT*:>third party", full.expect("K3GAT"));
      String page = TestServer.http(status, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
      assertTrue(page.matches("(?s).*<loopedpackets packets=\"1\"\\s*/>.*"), page);
    }
  }

  @Test
  void portOptions() throws Exception {
    try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress());
         Client u = new Client(udp); Client mandatory = new Client(udpOnly); Client from = new Client(filtered);
         Client full = new Client(feed)) {
      full.login("K4FFF");
      from.login("K4SND");
      // Logging in with "UDP" and a port makes the reply end in " UDP", and a message to that call
      // arrives as a datagram at that port.
      assertEquals("# logresp " + SERVERCALL + "-5 verified, server " + SERVERCALL + " UDP",
          u.login(SERVERCALL + "-5", "UDP", Integer.toString(ds.getLocalPort())));
      from.send("K4SND>APRS,TCPIP*::" + SERVERCALL + "-5 :by datagram");
      ds.setSoTimeout(10000);
      DatagramPacket dp = new DatagramPacket(new byte[600], 600);
      ds.receive(dp);
      assertTrue(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8).contains(":" + SERVERCALL + "-5 :by datagram"));
      // Without the UDP option, the UDPMandatory port sends no logresp.
      mandatory.send("user K4MND pass " + TestServer.passcode("K4MND") + " vers test 1.0");
      assertFalse(rest(mandatory).contains("logresp"));

      from.send("K4SND>APRS,TCPIP*:!4903.50N/07201.75W-stored posit");
      from.send("K4SND>APRS,TCPIP*:;STORED   *092345z4903.50N/07201.75W>stored object");
      // Waiting for the object on the feed makes sure both stored packets are processed before the
      // history client connects and has them replayed.
      full.expect("stored object");
      try (Client h = new Client(history)) {
        h.login("K4HIS");
        h.expect("stored posit");
        h.expect("stored object");
      }
    }
    try (Client k = new Client(keepalive)) {
      k.login("K4KAL");
      String line = k.expect("still here");
      // A keepalive line is "# ", two fields, the server call, the port number and the
      // KeepAliveMessage.
      assertTrue(line.matches("# .+ \\S+ " + SERVERCALL + " " + keepalive + " still here"), line);
    }
    try (Client first = new Client(max); Client second = new Client(max);
         Client allowed1 = new Client(maxAllow); Client allowed2 = new Client(maxAllow)) {
      first.expect("# ");
      // With MaximumConnects=1 the second client is told "# Port Full", but AlwaysAllowIP lets a
      // second loopback client onto maxallow.
      assertTrue(rest(second).contains("# Port Full"));
      allowed1.expect("# ");
      assertFalse(rest(allowed2).contains("Port Full"));
    }
    // On the AlwaysBlockIP port nothing is read, whether the server closes or resets the
    // connection, even during the connect.
    String got = "";
    try (Client blocked = new Client(block)) {
      got = rest(blocked);
    } catch (IOException e) {
      // reset while connecting
    }
    assertEquals("", got);
  }
}
