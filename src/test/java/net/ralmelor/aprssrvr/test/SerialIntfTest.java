package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.serintf.KISS;
import net.ralmelor.serintf.SerialIntf;

/**
 * Serial interfaces from the program's start: a TCP interface sends its init bytes to the TNC on
 * each connect and reconnects after a drop, sending then what was queued while down; TCPPorts share
 * it (SharedTransmit echoes a client's bytes to the others, KISSMode passes whole frames and drops
 * one cut by a reconnect, ReadKISS gives a frame's data in either mode, skipping command frames,
 * and writeKISS frames a command without data); a File interface does the same over a FIFO.
 * Also the detailed status with the interfaces (one without a TNC port), the GC task and the JVM
 * figures.
 */
class SerialIntfTest {
  static final int status = TestServer.freePort(), tcpShare = TestServer.freePort(), kissShare = TestServer.freePort(),
          fileShare = TestServer.freePort();
  static final byte[] INIT = {'I', 'N', 'I', 'T', '\n', (byte) 0xc0, 0x01, 50, (byte) 0xc0, (byte) 0xc0, 0x02, 63, (byte) 0xc0,
      (byte) 0xc0, 0x03, 10, (byte) 0xc0, (byte) 0xc0, 0x04, 5, (byte) 0xc0, (byte) 0xc0, 0x05, 0, (byte) 0xc0};
  static ServerSocket tnc, kissTnc;
  static Path fifo = TestServer.dir.resolve("tnc.fifo"), plain = TestServer.dir.resolve("tnc.out");

  @BeforeAll
  static void start() throws Exception {
    tnc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    kissTnc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
    String init = "InitFile=" + TestServer.file("init.bin", "INIT"), kiss = "TXDELAY=0,50\nP=0,63";
    TestServer.start("GCInterval=60", "ListenerPorts=" + TestServer.port("status.properties", status, "PortType=Status"),
            "SerialInterfaces=" + intf("tcp", "InterfaceType=TCP", "SerialIPAddress=127.0.0.1", "SerialIPPort=" + tnc.getLocalPort(),
                    "TCPPorts=127.0.0.1:" + tcpShare, "SharedTransmit=true", init, kiss, "SLOTTIME=0,10", "TXTAIL=0,5", "FULLDUPLEX=0,0")
            + ';' + intf("kiss", "InterfaceType=TCP", "SerialIPAddress=127.0.0.1", "SerialIPPort=" + kissTnc.getLocalPort(),
                    "TCPPorts=127.0.0.1:" + kissShare, "KISSMode=true")
            + ';' + intf("fifo", "InterfaceType=File", "SerialFileName=" + fifo, "TCPPorts=127.0.0.1:" + fileShare)
            + ';' + intf("plain", "InterfaceType=File", "SerialFileName=" + plain, kiss)
            + ';' + intf("noport", "InterfaceType=TCP", "SerialIPAddress=127.0.0.1"));
  }

  static String intf(String name, String... lines) {
    String[] all = new String[lines.length + 2];
    all[0] = "IntfName=" + name;
    all[1] = "RFSpeed=0";
    System.arraycopy(lines, 0, all, 2, lines.length);
    return TestServer.file(name + ".properties", all);
  }

  static Socket connect(int port) throws Exception {
    Socket s = new Socket("127.0.0.1", port);
    s.setSoTimeout(15000);
    return s;
  }

  static void expect(Socket s, String text) throws Exception {
    assertArrayEquals(text.getBytes("ISO-8859-1"), s.getInputStream().readNBytes(text.length()));
  }

  static void send(Socket s, String text) throws Exception {
    s.getOutputStream().write(text.getBytes("ISO-8859-1"));
  }

  @Test
  void tcpInterfaceInitsSharesAndReconnects() throws Exception {
    tnc.setSoTimeout(15000);
    try (Socket a = connect(tcpShare); Socket b = connect(tcpShare)) {
      Thread.sleep(500);
      for (int i = 0; i < 2; i++) {
        try (Socket t = tnc.accept()) {
          t.setSoTimeout(10000);
          assertArrayEquals(INIT, t.getInputStream().readNBytes(INIT.length));
          if (i == 1) {
            expect(t, "held");
          }
          send(t, "from tnc " + i);
          expect(a, "from tnc " + i);
          expect(b, "from tnc " + i);
          send(a, "from a " + i);
          expect(t, "from a " + i);
          expect(b, "from a " + i);
        }
        if (i == 0) { // sent while the link is down
          Thread.sleep(500);
          send(a, "held");
          expect(b, "held");
        }
      }
    }
  }

  @Test
  void kissModePassesWholeFramesAndReadKissGivesTheirData() throws Exception {
    kissTnc.setSoTimeout(15000);
    try (Socket c = connect(kissShare); Socket t = kissTnc.accept()) {
      Thread.sleep(500);
      SerialIntf.SerialInputStream raw = SerialIntf.getInterface("kiss").getInputStream(),
              plainKiss = SerialIntf.getInterface("fifo").getInputStream();
      send(t, "noise\u00c0\u0000ab\u00c0\u00c0\u0000c\u00c0");
      expect(c, "\u00c0\u0000ab\u00c0\u00c0\u0000c\u00c0");
      Files.write(fifo, "\u00c0\u0001@\u00c0\u00c0\u0000xy\u00c0".getBytes("ISO-8859-1"));
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        assertArrayEquals("ab".getBytes(), raw.ReadKISS(0));
        assertArrayEquals("xy".getBytes(), plainKiss.ReadKISS(-1));
      });
      raw.getOutputStream().writeKISS(0, KISS.Commands.Return, new byte[0]);
      expect(t, "\u00c0\u00ff\u00c0");
      raw.close();
      plainKiss.close();
      send(t, "\u00c0\u0000partial");
      t.close();
      try (Socket t2 = kissTnc.accept()) {
        send(t2, "\u00c0\u0000xy\u00c0");
        expect(c, "\u00c0\u0000xy\u00c0");
      }
    }
  }

  @Test
  void fileInterfaceSharesAFifoAndWritesItsInitBytes() throws Exception {
    assertArrayEquals(java.util.Arrays.copyOfRange(INIT, 5, 13), Files.readAllBytes(plain));
    try (Socket a = connect(fileShare); Socket b = connect(fileShare)) {
      Thread.sleep(500);
      Files.write(fifo, "from device".getBytes("ISO-8859-1"));
      expect(a, "from device");
      expect(b, "from device");
      send(a, "to device");
      expect(b, "to device");
    }
  }

  @Test
  void detailedStatusShowsInterfacesGcTaskAndJvm() throws Exception {
    String page = TestServer.http(status, "GET /detail HTTP/1.1\r\nHost: localhost\r\n\r\n");
    for (String name : new String[] {"tcp", "kiss", "fifo", "plain", "noport"}) {
      assertTrue(page.contains("name=\"" + name + "\""), page);
    }
    assertTrue(page.contains("<gctask ") && page.contains("<jvm ") && page.contains("<remoteinfo port=\"" + tnc.getLocalPort()), page);
  }
}
