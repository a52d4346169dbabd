/*
 * Parses and rebuilds APRS telemetry information fields of the form
 * T#seq,a1..a5,bbbbbbbb[comment]. The packet-level parser checks length and the '#' position
 * before the string parser matches the whole field against telpattern. The string parser passes
 * the captured groups to the validating constructor and turns any rejection into null. The
 * sequence, five analog values, eight digital bits and comment are fixed once built, and
 * toFullIFieldString joins them back into field text.
 */
package net.ralmelor.aprs;

import java.util.BitSet;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;

public final class TelemetryInfo implements PacketInfo {

	/**
	 * Analog groups accept 000-299, so a value such as 260 passes here and is then rejected by the
	 * constructor's 0-255 check. Group 1 keeps its trailing comma, which the constructor requires
	 * for numeric sequences.
	 */
	private static final Pattern telpattern = Pattern
			.compile("^T#([0-9]{3},|MIC,?)([0-2][0-9][0-9]),([0-2][0-9][0-9]),([0-2][0-9][0-9]),([0-2][0-9][0-9]),([0-2][0-9][0-9]),([0-1]{8})(.+)?$");

	@Override
	public String toString() {
		return toIFieldString();
	}

	public final String seqnum;
	public final Short[] analog = new Short[5];
	public final BitSet digital;
	public final String comment;

	@Override
	public String toFullIFieldString() {
		StringJoiner sb = new StringJoiner(",", "T#", (comment == null) ? "" : comment);
		sb.add(seqnum);
		for (Short analogvalue : analog) {
			if (analogvalue == null) {
				sb.add("000");
			} else {
				sb.add(MiscTools.formatInteger(3, analogvalue & 0xff));
			}
		}
		// An empty BitSet gives a zero-length toByteArray, so indexing [0] would throw. For a set
		// bit, "10000000" parsed by the constructor is bit 7 and prints back as 10000000.
		if (digital.isEmpty()) {
			sb.add("00000000");
		} else {
			// zero-padded 8-bit binary string of the digital bits
			sb.add(String.format("%8s", Integer.toBinaryString(digital.toByteArray()[0] & 0xff)).replace(' ', '0'));
		}
		return sb.toString();
	}

	protected TelemetryInfo() {
		this.seqnum = null;
		this.comment = null;
		this.digital = new BitSet(8);
	}

	static TelemetryInfo parseTelemetry(final APRSPacket packet) {
		// 33 is the shortest field the pattern accepts: "T#MIC" with no comma, five "nnn," groups
		// and eight bits.
		if ((packet.IFieldStr == null) || (packet.IFieldStr.length() < 33)) {
			return null;
		}
		if (packet.IFieldStr.charAt(1) != '#') {
			return null;
		} else {
			return parseTelemetry(packet.IFieldStr);
		}
	}
	
	public static TelemetryInfo parseTelemetry(final String IFieldStr) {
		final Matcher telmatcher = MiscTools.getMatcher(telpattern, IFieldStr);
		if (telmatcher.matches()) {
			try {
				return new TelemetryInfo(telmatcher.group(1), // seq
						telmatcher.group(7), // digital
						telmatcher.group(8), // comment
						telmatcher.group(2), telmatcher.group(3), telmatcher.group(4), telmatcher.group(5),
						telmatcher.group(6)); // analogs
			} catch (Exception e) {
				// Constructor failures, such as an out-of-range analog or a bad sequence, become
				// null instead of propagating.
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean isTelemetry() {
		return true;
	}

	public TelemetryInfo(final String seqnum, final String digstr, final String comment,
			final String... analogstr) {
		if (seqnum.startsWith("MIC")) {
			this.seqnum = "MIC";
		} else {
			if ((seqnum.trim().length() != 4) || !seqnum.trim().endsWith(",")) {
				throw new IllegalArgumentException("Sequence Number invalid." );
			}
			this.seqnum = MiscTools.formatInteger(3, Integer.parseUnsignedInt(seqnum.trim().substring(0, 3)));
		}
		if (analogstr.length != 5) {
			throw new IllegalArgumentException("Incorrect number of analog values.");
		}
		for (int i = 0; i < 5; ++i) {
			this.analog[i] = Short.valueOf(analogstr[i]);
			if (this.analog[i] > 255 || this.analog[i] < 0) {
				this.analog[i] = null;
				throw new IllegalArgumentException("Analog A" + (i + 1) + " value invalid." );
			}
		}
		if (digstr.length() != 8) {
			throw new IllegalArgumentException("Digital value invalid.");
		}
		this.digital = BitSet.valueOf(new byte[] {(byte) Integer.parseInt(digstr, 2)});
		this.comment = comment;
	}
}
