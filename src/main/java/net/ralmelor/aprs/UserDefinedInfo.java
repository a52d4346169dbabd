/*
 * Holds an APRS user-defined field: '{', a one-character user ID, a one-character packet type,
 * then optional free data. Parsing takes characters 1 and 2 as the ID and type and the rest as
 * data, and createIField rebuilds the same layout as bytes.
 */
package net.ralmelor.aprs;

import net.ralmelor.util.MiscTools;

public final class UserDefinedInfo implements PacketInfo {

	public final char UserID;
	public final char PacketType;
	public String data = null;

	public UserDefinedInfo(final char UserID, final char PacketType) {
		this.UserID = UserID;
		this.PacketType = PacketType;
	}

	@Override
	public String toString() {
		return toIFieldString();
	}

	@Override
	public byte[] createIField() {
		final byte[] retbyte;
		if (data == null) {
			retbyte = new byte[3];
		} else {
			final byte[] tdata = MiscTools.getUTF8Bytes(data);
			retbyte = new byte[3 + tdata.length];
			System.arraycopy(tdata, 0, retbyte, 3, tdata.length);
		}
		retbyte[0] = (byte) '{';
		// The casts keep only the low 8 bits of each char.
		retbyte[1] = (byte) UserID;
		retbyte[2] = (byte) PacketType;
		return retbyte;
	}

	@Override
	public String toFullIFieldString() {
		return MiscTools.getUTF8(createIField());
	}

	static UserDefinedInfo parseUserDefined(final APRSPacket packet) {
		if ((packet.IFieldStr == null) || (packet.IFieldStr.length() < 3)) {
			return null;
		}
		final UserDefinedInfo retinfo = new UserDefinedInfo(packet.IFieldStr.charAt(1),
				packet.IFieldStr.charAt(2));
		// A field of exactly three characters leaves data null, so createIField emits only the 3
		// header bytes.
		if (packet.IFieldStr.length() > 3) {
			retinfo.data = packet.IFieldStr.substring(3);
		}
		return retinfo;
	}

}
