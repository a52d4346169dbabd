package net.ralmelor.aprs;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.ralmelor.util.MiscTools;

/** Class to process an APRS Message packet */
@SuppressWarnings("AbbreviationAsWordInName")
public final class MessageInfo implements PacketInfo {
	
	/** Addressee of this message */
	public CallsignSSID Addressee;
	/** Entire sSIdentifier portion of message (may include reply-acknowledge field), if from received packet */
	public String MessageID = null;
	/** Identifier portion of message, if from received packet */
	public String MessageNumber = null;
	/** Reply-ack portion of message, if from received packet */
	public String AckNumber = null;
	/** message text if no extended info available */
	public String msgText = null;
	
	/** If non-null, then is the extended Information object for this message */
	public extraInfo msginfo = new basicMsgInfo();
	
	@Override
    public String toString() { return toIFieldString(); }
	@Override
    public String toFullIFieldString() { return ':' + msginfo.toString(); }
	
    /* Manipulate alpha numeric Message Number/Reply Ack fields */
    /** Convert a small numeric value to printable base 36 single digit
     * @param val number to convert (0 to 35)
     * @return base 36 character representing number */
	public static char getAlphaNumChar(final int val) {
		// Gives digits for 0-9, 'A'-'Z' for 10-35 and lowercase from 36 on: 23 gives 'N' and 45
		// gives 'j'. Values up to 59 stay within 'a'-'x'.
		if (val < 10) return (char) (val+'0');
		if (val < 36) return (char) (val+'A'-10);
		return (char) (val+'a'-36);
	}

    /*
     * Parse a directed message
    */
	/** FMT: Find length of message Number/AckNumber and get array of those two values */
	private static final Pattern msgnumpat = Pattern.compile("\\{((\\p{Alnum}{2})\\}(\\p{Alnum}{2})?|\\p{Alnum}{1,5})\\s*$");

	/** FMT: Pattern to split up a radiogram message text at backslashes */
	private static final Pattern backslashpat = Pattern.compile("\\\\");

	/** FMT: parse the message portion of an packet info field
	 * @param OrgCall packet originator call/SSID
	 * @param inMsgText portion of packet info field after colon and Addressee and colon */
	public void parseMessage(final CallsignSSID OrgCall, final String inMsgText) {
		
		// store raw packet portion in objects msgText field
		// if there is no extended info, this object is the message
		msgText = inMsgText;
		
		// if this is a telemetry definition message addressed to its originator
		if (msgText.length() > 5 && OrgCall.equals(Addressee))
			switch (msgText.substring(0, 5)) {
				// Each parser sets msginfo only on success. On failure the switch ends and the
				// text is handled as an ordinary message below.
				case "BITS." -> {
					new telBITSInfo().parse();
					if (msginfo instanceof telBITSInfo)
						return;
				}
				case "EQNS." -> {
					new telEQNSInfo().parse();
					if (msginfo instanceof telEQNSInfo)
						return;
				}
				case "UNIT." -> {
					new telUNITInfo().parse();
					if (msginfo instanceof telUNITInfo)
						return;
				}
				case "PARM." -> {
					new telPARMInfo().parse();
					if (msginfo instanceof telPARMInfo)
						return;
				}
			}
		if (msgText.length() >= 2) {
			// On success the ack/rej parser sets MessageID and MessageNumber itself, so the '{'
			// identifier search below is skipped.
			if (msgText.startsWith("ack") || msgText.startsWith("rej")) {
				new ackRejInfo().parse();
				if (msginfo instanceof ackRejInfo)
					return;
			}
			Matcher nummatcher = MiscTools.getMatcher(msgnumpat, msgText);
			// Only an identifier at the end of the text matches, with trailing whitespace allowed.
			// The reply-ack form is tried first: "Hi{AB}CD" gives group 1 "AB}CD", group 2 "AB"
			// and group 3 "CD". "Hi{AB" has no '}', so it takes the plain form, with group 1 "AB"
			// and no group 2.
			if (nummatcher.find()) {
				// 2 types of identifiers: plain (1 to 5 alphanumerics) or reply-ack
				// (2 alphanumerics, '}', optional 2 alphanumerics)
				MessageID = nummatcher.group(1);
				if (nummatcher.start(2) < 0) {
					// if no match group 2, then match group 1 is the whole message identifier
					MessageNumber = MessageID;
				} else {
					MessageNumber = nummatcher.group(2);
					AckNumber = nummatcher.group(3);
					// An empty AckNumber marks the reply-ack form without an ack; null marks the
					// plain form.
					if (AckNumber == null)
						AckNumber = "";
				}
				// reset message text
				msgText = msgText.substring(0, nummatcher.start());
			}
		}
		
		// if a NWS alert message
		if (MessageID != null && OrgCall.callsign.length() >= 6 && Addressee.callsign.equals("NWS") && !Addressee.SSID.SSIDstr.isEmpty()) {
			// The originator call splits into CWA and product code: "BOXFFA" gives CWA "BOX" and
			// ProductCode "FFA".
			NWSInfo tinfo = new NWSInfo();
			// The character after "NWS" in the addressee is '_' or '-'; '_' marks the compressed
			// form.
			tinfo.isCompressed = Addressee.callSSID.charAt(3) == '_';
			tinfo.CWA = OrgCall.callsign.substring(0, 3);
			tinfo.ProductCode = OrgCall.callsign.substring(3);
			tinfo.parse();
			// Returns even if the NWS parse failed; msginfo then stays a basic message.
			return;
		}
		
		// if part of a BLN message group (BLN, BLNA, BLNB, BLNC...)
		if (Addressee.callSSID.startsWith("BLN")) {
			new BLNInfo().parse();
			if (msginfo instanceof BLNInfo)
				return;
		}
		
		// if message text too short to contain command/object, then just return a basic message
		if (msgText.length() < 3) {
			//noinspection UnnecessaryReturnStatement
			return;
		} else {
		
			// if doesn't match any of the special formats, then check if special message Text
			switch (msgText.charAt(0)) {
				// if item report in message
				case ')' -> new ItemInfo().parse();
				
				case '?' -> {
					// if an APRS/PING query
					if (msgText.startsWith("?APRS") || msgText.startsWith("?PING")) {
						new APRSQueryInfo().parse();
						if (msginfo instanceof APRSQueryInfo)
							return;
					}
					// if generic query message
					new queryInfo().parse();
				}
				
				// if Radiogram command
				case 'N' -> {
					// Length is at least 3 here, so charAt(2) is in range. Text without a
					// backslash at that position stays a basic message.
					if (msgText.charAt(2) == '\\')
						new RadiogramInfo().parse();
					//noinspection UnnecessaryReturnStatement
					return;
				}
			}
		}
	}
	
	/** Is this message a telemetry definition message */
	@Override
	public boolean isTelemetry() {
		// PARM and UNIT both extend telDescriptionInfo, so this check covers all four telemetry
		// definitions.
		return (msginfo instanceof telBITSInfo) || (msginfo instanceof telEQNSInfo)
				|| (msginfo instanceof telDescriptionInfo); 
	}
	
	/** If originally a directed message with Sender/Reply-Ack format, make the message acknowledgement
	 * @param replyCall call to send ack/rej to
	 * @param isAck if Ack packet
	 * @return packet object to send back to Addressee, or null if unable to generate proper response */
	public MessageInfo ackRej(final CallsignSSID replyCall, final boolean isAck) {
		// No reply is made to a message without an identifier, or to an ack/rej itself.
		if (MessageID == null || msginfo instanceof ackRejInfo)
			return null;
		MessageInfo ackmsg = new MessageInfo(replyCall);
		// The ack/rej object is created on ackmsg, not on this message, because its constructor
		// writes MessageID and MessageNumber of its enclosing instance.
		ackmsg.msginfo = ackmsg.new ackRejInfo(isAck, MessageID);
		return ackmsg;
	}
	
	private static final Pattern NWSCallSSID= Pattern.compile("^NWS[-_]([0-9A-Z]{1,5})$");
	
	/** Parse a packet and looks for a directed message
     * @param packet the packet to parse
     * @return APRSMessage created if a valid message found, null otherwise */
	static MessageInfo parseMessage(final APRSPacket packet) {
		
        // APRS Message packet specifies: <len of IField> AND <byte 10 = ':'>
        if (packet.IFieldStr == null || packet.IFieldStr.length() < 11 ||
        		packet.IFieldStr.charAt(10) != ':')
            return null;
        
        // The info field is ':', then a 9-character space-padded addressee, then ':' at index 10;
        // trim drops the padding.
        String addressStr = packet.IFieldStr.substring(1, 10).trim();
        CallsignSSID retcall = CallsignSSID.parse(addressStr);
        // An addressee that is not a valid call/SSID is still accepted as NWS-xxx or NWS_xxx, with
        // 1 to 5 uppercase letters or digits after the separator.
        if (!retcall.isValidCallSSID) {
        	Matcher tmatch = MiscTools.getMatcher(NWSCallSSID, addressStr);
        	if (!tmatch.matches()) {
        		return null;
        	}
        	retcall = CallsignSSID.create("NWS", tmatch.group(1), tmatch.group(0));
        }
        
        MessageInfo retmsg = new MessageInfo(retcall);
        // Exactly 11 characters means nothing follows the second colon.
        if (packet.IFieldStr.length() == 11) {
        	// if empty message, then show empty text and return now
        	retmsg.msgText = "";
        } else {
        	retmsg.parseMessage(packet.OrgCall, packet.IFieldStr.substring(11));
        }
        
        return retmsg;
	}
	
	/** Construct new message object to the specified packet
	 * @param Addressee addressee to send new message to */
	public MessageInfo(final CallsignSSID Addressee) {
		this.Addressee = Addressee;
	}
	
    /* New object for parsing extra info based on message text */
	/** default interface for all extra information for packet info field in message */
	public abstract class extraInfo {
		/** get Message text (information field for packet info field in message) */
		public abstract String getMessage();
		/** parse parsing packetText for extended information field, updating msginfo field of enclosing object if successful parsed */
		public abstract void parse();
		
		@Override
		public String toString() {
			// Pads the addressee to 9 characters so the colon keeps its fixed position: "N0CALL"
			// gives "N0CALL   :text".
			return String.format("%-9s:%s", Addressee.callSSID, getMessage());
		}
	}

	/** simple message with no info field */
	public final class basicMsgInfo extends extraInfo {
		
		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder(msgText);
			if (MessageID != null && MessageID.length() > 0) {
				retbuf.append('{').append(MessageID);
			} else if (MessageNumber != null) {
				StringBuilder ts = new StringBuilder(MessageNumber);
				if (AckNumber != null) {
					ts.append('}').append(AckNumber);
				}
				// Stores the rebuilt identifier in MessageID, so later calls and ackRej see it.
				// MessageNumber "AB" with AckNumber "CD" gives "AB}CD"; with AckNumber "" it gives
				// "AB}".
				MessageID = ts.toString();
				retbuf.append('{').append(MessageID);
			}
            return retbuf.toString();
        }
		
		@Override
		public void parse() {
			// nothing to parse for a basic message
		}
	}
	
	/** FMT: Check for reply-ack format */
    private static final Pattern ackrejpat = Pattern.compile("^(ack|rej)((\\p{Alnum}{2})\\}(?:\\p{Alnum}{2})?|\\p{Alnum}{1,5})\\s*$");
	
	/** extended message with Ack/Rej code */
	public final class ackRejInfo extends extraInfo {
		/** if ack packet, else rej packed */
		public boolean isAck = false;

		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder();
			if (isAck)
				retbuf.append("ack");
			else
				retbuf.append("rej");
			return retbuf.append(MessageID).toString();
		}
		
		// FMT: Parser for message Text field
		@Override
		public void parse() {
			Matcher ackmatch = MiscTools.getMatcher(ackrejpat, msgText);
			if (ackmatch.matches()) {
				// Group 3 is the two-character number of the reply-ack form. When it is absent,
				// the whole identifier is the number. "ackAB}CD" gives MessageID "AB}CD" and
				// MessageNumber "AB".
				isAck = "ack".equals(ackmatch.group(1));
				MessageID = ackmatch.group(2);
				if (ackmatch.start(3) < 0)
					MessageNumber = MessageID;
				else
					MessageNumber = ackmatch.group(3);
				
				// update main message object to this info
				msginfo = this;
			}
		}
		
		/** Used when parsing a received message */
		private ackRejInfo() {}
		
		/** To create a new Ack/Rej message to send back to the originator of a message
		 * @param isAck ack or rej message
		 * @param MessageID message acknowledger or rejecter */
		public ackRejInfo(final boolean isAck, final String MessageID) {
			this.isAck = isAck;
			// The field name is qualified because the parameter hides the outer field. The length
			// test below reads the untrimmed parameter.
			MessageInfo.this.MessageID = MessageID.trim();
			// "AB}" or "AB}CD" yields MessageNumber "AB"; any other identifier is its own number.
			if ((MessageID.length() == 3 || MessageID.length() == 5)
					&& MessageID.charAt(2) == '}') {
				MessageNumber = MessageID.substring(0, 2);
			} else {
				MessageNumber = MessageID;
			}
		}
	}
	
	/** APRS Query */
	public final class APRSQueryInfo extends extraInfo {
		/** Query type character ('T' for a PING query) */
		public char query;
		/** for HeardPackets queries, this is specified APRS station to hear */
		public CallsignSSID heard = null;
		
		/** FMT: Parsing for APRS Query string */
		@Override
		public void parse() {
			if (msgText.length() < 6)
				return;
		    // "?PING?" becomes a 'T' query; otherwise the type is the character after "?APRS".
		    if (msgText.startsWith("?PING?")) {
		    	query = 'T'; msginfo = this; return;
		    }
			query = msgText.charAt(5);
			if (query == 'H') {
				if (msgText.length() < 16)
					return;
				// The heard call is the 9-character field after "?APRSH" and one separator:
				// "?APRSH N0CALL   " gives N0CALL. Shorter text leaves the query unparsed.
				heard = CallsignSSID.parse(msgText.substring(7, 16).trim());
			}
			msginfo = this;
		}

		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder("?APRS").append(query);
			if (query == 'H' && heard != null && heard.isValidCallSSID) {
				int curlen = retbuf.append(' ').length();
				// Appends 9 spaces, then cuts to exactly 9 characters after the space, so the call
				// is padded or truncated to the field width.
				retbuf.append(heard).append("         ").setLength(curlen + 9);
			}
			return retbuf.toString();
		}
	}
	
	/** Generic Query */
	public final class queryInfo extends extraInfo {
		/** Other query string */
		public String query;
		public String text = null;
		
		@Override
		public void parse() {
			if (msgText.length() < 2)
				return;
			int ndx = msgText.indexOf(' ');
			// Without an inner space, or with the space last, the whole rest is the query. "?WX
			// N0CALL" gives query "WX" and text "N0CALL"; "?WX" gives query "WX" and null text.
			if (ndx <= 0 || ndx == msgText.length() - 1) {
				query = msgText.substring(1).trim();
				msginfo = this;
				return;
			}
			query = msgText.substring(1, ndx).trim();
			text = msgText.substring(ndx).trim();
			msginfo = this;
			return;
		}
		
		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder("?").append(query);
			if (text != null && text.length() > 0)
				retbuf.append(' ').append(text);
			return retbuf.toString();
		}
	}
	
	//
	// Telemetry definition messages, addressed to the originator:
	//   PARM.name1,name2,...
	//   UNIT.unit1,unit2,...
	//   EQNS.a1,b1,c1,a2,b2,c2,...
	//   BITS.bitsense,title
	//
	
	/** FMT: Parser for telemetry BITS. (8 bit sense values followed by an optional title) */
	public class telBITSInfo extends extraInfo {
		public final BitSet bits = new BitSet(8);
		public String title = null;
		
		@Override
		public String getMessage() {
			// Only one element is ever added, so no delimiter is written and the title follows the
			// bits directly. Parsing keeps the title's leading comma, so "BITS.11110000,Wx" comes
			// back unchanged.
			StringJoiner retbuf = new StringJoiner(",", "BITS.", ((title == null) ? "" : title));
			
			if (bits.isEmpty()) {
				retbuf.add("00000000");
			} else {
				// BitSet.valueOf puts the byte's low bit at index 0, so the string reads from bit
				// 7 down: "10000000" parses to bit 7 alone and prints back as "10000000". The
				// isEmpty check above is needed because an empty BitSet gives a zero-length array.
				retbuf.add(String.format("%8s", Integer.toBinaryString(bits.toByteArray()[0] & 0xff)).replace(' ', '0'));
			}

			return retbuf.toString();
		}
		
		@Override
		public void parse() {
			if (msgText.length() < 13)
				return;
			// Input that is not 8 binary digits throws and leaves msginfo unchanged; 8 binary
			// digits always fit a byte.
			try { bits.or(BitSet.valueOf(new byte[]{ (byte) Integer.parseInt(msgText.substring(5, 13), 2) })); }
				catch (Exception e) { return; }
			if (msgText.length() > 13)
				title = msgText.substring(13, 13 + Math.min(msgText.length()-13, 23));
			msginfo = this;
		}
	}
	
	/** FMT: Parsing for telemetry EQNS (up to 5 equations of 3 coefficients each) */
	public class telEQNSInfo extends extraInfo {
		/**
		 * Five rows of three coefficients. Unused slots stay null, and output stops at the first
		 * null.
		 */
		public final BigDecimal[][] eqns = new BigDecimal[5][3];
		
		@Override
		public String getMessage() {
			StringJoiner retbuf = new StringJoiner(",", "EQNS.", "");
			for (BigDecimal[] coeffs : eqns) {
				if (coeffs[0] == null)
					break;
				for (BigDecimal coeff : coeffs) {
					if (coeff == null)
						break;
					retbuf.add(coeff.toPlainString());
				}
			}

			return retbuf.toString();
		}
		
		@Override
		public void parse() {
			// "EQNS." with nothing after it is accepted as an empty definition.
			if (msgText.length() < 6) {
				msginfo = this;
				//noinspection UnnecessaryReturnStatement
				return;
			}
			int eqnptr = 0; int coefptr = 0;
			for (String coef : MiscTools.commaPattern.split(msgText.substring(5).trim())) {
				// After three coefficients, parsing moves to the next row. Values past the
				// fifteenth are ignored.
				if (coefptr == 3) { coefptr = 0; eqnptr++; }
				if (eqnptr == 5)
					break;
				// A non-numeric value stops the parse without setting msginfo, but coefficients
				// already read stay stored.
				try { eqns[eqnptr][coefptr++] = new BigDecimal(coef); } 
					catch (NumberFormatException e) { return; }
			}
			msginfo = this;
		}
	}
	
	/** FMT: Parser for telemetry description packets (PARM/UNIT) */
	private class telDescriptionInfo extends extraInfo {
		private final String msghdr;
		public final String[] valuelist = new String[13];
		
		/** description telemetry packet with single header command
		 * @param msghdr header used with this command */
		protected telDescriptionInfo(final String msghdr) {
			this.msghdr = msghdr;
		}
		
		@Override
		public String getMessage() {
			if (valuelist[0] == null)
				return msghdr;
			return
				Arrays.stream(valuelist).filter(Objects::nonNull)
					.collect(Collectors.joining(",", msghdr, ""));
		}
		
		@Override
		public void parse() {
			if (!msgText.startsWith(msghdr))
				return;
			// The limit of 13 keeps any further commas inside the last field.
			String [] strtk = MiscTools.commaPattern.split(msgText.substring(msghdr.length()).trim(), 13);
			// The cases have no break, so every slot from the last token down to the first is
			// filled, each cut to its own maximum length.
			switch (strtk.length) {
				case 13:
					valuelist[12] = strtk[12].substring(0, Math.min(2, strtk[12].length()));
				case 12:
					valuelist[11] = strtk[11].substring(0, Math.min(2, strtk[11].length()));
				case 11:
					valuelist[10] = strtk[10].substring(0, Math.min(2, strtk[10].length()));
				case 10:
					valuelist[ 9] = strtk[9].substring(0, Math.min(3, strtk[9].length()));
				case 9:
					valuelist[ 8] = strtk[8].substring(0, Math.min(3, strtk[8].length()));
				case 8:
					valuelist[ 7] = strtk[7].substring(0, Math.min(3, strtk[7].length()));
				case 7:
					valuelist[ 6] = strtk[6].substring(0, Math.min(4, strtk[6].length()));
				case 6:
					valuelist[ 5] = strtk[5].substring(0, Math.min(5, strtk[5].length()));
				case 5:
					valuelist[ 4] = strtk[4].substring(0, Math.min(4, strtk[4].length()));
				case 4:
					valuelist[ 3] = strtk[3].substring(0, Math.min(5, strtk[3].length()));
				case 3:
					valuelist[ 2] = strtk[2].substring(0, Math.min(5, strtk[2].length()));
				case 2:
					valuelist[ 1] = strtk[1].substring(0, Math.min(6, strtk[1].length()));
				case 1:
					// nothing after the header leaves the description empty
					if (strtk.length != 1 || !strtk[0].isEmpty())
						valuelist[ 0] = strtk[0].substring(0, Math.min(6, strtk[0].length()));
					msginfo = this;
					//noinspection UnnecessaryReturnStatement
					return;
				default:
					//noinspection UnnecessaryReturnStatement
					return;
			}
		}
	}
	
	/** FMT: Parser for telemetry PARM packet */
	public final class telPARMInfo extends telDescriptionInfo {
		
		public telPARMInfo() {
			super("PARM.");
		}
	}
	
	/** FMT: Parser for telemetry UNIT packet */
	public final class telUNITInfo extends telDescriptionInfo {
		
		public telUNITInfo() {
			super("UNIT.");
		}
	}
	
	/** Class to process an NWS Weather Alert Message */
	public class NWSInfo extends extraInfo {
		public boolean isCompressed;
		public String ProductCode;
		public String CWA;
		public TemporalAccessor timestamp;
		public String alertText;
		public String zcs;
		public String MessageLine;
		
		// message text format: ddHHmmz,alert type,zone codes
		
		@Override
		public void parse() {
			if (msgText.length() < 17)
				return;
			try {
				// The text is ddHHmm, then characters at index 6 and 7, then the alert type from
				// index 8 to the next comma. "092345z,FLOOD,TXZ001" gives day 9 at 23:45, "FLOOD"
				// and zone codes "TXZ001". A missing comma makes substring throw, and the parse
				// fails.
				timestamp = DHM.parse(msgText.substring(0, 6));
				int ndx = msgText.indexOf(',', 8);
				alertText = msgText.substring(8, ndx);
				if ((ndx+1) == msgText.length())
					zcs = "";
				else
					zcs = msgText.substring(ndx+1);
				// MessageID is always set on this path. Its first three characters are skipped;
				// getMessage rebuilds them from the timestamp.
				MessageLine = MessageID.substring(3);
			} catch (Exception e) { return; }
			msginfo = this;
		}

		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder(DHM.format(this.timestamp)).append("z,");
			retbuf.append(alertText).append(',');
			retbuf.append(zcs).append('{');
			// Day 9, hour 23 and minute 45 encode as "9Nj".
			retbuf.append(getAlphaNumChar(timestamp.get(ChronoField.DAY_OF_MONTH)))
				.append(getAlphaNumChar(timestamp.get(ChronoField.HOUR_OF_DAY)))
				.append(getAlphaNumChar(timestamp.get(ChronoField.MINUTE_OF_HOUR)));
			retbuf.append(MessageLine);
	        return retbuf.toString();
	    }
	}
	
	/** FMT: Parse raw message text an NWS-style timestamp */
	private static DateTimeFormatter DHM = DateTimeFormatter.ofPattern("ddHHmm", Locale.US);
	
	/** Class to process a BLN text Message */
	public class BLNInfo extends extraInfo {
		public char ID;
		public String groupName;
		/** info for BLNX message if package in APRS message packet */
		public extraInfo blnMsgInfo = new basicMsgInfo();
		
		@Override
		public void parse() {
			// addressee is BLN, then a single ID character, then an optional group name
			if (Addressee.callsign.length() < 4)
				return;
			// ID is the character after "BLN", and the group name is the rest of the addressee:
			// "BLN3WX" gives '3' and "WX".
			ID = Addressee.callsign.charAt(3);
			if (Addressee.callSSID.length() > 4)
				groupName = Addressee.callSSID.substring(4);
			else
				groupName = "";
			
			// if query on BLN
			if (msgText.startsWith("?")) {
				if (msgText.startsWith("?APRS") || msgText.startsWith("?PING")) {
					new APRSQueryInfo().parse();
					if (msginfo instanceof APRSQueryInfo) {
						// The inner parser made itself msginfo; it is kept as blnMsgInfo and this
						// object is put back.
						blnMsgInfo = msginfo; msginfo = this;
						return;
					}
				}
				
				// if generic query message on BLN message
				new queryInfo().parse();
				if (msginfo instanceof queryInfo)
					blnMsgInfo = msginfo;
			} else if (msgText.length() >= 3 && msgText.charAt(0) == 'N' && msgText.charAt(2) == '\\') {
				// if Radiogram command on BLN message
				new RadiogramInfo().parse();
				if (msginfo instanceof RadiogramInfo)
					blnMsgInfo = msginfo;
			}
			
			// Once the addressee is long enough, this object always becomes msginfo. blnMsgInfo
			// stays basic when no inner format matched.
			msginfo = this;
		}

		@Override
		public String getMessage() {
	        return msgText;
	    }
	}
	
	/** Class to process a Radiogram Message */
	public class RadiogramInfo extends extraInfo {
		/** single ASCII character message type identifier: #,1,2,3,4,5,6,A,R,P,S, */
		public char msgType;
		/** Split of backslash fields */
		public String [] msgFields;
		
		@Override
		public void parse() {
			// message text is 'N', the type character, a backslash, then the fields
			if (msgText.length() < 3)
				return;
			msgType = msgText.charAt(1);
			// A bare "NA\" gets no fields and is not set as msginfo, so the message stays basic.
			if (msgText.length() < 4) {
				msgFields = MiscTools.emptyStringArray;
				return;
			}
			switch (msgType) {
				// The pattern matches a single backslash; split drops trailing empty fields.
				case 'A': case 'R': case '#': {
					// several fields separated by backslashes
					msgFields = backslashpat.split(msgText.substring(3));
				} break;
				case 'P': case 'S' : case '1': case '2': case '3': case '4': case '5': case '6': {
					msgFields = new String[1];
					msgFields[0] = msgText.substring(3);
				} break;
				// An unknown type keeps the text as one field but is not set as msginfo.
				default: { 
					msgFields = new String[1]; msgFields[0] = msgText.substring(3);
					return;
				}
			}
			msginfo = this;
		}
		
		@Override
		public String getMessage() {
			StringBuilder retbuf = new StringBuilder("N").append(msgType);
			
			if (msgFields == null || msgFields.length == 0) {
				// With no fields the backslash is still written, as in "NA\".
				return retbuf.append('\\').toString();
			}
			for (String msgField : msgFields) {
				retbuf.append('\\').append(msgField);
			}
	        return retbuf.toString();
	    }
	}
	
	/** Class to process an item message */
	public class ItemInfo extends extraInfo {
		public ObjectItemInfo item;

		@Override
		public void parse() {
			item = ObjectItemInfo.parseItem(msgText);
			
			if (item != null) {
				msginfo = this;
			}
		}
		@Override
		public String getMessage() {
			if (item.isItem)
				return ')' + item.toString();
			else
				return ';' + item.toString();
	    }
	}
	
	/** @see PacketInfo */
	@Override
	public PositInfo getPositInfo() {
		// item is non-null whenever msginfo is an ItemInfo, because parse sets msginfo only in
		// that case.
		return (msginfo instanceof ItemInfo) ? ((ItemInfo) msginfo).item.getPositInfo() : null;
	}
	
	/** @see PacketInfo */
	@Override
	public ObjectItemInfo getObjectItemInfo() {
		return (msginfo instanceof ItemInfo) ? ((ItemInfo) msginfo).item : null;
	}
}
