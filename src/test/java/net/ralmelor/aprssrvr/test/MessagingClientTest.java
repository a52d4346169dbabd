/*
 * Builds a jar whose service file names Bot, then starts a server whose internal client config
 * picks Bot by class name from that jar. A full-feed client watches the bot's output. Bot itself
 * only echoes messages addressed to its station and answers "send" with a numbered message. Acks,
 * resends, query answers and the scheduled posit, status and telemetry are not in Bot's code; they
 * follow the properties given to the client. Tests run in Order, so scheduled packets are checked
 * first.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.MessagingClientRcv;

/**
 * A messaging internal client from an add-on jar named by ClassPath and chosen by Class: its
 * scheduled posit, status and telemetry (first, as their delays count from the start), then its
 * message handling (over 30 s later, so its query answers are no dupes). A full feed watches it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessagingClientTest {
  static final int feed = TestServer.freePort(), status = TestServer.freePort();
  static final Path tel = TestServer.dir.resolve("telemetry.txt");

  /** Answers a message to it with "got" and its text, or "send" with a numbered message. */
  public static final class Bot extends MessagingClientRcv {
    /**
     * ServiceLoader needs a public no-argument constructor to create the provider; the loaded
     * instance then builds the configured client through getInternalClient.
     */
    public Bot() {
    }

    /**
     * The configured client, with APZBOT as its destination call and Xmt as its send thread.
     */
    private Bot(ciPropMap props) {
      super(props, CallsignSSID.create("APZBOT"));
      xmtThread = new Xmt();
      setInternalClientLogin(null);
    }

    @Override
    protected InternalClientRcv getInternalClient(ciPropMap props) {
      // Returns null when loadHelper rejects the properties.
      return loadHelper(props) ? new Bot(props) : null;
    }

    @Override
    public void run() {
    }

    @Override
    public String getLogText() {
      return "bot";
    }

    /**
     * Takes packets from the outbound queue and answers messages; sendPacketToClient hands each
     * packet on through passPacketToClient.
     */
    private final class Xmt extends ClientXmt {
      @Override
      protected boolean sendPacketToClient(ClientPacket packet) {
        return passPacketToClient(packet);
      }

      @Override
      public void run() {
        // The queue is enabled before the loop, which runs until the queue is cleared.
        outqueue.enable();
        for (ClientPacket p = GetPacket(); !outqueue.isCleared(); p = GetPacket()) {
          // Acts only on messages addressed to this station, and only when checkAck returns false
          // for the packet.
          if (p.getPacketInfo() instanceof MessageInfo m && stationCall.equals(m.Addressee) && !checkAck(p)) {
            if (m.msgText.equals("send")) {
              sendNumberedMessage(p.OrgCall, "numbered", m);
            } else if (m.msgText.equals("empty")) {
              // A packet with an empty information field goes out before the reply, so the test
              // can see that the sender keeps going.
              sendStandardPacket(new byte[0]);
              sendUnnumberedMessage(p.OrgCall, "sent empty");
            } else {
              sendUnnumberedMessage(p.OrgCall, "got " + m.msgText);
            }
          }
        }
      }
    }
  }

  @BeforeAll
  static void start() throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Path jar = TestServer.dir.resolve("bot.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
      // The entry is named after the service interface's binary name under META-INF/services and
      // lists one provider class name per line, which is the format ServiceLoader reads.
      out.putNextEntry(new JarEntry("META-INF/services/" + InternalClientRcv.class.getName()));
      out.write((Bot.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
    }
    // Telemetry definitions, which the bot later sends as messages addressed to K1BOT.
    TestServer.file("telmessages.txt", "PARM.Vin,Temp", "UNIT.Volt,Deg", "EQNS.0,0.1,0,0,1,0", "BITS.11111111,Test bot");
    // Latitude 42.5 and longitude -71.25 appear in the posit as 4230.00N and 07115.00W, since 0.5
    // and 0.25 degrees are 30 and 15 minutes.
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", feed, "PortType=TCP", "FullFeed=true")
            + ';' + TestServer.port("status.properties", status, "PortType=Status"),
        "InternalClients=" + TestServer.file("bot.properties", "Class=" + Bot.class.getName(), "ClassPath=" + jar,
            "stationCall=K1BOT", "StatusText=bot status", "Delay=3", "Latitude=42.5", "Longitude=-71.25",
            "Symbol=/-", "Comment=bot posit", "TelemetrySource=file," + tel));
  }

  /** Reads until a line contains the text, for up to the seconds given. */
  private static String await(TestServer.Client c, String text, int secs) throws Exception {
    long end = System.currentTimeMillis() + secs * 1000L;
    // Each read waits only for the time left before the deadline; null lines and lines without the
    // text are skipped.
    for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
      String line = c.readLine((int) left);
      if (line != null && line.contains(text)) { return line; }
    }
    return fail("no line with " + text);
  }

  @Test
  @Order(1)
  void postsPositStatusAndTelemetryOnSchedule() throws Exception {
    try (TestServer.Client c = new TestServer.Client(feed)) {
      c.login("K1ABC");
      assertTrue(await(c, "K1BOT>", 10).endsWith(":!4230.00N/07115.00W-bot posit"));
      // A MIC frame (no sequence number) first: the watcher must still load the frame after it.
      Files.writeString(tel, "T#MIC,199,000,255,073,123,01101001\n");
      // Seven seconds lets the watcher pick up the MIC frame before the file changes again.
      Thread.sleep(7000);
      Files.writeString(tel, "T#007,199,000,255,073,123,01101001\n");
      assertTrue(await(c, "K1BOT>", 25).endsWith(":>bot status"));
      await(c, "::K1BOT    :BITS.11111111,Test bot", 35);
      c.expect("::K1BOT    :EQNS.0,0.1,0,0,1,0");
      c.expect("::K1BOT    :PARM.Vin,Temp");
      c.expect("::K1BOT    :UNIT.Volt,Deg");
      // The T#007 frame goes out from K1BOT to APZBOT with the server's qAC path.
      await(c, "K1BOT>APZBOT,TCPIP*,qAC,T2TEST:T#007,199,000,255,073,123,01101001", 15);
    }
  }

  @Test
  @Order(2)
  void acksAnswersQueriesAndResendsUntilAcked() throws Exception {
    try (TestServer.Client c = new TestServer.Client(feed)) {
      c.login("K1ABC");
      c.send("K1ABC>APRS,TCPIP*::K1BOT    :hi{5");
      // The ack for message number 5 comes before the reply.
      c.expect("::K1ABC    :ack5");
      c.expect("::K1ABC    :got hi");
      // The same text and number from the same station, sent with a different destination call, is
      // not answered again.
      c.send("K1ABC>APZ001,TCPIP*::K1BOT    :hi{5");
      c.expectNone("got hi", 2000);
      // Another sender using the same number is answered.
      c.send("K1XYZ>APRS,TCPIP*::K1BOT    :hi{5");
      c.expect("::K1XYZ    :got hi");
      // The ?APRSP and ?APRSS queries get the posit and the status back.
      c.send("K1ABC>APRS,TCPIP*::K1BOT    :?APRSP");
      c.expect(":!4230.00N/07115.00W-bot posit");
      c.send("K1ABC>APRS,TCPIP*::K1BOT    :?APRSS");
      c.expect(":>bot status");

      c.send("K1ABC>APRS,TCPIP*::K1BOT    :send{6");
      String msg = c.expect("::K1ABC    :numbered{");
      // The status page's detail view counts the numbered message as unacked until the ack
      // arrives.
      assertTrue(TestServer.http(status, "GET /detail HTTP/1.1\r\n\r\n").contains("unacked=\"1\""));
      // The ack repeats the number that follows '{' in the received message.
      c.send("K1ABC>APRS,TCPIP*::K1BOT    :ack" + msg.substring(msg.indexOf('{') + 1));
      // Once acked, the message is not resent within 2 s, and the unacked count drops to zero.
      c.expectNone("numbered", 2000);
      assertTrue(TestServer.http(status, "GET /detail HTTP/1.1\r\n\r\n").contains("unacked=\"0\""));

      // A packet with an empty information field passes without stopping the sender.
      c.send("K1ABC>APRS,TCPIP*::K1BOT    :empty");
      c.expect("::K1ABC    :sent empty");
    }
  }
}
