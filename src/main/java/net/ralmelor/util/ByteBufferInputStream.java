package net.ralmelor.util;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * An {@link InputStream} over a {@link ByteBuffer} or byte array. Reads never block and return -1
 * at the end of the readable bytes. The buffer's own position and limit are never changed, so a
 * receive buffer can be reused: after a datagram is received into it, {@link #resetPointers(int)}
 * makes its bytes readable from the start.
 */
public final class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buffer;
    private int pos;
    private int limit;

    /** The readable bytes are those between the buffer's current position and limit. */
    public ByteBufferInputStream(final ByteBuffer buffer) {
        // Position and limit are read before duplicate().clear(), which resets the view's own
        // position and limit; reading them afterwards would give 0 and the capacity.
        pos=buffer.position();
        limit=buffer.limit();
        // a view of the same bytes, so the caller's limit does not bound the absolute reads
        this.buffer=buffer.duplicate().clear();
    }

    /** The whole array is readable. */
    public ByteBufferInputStream(final byte[] bytes) { this(ByteBuffer.wrap(bytes)); }

    /** Makes bytes 0 to {@code length} (exclusive) of the buffer readable again, from byte 0. */
    public void resetPointers(final int length) {
        pos=0;
        // The length is clamped to 0..capacity, so a negative length gives an empty stream and an
        // oversized one stops at the end of the buffer.
        limit=Math.max(0, Math.min(length, buffer.capacity()));
    }

    @Override
    public int read() {
        // Masking keeps bytes 0x80..0xFF as 128..255, so they can never be mistaken for the -1 end
        // marker.
        return (pos<limit)?(buffer.get(pos++)&0xFF):-1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if(len==0) return 0;
        if(pos>=limit) return -1;
        final int n=Math.min(len, limit-pos);
        // The absolute get leaves the view's position alone; pos is the only read pointer.
        buffer.get(pos, b, off, n);
        pos+=n;
        return n;
    }

    @Override
    public int available() { return limit-pos; }
}
