package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * A Very Simple InputStream that extends <b>PushbackInputStream</b>, that
 * reads characters (bytes) until a carriage return
 * <code>CR(x'0d') or Line Feed LF(x'0a')</code> character is received. A
 * <code>LF</code> directly following a <code>CR</code> is skipped.
 */
public final class LineInputStream extends PushbackInputStream {

	private final byte[] linebuf;
	private boolean cr_received = false;
	private final boolean yieldinput;
	private int bytesReadLine = 0;

	/**
	 * Parameterized Constructor.
	 * 
	 * @param is         Parent InputStream.
	 * @param bufferSize size of the local Buffer.
	 * @param yieldInput yield the thread after each byte read.
	 */
	public LineInputStream(final InputStream is, final int bufferSize, final boolean yieldInput) {
		// A pushback of one byte suffices: only the byte after a CR is ever returned to the
		// stream.
		super(is, 1);
		this.linebuf = new byte[bufferSize];
		this.yieldinput = yieldInput;
	}

	public LineInputStream(final InputStream is, final int bufferSize) {
		this(is, bufferSize, false);
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		// After a CR, a following LF is swallowed and any other byte pushed back; end of stream is
		// reported directly.
		if (this.cr_received) {
			clear();
			final int bytein = in.read();
			switch (bytein) {
			case 10: {// only skip a following <LF>
				break;
			}
			case -1: {
				return -1;
			}
			default: {// not a <LF>, push it back
				unread(bytein);
			}
			}
		}
		return super.read(b, off, len);
	}

	@Override
	public int read() throws IOException {
		if (this.cr_received) {
			clear();
			final int bytein = in.read();
			if (bytein != 10) {// only skip a following <LF>
				return bytein;
			}
		}
		return super.read();
	}

	/**
	 * Returns null at end of stream with nothing read, an empty array for an empty line, and
	 * otherwise the bytes without terminators. CR, LF and CR LF each end one line.
	 */
	public byte[] readLine(final boolean drainBufOverflow) throws IOException {
		bytesReadLine = 0;
		while (bytesReadLine < this.linebuf.length) {
			final int bytein = read();
			switch (bytein) {
			case -1: {// end of stream
				if (bytesReadLine == 0) {
					return null;
				}
				return Arrays.copyOf(this.linebuf, bytesReadLine);
			}
			case 10: {// normal <LF>
				break;
			}
			case 13: {// "normal" <cr> received case
				this.cr_received = true;
				break;
			}
			default: {
				this.linebuf[bytesReadLine] = (byte) bytein;
				if (yieldinput) {
					Thread.yield();
				}
				bytesReadLine++;
				continue;
			}
			}
			// end of line reached
			return bytesReadLine == 0 ? MiscTools.emptybyteArray : Arrays.copyOf(this.linebuf, bytesReadLine);
		}
		// The buffer filled before a terminator. With draining, the rest of the line is discarded,
		// an empty array is returned, and bytesReadLine holds the full length. Otherwise the rest
		// stays for the next call.
		if (drainBufOverflow) {
			// discard the rest of an oversized line
			int bytein = in.read();
			while (true) {
				switch (bytein) {
				case -1: {
					return MiscTools.emptybyteArray;
				}
				case 10: {
					break;
				}
				case 13: {
					this.cr_received = true;
					break;
				}
				default: {
					bytesReadLine++;
					if (yieldinput) {
						Thread.yield();
					}
					bytein = in.read();
					continue;
				}
				}
				return MiscTools.emptybyteArray;
			}
		} else {
			return this.linebuf.clone();
		}
	}

	public int getBytesReadLine() {
		return this.bytesReadLine;
	}

	public int getBufferSize() {
		return this.linebuf.length;
	}

	public void clear() {
		this.cr_received = false;
		// Drops any pushed-back byte as well as the pending CR flag.
		this.pos = this.buf.length;
	}

	/**
	 * drain the source inputstream of a lf following a cr, if input is available.
	 * Reads one extra character and pushes it back if it is not a lf.
	 * 
	 * @throws IOException from underlying InputStream
	 */
	public void drainNewLine() throws IOException {
		// Checks available first so this never blocks waiting for the byte after a CR.
		if (this.cr_received && in.available() > 0) {
			clear();
			final int inbyte = in.read();
			switch (inbyte) {
			// Falls through, so end of stream is never pushed back.
			case -1: {// nothing to do
			}
			case 10: {
				// <CR><LF> sequence, so accept this as if <CR> only
				break;
			}
			default: {
				unread(inbyte);
			}
			}
		}
	}
	// end of public class LineInputStream
}
