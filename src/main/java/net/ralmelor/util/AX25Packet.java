package net.ralmelor.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Class to represent the contents of an AX.25 packet. By nature, AX.25 packets
 * are a byte structure; however, this class interprets those bytes into fields.
 * The contents of the data field are not interpreted by this class.
 */
public final class AX25Packet {

  /**
   * Container class used to represent the contents of an address field of an
   * AX.25 packet.
   */

  public static final class AddressField
      implements Comparable<AddressField> {

    /**
     * Ordering is by callsign, then SSID. Cbit and RR bits are ignored, the same as in equals and
     * hashCode.
     */
    private static final Comparator<AddressField> csComparator =
        Comparator.comparing((final AddressField af) -> af.callsign)
            .thenComparingInt((final AddressField af) -> af.SSID);

    @Override
    public int compareTo(final AddressField af) {
      return csComparator.compare(this, af);
    }

    @Override
    public int hashCode() {
      return Objects.hash(callsign, SSID);
    }

    @Override
    public boolean equals(final Object obj) {
      return (obj instanceof AddressField) && (SSID == ((AddressField) obj).SSID)
          && callsign.equals(((AddressField) obj).callsign);
    }

    /**
     * This caches the TNC2-style text. Fields are final, so a benign race only recomputes the same
     * string.
     */
    private volatile String tnc2str = null;

    /**
     * Station callsign. On a parsed packet, will always be uppercase and
     * alphanumeric.
     */
    public final String callsign;
    /** Station SSID 0-15. */
    public final int SSID;
    /** Command\Response flag. */
    public final boolean Cbit;

    @Override
    public String toString() {
      if (tnc2str == null) {
        tnc2str = SSID == 0 ? callsign : callsign + '-' + SSID;
      }
      return tnc2str;
    }

    /** Station RR bits. */
    public final BitSet RRbits = new BitSet(2);

    private static final Pattern callsignpat =
        Pattern.compile("^[0-9A-Z]{1,6}$");

    public static AddressField parseAddress(final byte[] packet,
        final int addrstart) {
      // Each address field is 7 bytes: 6 shifted callsign characters plus one SSID/flag octet.
      if ((addrstart < 0) || (addrstart > packet.length - 7)) {
        throw new IllegalArgumentException("Truncated address field");
      }
      final char[] callarray = new char[6];
      int i = addrstart;
      for (int j = 0; j < 6; j++) {
        // callsign bytes with the LSB set are invalid
        if ((packet[i] & 1) == 1) {
          throw new IllegalArgumentException("Invalid callsign; LSB set");
        }
        // Characters are stored shifted left one bit. For example, 'A' (0x41) is stored as 0x82.
        callarray[j] = (char) ((packet[i] >>> 1) & 127);
        ++i;
      }
      // Trailing space padding (0x40 >> 1 = ' ') is removed by trim.
      final String callsign = String.copyValueOf(callarray)
          .trim();
      if (callsign.isEmpty()) {
        throw new IllegalArgumentException("Empty callsign");
      }
      if (!MiscTools.getMatcher(callsignpat, callsign).matches()) {
        throw new IllegalArgumentException(
            "Invalid characters in callsign: " + callsign);
      }
      // SSID is bits 1-4 of the seventh byte. For example, 0x6E gives (0x6E>>>1)&0x0F = 7, with RR
      // bits set and Cbit clear.
      return new AddressField(callsign, (packet[addrstart + 6] >>> 1) & 0x0F,
          (packet[addrstart + 6] & 0x80) == 0x80, // Cbit
          (packet[addrstart + 6] & 0x20) == 0x20, // RR bit 1
          (packet[addrstart + 6] & 0x40) == 0x40); // RR bit 2
    }

    private AddressField(final String callsign, final int SSID,
        final boolean Cbit, final boolean RR1, final boolean RR2) {
      this.callsign = callsign;
      this.SSID = SSID;
      this.Cbit = Cbit;
      RRbits.set(0, RR1);
      RRbits.set(1, RR2);
    }

    private static final Pattern callssidpat = Pattern
        .compile("^([0-9A-Z]{1,6}+)(?>-(1[0-5]|[1-9]))?+(\\*)?$");

    public static AddressField createDefaultAddress(final String callsignSSID,
        final boolean Cbit) {
      final Matcher match = MiscTools.getMatcher(callssidpat, callsignSSID);
      if (!match.matches()) {
        throw new IllegalArgumentException(
            "Callsign-SSID is invalid: " + callsignSSID);
      }
      return new AddressField(match.group(1),
          (match.start(2) < 0) ? 0 : Integer.parseUnsignedInt(match.group(2)), Cbit,
          true, true);
    }

    public static AddressField createDefaultAddress(final String callsignSSID) {
      final Matcher match = MiscTools.getMatcher(callssidpat, callsignSSID);
      if (!match.matches()) {
        throw new IllegalArgumentException(
            "Callsign-SSID is invalid: " + callsignSSID);
      }
      // A trailing '*' sets the Cbit, which marks the address as repeated in path notation.
      return new AddressField(match.group(1),
          (match.start(2) < 0) ? 0 : Integer.parseUnsignedInt(match.group(2)),
          match.start(3) >= 0, true, true);
    }

    public static AddressField createDefaultAddress(final String callsign,
        final int SSID, final boolean Cbit) {
      if ((SSID < 0) || (SSID > 15)
          || !MiscTools.getMatcher(callsignpat, callsign).matches()) {
        throw new IllegalArgumentException(
            "Callsign-SSID is invalid: " + callsign + '-' + SSID);
      }
      return new AddressField(callsign, SSID, Cbit, true, true);
    }

    public AddressField createDefaultAddress(final boolean Cbit) {
      return new AddressField(callsign, SSID, Cbit, true, true);
    }

    /**
     * This returns a copy with Cbit set and the RR bits kept. The object itself is immutable in
     * these fields.
     */
    public AddressField setRepeated() {
      return new AddressField(callsign, SSID, true, RRbits.get(0),
          RRbits.get(1));
    }

    public void createAddressBytes(final byte[] packet, final int pointer,
        final boolean islast) {
      for (int i = 0; i < 6; i++) {
        if (i >= callsign.length()) {
          // pad out with spaces
          packet[pointer + i] = 0x40;
        } else {
          packet[pointer + i] = (byte) (callsign.charAt(i) << 1);
        }
      }
      int lastoct = SSID << 1;
      if (Cbit) {
        lastoct |= 0x80;
      }
      if (RRbits.get(1)) {
        lastoct |= 0x40;
      }
      if (RRbits.get(0)) {
        lastoct |= 0x20;
      }
      if (islast) {
        // Bit 0 set marks the last address in the header.
        lastoct |= 0x01;
      }
      packet[pointer + 6] = (byte) lastoct;
    }

  }

  /** Container class representing an AX.25 control field. */

  public static abstract class ControlField {
    /**
     * Whether this packet is the Poll or (when a response) the Final packet.
     */
    public final boolean PF;

    protected ControlField(final byte controlbyte) {
      // poll/final bit
      PF = (controlbyte & 0x10) == 0x10;
    }

    protected ControlField(final boolean PF) {
      this.PF = PF;
    }

    /**
     * Write the byte representing this control field into {@code packet} at
     * {@code pointer}.
     */

    public abstract void createControlField(byte[] packet, int pointer);

    public abstract boolean PIDFollows();

    /**
     * Factory method to parse a control field and return the appropriate
     * subclass object represent the field.
     *
     * @param controlbyte
     *          The first control byte of the AX.25 packet.
     * @return The instance of ControlField corresponding to the contents of
     *         {@code controlbyte}.
     */
    public static ControlField parseControlField(final byte controlbyte) {
      if ((controlbyte & 1) == 0) {
        return new IFrame(controlbyte);
      }
      if ((controlbyte & 2) == 0) {
        return new SFrame(controlbyte);
      }
      return new UFrame(controlbyte);
    }

  }

  /**
   * Container class used to represent the control field of an AX.25 Information
   * Frame, or IFrame. The class does not deal with the payload of those
   * frames.
   */

  public static final class IFrame extends ControlField {

    /** The N(r) or Received Sequence number of this packet. */
    public final int NR;
    /** The N(s) or Transmit Sequence number of this packet. */
    public final int NS;

    public IFrame(final int NR, final int NS, final boolean PF) {
      super(PF);
      this.NR = NR;
      this.NS = NS;
    }

    private IFrame(final byte controlbyte) {
      super(controlbyte);
      // For example, control byte 0x54 gives NR=2, NS=2, with PF set.
      NR = (controlbyte >>> 5) & 0x07;
      NS = (controlbyte & 0x0E) >>> 1;
    }

    /**
     * Write the byte representing this control field into {@code packet} at
     * {@code pointer}.
     */
    @Override
    public void createControlField(final byte[] packet, final int pointer) {
      int cbyte = 0;
      if (PF) {
        cbyte = 0x10;
      }
      // NR and NS are not range-checked. Values above 7 bleed into adjacent bits.
      cbyte |= NR << 5;
      cbyte |= NS << 1;
      packet[pointer] = (byte) cbyte;
    }

    @Override
    public boolean PIDFollows() {
      return true;
    }

    @Override
    public int hashCode() {
      return Objects.hash(NR, NS, PF);
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof IFrame)) {
        return false;
      }
      final IFrame other = (IFrame) obj;
      return (NR == other.NR) && (NS == other.NS)
          && !Boolean.logicalXor(PF, other.PF);
    }
  }

  /**
   * Container class used to represent the control field of an AX.25 Supervisory
   * Frame, or SFrame.
   */

  public static final class SFrame extends ControlField {

    /** The N(r) or Received Sequence number of this packet. */
    public final int NR;
    /** The Supervisory subtype code of this packet. */
    public final int SS;

    public SFrame(final int NR, final int SS, final boolean PF) {
      super(PF);
      this.NR = NR;
      this.SS = SS;
    }

    private SFrame(final byte controlbyte) {
      super(controlbyte);
      NR = (controlbyte >>> 5) & 0x07;
      SS = (controlbyte & 0x0C) >>> 2;
    }

    /**
     * Write the byte representing this control field into {@code packet} at
     * {@code pointer}.
     */
    @Override
    public void createControlField(final byte[] packet, final int pointer) {
      int cbyte = 1;
      if (PF) {
        cbyte = 0x11;
      }
      cbyte |= NR << 5;
      cbyte |= SS << 2;
      packet[pointer] = (byte) cbyte;
    }

    @Override
    public boolean PIDFollows() {
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hash(NR, SS, PF);
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof SFrame)) {
        return false;
      }
      final SFrame other = (SFrame) obj;
      return (NR == other.NR) && (SS == other.SS)
          && !Boolean.logicalXor(PF, other.PF);
    }
  }

  /**
   * Container class used to represent the protocol identifier (PID) field of
   * an AX.25 IFrame or UI frame.
   */
  public static final class PID {

    private final byte[] pid;

    public PID(final byte... pid) {
      this.pid = pid;
    }

    public static PID parsePID(final byte[] packet, final int pointer) {
      // 0xFF bytes extend the PID into the following byte
      int i = 0;
      // Each 0xFF byte means another PID byte follows. The PID ends at the first non-0xFF byte,
      // and that byte is included.
      while ((pointer + i < packet.length)
          && (packet[pointer + i] == (byte) 255)) {
        i++;
      }
      // Running off the end while in 0xFF bytes, or a negative pointer, means the terminating byte
      // is missing.
      if ((pointer < 0) || (pointer + i >= packet.length)) {
        throw new IllegalArgumentException("Truncated PID field");
      }
      return new PID(Arrays.copyOfRange(packet, pointer, pointer + i + 1));
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(pid);
    }

    @Override
    public boolean equals(final Object obj) {
      return (obj instanceof PID) && Arrays.equals(pid, ((PID) obj).pid);
    }

  }

  /**
   * Container class used to represent the control field of an AX.25 Unnumbered
   * Frame, or UFrame.
   */

  public static final class UFrame extends ControlField {

    /** The MMM bits of this packet's control field. */
    public final int MMM;
    /** The MM bits of this packet's control field. */
    public final int MM;

    public UFrame(final int MMM, final int MM, final boolean PF) {
      super(PF);
      this.MMM = MMM;
      this.MM = MM;
    }

    private UFrame(final byte controlbyte) {
      super(controlbyte);
      MMM = (controlbyte >>> 5) & 0x07;
      MM = (controlbyte & 0x0C) >>> 2;
    }

    /**
     * Write the byte representing this control field into {@code packet} at
     * {@code pointer}.
     */
    @Override
    public void createControlField(final byte[] packet, final int pointer) {
      int cbyte = 3;
      if (PF) {
        cbyte = 0x13;
      }
      cbyte |= MMM << 5;
      cbyte |= MM << 2;
      packet[pointer] = (byte) cbyte;
    }

    @Override
    public boolean PIDFollows() {
      // Only UI frames (MMM=0, MM=0) carry a PID among U frames.
      return (MMM == 0) && (MM == 0);
    }

    @Override
    public int hashCode() {
      return Objects.hash(MMM, MM, PF);
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof UFrame)) {
        return false;
      }
      final UFrame other = (UFrame) obj;
      return (MMM == other.MMM) && (MM == other.MM)
          && !Boolean.logicalXor(PF, other.PF);
    }

  }

  /**
   * This is an empty PID used when no PID field is present, so createPacket adds zero bytes.
   */
  private static final PID noPID = new PID();

  final public AddressField destination;
  final public AddressField source;
  final public AddressField[] repeaters;
  final public ControlField cf;
  final public byte[] data;
  final public PID pid;

  public AX25Packet(final AddressField destination,
      final AddressField source, final ControlField cf,
      final PID pid, final byte[] data,
      final AddressField... repeaters) {
    if ((destination == null) || (source == null) || (cf == null)) {
      throw new NullPointerException(
          "Desination, source, or cf may not be null");
    }
    if (cf.PIDFollows() && ((pid == null) || (data == null))) {
      throw new NullPointerException(
          "pid or data may not be null in IFrame or UI packet");
    }
    // MMM=4, MM=1 is the FRMR form, which must carry data.
    if ((cf instanceof UFrame) && (((UFrame) cf).MMM == 4)
        && (((UFrame) cf).MM == 1) && (data == null)) {
      throw new NullPointerException("data may not be null in FRFM packet");
    }
    this.destination = destination;
    this.source = source;
    this.cf = cf;
    if (pid == null) {
      this.pid = noPID;
    } else {
      this.pid = pid;
    }
    this.data = data;
    this.repeaters = repeaters;
  }

  /**
   * The arrays are shared, not copied, with the original packet.
   */
  public AX25Packet(final AX25Packet originalPacket,
      final AddressField... repeaters) {
    // copy all the fields from another packet; useful if you only want to
    // change the path
    destination = originalPacket.destination;
    source = originalPacket.source;
    cf = originalPacket.cf;
    pid = originalPacket.pid;
    data = originalPacket.data;
    this.repeaters = repeaters;
  }

  @Override
  public int hashCode() {
    // Repeaters are left out of equality and hashing, so packets differing only in path are equal.
    return Objects.hash(destination, source, cf, pid) * 31
        + Arrays.hashCode(data);
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof AX25Packet)) {
      return false;
    }
    final AX25Packet other = (AX25Packet) obj;
    return source.equals(other.source)
        && destination.equals(other.destination) && cf.equals(other.cf)
        && pid.equals(other.pid) && Arrays.equals(data, other.data);
  }

  public static AX25Packet parsePacket(final byte[] packet) {
    int pointer = 0;
    final AddressField destination =
        AddressField.parseAddress(packet, pointer);
    // In the destination, a set end bit means the header has no source, so it is rejected.
    if ((packet[pointer + 6] & 0x01) == 1) {
      throw new IllegalArgumentException(
          "Invalid destination address; cannot be last address");
    }
    pointer += 7;
    final AddressField source = AddressField.parseAddress(packet, pointer);
    pointer += 7;
    final Stream.Builder<AddressField> tpath = Stream.builder();
    // Scanning continues until the previous address has its end bit set. parseAddress throws on
    // truncation.
    while ((packet[pointer - 1] & 0x01) != 1) {
      tpath.accept(AddressField.parseAddress(packet, pointer));
      pointer += 7;
    }
    if (pointer >= packet.length) {
      throw new IllegalArgumentException("Missing control field");
    }
    final ControlField cf = ControlField.parseControlField(packet[pointer]);
    PID pid = noPID;
    if (cf.PIDFollows()) {
      pointer++;
      pid = PID.parsePID(packet, pointer);
      pointer += pid.pid.length;
    }
    // A packet ending right after the control/PID bytes gets null data, or an empty array when a
    // PID follows, as the constructor requires data for I and UI frames.
    if (pointer >= packet.length) {
      // no data
      return new AX25Packet(destination, source, cf, pid,
          cf.PIDFollows() ? MiscTools.emptybyteArray : null,
          tpath.build()
              .toArray(AddressField[]::new));
    }
    return new AX25Packet(destination, source, cf, pid,
        Arrays.copyOfRange(packet, pointer, packet.length),
        tpath.build()
            .toArray(AddressField[]::new));
  }

  /**
   * Package all the data here to recreate the packet as presented to this
   * class.
   *
   * @return A byte array representing the packet contained in this object.
   */
  public byte[] createPacket() {
    // The total is 14 bytes for destination and source, 7 per repeater, 1 control byte, the PID
    // bytes, then data.
    final int totlen = 14 + (repeaters.length * 7) + 1 + pid.pid.length
        + (data == null ? 0 : data.length);
    final byte[] outpack = new byte[totlen];
    destination.createAddressBytes(outpack, 0, false);
    source.createAddressBytes(outpack, 7, repeaters.length == 0);
    int pointer = 14;
    for (final AddressField digi : repeaters) {
      digi.createAddressBytes(outpack, pointer, false);
      pointer += 7;
    }
    // This sets the end bit on the last address written. When there are no repeaters, source
    // already had it set.
    outpack[pointer - 1] |= 0x01;
    cf.createControlField(outpack, pointer++);
    if (pid.pid.length > 0) {
      System.arraycopy(pid.pid, 0, outpack, pointer, pid.pid.length);
      pointer += pid.pid.length;
    }
    if (data != null) {
      System.arraycopy(data, 0, outpack, pointer, data.length);
    }
    return outpack;
  }

}
