package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprssrvr.APRSServer;
import net.ralmelor.aprssrvr.APRSISLogin;

/**
 * Starts the server through its main class, with files written to a temporary folder, and talks
 * to it over loopback as clients do. The server holds static state: one start per test JVM.
 */
final class TestServer {
  static final String SERVERCALL = "T2TEST";
  static final Path dir;

  static {
    try {
      // One folder for the whole JVM: a second file of the same name in it replaces the first.
      dir = Files.createTempDirectory("aprsserver");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private TestServer() {
  }

  /**
   * Ports already returned by freePort, so two callers never get the same number even when the
   * system offers a just-closed port again.
   */
  private static final java.util.Set<Integer> handedOut = new java.util.HashSet<>();

  /** A loopback port free when asked and not handed out before in this JVM. */
  static synchronized int freePort() {
    for (;;) {
      // Port 0 lets the system pick. The port is free only while this probe holds it, and another
      // process may take it before the server binds.
      try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
        if (handedOut.add(ss.getLocalPort())) {
          return ss.getLocalPort();
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** Writes lines to a file in the temporary folder and returns its path as text. */
  static String file(String name, String... lines) {
    try {
      return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A port file on loopback. */
  static String port(String name, int port, String... lines) {
    // copyOf pads with nulls up to lines.length + 2 and arraycopy fills slots 2 on, so the NIC
    // lines always come first; two extra lines give a four-line file.
    String[] all = Arrays.copyOf(new String[] {"NICAddress=127.0.0.1", "NICPort=" + port}, lines.length + 2);
    System.arraycopy(lines, 0, all, 2, lines.length);
    return file(name, all);
  }

  /** Starts the server with ServerCall T2TEST, its log in the temporary folder, and these lines. */
  static void start(String... lines) throws IOException {
    // ServerCall and stderr lead every server file, so a test's lines are added after them.
    String[] all = Arrays.copyOf(new String[] {"ServerCall=" + SERVERCALL, "stderr=" + dir.resolve("err.%g.log")}, lines.length + 2);
    System.arraycopy(lines, 0, all, 2, lines.length);
    APRSServer.main(new String[] {file("server.properties", all)});
  }

  static String passcode(String call) {
    return Integer.toString(APRSISLogin.calcPasscode(CallsignSSID.parse(call)));
  }

  /** Sends a raw request and returns the whole response text. */
  static String http(int port, String request) throws IOException {
    try (Socket sock = new Socket("127.0.0.1", port)) {
      // readAllBytes returns only when the peer closes. A server that keeps the connection open
      // makes the read end in a SocketTimeoutException after 10 s.
      sock.setSoTimeout(10000);
      // ISO-8859-1 maps each byte to one char, so any response bytes decode without loss.
      sock.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      return new String(sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /** A line-oriented client of a TCP port. */
  static final class Client implements AutoCloseable {
    final Socket sock = new Socket();
    private final BufferedReader in;
    private final OutputStream out;

    Client(int port) throws IOException {
      sock.connect(new InetSocketAddress("127.0.0.1", port), 5000);
      in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
      out = sock.getOutputStream();
    }

    void send(String line) throws IOException {
      out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }

    /** The next line within the time, or null at the end of the stream or when none came. */
    String readLine(int millis) throws IOException {
      // The timeout is set again on every call, so each read waits only the time it is given.
      sock.setSoTimeout(millis);
      try {
        return in.readLine();
      } catch (SocketTimeoutException e) {
        // A timeout and the end of the stream both give null, and callers cannot tell them apart.
        return null;
      }
    }

    /** Reads until a line contains the text; fails after 10 s. */
    String expect(String text) throws IOException {
      long end = System.currentTimeMillis() + 10000;
      // left is worked out again on each pass, so the 10 s cover all lines together. The loop
      // stops before left reaches 0, which setSoTimeout would take as no limit.
      for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
        String line = readLine((int) left);
        if (line == null) { break; }
        if (line.contains(text)) { return line; }
      }
      // fail always throws; its generic return only lets the method compile.
      return fail("no line with " + text);
    }

    /** Reads for the time given and fails if a line contains the text. */
    void expectNone(String text, int millis) throws IOException {
      long end = System.currentTimeMillis() + millis;
      for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
        String line = readLine((int) left);
        // A silent or closed stream ends the wait without failing.
        if (line == null) { return; }
        if (line.contains(text)) { fail("unexpected " + line); }
      }
    }

    /** Logs in with a valid passcode (or the one given) and returns the logresp line. */
    String login(String call, String... rest) throws IOException {
      return loginWith(call, passcode(call), rest);
    }

    String loginWith(String call, String pass, String... rest) throws IOException {
      // Extra words follow "vers test 1.0" joined by spaces; {"filter", "r/1/2/3"} gives "... vers
      // test 1.0 filter r/1/2/3".
      send("user " + call + " pass " + pass + " vers test 1.0" + (rest.length > 0 ? " " + String.join(" ", rest) : ""));
      return expect("# logresp");
    }

    @Override
    public void close() throws IOException {
      sock.close();
    }
  }

  /**
   * Starts a second server, ServerCall call, in its own JVM from the built classes with its files
   * and log in a sub-folder, and returns once its TCP port takes connections (at exit it is ended).
   */
  static Process child(String call, int port, String... lines) throws Exception {
    Path sub = Files.createDirectories(dir.resolve(call));
    String[] all = Arrays.copyOf(new String[] {"ServerCall=" + call, "stderr=" + sub.resolve("err.%g.log")}, lines.length + 2);
    System.arraycopy(lines, 0, all, 2, lines.length);
    // The java of this JVM and its class path run the same built classes. The working folder is
    // sub, so relative paths in the child resolve there.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), APRSServer.class.getName(),
            Files.write(sub.resolve("server.properties"), Arrays.asList(all)).toString())
            .directory(sub.toFile()).redirectErrorStream(true).redirectOutput(sub.resolve("out.log").toFile()).start();
    // The child is killed even when the test JVM exits without reaching a stop method.
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
    // Polls every 100 ms for up to 20 s. The last connect error is rethrown once the child has
    // died or the time is up.
    for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
      // The probe connection is closed at once; it only shows that the port accepts.
      try (Socket s = new Socket("127.0.0.1", port)) {
        return p;
      } catch (IOException e) {
        if (!p.isAlive() || System.currentTimeMillis() > end) { throw e; }
      }
    }
  }
}
