package net.ralmelor.aprssrvr.test;

import static net.ralmelor.aprssrvr.test.TestServer.SERVERCALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A multicast internal client from the program's start sends every passed packet as one datagram
 * to its group; one without NICPort is left inert and shown on the status page. Runs only inside
 * a private network namespace, where CI sets APRS_TEST_NETNS:
 * unshare -n bash -c 'ip link set lo up && ip route add 224.0.0.0/4 dev lo && mvn ... -Dtest=MulticastTest'
 */
class MulticastTest {
  static final int client = TestServer.freePort(), group = TestServer.freePort(), status = TestServer.freePort();
  static final String GROUP = "239.255.42.99";

  @BeforeAll
  static void start() throws Exception {
    // Assuming in @BeforeAll skips the whole class, so no server starts outside a private
    // namespace.
    assumeTrue(System.getenv("APRS_TEST_NETNS") != null, "needs a private network namespace");
    TestServer.start("ListenerPorts=" + TestServer.port("client.properties", client, "PortType=TCP")
            + ';' + TestServer.port("status.properties", status, "PortType=Status"),
            "InternalClients=" + TestServer.file("multicast.properties", "ClientType=Multicast", "MulticastAddress=" + GROUP,
                    "NICAddress=127.0.0.1", "NICPort=" + group, "TTL=1", "FullFeed=true")
            + ';' + TestServer.file("noport.properties", "ClientType=Multicast", "MulticastAddress=" + GROUP));
  }

  @Test
  void passedPacketsGoToTheGroup() throws Exception {
    try (MulticastSocket rcv = new MulticastSocket(group); TestServer.Client c = new TestServer.Client(client)) {
      // Joining on lo matches the route that sends the group to loopback, where the server's
      // datagrams go.
      rcv.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), group), NetworkInterface.getByName("lo"));
      // A datagram that never comes then fails the test instead of hanging it.
      rcv.setSoTimeout(10000);
      c.login("K1ABC");
      c.send("K1ABC>APRS,TCPIP*:>multicast test");
      DatagramPacket dp = new DatagramPacket(new byte[1500], 1500);
      rcv.receive(dp);
      // One datagram holds exactly the packet as a full feed sees it, with qAC and the server
      // call, and no line ending.
      assertEquals("K1ABC>APRS,TCPIP*,qAC," + SERVERCALL + ":>multicast test",
              new String(dp.getData(), 0, dp.getLength(), StandardCharsets.US_ASCII));
    }
  }

  @Test
  void aClientWithoutNICPortIsLeftInert() throws Exception {
    String page = TestServer.http(status, "GET /detail HTTP/1.1\r\n\r\n");
    assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("<networkinterface port=\"0\">0.0.0.0</networkinterface>"), page);
  }
}
