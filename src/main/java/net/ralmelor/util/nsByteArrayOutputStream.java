package net.ralmelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * A {@link ByteArrayOutputStream} without synchronization, for use by a single thread at a time.
 */
public final class nsByteArrayOutputStream extends ByteArrayOutputStream {
    public nsByteArrayOutputStream(final int size) { super(size); }

    private void ensureCapacity(final int minCapacity) {
        // A negative minimum means count+len overflowed int.
        if(minCapacity<0) throw new OutOfMemoryError("Buffer size overflow");
        if(minCapacity>buf.length) {
            // Doubling gives amortized constant-time writes. With a starting size of 0 the doubled
            // capacity stays 0, and the next line grows it to the size needed.
            int newCapacity=buf.length<<1;
            // When doubling falls short or overflows to negative, exactly the required size is
            // used. For example, 16 bytes needing 40 grows to 40.
            if(newCapacity<minCapacity) newCapacity=minCapacity;
            else if(newCapacity<0) newCapacity=Integer.MAX_VALUE-8;
            buf=Arrays.copyOf(buf, newCapacity);
        }
    }

    @Override
    public void write(final int b) {
        ensureCapacity(count+1);
        buf[count++]=(byte)b;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        // Bounds are checked before growing, so a bad offset or length leaves the buffer as it
        // was.
        Objects.checkFromIndexSize(off, len, b.length);
        ensureCapacity(count+len);
        System.arraycopy(b, off, buf, count, len);
        count+=len;
    }

    @Override
    public void writeBytes(final byte[] b) { write(b, 0, b.length); }

    /** Writes the whole content with one {@code out.write(byte[],int,int)} call. */
    @Override
    public void writeTo(final OutputStream out) throws IOException { out.write(buf, 0, count); }

    @Override
    public void reset() { count=0; }

    @Override
    public byte[] toByteArray() { return Arrays.copyOf(buf, count); }

    @Override
    public int size() { return count; }

    /** @return a buffer over the content, sharing this stream's array (no copy): valid until the next write or reset */
    public ByteBuffer toByteBuffer() { return ByteBuffer.wrap(buf, 0, count); }
}
