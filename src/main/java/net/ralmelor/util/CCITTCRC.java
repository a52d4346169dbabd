/*
 * Computes a 16-bit CRC bit by bit, least significant bit first. The register starts at all ones
 * and the result is returned complemented.
 */
package net.ralmelor.util;

import java.util.zip.Checksum;

/**
 * a handcrafted class that mimics functionality of java.util.zip.CRC32 when the
 * CCITT polynomial is used.
 */
public final class CCITTCRC implements Checksum {
	private int crc = 65535;

	@Override
	public void update(final int b) {
		int ch = b & 255;
		for (int i = 0; i < 8; i++) {
			boolean xorflag = ((crc ^ ch) & 1) == 1;
			crc >>>= 1;
			if (xorflag) {
				// When the low bit of the register and the data bit differ, the shifted register
				// is XORed with the polynomial constant.
				crc ^= 33800;
			}
			ch >>>= 1;
		}
	}

	@Override
	public void update(final byte[] b, final int off, final int len) {
		int offlen = off + len;
		// A zero length is rejected along with bad offsets.
		if ((len < 1) || (off < 0) || (b.length < offlen)) {
			throw new ArrayIndexOutOfBoundsException("offset " + off + " or length " + len + " invalid");
		}
		for (int i = off; i < offlen; i++) {
			int ch = b[i] & 255;
			for (int j = 0; j < 8; j++) {
				boolean xorflag = ((crc ^ ch) & 1) == 1;
				crc >>>= 1;
				if (xorflag) {
					crc ^= 33800;
				}
				ch >>>= 1;
			}
		}
	}

	@Override
	public long getValue() {
		// Complements the register, so a fresh or reset checksum reports 0.
		return (crc ^ 65535);
	}

	@Override
	public void reset() {
		crc = 65535;
	}
}
