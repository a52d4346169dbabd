/*
 * Exercises WebSocketClient and WebSocketServer on loopback. A single-thread executor accepts one
 * connection and builds the server side from its request. The client side is either
 * WebSocketClient or hand-written HTTP and frame bytes. The tests check the handshake, data in
 * both directions, fragments, ping, close, and refused requests.
 */
package net.ralmelor.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;

/**
 * Websocket client and server over a loopback connection.
 */
class WebSocketTest {

	private static final InetAddress loopback = InetAddress.getLoopbackAddress();
	/**
	 * Compares names ignoring case, so a request for "History" matches "history".
	 */
	private final Set<String> protocols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * A fresh executor per instance, which stop shuts down after each test.
	 */
	private final ExecutorService exec = Executors.newSingleThreadExecutor();
	/**
	 * Bound to an ephemeral loopback port, with a backlog of 5, before each test.
	 */
	private ServerSocket listener;

	@BeforeEach
	void listen() throws IOException {
		protocols.add("history");
		protocols.add("readwrite");
		listener = new ServerSocket(0, 5, loopback);
	}

	@AfterEach
	void stop() throws IOException {
		listener.close();
		exec.shutdownNow();
	}

	/**
	 * Accepts one connection, reads its request and answers it as the HTTP port does.
	 */
	private Future<WebSocketServer> acceptWebSocket() {
		// Runs on the executor so that the test thread can write the client's request while the
		// accept waits.
		return exec.submit(() -> {
			final Socket sock = listener.accept();
			sock.setSoTimeout(10000);
			final WebSocketServer ws = WebSocketServer.createWebSocket(HTTPHeader.readRequest(sock), protocols);
			// createWebSocket returns null when it refuses the request, and the socket is closed
			// so the client sees the end.
			if (ws == null) {
				sock.close();
			}
			return ws;
		});
	}

	/**
	 * Only host and port are given, with no path.
	 */
	private URI wsUri() {
		return URI.create("ws://127.0.0.1:" + listener.getLocalPort());
	}

	private static String readLine(final LineInputStream lis) throws IOException {
		// A null from the stream means the end has been reached, so null is passed on.
		final byte[] line = lis.readLine(true);
		return (line == null) ? null : new String(line, StandardCharsets.UTF_8);
	}

	private static void write(final OutputStream os, final String text) throws IOException {
		os.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A masked client frame as raw bytes (payloads under 126 bytes).
	 */
	private static void maskedFrame(final ByteArrayOutputStream out, final int b0, final byte[] payload) {
		// The fixed mask key keeps the frame bytes predictable.
		final byte[] mask = {0x12, 0x34, 0x56, 0x78};
		// b0 is the first frame byte, holding the FIN bit and the opcode.
		out.write(b0);
		// The 0x80 bit marks the frame as masked, and the low seven bits hold the length, which is
		// why payloads stay under 126.
		out.write(0x80 | payload.length);
		out.writeBytes(mask);
		for (int i = 0; i < payload.length; i++) {
			// Each byte is XORed with mask[i % 4]. For example, 'a' (0x61) becomes 0x61 ^ 0x12 =
			// 0x73.
			out.write(payload[i] ^ mask[i & 3]);
		}
	}

	private static byte[] readFrame(final DataInputStream in, final int length) throws IOException {
		final byte[] frame = new byte[length];
		// readFully blocks until exactly length bytes have arrived, or the 10 s timeout set on the
		// socket expires.
		in.readFully(frame);
		return frame;
	}

	@Test
	void linesTravelBothWays() throws Exception {
		final Future<WebSocketServer> accepted = acceptWebSocket();
		final AtomicCounters rcv = new AtomicCounters();
		final AtomicCounters xmt = new AtomicCounters();
		try (Socket client = WebSocketClient.connect(wsUri(), loopback, rcv, xmt);
			WebSocketServer server = accepted.get(10, TimeUnit.SECONDS)) {
			assertNotNull(client);
			assertNotNull(server);
			// The client asked for readwrite, and the server stores the chosen protocol in
			// porttype.
			assertEquals("readwrite", server.porttype);
			// Entry 0 of each counter must be non-zero after the handshake, on both the receive
			// and the transmit side.
			assertTrue(rcv.getNumbers()[0].longValue() > 0);
			assertTrue(xmt.getNumbers()[0].longValue() > 0);
			client.setSoTimeout(10000);

			final LineInputStream serverIn = new LineInputStream(server.getInputStream(), 512, true);
			write(client.getOutputStream(), "user N0CALL pass -1\r\n");
			// Has no line end, yet the next read must still return it as a line of its own.
			write(client.getOutputStream(), "N0CALL>APRS:>no line end");
			assertEquals("user N0CALL pass -1", readLine(serverIn));
			assertEquals("N0CALL>APRS:>no line end", readLine(serverIn));

			final LineInputStream clientIn = new LineInputStream(client.getInputStream(), 512);
			write(server.getOutputStream(), "# server\r\n");
			// é is two bytes in UTF-8 and must come through intact.
			write(server.getOutputStream(), "N1CALL>APRS:>caf\u00e9");
			assertEquals("# server", readLine(clientIn));
			assertEquals("N1CALL>APRS:>caf\u00e9", readLine(clientIn));

			// sends Close, as PortListener.closeTCP does before closing
			client.shutdownOutput();
			// The Close ends the server's stream, so the next read returns null.
			assertNull(readLine(serverIn));
		}
	}

	@Test
	void fragmentsPingAndClose() throws Exception {
		final Future<WebSocketServer> accepted = acceptWebSocket();
		// the answer is made on a host whose time zone is not UTC
		final TimeZone hostZone = TimeZone.getDefault();
		// Tokyo is not UTC, so an answer that used local time would fail the GMT check below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try (Socket raw = new Socket(loopback, listener.getLocalPort())) {
			raw.setSoTimeout(10000);
			// a target of a host alone asks for "/"
			final HTTPHeader request = HTTPHeader.createRequest("GET", wsUri(), raw);
			assertTrue(request.toString().startsWith("GET / HTTP/1.1\r\n"), request.toString());
			request.setHeader("Upgrade", "websocket");
			// Upgrade appears inside a token list, which the server must still find.
			request.setHeader("Connection", "keep-alive, Upgrade");
			// the sample key of RFC 6455 section 1.3
			request.setHeader("Sec-WebSocket-Key", "dGhlIHNhbXBsZSBub25jZQ==");
			request.setHeader("Sec-WebSocket-Version", "13");
			// chat is not offered. History matches the offered history ignoring case and is echoed
			// in the spelling the client used.
			request.setHeader("Sec-WebSocket-Protocol", "chat, History");
			request.write();
			final HTTPHeader response = request.readResponse();
			assertEquals(101, response.getStatusCode());
			// The Date header must end in GMT even though the default zone is Tokyo.
			assertTrue(response.getHeaderValue("Date").endsWith(" GMT"), response.getHeaderValue("Date"));
			// The accept value the server must derive from the sample key.
			assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", response.getHeaderValue("Sec-WebSocket-Accept"));
			assertEquals("History", response.getHeaderValue("Sec-WebSocket-Protocol"));

			final WebSocketServer server = accepted.get(10, TimeUnit.SECONDS);
			assertEquals("History", server.porttype);
			final LineInputStream serverIn = new LineInputStream(server.getInputStream(), 512, true);
			// Raw frames are read from the response's stream, after the handshake headers.
			final DataInputStream rawIn = new DataInputStream(response.getInputStream());

			// text "abc" without FIN, a ping, then the final continuation "def"
			final ByteArrayOutputStream frames = new ByteArrayOutputStream();
			// Opcode 0x01 is a text frame without FIN. 0x89 is a final ping, and 0x80 is the final
			// continuation frame.
			maskedFrame(frames, 0x01, "abc".getBytes(StandardCharsets.US_ASCII));
			maskedFrame(frames, 0x89, "p".getBytes(StandardCharsets.US_ASCII));
			maskedFrame(frames, 0x80, "def".getBytes(StandardCharsets.US_ASCII));
			raw.getOutputStream().write(frames.toByteArray());
			// The fragments are joined into one line. The ping between them does not break the
			// message.
			assertEquals("abcdef", readLine(serverIn));
			// The server answers the ping with an unmasked pong: 0x8A, length 1, then 'p'.
			assertArrayEquals(new byte[]{(byte) 0x8A, 1, 'p'}, readFrame(rawIn, 3));

			// server frames are unmasked text
			write(server.getOutputStream(), "# x\r\n");
			// 0x81 is a final text frame. 5 is the length of "# x" plus CR LF, and there is no
			// mask bit.
			assertArrayEquals(new byte[]{(byte) 0x81, 5, '#', ' ', 'x', '\r', '\n'}, readFrame(rawIn, 7));

			// Close 1000 is echoed and ends the server's stream
			frames.reset();
			// 0x88 is a final Close frame, and 0x03 0xE8 is status 1000.
			maskedFrame(frames, 0x88, new byte[]{0x03, (byte) 0xE8});
			raw.getOutputStream().write(frames.toByteArray());
			assertNull(readLine(serverIn));
			// The Close comes back with the same status.
			assertArrayEquals(new byte[]{(byte) 0x88, 2, 0x03, (byte) 0xE8}, readFrame(rawIn, 4));
			server.close();
		} finally {
			// Restores the host's zone even when an assertion fails, so later tests are
			// unaffected.
			TimeZone.setDefault(hostZone);
		}
	}

	/**
	 * Sends a handshake with the given key and protocol, then expects the accepting side to refuse
	 * it and return null.
	 */
	private void refusedRequest(final String key, final String protocol) throws Exception {
		final Future<WebSocketServer> accepted = acceptWebSocket();
		try (Socket raw = new Socket(loopback, listener.getLocalPort())) {
			final HTTPHeader request = HTTPHeader.createRequest("GET", wsUri().resolve("/"), raw);
			request.setHeader("Upgrade", "websocket");
			request.setHeader("Connection", "Upgrade");
			request.setHeader("Sec-WebSocket-Key", key);
			request.setHeader("Sec-WebSocket-Version", "13");
			request.setHeader("Sec-WebSocket-Protocol", protocol);
			request.write();
			assertNull(accepted.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	void refusedRequests() throws Exception {
		// A null key, with a protocol that is offered.
		refusedRequest(null, "readwrite");
		// A valid key, but chat is not among the offered protocols.
		refusedRequest("dGhlIHNhbXBsZSBub25jZQ==", "chat");
	}
}
