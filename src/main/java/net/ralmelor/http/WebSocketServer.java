package net.ralmelor.http;

import java.io.IOException;
import java.util.Base64;
import java.util.Set;

/**
 * Server side of an RFC 6455 websocket, made from an HTTP upgrade request.
 *
 * It stands in for the client's socket: frames are read from the request's input stream, which
 * may already hold bytes read past the header, and written to the request's socket.
 */
public final class WebSocketServer extends WebSocket {

	/**
	 * The negotiated subprotocol, or null when the client offered none.
	 */
	public final String porttype;

	private WebSocketServer(final HTTPHeader request, final String porttype) throws IOException {
		// Frames come from the request's stream, not the raw socket, so bytes buffered past the
		// header are not lost.
		super(request.getSocket(), request.getInputStream(), false);
		this.porttype = porttype;
	}

	public static boolean isWSRequest(final HTTPHeader request) {
		return isUpgrade(request);
	}

	private static boolean isValidKey(final String key) {
		try {
			// A valid key decodes to exactly 16 bytes (24 Base64 characters); null or bad Base64
			// gives false.
			return (key != null) && (Base64.getDecoder().decode(key).length == 16);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Answers the handshake with 101 through the request's own response, so the request's byte
	 * counters include it. The request's Authentication-Info header is copied into the response.
	 *
	 * @param request      the upgrade request
	 * @param subprotocols the subprotocols the caller accepts; the first offered one it contains
	 *                     becomes {@link #porttype}
	 * @return the websocket, or null when the request cannot be accepted: no valid
	 *         Sec-WebSocket-Key, a version other than 13, or subprotocols offered but none
	 *         acceptable
	 * @throws IOException when writing the response fails
	 */
	public static WebSocketServer createWebSocket(final HTTPHeader request, final Set<String> subprotocols) throws IOException {
		final String key = request.getHeaderValue("Sec-WebSocket-Key");
		if (!isWSRequest(request) || !isValidKey(key)
			|| !"13".equals(request.getHeaderValue("Sec-WebSocket-Version"))) {
			return null;
		}
		String protocol = null;
		// A Protocol header holding only empty tokens finds no match and is refused, just like an
		// unacceptable one.
		if (request.getAllValues("Sec-WebSocket-Protocol") != null) {
			// The first match in the client's order wins, not the caller's.
			protocol = getTokens(request, "Sec-WebSocket-Protocol").filter(subprotocols::contains).findFirst().orElse(null);
			if (protocol == null) {
				return null;
			}
		}

		final HTTPHeader response = request.createResponse(HTTPHeader.HTTPStatusCode.sc101, false);
		// createResponse sets "connection: close", which an upgrade must replace.
		response.replaceHeader("Connection", "Upgrade");
		response.setHeader("Upgrade", "websocket");
		response.setHeader("Sec-WebSocket-Accept", acceptKey(key));
		if (protocol != null) {
			response.setHeader("Sec-WebSocket-Protocol", protocol);
		}
		final String authinfo = request.getHeader("Authentication-Info");
		if (authinfo != null) {
			response.setHeader("Authentication-Info", authinfo);
		}
		// If this write throws, no websocket is made.
		response.write();
		// porttype is null only when the client offered no subprotocol.
		return new WebSocketServer(request, protocol);
	}
}
