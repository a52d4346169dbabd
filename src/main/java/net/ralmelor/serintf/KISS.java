/*
 * Builds, frames and parses KISS packets, which hold a type byte carrying port and command, a
 * payload, and FEND delimiters with FESC escaping. A KISS value holds port, command and payload.
 * createKISSCommand makes one; createRawKISS escapes it, and frameRawPacket also adds a FEND at
 * each end. parsePacket reads an unescaped buffer, parseRawPacket unescapes a buffer, and
 * receivePacket reads a stream, keeping only Data frames and skipping others with
 * ClearBytestoNextFEND. The SpecialBytes and Commands enums supply the byte values and type-byte
 * packing that these paths share.
 */
package net.ralmelor.serintf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import net.ralmelor.util.nsByteArrayOutputStream;

public final class KISS {

    /**
     * Special Kiss bytes
     */
    public enum SpecialBytes {
        FEND(0xc0), FESC(0xdb), TFEND(0xdc), TFESC(0xdd);

        public final int value;

        /**
         * Maps the byte after an FESC: TFEND gives FEND (0xc0) and TFESC gives FESC (0xdb). Any
         * other value, including -1 from a stream end, gives 0, which callers treat as a bad
         * escape.
         */
        public static int unescapeFESC(int nextbyte) {
            final SpecialBytes sb = isSpecial(nextbyte);
            if (sb == null) {
                return 0;
            }
            switch (sb) {
                case TFEND:
                    return FEND.value;
                case TFESC:
                    return FESC.value;
                default:
                    return 0;
            }
        }

        SpecialBytes(int value) {
            this.value = value;
        }

        /**
         * A null result means an ordinary byte; callers compare the result with a constant rather
         * than switching on it.
         */
        public static SpecialBytes isSpecial(final int testbyte) {
            switch (testbyte) {
                case 0xc0:
                    return SpecialBytes.FEND;
                case 0xdb:
                    return SpecialBytes.FESC;
                case 0xdc:
                    return SpecialBytes.TFEND;
                case 0xdd:
                    return SpecialBytes.TFESC;
                default:
                    return null;
            }
        }

        public static SpecialBytes isSpecial(final byte testbyte) {
            // The mask turns a signed byte such as (byte) 0xc0, which is -64, back into 192 so it
            // matches the int cases.
            return isSpecial(testbyte & 0xff);
        }

        /**
         * Each FEND becomes FESC TFEND and each FESC becomes FESC TFESC, while a lone TFEND or
         * TFESC passes through unchanged. outdata must hold up to twice the input length, or put
         * throws BufferOverflowException.
         */
        public static void escapeFESCFEND(final byte[] outbytes, final ByteBuffer outdata) {
            for (final byte outbyte : outbytes) {
                final SpecialBytes sb = isSpecial(outbyte);
                if (sb == null) {
                    outdata.put(outbyte);
                } else {
                    switch (sb) {
                        case FEND:
                            outdata.put((byte) FESC.value);
                            outdata.put((byte) TFEND.value);
                            break;
                        case FESC:
                            outdata.put((byte) FESC.value);
                            outdata.put((byte) TFESC.value);
                            break;
                        default:
                            outdata.put(outbyte);
                            break;
                    }
                }
            }
        }
    }

    /**
     * KISS commands, FEND omitted.
     */
    public static enum Commands {

        Data, TXDelay, Persistance, SlotTime, TXTail, FullDuplex, SetHardware,
        Custom7, Custom8, Custom9, Customa, Customb, Customc, Customd,
        Custome, Return;

        /**
         * The type byte holds the port in the high nibble and the command ordinal in the low
         * nibble. For example, port 2 with TXDelay, ordinal 1, gives 0x21. Return always uses
         * 0xff. Empty data yields the type byte alone.
         */
        public byte[] createKISS(final int port, byte... data) {
            final byte[] kisspack = new byte[data.length + 1];
            if (this.equals(Commands.Return)) {
                kisspack[0] = (byte) 0xff;
            } else {
                kisspack[0] = (byte) ((port << 4) | this.ordinal());
            }
            System.arraycopy(data, 0, kisspack, 1, data.length);
            return kisspack;
        }

        public static class PortCommand {

            public final Commands command;
            public final int port;

            private PortCommand(final byte cmd) {
                // Commands has sixteen values, so every low nibble maps to one, and nibble 0xf is
                // Return.
                command = Commands.values()[0xf & cmd];
                // Any type byte with low nibble 0xf is Return with port -1, whatever its high
                // nibble, so 0x3f and 0xff both decode that way; 0x21 gives TXDelay on port 2.
                if (command == Commands.Return) {
                    port = -1;
                } else {
                    port = (cmd >>> 4) & 0xf;
                }
            }
        }

        public static PortCommand parseCommand(final byte cmd) {
            return new PortCommand(cmd);
        }
    }
    /**
     * The range covers TXDelay, Persistance, SlotTime, TXTail and FullDuplex, the commands that
     * take a single parameter byte.
     */
    private static final EnumSet<Commands> intcmds = EnumSet.range(Commands.TXDelay, Commands.FullDuplex);
    public final int port;
    public final Commands cmd;
    public final byte[] data;

    /**
     * The parameter is cast to a byte, keeping only its low 8 bits, so 300 becomes 44; a command
     * outside intcmds throws IllegalArgumentException.
     */
    public static KISS createKISSCommand(final int port, final Commands cmd, final int parameter) {
        if (!intcmds.contains(cmd)) {
            throw new IllegalArgumentException("Invalid KISS command");
        }
        return new KISS(port, cmd, (byte) parameter);
    }

    /**
     * Creates a KISS packet for the given port and command without modifying
     * the data.
     *
     * @param port Port for packet
     * @param cmd The KISS command
     * @param data The packet, not including flags
     * @return The KISS packet
     */
    public static KISS createKISSCommand(final int port, final Commands cmd, final byte... data) {
        // The array is stored by reference, so later changes to the caller's array change this
        // packet.
        return new KISS(port, cmd, data);
    }

    /**
     * Twice the packet length plus two covers the case where every byte is escaped, plus the two
     * FENDs. For example, Data on port 0 with payload {0xc0} encodes as C0 00 DB DC C0.
     */
    public byte[] frameRawPacket() {
        final byte[] packet = cmd.createKISS(port, data);
        final ByteBuffer outdata = ByteBuffer.allocate(packet.length * 2 + 2);
        outdata.put((byte) SpecialBytes.FEND.value);
        SpecialBytes.escapeFESCFEND(packet, outdata);
        outdata.put((byte) SpecialBytes.FEND.value);
        outdata.flip();
        final byte[] outbytes = new byte[outdata.remaining()];
        outdata.get(outbytes);
        return outbytes;
    }

    /**
     * No FENDs are added, but the type byte is escaped too: Data on port 12 packs to 0xc0, which
     * comes out as DB DC. If escaping changed nothing, the lengths match and a copy of the packed
     * bytes is returned.
     */
    public byte[] createRawKISS() {
        final byte[] packet = cmd.createKISS(port, data);
        final ByteBuffer outdata = ByteBuffer.allocate(packet.length * 2);
        SpecialBytes.escapeFESCFEND(packet, outdata);
        outdata.flip();
        if (outdata.remaining() == packet.length) {
            return packet.clone();
        } else {
            final byte[] outbytes = new byte[outdata.remaining()];
            outdata.get(outbytes);
            return outbytes;
        }
    }

    private KISS(final int port, final Commands cmd, byte... data) {
        this.port = port;
        this.cmd = cmd;
        this.data = data;
    }

    private KISS(final Commands.PortCommand pc, byte... data) {
        this(pc.port, pc.command, data);
    }

    public static KISS parsePacket(final ByteBuffer packet) {
        // The buffer must already be unescaped and start with the type byte; a type byte with no
        // payload returns null, and the whole remainder becomes the payload.
        if ((packet == null) || (packet.remaining() < 2)) {
            return null;
        }
        final Commands.PortCommand porttype = Commands.parseCommand(packet.get());

        final byte[] data = new byte[packet.remaining()];
        packet.get(data);

        return new KISS(porttype, data);
    }

    /**
     * KISS FEND unescape function
     *
     * @param rawPacket A buffer starting with a command byte(which is not
     * checked for validity)
     * @return A parsed data packet; null if there is an error.
     */
    public static KISS parseRawPacket(final ByteBuffer rawPacket) {
        if ((rawPacket == null) || (rawPacket.remaining() < 2)) {
            return null;
        }
        int cmdbyte = 0xff & rawPacket.get();
        // Leading FENDs, from a frame start or an empty frame, are skipped; a buffer holding only
        // FENDs ends here with nothing remaining and returns null below.
        while ((cmdbyte == SpecialBytes.FEND.value) && rawPacket.hasRemaining()) {
            cmdbyte = 0xff & rawPacket.get();
        }
        if (!rawPacket.hasRemaining()) {
            return null;
        }
        // An escaped type byte is decoded before parsing, so FESC TFEND yields 0xc0, which is Data
        // on port 12.
        if (SpecialBytes.isSpecial(cmdbyte) == SpecialBytes.FESC) {
            cmdbyte = SpecialBytes.unescapeFESC(0xff & rawPacket.get());
            if (cmdbyte == 0) {
                return null;
            }
        }
        if (!rawPacket.hasRemaining()) {
            return null;
        }

        final Commands.PortCommand porttype = Commands.parseCommand((byte) cmdbyte);

        // Unescaping only shrinks the data, so the remaining input length is always enough room.
        final ByteBuffer outdata = ByteBuffer.allocate(rawPacket.remaining());
        int nextbyte = 0xff & rawPacket.get();
        // Reading stops at the first FEND or at the buffer's end. A trailing FEND is consumed, and
        // any later bytes stay in rawPacket. For example, 00 41 DB DC C0 parses to Data on port 0
        // with payload 41 C0.
        while (nextbyte != SpecialBytes.FEND.value) {
            if (SpecialBytes.isSpecial(nextbyte) == SpecialBytes.FESC) {
                // An FESC as the last byte cannot be decoded, so the whole packet is rejected.
                if (!rawPacket.hasRemaining()) {
                    return null;
                }
                nextbyte = SpecialBytes.unescapeFESC(0xff & rawPacket.get());
                if (nextbyte == 0) {
                    return null;
                }
            }
            outdata.put((byte) nextbyte);
            if (!rawPacket.hasRemaining()) {
                break;
            }
            nextbyte = 0xff & rawPacket.get();
        }
        outdata.flip();

        final byte[] outbytes = new byte[outdata.remaining()];
        outdata.get(outbytes);
        return new KISS(porttype, outbytes);
    }

    /**
     * Reads the stream until it finds a FEND;
     *
     * @param is The stream to use
     * @throws java.io.IOException if there is an EOF or an I/O error
     */
    public static void ClearBytestoNextFEND(final InputStream is) throws IOException {
        // Consumes bytes up to and including the next FEND, blocking as read does; a stream end
        // before one throws EOFException.
        int inbyte = is.read();
        while (inbyte != SpecialBytes.FEND.value) {
            if (inbyte < 0) {
                throw new EOFException("Error reading serial port");
            }
            inbyte = is.read();
        }
    }

    /**
     * KISS FEND unescape function
     *
     * @param is The stream to use
     * @return A parsed data packet; null if packet not understood
     * @throws java.io.IOException if there is an EOF or an I/O error
     */
    public static KISS receivePacket(final InputStream is) throws IOException {
        int inchar;

        inchar = is.read();
        // A stream end during this loop yields -1, which leaves the loop and is caught by the
        // check below.
        while (inchar == SpecialBytes.FEND.value) {
            inchar = is.read();
        }
        if (inchar == -1) {
            throw new EOFException("EOF received");
        }

        int cmdbyte = inchar;
        if (cmdbyte == SpecialBytes.FESC.value) {
            // A read of -1 here unescapes to 0 and returns null rather than throwing. FESC TFESC
            // decodes to 0xdb, whose low nibble makes it a non-Data frame that is skipped below.
            cmdbyte = SpecialBytes.unescapeFESC(is.read());
            if (cmdbyte == 0) {
                return null;
            }
        }
        // Only Data frames, whose low nibble is 0, are accepted; other commands are skipped to
        // their closing FEND and return null.
        if ((cmdbyte & 0xf) != 0) {
            ClearBytestoNextFEND(is);
            return null;
        }

        final nsByteArrayOutputStream baos = new nsByteArrayOutputStream(256);

        inchar = is.read();
        while (inchar != SpecialBytes.FEND.value) {
            if (inchar == -1) {
                throw new EOFException("EOF received");
            }
            if (inchar == SpecialBytes.FESC.value) {
                // A bad escape returns null at once without reading to the closing FEND, so the
                // rest of that frame stays in the stream for the next call.
                inchar = SpecialBytes.unescapeFESC(is.read());
                if (inchar == 0) {
                    return null;
                }
            }
            baos.write(inchar);
            inchar = is.read();
        }

        // The port comes from the type byte's high nibble, and the result is always a Data packet.
        return new KISS(((cmdbyte >>> 4) & 0xf), Commands.Data, baos.toByteArray());
    }
}
