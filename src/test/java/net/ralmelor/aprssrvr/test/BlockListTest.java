package net.ralmelor.aprssrvr.test;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dynamic block lists from the program's start: a call written into a list file while the server
 * runs is blocked from then on, and passes again once it is removed.
 */
class BlockListTest {
  static final int client = TestServer.freePort(), feed = TestServer.freePort();
  /**
   * The stations list sits in a subdirectory, which must exist before the server starts watching
   * it.
   */
  static final Path calls = TestServer.dir.resolve("calls.txt"), stations = TestServer.dir.resolve("lists/stations.txt"),
          tocalls = TestServer.dir.resolve("tocalls.txt"), prefixes = TestServer.dir.resolve("prefixes.txt");

  @BeforeAll
  static void start() throws Exception {
    Files.createDirectories(stations.getParent());
    TestServer.start("ListenerPorts=" + TestServer.port("client.properties", client, "PortType=TCP")
            + ';' + TestServer.port("feed.properties", feed, "PortType=TCP", "FullFeed=true"),
            "BlockedCallsList=" + calls, "BlockedStationsList=" + stations,
            "BlockedToCallsList=" + tocalls, "BlockedPrefixesList=" + prefixes);
  }

  @Test
  void listedCallsAreBlockedWhileInTheFile() throws Exception {
    // Each pair is a packet header and the entry for the file at the same index: a plain call
    // blocks all its SSIDs, a station entry needs the exact SSID, a tocall matches the
    // destination, and a prefix matches K4JKL-1.
    String[][] cases = {{"K1ABC-7>APRS", "K1ABC"}, {"K2DEF-5>APRS", "K2DEF-5"}, {"K3GHI>APXYZ", "APXYZ"}, {"K4JKL-1>APRS", "K4JK"}};
    Path[] files = {calls, stations, tocalls, prefixes};
    try (TestServer.Client f = new TestServer.Client(feed); TestServer.Client c = new TestServer.Client(client)) {
      f.login("K9FEED");
      c.login("K1IGT");
      for (int i = 0; i < files.length; i++) {
        // K0XYZ stays in every version, so removing the case entry changes the list without
        // emptying it.
        Files.writeString(files[i], "K0XYZ\n" + cases[i][1] + "\n");
        // This gives the watcher time to reload; expectNone itself waits only 500 ms.
        Thread.sleep(500);
        c.send(cases[i][0] + ",TCPIP*:>blocked " + i);
        f.expectNone("blocked " + i, 500);
        Files.writeString(files[i], "K0XYZ\n");
        Thread.sleep(500);
        c.send(cases[i][0] + ",TCPIP*:>passed " + i);
        f.expect("passed " + i);
      }
      // A byte that is not ASCII leaves the list as it was, and later changes still load.
      Files.write(calls, new byte[] {'K', '5', (byte) 0xE9, '\n'});
      Thread.sleep(500);
      // This write must load even though the bad file before it was refused.
      Files.writeString(calls, "K5MNO\n");
      Thread.sleep(500);
      c.send("K5MNO>APRS,TCPIP*:>blocked after");
      f.expectNone("blocked after", 500);
    }
  }
}
