package net.ralmelor.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Objects;

/**
 * This is a most simple LineReader class, that extends Reader. It is limited by
 * the underlying reader used to initialize it. However the primary underlying
 * InputStream should be a {@code LineInputStream}.
 */
public final class LineReader extends Reader {

	private final LineInputStream pbis;

	public LineReader(final LineInputStream is) {
		this.pbis = is;
	}

	/**
	 * Raw reading of line. Once a CR or LF is detected - the data is returned.
	 * Length can be obtained later.
	 * 
	 * @return null upon EOF with no bytes read, otherwise data, but okay to receive
	 *         empty String
	 * @throws IOException from underlying InputStream.
	 */
	public String readLine() throws IOException {
		// Oversized lines are always drained, yielding "" while getReadLineLength reports their
		// full length.
		final byte[] retbytes = this.pbis.readLine(true);
		// null means end of stream; "" is an empty or overflowing line.
		if (retbytes == null) {
			return null;
		} else if (retbytes.length == 0) {
			return "";
		}
		return MiscTools.getASCII(retbytes);
	}

	public int getReadLineLength() {
		return this.pbis.getBytesReadLine();
	}

	/**
	 *
	 * Provide low issues asci/char translation for underlying readers...
	 * 
	 * @param cbuf Provided buffer for bytes
	 * @param off  offset into buffer
	 * @param len  maximum number of characters to read
	 * @throws IOException from underlying InputStream
	 */
	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		Objects.requireNonNull(cbuf);
		if (off < 0 || len < 0 || off + len > cbuf.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		// Each byte becomes one char, so at most len bytes are read; the count or -1 is returned
		// unchanged.
		final byte[] inbytes = new byte[len];
		final int retval = this.pbis.read(inbytes);
		if (retval <= 0) {
			return retval;
		}
		MiscTools.getASCIIChars(inbytes, 0, cbuf, off, retval);
		return retval;
	}

	@Override
	public void close() throws IOException {
		this.pbis.close();
	}
}
