/*
 * Starts the server with one adjunct, Adj, registered by a service file, and checks how it
 * receives commands, filters packets and reports status. Adj's per-client part keeps the last word
 * of that client's latest command and passes a packet to the client only when the packet's data
 * field contains that word. The test sets that word through a LoginCommands file, the port's
 * ServerCommand, the login line's filter, a '#' line and a message to SERVER, checks that a
 * FixedCommand port keeps its own command, and then reads both status elements from the status
 * page.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.aprssrvr.ClientRcv;
import net.ralmelor.aprssrvr.PacketServerAdjInterface;

/**
 * A server adjunct registered by a service file in a folder named by ServerAdjuncts: its commands
 * from the login line, '#' lines and messages to SERVER, the command precedence, its send filter
 * and its status.
 */
class ServerAdjunctTest {
  static final int adj = TestServer.freePort(), fixed = TestServer.freePort(), status = TestServer.freePort();

  /** Passes packets whose text holds the last word of the client's command. */
  public static final class Adj extends PacketServerAdjInterface {
    /**
     * Set once by Initialize from the ServerCall property and shown by the adjunct-wide getStatus.
     */
    String call;

    @Override
    public void Initialize(ciPropMap props) {
      call = props.getProperty("ServerCall");
    }

    @Override
    protected Object preProcess(ClientRcv.ClientPacket packet) {
      // The String returned here is the object each client's toClient receives, which is why
      // toClient can cast it back to String.
      return new String(packet.dataField);
    }

    @Override
    protected PacketServerAdjClient createClientAdjunct(ClientRcv client) {
      return new PacketServerAdjClient() {
        // Until a command arrives, and again after a null command, only packets whose text
        // contains a hyphen pass.
        String word = "-";

        @Override
        public String setDefaultCommand(String cmd) {
          // The "default " and "set " prefixes show the test which path set the word.
          return "default " + set(cmd);
        }

        @Override
        public String setCommand(String cmd) {
          return "set " + set(cmd);
        }

        String set(String cmd) {
          // For "pass XYZ", lastIndexOf(' ') is 4, so the word is "XYZ"; a command with no space
          // gives -1 + 1 = 0 and keeps the whole string.
          word = cmd == null ? "-" : cmd.substring(cmd.lastIndexOf(' ') + 1);
          return word;
        }

        @Override
        public boolean toClient(Object text) {
          // A plain substring test: with the word DEF, ">for DEF" passes and ">no match" does not.
          return ((String) text).contains(word);
        }

        @Override
        public XMLElement getStatus(boolean detailed) {
          return XMLElement.createElement("testclientadj", word);
        }
      };
    }

    @Override
    protected XMLElement getStatus(boolean detailed) {
      return XMLElement.createElement("testadjunct", call);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // The service file names Adj under the PacketServerAdjInterface name and is written before
    // start, because ServerAdjuncts points start at this folder.
    Path services = Files.createDirectories(TestServer.dir.resolve("adj/META-INF/services"));
    Files.writeString(services.resolve(PacketServerAdjInterface.class.getName()), Adj.class.getName() + "\n");
    TestServer.start("ServerAdjuncts=" + TestServer.dir.resolve("adj"),
        "ListenerPorts=" + TestServer.port("adj.properties", adj, "PortType=TCP", "ServerAdjuncts=true",
            "ServerCommand=pass SRV", "LoginCommands=" + TestServer.file("logincmds.properties", "K1ABC-5=pass LC"))
            + ';' + TestServer.port("fixed.properties", fixed, "PortType=TCP", "ServerAdjuncts=true",
            "FixedCommand=true", "ServerCommand=pass FIX")
            + ';' + TestServer.port("status.properties", status, "PortType=Status"));
  }

  @Test
  void adjunctTakesCommandsFiltersAndReports() throws Exception {
    try (TestServer.Client lc = new TestServer.Client(adj); TestServer.Client srv = new TestServer.Client(adj);
         TestServer.Client cmd = new TestServer.Client(adj); TestServer.Client fix = new TestServer.Client(fixed)) {
      // K1ABC-5 gets LC from the LoginCommands file rather than the port's SRV, K1ABC-6 gets the
      // port default SRV, K1ABC-7's login filter is applied through setCommand, and on the fixed
      // port K1ABC-8 keeps FIX despite its own filter.
      assertTrue(lc.login("K1ABC-5").endsWith("adjunct \"filter default\" default LC"));
      assertTrue(srv.login("K1ABC-6").endsWith("adjunct \"filter default\" default SRV"));
      assertTrue(cmd.login("K1ABC-7", "filter pass XYZ").endsWith("adjunct \"filter pass XYZ\" set XYZ"));
      assertTrue(fix.login("K1ABC-8", "filter pass XYZ").endsWith("default FIX"));

      cmd.send("#pass ABC");
      cmd.expect("#set ABC");
      // A SERVER message with message number 1 is acked first, and the adjunct's answer comes back
      // as a message.
      cmd.send("K1ABC-7>APRS,TCPIP*::SERVER   :pass DEF{1");
      cmd.expect("::K1ABC-7  :ack1");
      cmd.expect("::K1ABC-7  :set DEF{");
      fix.send("K1ABC-8>APRS,TCPIP*::SERVER   :pass DEF{2");
      fix.expect(":User commands not supported on this port.");

      // At this point srv passes SRV and cmd passes DEF, so the first line cmd reads is ">for DEF"
      // and srv reads lc's ">to SRV".
      srv.send("K1ABC-6>APRS,TCPIP*:>no match");
      srv.send("K1ABC-6>APRS,TCPIP*:>for DEF");
      lc.send("K1ABC-5>APRS,TCPIP*:>to SRV");
      assertTrue(cmd.expect(">").endsWith(":>for DEF"));
      srv.expect(":>to SRV");

      // Both the adjunct-wide element and cmd's per-client word appear on the status page.
      String page = TestServer.http(status, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
      assertTrue(page.contains("<testadjunct>" + TestServer.SERVERCALL + "</testadjunct>"), page);
      assertTrue(page.contains("<testclientadj>DEF</testclientadj>"), page);
    }
  }
}
