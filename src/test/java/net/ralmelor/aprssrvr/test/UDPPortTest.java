/*
 * Checks the server's UDP listener started through its main class. Datagrams carrying a valid
 * login, or sent from the AlwaysAllowIP address without one, reach the full feed, and the log port
 * records the second kind. Datagrams with a bad passcode, N0CALL, a call already logged in over
 * TCP, or no login at all must not reach it.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UDP port from the program's start: logged-in datagrams, AlwaysAllowIP (also on a log port),
 * refused logins.
 */
class UDPPortTest {
  /**
   * Each port comes from TestServer.freePort, so no two of these four collide within the JVM.
   */
  static final int feedPort = TestServer.freePort(), tcpPort = TestServer.freePort(), udpPort = TestServer.freePort(),
          logPort = TestServer.freePort();

  @BeforeAll
  static void start() throws Exception {
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", feedPort, "PortType=TCP", "FullFeed=true")
            + ';' + TestServer.port("tcp.properties", tcpPort, "PortType=TCP")
            + ';' + TestServer.port("udp.properties", udpPort, "PortType=UDP", "AlwaysAllowIP=127.0.0.2"),
            "LogPorts=" + TestServer.port("log.properties", logPort, "Class=StandardLogPort", "AllowIP=127.0.0.1"));
  }

  /**
   * Sends one datagram whose source address is from and whose destination is the UDP listener.
   */
  static void send(String from, String text) throws Exception {
    byte[] b = text.getBytes(StandardCharsets.US_ASCII);
    try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
      ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
    }
  }

  /**
   * A login line in the same form that Client.loginWith sends, ended by CR LF so a packet can
   * follow it in the same datagram.
   */
  static String login(String call, String pass) {
    return "user " + call + " pass " + pass + " vers test 1.0\r\n";
  }

  @Test
  void datagramsWithLoginOrFromAllowedAddressArePassedOthersNot() throws Exception {
    // The raw log socket is read with its own reader because it takes no login.
    try (TestServer.Client feed = new TestServer.Client(feedPort); TestServer.Client tcp = new TestServer.Client(tcpPort);
         Socket log = new Socket("127.0.0.1", logPort)) {
      log.setSoTimeout(10000);
      BufferedReader logLines = new BufferedReader(new InputStreamReader(log.getInputStream(), StandardCharsets.US_ASCII));
      feed.login("K3FEED");
      // K1TCP stays logged in over TCP, so its UDP login with a valid passcode is expected to pass
      // nothing.
      tcp.login("K1TCP");
      send("127.0.0.1", login("K1ABC", TestServer.passcode("K1ABC")) + "K1ABC>APRS:>udp login\r\n");
      feed.expect(">udp login");
      send("127.0.0.2", "K1DIR>APRS:>udp direct");
      String direct = feed.expect(">udp direct"), line = logLines.readLine();
      // The first log line may belong to the earlier K1ABC datagram, so one more line is read if
      // it lacks the text.
      line = line.contains(">udp direct") ? line : logLines.readLine();
      assertTrue(line.endsWith("\tUDPDIR udp 127.0.0.1 " + udpPort + " r 127.0.0.2 0\t" + direct), line);
      send("127.0.0.1", login("K2BAD", "123") + "K2BAD>APRS:>udp bad pass\r\n");
      send("127.0.0.1", login("N0CALL", TestServer.passcode("N0CALL")) + "N0CALL>APRS:>udp blocked\r\n");
      send("127.0.0.1", login("K1TCP", TestServer.passcode("K1TCP")) + "K1TCP>APRS:>udp verified\r\n");
      send("127.0.0.1", "K1NOL>APRS:>udp no login\r\n");
      // All four refused datagrams are sent before this check, and any line with >udp in the next
      // 3 s fails the test.
      feed.expectNone(">udp", 3000);
    }
  }
}
