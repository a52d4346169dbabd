package net.ralmelor.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.ralmelor.util.AtomicCounters;

/**
 * Client side of an RFC 6455 websocket, used to reach an upstream server through a ws:// or
 * wss:// URI. The APRS-IS login then runs in-band, as over TCP.
 */
public final class WebSocketClient extends WebSocket {

	private static final Logger classlogger = Logger.getLogger(WebSocketClient.class.getName());

	private static final String subprotocol = "readwrite";
	/**
	 * Time allowed for the TLS and HTTP handshakes.
	 */
	private static final int handshakeTimeout = 30000;
	private static final SecureRandom keyRandom = new SecureRandom();

	private WebSocketClient(final Socket sock, final InputStream in) throws IOException {
		super(sock, in, true);
	}

	/**
	 * Connects and runs the websocket handshake.
	 *
	 * @param wsUri       the ws:// or wss:// URI; the port defaults to 80 or 443
	 * @param address     the already resolved address of the URI's host
	 * @param rcvCounters gets the bytes and lines of the handshake response
	 * @param xmtCounters gets the bytes and lines of the handshake request
	 * @return the connected websocket, or null when the server refuses the upgrade
	 * @throws IOException when the connection or the handshake fails
	 */
	public static WebSocketClient connect(final URI wsUri, final InetAddress address, final AtomicCounters rcvCounters, final AtomicCounters xmtCounters) throws IOException {
		final boolean secure = "wss".equalsIgnoreCase(wsUri.getScheme());
		final int port = (wsUri.getPort() < 0) ? (secure ? 443 : 80) : wsUri.getPort();
		// Connects to the given address; the URI's host is used only for TLS.
		Socket sock = new Socket(address, port);
		try {
			sock.setSoTimeout(handshakeTimeout);
			if (secure) {
				// TLS to the URI's host, which gives SNI and hostname verification.
				final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(sock, wsUri.getHost(), port, true);
				ssl.setSSLParameters(HTTPHeader.HTTPSecure.setEndIDAppProtos(HTTPHeader.HTTPSecure.setProtocolsCiphers(
					ssl.getSSLParameters(), ssl.getSupportedCipherSuites(), ssl.getSupportedProtocols())));
				// Reassigned before startHandshake, so a failed handshake closes the TLS socket in
				// the catch below.
				sock = ssl;
				ssl.startHandshake();
			}

			// 16 random bytes make a 24-character key, the form the server side checks for.
			final byte[] nonce = new byte[16];
			keyRandom.nextBytes(nonce);
			final String key = Base64.getEncoder().encodeToString(nonce);
			final HTTPHeader request = HTTPHeader.createRequest("GET", getTarget(wsUri), sock);
			request.setHeader("Upgrade", "websocket");
			request.setHeader("Connection", "Upgrade");
			request.setHeader("Sec-WebSocket-Key", key);
			request.setHeader("Sec-WebSocket-Version", "13");
			request.setHeader("Sec-WebSocket-Protocol", subprotocol);
			request.write();
			final HTTPHeader response = request.readResponse();
			// The counters are added even when the upgrade is refused.
			rcvCounters.add(request.rcvCounters);
			xmtCounters.add(request.xmtCounters);

			final String protocol = response.getHeader("Sec-WebSocket-Protocol");
			// The equals call also handles a missing status code. A response without
			// Sec-WebSocket-Protocol is accepted, but a different protocol is refused.
			if (Integer.valueOf(101).equals(response.getStatusCode()) && isUpgrade(response)
				&& acceptKey(key).equals(response.getHeaderValue("Sec-WebSocket-Accept"))
				&& ((protocol == null) || subprotocol.equals(protocol))) {
				// 0 means no timeout once the handshake is done; the handshake limit must not cut
				// off an idle feed.
				sock.setSoTimeout(0);
				// The response stream may already hold frame bytes read past the header.
				return new WebSocketClient(sock, response.getInputStream());
			}
			classlogger.log(Level.INFO, "{0} websocket refused: {1} {2}",
				new Object[]{wsUri, response.getStatusCode(), response.getStatusReason()});
			sock.close();
			// A refusal returns null; an I/O or handshake failure throws instead.
			return null;
		} catch (IOException | RuntimeException e) {
			sock.close();
			throw e;
		}
	}

	/**
	 * The request line uses only path and query, so an empty path becomes "/".
	 */
	private static URI getTarget(final URI wsUri) throws IOException {
		if ((wsUri.getRawPath() != null) && !wsUri.getRawPath().isEmpty()) {
			return wsUri;
		}
		try {
			// The query is passed decoded and re-quoted by the constructor. Any fragment is
			// dropped.
			return new URI(wsUri.getScheme(), wsUri.getAuthority(), "/", wsUri.getQuery(), null);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
