package net.ralmelor.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import net.ralmelor.util.MiscTools;

/**
 * RFC 6455 framing shared by {@link WebSocketServer} and {@link WebSocketClient}.
 *
 * A WebSocket stands in for the TCP or TLS socket it runs on. The Socket methods the server code
 * calls are passed on to that socket, and the streams carry the payload of data frames. Other
 * Socket methods act on this unconnected base object and are not meant to be used.
 */
abstract class WebSocket extends Socket {

	/**
	 * Fixed by RFC 6455 for computing Sec-WebSocket-Accept.
	 */
	private static final String acceptGUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Largest message accepted, summed over its fragments. A bigger one fails the connection with
	 * 1009 before any of it is buffered.
	 */
	private static final int maxMessage = 65536;
	private static final SecureRandom maskRandom = new SecureRandom();

	private static final int opContinuation = 0x0;
	private static final int opText = 0x1;
	private static final int opBinary = 0x2;
	private static final int opClose = 0x8;
	private static final int opPing = 0x9;
	private static final int opPong = 0xA;

	private final Socket sock;
	private final InputStream rawin;
	private final OutputStream rawout;
	/**
	 * Clients mask the frames they send and expect unmasked frames; servers the opposite.
	 */
	private final boolean isClient;
	private final FrameInputStream frameIn = new FrameInputStream();
	private final FrameOutputStream frameOut = new FrameOutputStream();
	/**
	 * Data comes from the transmit thread, pong and close from the receive thread. The lock keeps
	 * each frame whole, and closeSent (guarded by it) stops any frame after a Close.
	 */
	private final ReentrantLock writeLock = new ReentrantLock();
	private boolean closeSent = false;

	/**
	 * @param sock     the connected TCP or TLS socket
	 * @param in       where frames are read from; it may already hold bytes read past the HTTP
	 *                 header
	 * @param isClient true to mask outgoing frames
	 */
	WebSocket(final Socket sock, final InputStream in, final boolean isClient) throws IOException {
		super();
		this.sock = sock;
		this.rawin = in;
		this.rawout = sock.getOutputStream();
		this.isClient = isClient;
	}

	static String acceptKey(final String key) {
		try {
			// SHA-1 gives 20 bytes, so the result is always 28 Base64 characters.
			return Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest(MiscTools.getASCIIBytes(key + acceptGUID)));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The comma-separated tokens of every value of a header, in order. HTTPHeader keeps
	 * "keep-alive, Upgrade" as one value, so lists are split here.
	 */
	static Stream<String> getTokens(final HTTPHeader hdr, final String headername) {
		final List<String[]> values = hdr.getAllValues(headername);
		if (values == null) {
			return Stream.empty();
		}
		// Empty tokens, as from "a,,b" or a trailing comma, are dropped.
		return values.stream()
			.map(v -> (v.length == 1) ? v[0] : v[0] + v[1])
			.flatMap(MiscTools.commaPattern::splitAsStream)
			.map(String::trim)
			.filter(MiscTools::notEmpty);
	}

	/**
	 * True for "Upgrade: websocket" together with a Connection header holding the upgrade token.
	 */
	static boolean isUpgrade(final HTTPHeader hdr) {
		// "Connection: keep-alive, Upgrade" also passes, since every comma-separated token is
		// checked.
		return getTokens(hdr, "Upgrade").anyMatch("websocket"::equalsIgnoreCase)
			&& getTokens(hdr, "Connection").anyMatch("upgrade"::equalsIgnoreCase);
	}

	/**
	 * Sends one complete frame with a single write. A data frame after a Close throws; a control
	 * frame after a Close is dropped.
	 */
	private void sendFrame(final int opcode, final byte[] b, final int off, final int len) throws IOException {
		// Payloads under 126 bytes fit in the 7-bit length, under 65536 take 2 extra bytes, larger
		// ones 8. For example, 300 bytes gives frame[1] = 126, then 0x01 0x2C; a client header is
		// then 2 + 2 + 4 = 8 bytes.
		final int lenbytes = (len < 126) ? 0 : (len < 65536) ? 2 : 8;
		final int hdrlen = 2 + lenbytes + (isClient ? 4 : 0);
		final byte[] frame = new byte[hdrlen + len];
		// FIN is always set: outgoing messages are never fragmented.
		frame[0] = (byte) (0x80 | opcode);
		frame[1] = (byte) ((lenbytes == 0) ? len : (lenbytes == 2) ? 126 : 127);
		for (int i = 0; i < lenbytes; i++) {
			// The long cast matters: an int shift by 56 would act as a shift by 24 and write the
			// wrong high bytes.
			frame[2 + i] = (byte) ((long) len >>> (8 * (lenbytes - 1 - i)));
		}
		System.arraycopy(b, off, frame, hdrlen, len);
		if (isClient) {
			// A fresh key for every frame, as RFC 6455 5.3 requires.
			frame[1] |= (byte) 0x80;
			final int maskpos = 2 + lenbytes;
			final int mask = maskRandom.nextInt();
			for (int i = 0; i < 4; i++) {
				frame[maskpos + i] = (byte) (mask >>> (24 - 8 * i));
			}
			for (int i = 0; i < len; i++) {
				frame[hdrlen + i] ^= frame[maskpos + (i & 3)];
			}
		}
		// The frame is built and masked before taking the lock, so the lock covers only the write.
		writeLock.lock();
		try {
			writeLocked(opcode, frame);
		} finally {
			writeLock.unlock();
		}
	}

	private void writeLocked(final int opcode, final byte[] frame) throws IOException {
		if (closeSent) {
			// Data opcodes are below opClose, so data after a Close throws while ping and pong are
			// dropped silently.
			if (opcode < opClose) {
				throw new SocketException("WebSocket closed");
			}
			return;
		}
		// Set before the write, so a Close whose write fails still counts as sent and is never
		// tried again.
		closeSent = (opcode == opClose);
		rawout.write(frame);
	}

	/**
	 * Sends a Close frame once. A writer stuck on a peer that does not read would hold the lock,
	 * so after two seconds the Close is skipped and closing the socket frees that writer.
	 */
	private void sendClose(final byte[] payload) {
		try {
			// If the lock is not obtained within two seconds, no Close is sent and closeSent stays
			// false.
			if (writeLock.tryLock(2, TimeUnit.SECONDS)) {
				try {
					writeLocked(opClose, isClient ? maskFrame(payload) : plainFrame(payload));
				} finally {
					writeLock.unlock();
				}
			}
		} catch (IOException e) {
			// the connection is going anyway
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The length goes in one byte, so the payload must be under 126 bytes; callers pass 0 or 2.
	 */
	private static byte[] plainFrame(final byte[] payload) {
		final byte[] frame = new byte[2 + payload.length];
		frame[0] = (byte) (0x80 | opClose);
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		return frame;
	}

	private static byte[] maskFrame(final byte[] payload) {
		final byte[] frame = new byte[6 + payload.length];
		frame[0] = (byte) (0x80 | opClose);
		frame[1] = (byte) (0x80 | payload.length);
		final int mask = maskRandom.nextInt();
		for (int i = 0; i < 4; i++) {
			frame[2 + i] = (byte) (mask >>> (24 - 8 * i));
		}
		for (int i = 0; i < payload.length; i++) {
			frame[6 + i] = (byte) (payload[i] ^ frame[2 + (i & 3)]);
		}
		return frame;
	}

	private static byte[] closeCode(final int code) {
		// Big-endian, e.g. 1000 gives 0x03 0xE8.
		return new byte[]{(byte) (code >>> 8), (byte) code};
	}

	/**
	 * APRS-IS text is almost always UTF-8, but not always. Browsers drop the connection on a text
	 * frame that is not valid UTF-8, so such data goes as a binary frame instead.
	 */
	private static boolean isUTF8(final byte[] b, final int off, final int len) {
		for (int i = off; i < off + len; i++) {
			// A negative byte is 0x80 or above. Pure ASCII never reaches the decoder; otherwise
			// the whole range is decoded once, and the default decoder reports malformed input by
			// throwing.
			if (b[i] < 0) {
				try {
					StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, off, len));
					return true;
				} catch (CharacterCodingException e) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Payload of the data frames. Control frames are handled while reading: ping is answered with
	 * pong, and Close is answered with Close and ends the stream. A message that does not end in CR
	 * or LF gets an LF, so that LineInputStream sees one line per message.
	 */
	private final class FrameInputStream extends InputStream {

		private byte[] payload = MiscTools.emptybyteArray;
		private int pos = 0;
		private int limit = 0;
		private boolean inMessage = false;
		private int messageLength = 0;
		private byte lastByte = '\n';
		private boolean eof = false;
		/**
		 * Set while a frame is part read. A timeout there leaves the framing lost, so every later
		 * read fails.
		 */
		private boolean broken = false;

		@Override
		public int read() throws IOException {
			while (pos >= limit) {
				if (!nextFrame()) {
					return -1;
				}
			}
			return payload[pos++] & 0xFF;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			// Throws IndexOutOfBoundsException for a bad range before anything is read.
			Objects.checkFromIndexSize(off, len, b.length);
			if (len == 0) {
				return 0;
			}
			while (pos >= limit) {
				if (!nextFrame()) {
					return -1;
				}
			}
			final int n = Math.min(len, limit - pos);
			System.arraycopy(payload, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public int available() {
			// Counts only what is left of the current frame, never bytes still waiting in rawin.
			return limit - pos;
		}

		@Override
		public void close() throws IOException {
			WebSocket.this.close();
		}

		private void readFully(final byte[] b, final int len) throws IOException {
			int n = 0;
			while (n < len) {
				// A timeout here propagates with broken still set.
				final int r = rawin.read(b, n, len - n);
				if (r < 0) {
					throw new EOFException("WebSocket frame cut short");
				}
				n += r;
			}
		}

		private IOException fail(final int code, final String reason) {
			// Sends Close and returns the exception for the caller to throw; eof is not set.
			sendClose(closeCode(code));
			return new ProtocolException(reason);
		}

		/**
		 * Reads frames until one brings data. Returns false at end of stream or after a Close.
		 */
		private boolean nextFrame() throws IOException {
			if (broken) {
				throw new ProtocolException("WebSocket framing lost");
			}
			while (!eof) {
				// A timeout while waiting for the first byte loses nothing.
				final int b0 = rawin.read();
				if (b0 < 0) {
					eof = true;
					break;
				}
				// From here until the whole frame is read, a timeout would leave the stream
				// mid-frame.
				broken = true;
				final byte[] hdr = new byte[8];
				readFully(hdr, 1);
				final boolean fin = (b0 & 0x80) != 0;
				final int opcode = b0 & 0x0F;
				final boolean masked = (hdr[0] & 0x80) != 0;
				// hdr is reused: first for the second header byte, then for the extended length,
				// then for the mask key.
				long len = hdr[0] & 0x7F;
				if (len >= 126) {
					final int lenbytes = (len == 126) ? 2 : 8;
					readFully(hdr, lenbytes);
					len = 0;
					for (int i = 0; i < lenbytes; i++) {
						// An 8-byte length with its top bit set comes out negative and is rejected
						// below.
						len = (len << 8) | (hdr[i] & 0xFF);
					}
				}
				// RSV bits must be zero because no extensions are negotiated. A server requires
				// masked frames and a client requires unmasked ones.
				if (((b0 & 0x70) != 0) || (masked == isClient) || (len < 0)) {
					throw fail(1002, "Bad WebSocket frame header");
				}
				if (opcode >= opClose) {
					// Control frames must be unfragmented and at most 125 bytes; opcodes 0xB to
					// 0xF are reserved.
					if (!fin || (len > 125) || (opcode > opPong)) {
						throw fail(1002, "Bad WebSocket control frame");
					}
				} else if ((opcode > opBinary) || ((opcode == opContinuation) != inMessage)) {
					// A continuation is allowed only inside a message, and a new text or binary
					// frame only outside one. Opcodes 3 to 7 are reserved.
					throw fail(1002, "Unexpected WebSocket opcode " + opcode);
				} else if (len > maxMessage - messageLength) {
					// The subtraction cannot overflow, unlike len + messageLength. For example,
					// after 60000 bytes a 6000-byte fragment exceeds the remaining 5536.
					throw fail(1009, "WebSocket message too big");
				}
				if (masked) {
					readFully(hdr, 4);
				}
				// One spare byte for the LF that may end the message.
				final byte[] data = new byte[(int) len + 1];
				// The int casts are exact: a data frame is at most 65536 bytes here and a control
				// frame at most 125.
				readFully(data, (int) len);
				if (masked) {
					for (int i = 0; i < len; i++) {
						data[i] ^= hdr[i & 3];
					}
				}
				// The frame is read whole, so a later timeout loses nothing.
				broken = false;
				switch (opcode) {
				case opPing: {
					// Sent from the receive thread; it may wait on writeLock behind a data write,
					// and after a Close it is dropped.
					sendFrame(opPong, data, 0, (int) len);
					break;
				}
				case opPong: {
					break;
				}
				case opClose: {
					// Echo the status code, then report end of stream.
					eof = true;
					// Only the 2-byte status code is echoed and any reason text is dropped; a
					// Close with 0 or 1 payload bytes gets an empty Close back.
					sendClose(Arrays.copyOf(data, (len >= 2) ? 2 : 0));
					break;
				}
				default: {
					inMessage = !fin;
					messageLength += (int) len;
					limit = (int) len;
					if (len > 0) {
						// Kept across fragments, so an empty final fragment still checks the
						// message's real last byte.
						lastByte = data[limit - 1];
					}
					if (fin) {
						// An empty message gets no LF. "abc" becomes "abc\n", while "abc\r" and
						// "abc\n" are left as they are.
						if ((messageLength > 0) && (lastByte != '\r') && (lastByte != '\n')) {
							data[limit++] = '\n';
						}
						messageLength = 0;
					}
					payload = data;
					pos = 0;
					// A zero-length frame brings nothing to read, so the loop reads the next
					// frame.
					if (limit > 0) {
						return true;
					}
				}
				}
			}
			return false;
		}
	}

	/**
	 * Each write sends one complete frame at once, so nothing waits for a flush that read-only
	 * clients never make.
	 */
	private final class FrameOutputStream extends OutputStream {

		@Override
		public void write(final int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			Objects.checkFromIndexSize(off, len, b.length);
			if (len > 0) {
				// Text or binary is decided per write, so a multibyte character split across two
				// writes sends both pieces as binary.
				sendFrame(isUTF8(b, off, len) ? opText : opBinary, b, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			// Frames are already written whole, so this only passes the flush on to the socket.
			rawout.flush();
		}

		@Override
		public void close() throws IOException {
			WebSocket.this.close();
		}
	}

	@Override
	public InputStream getInputStream() {
		return frameIn;
	}

	@Override
	public OutputStream getOutputStream() {
		return frameOut;
	}

	@Override
	public void setSoTimeout(final int timeout) throws SocketException {
		sock.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(final boolean on) throws SocketException {
		sock.setTcpNoDelay(on);
	}

	@Override
	public int getSoLinger() throws SocketException {
		return sock.getSoLinger();
	}

	@Override
	public void setSoLinger(final boolean on, final int linger) throws SocketException {
		sock.setSoLinger(on, linger);
	}

	@Override
	public boolean isConnected() {
		return sock.isConnected();
	}

	@Override
	public boolean isClosed() {
		return sock.isClosed();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return sock.getRemoteSocketAddress();
	}

	@Override
	public InetAddress getInetAddress() {
		return sock.getInetAddress();
	}

	@Override
	public int getPort() {
		return sock.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return sock.getLocalAddress();
	}

	/**
	 * Sends Close (1000, normal closure) before half-closing the connection.
	 */
	@Override
	public void shutdownOutput() throws IOException {
		// Further data writes throw once the Close is sent.
		sendClose(closeCode(1000));
		sock.shutdownOutput();
	}

	/**
	 * Sends Close (1000) unless one was sent already, then closes the connection.
	 */
	@Override
	public void close() throws IOException {
		// Skips the Close on an already closed socket; sendClose itself sends only once.
		if (!sock.isClosed()) {
			sendClose(closeCode(1000));
		}
		sock.close();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '(' + sock + ')';
	}
}
