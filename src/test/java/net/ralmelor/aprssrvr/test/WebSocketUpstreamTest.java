/*
 * Server A runs in a child JVM with a full-feed port and an HTTP port. Server B dials A's HTTP
 * port as a bidirectional websocket bridge. A packet from B's ordinary TCP client and one from its
 * LocalOnly port must both appear on A's feed. A message that A's client addresses to K1ABC must
 * reach B's full feed.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 4, and BridgeConnector: B links to A's HTTP port by websocket, logs in verified, sends its
 * clients' packets (a LocalOnly port's too, as a bridge) and passes A's message to its client.
 */
class WebSocketUpstreamTest {
  /**
   * child waits on aFeed, not on aHttp.
   */
  static final int aHttp = TestServer.freePort(), aFeed = TestServer.freePort();
  static final int bPort = TestServer.freePort(), bLocal = TestServer.freePort(), bFeed = TestServer.freePort();
  static Process a;

  @BeforeAll
  static void start() throws Exception {
    a = TestServer.child("T2SRVA", aFeed, "ListenerPorts=" + TestServer.port("a.properties", aFeed, "PortType=TCP", "FullFeed=true")
        + ';' + TestServer.port("ah.properties", aHttp, "PortType=HTTP"));
    // B allows bidirectional links, and the dialer uses the websocket scheme with Bidirectional
    // and BridgeConnector set.
    TestServer.start("ListenerPorts=" + TestServer.port("b.properties", bPort, "PortType=TCP")
            + ';' + TestServer.port("local.properties", bLocal, "PortType=TCP", "LocalOnly=true")
            + ';' + TestServer.port("feed.properties", bFeed, "PortType=TCP", "FullFeed=true"),
        "AllowBidirectional=true",
        "UpstreamDialers=" + TestServer.file("up.properties", "UpstreamServers=ws://127.0.0.1:" + aHttp + "/",
            "Bidirectional=true", "BridgeConnector=true"));
  }

  @AfterAll
  static void stop() throws Exception {
    a.destroy();
    a.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  void packetsFlowBothWaysOverWebsocket() throws Exception {
    try (TestServer.Client aRx = new TestServer.Client(aFeed); TestServer.Client aSrc = new TestServer.Client(aFeed);
         TestServer.Client bSrc = new TestServer.Client(bPort); TestServer.Client local = new TestServer.Client(bLocal);
         TestServer.Client bRx = new TestServer.Client(bFeed)) {
      aRx.login("K3FEED");
      aSrc.login("K2ABC");
      bSrc.login("K1ABC");
      local.login("K5LOC");
      bRx.login("K4FEED");
      // relay retries because B's websocket link may still be forming when this starts.
      assertEquals("K1ABC>APRS,TCPIP*,qAC,T2TEST:>from b", UpstreamTest.relay(bSrc, "K1ABC", aRx, "from b", 10));
      local.send("K5LOC>APRS,TCPIP*:>local");
      // Goes through the bridge even though its port is LocalOnly, and gets qAC with T2TEST in the
      // path.
      assertEquals("K5LOC>APRS,TCPIP*,qAC,T2TEST:>local", aRx.expect(">local"));
      // An APRS message whose addressee field is padded to nine characters, sent to the call
      // logged in on B.
      aSrc.send("K2ABC>APRS,TCPIP*::K1ABC    :hello");
      // Arrives on B's full feed with A's T2SRVA in the path.
      assertEquals("K2ABC>APRS,TCPIP*,qAC,T2SRVA::K1ABC    :hello", bRx.expect("hello"));
    }
  }
}
