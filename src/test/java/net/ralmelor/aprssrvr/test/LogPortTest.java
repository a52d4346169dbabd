/*
 * Starts a server with one client port and four log ports, one per log class, each allowing only
 * 127.0.0.1. It then reads each log while one client connects, sends a packet, repeats it, sends a
 * query and leaves. Each line is matched against tab-separated fields holding the client's call,
 * ports and addresses.
 */
package net.ralmelor.aprssrvr.test;

import static net.ralmelor.aprssrvr.test.TestServer.SERVERCALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log ports from the program's start: each class gets one tab-separated line per passed packet,
 * duplicate, refused packet or connect/disconnect; an address outside AllowIP is closed.
 */
class LogPortTest {
  static final int client = TestServer.freePort(), std = TestServer.freePort(), dupe = TestServer.freePort(),
          error = TestServer.freePort(), connect = TestServer.freePort();

  @BeforeAll
  static void start() throws Exception {
    TestServer.start("ListenerPorts=" + TestServer.port("client.properties", client, "PortType=TCP"),
            "LogPorts=" + log("StandardLogPort", std) + ';' + log("DupeLogPort", dupe) + ';' + log("ErrorLogPort", error)
            + ';' + log("ConnectLogPort", connect));
  }

  static String log(String cls, int port) {
    return TestServer.port(cls + ".properties", port, "Class=" + cls, "AllowIP=127.0.0.1");
  }

  static BufferedReader open(String from, int port) throws Exception {
    Socket s = new Socket();
    s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
    s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
    s.setSoTimeout(10000);
    return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
  }

  @Test
  void eachLogPortGetsItsLinesAndOtherAddressesAreClosed() throws Exception {
    // The server closes a connection from outside AllowIP without writing, so readLine returns
    // null.
    assertEquals(null, open("127.0.0.2", std).readLine());
    BufferedReader stdLog = open("127.0.0.1", std), dupeLog = open("127.0.0.1", dupe),
            errorLog = open("127.0.0.1", error), connectLog = open("127.0.0.1", connect);
    // Gives the server time to register the four log readers before the client connects, or the
    // Connected line could be missed.
    Thread.sleep(500);
    String text;
    try (TestServer.Client c = new TestServer.Client(client)) {
      c.login("K1ABC");
      // The shared middle fields are the call, "tcp", the server port's address and number, "r",
      // then the client's address and local port.
      text = "K1ABC tcp 127.0.0.1 " + client + " r 127.0.0.1 " + c.sock.getLocalPort();
      String line = connectLog.readLine();
      // Each line starts with ">", a tab and one field without spaces, then the shared fields.
      assertTrue(line.matches(">\t\\S+\t" + text + "\tConnected"), line);
      c.send("K1ABC>APRS,TCPIP*:>log test");
      line = stdLog.readLine();
      // The passed packet is logged with qAC and the server call added; the "*" is escaped for the
      // regex.
      assertTrue(line.matches(">\t\\S+\t" + text + "\tK1ABC>APRS,TCPIP\\*,qAC," + SERVERCALL + ":>log test"), line);
      c.send("K1ABC>APRS,TCPIP*:>log test");
      line = dupeLog.readLine();
      // The duplicate is logged as received, with no q construct added.
      assertTrue(line.endsWith(text + "\tK1ABC>APRS,TCPIP*:>log test"), line);
      c.send("K1ABC>APRS,TCPIP*:?APRS?");
      line = errorLog.readLine();
      // The "?APRS?" query goes to the error log with its qAC path.
      assertTrue(line.endsWith(text + "\tK1ABC>APRS,TCPIP*,qAC," + SERVERCALL + ":?APRS?"), line);
    }
    // Closing the client writes a Disconnected line.
    assertTrue(connectLog.readLine().endsWith(text + "\tDisconnected"));
  }
}
