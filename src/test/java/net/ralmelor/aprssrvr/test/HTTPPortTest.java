/*
 * Runs one server with a full-feed TCP port, an HTTP port, an HTTPS port and a status port, then
 * drives them with raw HTTP text and hand-built websocket frames. The feed shows which uploaded
 * packets get through. Uploads carry a login line in the body or an APRS-IS or Basic Authorization
 * header. Websocket sessions are upgraded from the HTTP and status ports and read frame by frame.
 * The HTTPS test builds its trust from the keystore that keytool creates before the server starts.
 */
package net.ralmelor.aprssrvr.test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import net.ralmelor.util.PwdED;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP, HTTPS and status ports from the program's start: uploads and their errors, websockets, the hand-off. */
class HTTPPortTest {
  static final int feedPort = TestServer.freePort(), httpPort = TestServer.freePort(), statusPort = TestServer.freePort(),
          httpsPort = TestServer.freePort();
  static final String keyStore = TestServer.dir.resolve("server.p12").toString();

  @BeforeAll
  static void start() throws Exception {
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keyalg", "RSA", "-alias", "aprs", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "test-secret")
            .inheritIO().start();
    // The server is started only after keytool exits with status 0 within 60 s, because the HTTPS
    // port's properties name the keystore file.
    assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
    // The HTTPS port's certificate password is passed in the form PwdED.encPassword produces, not
    // as plain text.
    TestServer.start("ListenerPorts=" + TestServer.port("feed.properties", feedPort, "PortType=TCP", "FullFeed=true")
            + ';' + TestServer.port("http.properties", httpPort, "PortType=HTTP")
            + ';' + TestServer.port("https.properties", httpsPort, "PortType=HTTPS", "PKCS12Cert=" + keyStore,
                    "certpwd=" + PwdED.encPassword("test-secret"))
            + ';' + TestServer.port("status.properties", statusPort, "PortType=Status"));
  }

  static String login(String call) {
    // An APRS-IS login line, with the passcode TestServer computes for the call.
    return "user " + call + " pass " + TestServer.passcode(call) + " vers test 1.0";
  }

  static String b64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Content-Length is the body's char count, so the body must hold one byte per char for the
   * length to be right.
   */
  static String post(int port, String method, String headers, String body) throws Exception {
    return TestServer.http(port, method + " / HTTP/1.1\r\nHost: localhost\r\n" + headers
            + "Content-Length: " + body.length() + "\r\n\r\n" + body);
  }

  static final String octet = "Content-Type: application/octet-stream\r\n";

  /**
   * Only the start of the status line is matched, so "204" passes with any reason phrase.
   */
  static void assertStatus(String code, String resp) {
    assertTrue(resp.startsWith("HTTP/1.1 " + code), resp);
  }

  @Test
  void uploadsAreAnswered204AndPassedErrorsGetTheirCodes() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(feedPort)) {
      feed.login("K3FEA");
      // One body carries a login line and then two packets, one per CRLF-ended line.
      String resp = post(httpPort, "POST", octet, login("K1ABC") + "\r\nK1ABC>APRS:>http one\r\nK1ABC>APRS:>http two\r\n");
      assertStatus("204", resp);
      // Lower-casing the response lets the X-PacketsRcvd header match in whatever case the server
      // writes it; its value counts both packets.
      assertTrue(resp.toLowerCase().contains("x-packetsrcvd: 2"), resp);
      feed.expect(">http one");
      feed.expect(">http two");
      // With an APRS-IS header, the login line moves base64-encoded into the header and the body
      // holds only packets.
      assertStatus("204", post(httpPort, "PUT", octet + "Authorization: APRS-IS " + b64(login("K1DEF")) + "\r\n", "K1DEF>APRS:>http aprsis\r\n"));
      feed.expect(">http aprsis");
      // Basic credentials are call:passcode, base64-encoded.
      assertStatus("204", post(httpPort, "POST", octet + "Authorization: Basic " + b64("K1GHI:" + TestServer.passcode("K1GHI")) + "\r\n", "K1GHI>APRS:>http basic\r\n"));
      feed.expect(">http basic");

      ByteArrayOutputStream gz = new ByteArrayOutputStream();
      try (GZIPOutputStream gos = new GZIPOutputStream(gz)) {
        gos.write((login("K1JKL") + "\r\nK1JKL>APRS:>http gzip\r\n").getBytes(StandardCharsets.US_ASCII));
      }
      // Decoded as ISO-8859-1, each compressed byte becomes one char, so body.length() in post
      // counts the compressed bytes.
      assertStatus("204", post(httpPort, "POST", octet + "Content-Encoding: gzip\r\n", gz.toString(StandardCharsets.ISO_8859_1)));
      feed.expect(">http gzip");

      // A text/plain body is refused with 415 even though it holds a valid login.
      assertStatus("415", post(httpPort, "POST", "Content-Type: text/plain\r\n", login("K1ABC") + "\r\nK1ABC>APRS:>x\r\n"));
      assertStatus("411", post(httpPort, "POST", octet, "K1>A:x"));
      // A request with no Content-Length header also gets 411.
      assertStatus("411", TestServer.http(httpPort, "POST / HTTP/1.1\r\nHost: localhost\r\n" + octet + "\r\n"));
      // 700 copies of a 13-character packet with no line breaks make a body of over 9000 bytes,
      // which is answered with 413.
      assertStatus("413", post(httpPort, "POST", octet, login("K1ABC") + "\r\n" + "K1ABC>APRS:>x".repeat(700)));
      // A wrong passcode gets 401, and the reply offers both the APRS-IS and the Basic challenge.
      resp = post(httpPort, "POST", octet, "user K2BAD pass 123 vers test 1.0\r\nK2BAD>APRS:>http bad\r\n");
      assertStatus("401", resp);
      assertTrue(resp.contains("APRS-IS realm") && resp.contains("Basic realm"), resp);
      // A line that is not a packet, after a valid login, gets 400.
      assertStatus("400", post(httpPort, "POST", octet, login("K1ABC") + "\r\nnot a packet\r\n"));
      assertStatus("405", TestServer.http(httpPort, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n"));
      // This check runs last, after the other errors, so the refused packet has had 2 s more in
      // which to show up.
      feed.expectNone(">http bad", 2000);
    }
  }

  /**
   * The Sec-WebSocket-Protocol value picks the session kind; extra headers, each ending in CRLF,
   * go before the blank line.
   */
  static String wsRequest(String protocol, String headers) {
    return "GET / HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
            + "dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: " + protocol + "\r\n" + headers + "\r\n";
  }

  /** Sends an upgrade request and returns the socket after the response header, which must be 101. */
  static Socket upgrade(int port, String protocol, String headers) throws IOException {
    Socket sock = new Socket("127.0.0.1", port);
    sock.setSoTimeout(10000);
    sock.getOutputStream().write(wsRequest(protocol, headers).getBytes(StandardCharsets.ISO_8859_1));
    StringBuilder hdr = new StringBuilder();
    // Reads one byte at a time and stops at the blank line, so no frame bytes after the header are
    // consumed; if the stream ends early, the header is short and the status check fails.
    while (!hdr.toString().endsWith("\r\n\r\n")) {
      int c = sock.getInputStream().read();
      if (c < 0) { break; }
      hdr.append((char) c);
    }
    assertStatus("101", hdr.toString());
    return sock;
  }

  /** Reads unmasked frames until one holds the text. */
  static String expectFrame(Socket sock, String text) throws IOException {
    InputStream in = sock.getInputStream();
    // Gives up after 20 frames. The first byte of each frame (FIN bit and opcode) is skipped, and
    // the low seven bits of the second give the length. A length of 126 means a 16-bit big-endian
    // length follows, so 0x01 0x2C gives 300. Server frames carry no mask, so the payload follows
    // at once.
    for (int n = 0; n < 20; n++) {
      in.read();
      int len = in.read() & 0x7f;
      if (len == 126) { len = (in.read() << 8) | in.read(); }
      String s = new String(in.readNBytes(len), StandardCharsets.UTF_8);
      if (s.contains(text)) { return s; }
    }
    return fail("no frame with " + text);
  }

  /** Sends one text frame, masked with a zero key. */
  static void sendFrame(Socket sock, String line) throws IOException {
    byte[] b = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
    OutputStream out = sock.getOutputStream();
    // 0x81 marks a final text frame. The second byte sets the mask bit with a 7-bit length, so the
    // line plus CRLF must stay under 126 bytes. Four mask-key bytes follow.
    out.write(new byte[] {(byte) 0x81, (byte) (0x80 | b.length), 0, 0, 0, 0});
    out.write(b);
    out.flush();
  }

  @Test
  void websocketUpgradesBecomeClientSessions() throws Exception {
    // Three sessions: one logs in by a frame, one through an APRS-IS header, and one on the
    // history protocol with Basic credentials.
    try (TestServer.Client feed = new TestServer.Client(feedPort);
         Socket ws = upgrade(httpPort, "readwrite", "");
         Socket auth = upgrade(httpPort, "readwrite", "Authorization: APRS-IS " + b64(login("K1WSB")) + "\r\n");
         Socket history = upgrade(httpPort, "history", "Authorization: Basic " + b64("K1WSC:" + TestServer.passcode("K1WSC")) + "\r\n")) {
      feed.login("K3FEB");
      // The server's "# " banner comes first, before any login.
      expectFrame(ws, "# ");
      sendFrame(ws, login("K1WSA"));
      assertTrue(expectFrame(ws, "# logresp").startsWith("# logresp K1WSA verified"));
      sendFrame(ws, "K1WSA>APRS:>ws inband");
      feed.expect(">ws inband");
      // A message to K1WSA uploaded over HTTP is delivered as a frame on that call's websocket
      // session.
      assertStatus("204", post(httpPort, "POST", octet, login("K1DEF") + "\r\nK1DEF>APRS::K1WSA    :hello ws{1\r\n"));
      expectFrame(ws, ":hello ws{1");

      expectFrame(auth, "# ");
      assertTrue(expectFrame(auth, "# logresp").startsWith("# logresp K1WSB verified"));
      sendFrame(auth, "K1WSB>APRS:>ws header");
      feed.expect(">ws header");

      // The history session is answered as unverified despite valid Basic credentials, and its
      // packet never reaches the feed.
      assertTrue(expectFrame(history, "# logresp").startsWith("# logresp K1WSC unverified"));
      sendFrame(history, "K1WSC>APRS:>ws history");
      feed.expectNone(">ws history", 2000);

      // An unknown protocol is refused with 426 instead of 101.
      assertStatus("426", TestServer.http(httpPort, wsRequest("other", "")));
    }
  }

  @Test
  void statusPortHandsUploadsAndUpgradesToItsHTTPPort() throws Exception {
    try (TestServer.Client feed = new TestServer.Client(feedPort);
         Socket ws = upgrade(statusPort, "readwrite", "")) {
      feed.login("K3FEC");
      // The status port accepts the upload itself, and the upgrade opened on it behaves like one
      // on the HTTP port.
      assertStatus("204", post(statusPort, "POST", octet, login("K1STA") + "\r\nK1STA>APRS:>status post\r\n"));
      feed.expect(">status post");
      expectFrame(ws, "# ");
      sendFrame(ws, login("K1STB"));
      assertTrue(expectFrame(ws, "# logresp").startsWith("# logresp K1STB verified"));
      sendFrame(ws, "K1STB>APRS:>status ws");
      feed.expect(">status ws");
    }
  }

  @Test
  void httpsPortTakesUploadsOverTLS() throws Exception {
    // The client trusts only what this keystore holds; null key managers mean no client
    // certificate is sent.
    KeyStore ks = KeyStore.getInstance(new java.io.File(keyStore), "test-secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    String body = login("K1TLS") + "\r\nK1TLS>APRS:>https post\r\n";
    try (TestServer.Client feed = new TestServer.Client(feedPort);
         SSLSocket sock = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
      feed.login("K3FED");
      sock.setSoTimeout(10000);
      sock.getOutputStream().write(("POST / HTTP/1.1\r\nHost: localhost\r\n" + octet + "Content-Length: " + body.length()
              + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
      // readAllBytes returns only once the server closes the connection, or fails after the 10 s
      // timeout.
      assertStatus("204", new String(sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
      feed.expect(">https post");
    }
  }
}
