/*
 * Wraps a third-party APRS packet carried inside another packet's information field after a '}'
 * marker. Parsing reads the TNC header from the data field starting at offset 1, then parses that
 * inner packet. The inner packet may itself hold another third-party payload, which forms a chain.
 * Telemetry, position, weather and object queries are forwarded to the inner packet, and
 * serialization writes '}' followed by the inner packet's TNC2 text.
 */
package net.ralmelor.aprs;

import java.util.stream.Stream;

import net.ralmelor.util.MiscTools;

public class ThirdPartyInfo implements PacketInfo {
	private final APRSPacket thirdparty;

	ThirdPartyInfo(final APRSPacket thirdparty) {
		this.thirdparty = thirdparty;
	}

	static ThirdPartyInfo parse3rdParty(final APRSPacket container) {
		final APRSPacket tp = APRSPacket.parseTNCHeader(container.dataField, 1);
		if (tp != null) {
			tp.parseAPRS();
			return new ThirdPartyInfo(tp);
		} else {
			return null;
		}
	}

	/**
	 * Recurses down the nesting chain, so the outermost inner packet comes first and the deepest
	 * comes last.
	 */
	public Stream<APRSPacket> getAll3rdParty() {
		if (thirdparty.packetinfo instanceof ThirdPartyInfo) {
			return Stream.concat(Stream.of(thirdparty), ((ThirdPartyInfo) thirdparty.packetinfo).getAll3rdParty());
		} else {
			return Stream.of(thirdparty);
		}
	}

	public APRSPacket getDeepest3rdParty() {
		if (thirdparty.packetinfo instanceof ThirdPartyInfo) {
			return ((ThirdPartyInfo) thirdparty.packetinfo).getDeepest3rdParty();
		} else {
			return thirdparty;
		}
	}

	@Override
	public byte[] createIField() {
		final byte[] tnc2bytes = thirdparty.getTNC2Bytes();
		final byte[] retif = new byte[tnc2bytes.length + 1];
		// The leading '}' marks the field as third-party, which matches the offset 1 skipped when
		// parsing.
		retif[0] = (byte) '}';
		System.arraycopy(tnc2bytes, 0, retif, 1, tnc2bytes.length);
		return retif;
	}

	@Override
	public boolean isTelemetry() {
		return thirdparty.isTelemetry();
	}

	@Override
	public PositInfo getPositInfo() {
		if (thirdparty.packetinfo != null) {
			return thirdparty.packetinfo.getPositInfo();
		} else {
			return null;
		}
	}

	@Override
	public WeatherInfo getWeatherInfo() {
		if (thirdparty.packetinfo != null) {
			return thirdparty.packetinfo.getWeatherInfo();
		}
		return null;
	}

	@Override
	public ObjectItemInfo getObjectItemInfo() {
		if (thirdparty.packetinfo != null) {
			return thirdparty.packetinfo.getObjectItemInfo();
		} else {
			return null;
		}
	}

	@Override
	public String toFullIFieldString() {
		return '}' + toIFieldString();
	}

	@Override
	public String toIFieldString() {
		return MiscTools.getUTF8(thirdparty.getTNC2Bytes());
	}
}
