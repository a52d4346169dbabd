/*
 * Models an APRS packet as an origin, a destination, a digipeater path with the index of the last
 * digipeater that has repeated it, and a raw information field that can be decoded into a
 * PacketInfo. Packets are built by parsing a TNC2 text header (parseTNCHeader) or an AX.25 frame
 * (parseAX25Header), and are written back out as TNC2 bytes or as an AX.25 frame. A third-party
 * packet stores its inner packet in a ThirdPartyInfo, and hashCode, equals and getPacketInfo all
 * use the innermost packet, so duplicate checks see only the carried payload. For packets built
 * from raw bytes, packetinfo stays null until parseAPRS is called, so the isPosit-style checks
 * return false before that call. getCompensateDupes builds variants of the data with corrupted
 * bytes removed or replaced, so damaged copies can be matched as duplicates.
 */
package net.ralmelor.aprs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.MiscTools;

/**
 * Iterating a packet yields the packet itself, then each nested third-party packet from the
 * outermost inward.
 */
public class APRSPacket implements Iterable<APRSPacket>{
    private static final Logger classlogger=Logger.getLogger(APRSPacket.class.getName());
    /**
     * Each constructor that builds a new packet stamps this with Instant.now(), while both copy
     * constructors keep the source packet's time.
     */
    public final Instant timeCreated;
    public final CallsignSSID OrgCall;
    public final CallsignSSID DestCall;
    public final List<CallsignSSID> path;
    /**
     * This is an index into path, and -1 means no entry has repeated the packet. The TNC2 header
     * marks this entry with '*', and getAX25 flags every entry up to and including it.
     */
    public int lastdigi;
    public final byte[] dataField;
    /**
     * This is volatile and null until parseAPRS fills it, and parseAPRS returns early once it is
     * set.
     */
    public volatile String IFieldStr=null;
    /**
     * The information field is regenerated from packetInfo rather than taken from the wire. The
     * destination takes part in the hash only through its callsign field.
     */
    protected APRSPacket(final CallsignSSID OrgCall, final CallsignSSID DestCall, final List<CallsignSSID> path, final int lastdigi,
                         final PacketInfo packetInfo) {
        this.timeCreated = Instant.now();
        this.OrgCall = OrgCall;
        this.DestCall = DestCall;
        this.path = path;
        this.lastdigi = lastdigi;
        this.dataField = packetInfo.createIField();
        this.packetinfo=packetInfo;
        this._hash=Objects.hash(OrgCall, DestCall.callsign)*31+Arrays.hashCode(dataField);
    }
    /**
     * packetinfo stays null here, and parseAPRS decodes the bytes later if it is called.
     */
    protected APRSPacket(final CallsignSSID OrgCall, final CallsignSSID DestCall, final List<CallsignSSID> path, final int lastdigi,
                         final byte[] dataField) {
            this.timeCreated = Instant.now();
            this.OrgCall = OrgCall;
            this.DestCall = DestCall;
            this.path = path;
            this.lastdigi = lastdigi;
            this.dataField = dataField;
            this._hash=Objects.hash(OrgCall, DestCall.callsign)*31+Arrays.hashCode(dataField);
    }
    /**
     * The third-party packet is wrapped, and its serialised form becomes this packet's information
     * field.
     */
    protected APRSPacket(final CallsignSSID OrgCall, final CallsignSSID DestCall, final List<CallsignSSID> path, final int lastdigi,
                         final APRSPacket thirdparty) {
        this.timeCreated = Instant.now();
        this.OrgCall = OrgCall;
        this.DestCall = DestCall;
        this.path = path;
        this.lastdigi = lastdigi;
        this.packetinfo=new ThirdPartyInfo(thirdparty);
        this.dataField = this.packetinfo.createIField();
        this._hash=Objects.hash(OrgCall, DestCall.callsign)*31+Arrays.hashCode(dataField);
    }
    /**
     * This is a shallow copy, so the path list and the data array are shared with the source. The
     * cached hash is reused because none of its inputs change.
     */
    protected APRSPacket(final APRSPacket packet){
        this.timeCreated=packet.timeCreated;
        this.OrgCall=packet.OrgCall;
        this.DestCall=packet.DestCall;
        this.path=packet.path;
        this.lastdigi=packet.lastdigi;
        this.dataField=packet.dataField;
        this.packetinfo=packet.packetinfo;
        this._hash=packet._hash;
    }
    /**
     * The hash is recomputed because the origin is one of its inputs, and tnc2Bytes starts empty
     * so a header with the new origin gets built.
     */
    protected APRSPacket(final APRSPacket packet,final CallsignSSID neworg){
        this.timeCreated=packet.timeCreated;
        this.OrgCall=neworg;
        this.DestCall=packet.DestCall;
        this.path=packet.path;
        this.lastdigi=packet.lastdigi;
        this.dataField=packet.dataField;
        this.packetinfo=packet.packetinfo;
        this._hash=Objects.hash(OrgCall, DestCall.callsign)*31+Arrays.hashCode(dataField);
    }
    public APRSPacket changeOrgCall(final CallsignSSID neworg){
        return new APRSPacket(this,neworg);
    }
    /**
     * This counts the separators '>', ',' and ':' plus one for '*' when a digipeater is marked.
     * For example, N0CALL (6), APRS (4) and path WIDE1-1 (7) with lastdigi 0 give a seed of 1,
     * then 1+6+1=8, 8+4+1=13 and 13+7+1=21, which is the length of "N0CALL>APRS,WIDE1-1*:".
     */
    public static int TNC2HeaderLength(final CallsignSSID fromcall,final CallsignSSID tocall,final CallsignSSID[] path,
                                       final int lastdigi){
       return IntStream.concat(IntStream.of(
               fromcall.callSSID.length(),tocall.callSSID.length()),
               Arrays.stream(path).mapToInt(CallsignSSID::length))
               .reduce(lastdigi<0?0:1,(a,b)->(a+b+1));
    }
    /**
     * This uses the same formula as the static version, applied to this packet's fields.
     */
    public final int TNC2HeaderLength(){
        return IntStream.concat(IntStream.of(
                OrgCall.callSSID.length(),DestCall.callSSID.length()),
                path.stream().mapToInt(CallsignSSID::length))
                .reduce(lastdigi<0?0:1,(a,b)->(a+b+1));
    }
    public final Stream<APRSPacket> getAll3rdParty() {
        return ((packetinfo instanceof ThirdPartyInfo)?
                ((ThirdPartyInfo) packetinfo).getAll3rdParty() : Stream.empty());
    }
    public final APRSPacket getDeepest3rdParty(){
        return (packetinfo instanceof ThirdPartyInfo)?((ThirdPartyInfo) packetinfo).getDeepest3rdParty():this;
    }
    /**
     * This returns the innermost packet's info, so a gateway wrapper is classified by the payload
     * it carries.
     */
    public final PacketInfo getPacketInfo(){
        return getDeepest3rdParty().packetinfo;
    }
    protected PacketInfo packetinfo=null;
    /**
     * The outer header and each nested header are joined by '}', the third-party marker, for
     * example "A>B:}C>D,E,F*:".
     */
    public final String getTrace(){
        return Stream.concat(Stream.of(this.getTNC2Header()),
                getAll3rdParty().map(APRSPacket::getTNC2Header)).collect(Collectors.joining("}"));
    }
    /**
     * Objects and items carry position data too, so they are excluded here, and the location must
     * also be valid.
     */
    public final boolean isPosit() {
        final PacketInfo pi=getPacketInfo();
        return pi!=null&&pi.getPositInfo()!=null&&pi.getObjectItemInfo()==null&&pi.getPositInfo().GeoLocation.isValid();
    }
    public final boolean isTelemetry(){
        final PacketInfo pi=getPacketInfo();
        return pi!=null&&pi.isTelemetry();
    }
    public final boolean isWeather(){
        final PacketInfo pi=getPacketInfo();
        return pi!=null&&pi.getWeatherInfo()!=null;
    }
    public final boolean containsThirdParty(){return packetinfo instanceof ThirdPartyInfo;}
    public final boolean isItem(){
        final PacketInfo pi=getPacketInfo();
        return pi!=null&&pi.getObjectItemInfo()!=null&&pi.getObjectItemInfo().isItem;
    }
    public Object otherInfo=null;
    /**
     * getTNC2Bytes builds this once and reuses it afterwards.
     */
    private byte[] tnc2Bytes=null;
    private final int _hash;
    @Override
    public final int hashCode() {
        return getDeepest3rdParty()._hash;
    }
    @Override
    public final boolean equals(final Object obj) {
        if(obj instanceof APRSPacket&&hashCode() == obj.hashCode()) {
            final APRSPacket thirdpkt = getDeepest3rdParty();
            final APRSPacket tpkt = ((APRSPacket) obj).getDeepest3rdParty();
            return thirdpkt.OrgCall.equals(tpkt.OrgCall)
                   && thirdpkt.DestCall.callsign.equals(tpkt.DestCall.callsign)
                   && Arrays.equals(thirdpkt.dataField, tpkt.dataField);
        }
        else return false;
    }
    @Override
    public String toString() {
        return "APRSPacket{" +
                "OrgCall=" + OrgCall +
                ", DestCall=" + DestCall +
                ", dataField=" + Arrays.toString(dataField) +
                '}';
    }
    /**
     * The new packet keeps the same origin and destination but has an empty path and no
     * digipeater. getCompensateDupes uses it to hold each altered data variant.
     */
    public final APRSPacket newIfield(final byte[] dataField){
        return new APRSPacket(OrgCall,DestCall,Collections.emptyList(),-1,dataField);
    }
    /**
     * If the packet has already been decoded, the new packet keeps that PacketInfo and regenerates
     * its data from it. Otherwise the raw bytes are shared.
     */
    public final APRSPacket newPath(final int lastdigi, final CallsignSSID... path){
        return packetinfo==null
                ?new APRSPacket(OrgCall,DestCall,Arrays.asList(path),lastdigi,dataField)
                :new APRSPacket(OrgCall,DestCall,Arrays.asList(path),lastdigi,packetinfo);
    }
    /**
     * Group 1 is the call with an optional -SSID, and group 2 matches only when the trailing '*'
     * used-digipeater flag is present.
     */
    private static final Pattern pathcallpat=Pattern.compile("^([0-9A-Z]{1,9}+(?>-[0-9A-Z]{1,2}+)?+)(\\*)?+$",
            Pattern.CASE_INSENSITIVE);
    /**
     * The groups are origin, destination, the path (each entry preceded by ',' or by '>' in
     * AEA-style headers), and an information field of 1 to 256 characters.
     */
    private static final Pattern baseheaderpat=Pattern.compile(
            "^([0-9A-Z-]{3,9}+)>([0-9A-Z-]{1,9}+)((?>[,>][0-9A-Z-]{1,9}+[*]?+)*):(.{1,256}+)$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern aeaPattern=Pattern.compile("[>,]");
    /**
     * Any malformed input returns null. startpos lets the parser call itself on a third-party
     * payload that follows '}'. At least 8 bytes must remain after startpos, and lines starting
     * with '#' are rejected.
     */
    public static APRSPacket parseTNCHeader(final byte[] orgPacket,final int startpos){
        if(startpos>orgPacket.length-8||orgPacket[startpos]=='#') return null;
        if(orgPacket[startpos]=='}') return null;
        final Matcher hdrmtch=MiscTools.getMatcher(baseheaderpat,
                MiscTools.getASCII(orgPacket,startpos,orgPacket.length - startpos));
        if(!hdrmtch.matches()) return null;
        // The matcher offset is relative to startpos, so it is shifted back into orgPacket.
        final int IFieldPtr=hdrmtch.start(4)+startpos;
        // Control bytes below 0x1c and DEL are rejected. 0x1c and 0x1d are let through because
        // parseAPRS treats them as Mic-E types.
        if(orgPacket[IFieldPtr]<0x1c||orgPacket[IFieldPtr]==127) return null;
        final String hdrpathstr;
        CallsignSSID DestCall;
        final String destcallstr=hdrmtch.group(2);
        hdrpathstr=hdrmtch.group(3);
        final CallsignSSID OrgCall=CallsignSSID.parse(hdrmtch.group(1));
        if(OrgCall.callsign.length()<3) return null;
        if(!OrgCall.isValidCallSSID) return null;
        DestCall=CallsignSSID.parse(destcallstr);
        if(!DestCall.isValidCallSSID) return null;
        final List<CallsignSSID> path;
        int lastdigi=-1;
        if(hdrpathstr.isEmpty()) path=new ArrayList<>(0);
        else {
            // A '>' inside the path means an AEA-style header, where calls are chained by '>' and
            // the real destination sits among them.
            final boolean AEA=hdrpathstr.contains(">");
            final String[] st = AEA ? aeaPattern.split(hdrpathstr) : MiscTools.commaPattern.split(hdrpathstr);
            path = new ArrayList<>(st.length-1);
            // qloc is the index of a three-character entry starting with 'q', and Ipath is the
            // index of an "I" entry. A second occurrence of either one rejects the packet.
            int qloc = -1;
            int Ipath =-1;
            final Matcher matcher = hdrmtch.usePattern(pathcallpat);
            for(final String pathcallstr: st) {
                if(pathcallstr.isEmpty()) continue;
                matcher.reset(pathcallstr);
                if(!matcher.matches()) return null;
                // The '*' group has a start offset of -1 when it did not match.
                final boolean isdigi = (matcher.start(2) >= 0);
                final CallsignSSID pathcall = CallsignSSID.parse(matcher.group(1));
                if(!pathcall.isValidCallSSID) return null;
                switch(pathcall.callSSID.length()) {
                    case 0:
                        return null;
                    case 3:
                        if(pathcall.callSSID.charAt(0) == 'q') {
                            if(qloc < 0 && Ipath < 0) qloc = path.size();
                            else return null;
                        }
                        break;
                    case 1:
                        if(pathcall.callSSID.charAt(0) == 'I') {
                            if(qloc < 0 && Ipath < 0) Ipath = path.size();
                            else return null;
                        }
                        break;
                }
                path.add(pathcall);
                // Only starred entries before any q-construct or "I" entry count as repeated. In
                // AEA form the final split entry is excluded because it is the real destination
                // and not a digipeater.
                if(isdigi&&Ipath<0&&qloc<0&&(!AEA||path.size() != st.length-1)) {
                    lastdigi = path.size() - 1;
                }
            }
            if(AEA) {
                // move the real destination out of the path and put the header destination first
                final CallsignSSID tdest=DestCall;
                // The real destination is the entry just before a q-construct, the entry before a
                // trailing "I", or else the last entry. For example, "SRC>DIGI1>DIGI2>DEST:" gives
                // header destination DIGI1 and path [DIGI2, DEST], which becomes destination DEST
                // with path [DIGI1, DIGI2].
                if(path.size()>=3) {
                    if(qloc > 0) DestCall = path.remove(qloc - 1);
                    else if(Ipath == path.size()-1) DestCall = path.remove(Ipath - 1);
                    else DestCall = path.remove(path.size()-1);
                }else{
                    DestCall = path.remove(path.size()-1);
                }
                path.add(0, tdest);
                if(lastdigi == path.size()) lastdigi--;
            }
            // An "I" entry may only come last and never first, and a q-construct must be followed
            // by another call.
            if(Ipath == 0 || (Ipath > 0 && Ipath != path.size()-1)) return null;
            if(qloc >= 0 && qloc == path.size()-1) return null;
            // lastdigi is clamped so it never reaches the q-construct, or the call just before a
            // trailing "I".
            if(qloc >= 0 && lastdigi >= qloc) lastdigi=qloc - 1;
            else if(Ipath > 0 && lastdigi >= Ipath - 1) lastdigi=Ipath - 2;
        }
        if(DestCall.callsign.length()<2) return null;
        // 0x7d is '}', which starts a third-party payload. The inner header must have exactly two
        // path entries with the second one starred, which is the form createThirdParty produces.
        if(orgPacket[IFieldPtr]==0x7d){
            if(IFieldPtr>orgPacket.length-9) return null;
            if(orgPacket[IFieldPtr+1]==0x7d) return null;
            final APRSPacket tp=parseTNCHeader(orgPacket,IFieldPtr+1);
            if(tp==null) return null;
            if(tp.path.size()!=2||tp.lastdigi!=1) return null;
            return new APRSPacket(OrgCall,DestCall,path,lastdigi,tp);
        }
        return new APRSPacket(OrgCall,DestCall,path,lastdigi,
                Arrays.copyOfRange(orgPacket,IFieldPtr,orgPacket.length));
    }
    /**
     * The header characters are written one byte each, followed by the raw data bytes.
     */
    public final byte[] getTNC2Bytes(){
        if(tnc2Bytes==null){
            final String header=getTNC2Header();
            tnc2Bytes=new byte[header.length()+dataField.length];
            MiscTools.getASCIIBytes(header,tnc2Bytes,0);
            System.arraycopy(dataField,0,tnc2Bytes,header.length(),dataField.length);
        }
        return tnc2Bytes;
    }
    /**
     * parseAX25Header requires this control field and PID 0xF0 (AX.25 "no layer 3"), and getAX25
     * writes them.
     */
    private static final AX25Packet.UFrame APRSui=new AX25Packet.UFrame(0,0,false);
    private static final AX25Packet.PID APRSpid=new AX25Packet.PID((byte)0xf0);
    /**
     * toAX25 gets true for path entries up to lastdigi, and the origin gets true only when there
     * is no path.
     */
    public final AX25Packet getAX25(){
        final AX25Packet.AddressField[] ax25path=IntStream.range(0,path.size())
                .mapToObj(rptr->path.get(rptr).toAX25(rptr<=lastdigi))
                .toArray(AX25Packet.AddressField[]::new);
        return new AX25Packet(DestCall.toAX25(false), OrgCall.toAX25(ax25path.length==0),APRSui,APRSpid, dataField,ax25path);
    }
    /**
     * Frames that are not UI frames with PID 0xF0 are rejected. So are empty data, data over 256
     * bytes, and data whose first byte is a control byte.
     */
    public static APRSPacket parseAX25Header(final AX25Packet ax25packet){
        if(!APRSui.equals(ax25packet.cf)||!APRSpid.equals(ax25packet.pid)) return null;
        if(ax25packet.data==null||ax25packet.data.length==0||ax25packet.data.length>256) return null;
        if(ax25packet.data[0]<0x1c||ax25packet.data[0]==127) return null;
        final CallsignSSID DestCall=CallsignSSID.create(ax25packet.destination);
        final CallsignSSID OrgCall=CallsignSSID.create(ax25packet.source);
        final List<CallsignSSID> path=new ArrayList<>(ax25packet.repeaters.length);
        int lastdigi=-1;
        for(final AX25Packet.AddressField af:ax25packet.repeaters){
            // lastdigi counts the repeaters with Cbit set, so [set, set, clear] gives 1. The count
            // equals the index of the last repeated entry only when the set bits come first.
            if(af.Cbit) lastdigi++;
            path.add(CallsignSSID.create(af));
        }
        byte[] orgPacket=ax25packet.data;
        int lastbyte=orgPacket.length-1;
        // Trailing CR and LF bytes are dropped first, and any CR or LF left inside the data then
        // rejects the frame.
        while(lastbyte>=0&&(orgPacket[lastbyte]==0x0d||orgPacket[lastbyte]==0x0a)){
            lastbyte--;
        }
        if(lastbyte<0) return null;
        // The data is copied only when something was trimmed, so otherwise the frame's own array
        // is kept.
        if(lastbyte<orgPacket.length-1) orgPacket=Arrays.copyOf(ax25packet.data,lastbyte+1);
        for(final byte testbyte:orgPacket){
            switch(testbyte){
                case '\r':
                case '\n':
                    return null;
            }
        }
        // These are the same third-party checks as in parseTNCHeader, except that the payload here
        // starts at index 1.
        if(orgPacket[0]==0x7d){
            if(orgPacket.length<9||orgPacket[1]==0x7d) {
                if(classlogger.isLoggable(Level.FINER)) classlogger.log(Level.FINER,"Invalid 3rd Party: {0}",Arrays.toString(orgPacket));
                return null;
            }
            final APRSPacket tp=parseTNCHeader(orgPacket,1);
            if(tp==null) return null;
            if(tp.path.size()!=2||tp.lastdigi!=1) return null;
            return new APRSPacket(OrgCall,DestCall,path,lastdigi,tp);
        }
        return new APRSPacket(OrgCall,DestCall,path,lastdigi,
                orgPacket);
    }
    /**
     * The information field is decoded once, choosing a parser by its first byte. Any exception
     * from a parser, including one caused by empty data, is logged at FINER, and packetinfo keeps
     * whatever was assigned before the exception, which may be null.
     */
    public final void parseAPRS(){
        if(IFieldStr!=null) return;
        if(packetinfo!=null){
            IFieldStr=packetinfo.toFullIFieldString();
            return;
        }
        IFieldStr=MiscTools.getUTF8(dataField,0,dataField.length);
        try {
            // The minimum lengths cover each format's fixed fields. The '/' and '@' types need 21
            // bytes instead of 14 because they carry a timestamp before the position.
            switch (dataField[0]) {
                case 0x60:
                case 0x27:
                case 0x1c:
                case 0x1d:
                    if(dataField.length >= 9) packetinfo = PositInfo.calcMicE(this);
                    break;
                case '!':
                    if(dataField.length<14) break;
                    if(dataField[1]=='!') {
                        packetinfo = WeatherInfo.parseUltimeterII(this.dataField, 0);
                        break;
                    }
                    packetinfo = PositInfo.calcPositLatLon(this.IFieldStr.substring(1), false);
                    break;
                case '=':
                    if(dataField.length >= 14) {
                        packetinfo = PositInfo.calcPositLatLon(IFieldStr.substring(1), false);
                        if (packetinfo != null) ((PositInfo) packetinfo).canMessage = true;
                    }
                    break;
                case '/':
                    if(dataField.length >= 21) {
                        packetinfo = PositInfo.calcPositLatLon(IFieldStr.substring(1), true);
                    }
                    break;
                case '@':
                    if(dataField.length >= 21) {
                        packetinfo = PositInfo.calcPositLatLon(IFieldStr.substring(1), true);
                        if (packetinfo != null) ((PositInfo) packetinfo).canMessage = true;
                    }
                    break;
                case '{':
                    packetinfo = UserDefinedInfo.parseUserDefined(this);
                    break;
                case '_':
                    packetinfo = WeatherInfo.parsePositionlessWx(IFieldStr);
                    break;
                case '$':
                    if (IFieldStr.length() > 5) {
                        final String tstr = IFieldStr.substring(1, 6);
                        if (tstr.startsWith("ULTW")) {
                            packetinfo = WeatherInfo.parseUltimeter2000(dataField, 0);
                            break;
                        }
                        else if (tstr.startsWith("GP")) {
                            packetinfo = PositInfo.calcGPS(IFieldStr, false);
                            if (packetinfo != null) ((PositInfo) packetinfo).SetSymbolByCall(this);
                            break;
                        }
                    }
                    break;
                case '#':
                case '*':
                    packetinfo = WeatherInfo.parsePeetBrosUII(dataField,0);
                    break;
                case ';':
                    packetinfo = ObjectItemInfo.parseObject(IFieldStr);
                    break;
                case ')':
                    packetinfo = ObjectItemInfo.parseItem(IFieldStr);
                    break;
                case '?':
                    packetinfo = QueryInfo.parseQuery(IFieldStr);
                    break;
                case '<':
                    packetinfo = CapabilitiesInfo.parseCapabilities(this);
                    break;
                case '>':
                    packetinfo = StatusInfo.parseStatus(IFieldStr);
                    break;
                case ':':
                    // A message needs its 9-character addressee followed by ':' at index 10.
                    if(dataField.length >= 11 && dataField[10] == ':') {
                        packetinfo = MessageInfo.parseMessage(this);
                    }
                    break;
                // These type bytes are recognised but left undecoded.
                case '^':
                case '\\':
                case ']':
                case '\"':
                case '%':
                case '(':
                case ',':
                case '-':
                case '.':
                    break;
                case 'T':
                    packetinfo = TelemetryInfo.parseTelemetry(this);
                    break;
                case '}':
                    if(dataField.length >= 12) {
                        packetinfo = ThirdPartyInfo.parse3rdParty(this);
                    }
                    break;
                case '[':
                    if(IFieldStr.length() >= 5) {
                        packetinfo = PositInfo.calcMaidenhead(IFieldStr, IFieldStr.length());
                        if (packetinfo != null) ((PositInfo) packetinfo).SetSymbolByCall(this);
                    }
                    break;
                // This looks for a position after a '!' that lies within the first 40 characters,
                // not at index 0, and has at least 14 characters after it. For example, with
                // length 30, bangpos 10 passes because 10 is less than 16.
                default:
                    if(IFieldStr.length() > 15){
                        final int bangpos=IFieldStr.indexOf('!',1);
                        if(bangpos > 0 && bangpos < 40 && bangpos < IFieldStr.length()-14){
                            packetinfo=PositInfo.calcPositLatLon(IFieldStr.substring(bangpos+1),false);
                        }
                    }
                    break;
            }
        }catch (Exception e){classlogger.log(Level.FINER,e,()->Arrays.toString(dataField)); }
    }
    /**
     * The header reads "ORG>DEST,P1,P2*:", with '*' on the lastdigi entry only and a ':' ending
     * the header.
     */
    protected final String getTNC2Header(){
        return Stream.concat(Stream.of(this.DestCall.callSSID),
                IntStream.range(0,this.path.size()).mapToObj(
                        (i)->(i==this.lastdigi)?this.path.get(i).callSSID.concat("*"):
                                this.path.get(i).callSSID))
                .collect(Collectors.joining(",",this.OrgCall.callSSID+'>',":"));
    }
    /**
     * The innermost packet is rewrapped with path [netID, IGateCall] and lastdigi 1, which is the
     * shape the third-party parsers require. The outer packet has no repeated digipeater.
     */
    public final APRSPacket createThirdParty(final CallsignSSID IGateCall, final CallsignSSID IGateDest,
                                     final List<CallsignSSID> IGatePath,final CallsignSSID netID){
            final List<CallsignSSID> gatepath=new ArrayList<>(2);
            Collections.addAll(gatepath,netID,IGateCall);
            final APRSPacket inner=this.getDeepest3rdParty();
            return new APRSPacket(IGateCall,IGateDest,IGatePath,-1,
                    new APRSPacket(inner.OrgCall,inner.DestCall,gatepath,1,inner.dataField));
    }
    /**
     * The first pass records whether the data holds high-bit bytes, DEL bytes (including 0xFF) and
     * control bytes, so that only the matching variant builders run.
     */
    public final Set<APRSPacket> getCompensateDupes(){
        boolean eightbit=false,delchar=false,lowdata=false;
        byte lowbyte;
        for(final byte curbyte:dataField){
            if(curbyte<0){
                eightbit=true;
                lowbyte=(byte)(curbyte&127);
                if(lowbyte==127) delchar=true;
                else if(lowbyte<32) lowdata=true;
            }else if(curbyte<32){
                lowdata=true;
            }else if(curbyte==127) delchar=true;
        }

        Set<APRSPacket> dupes=null;
        // For each high-bit byte there are three variants: the byte deleted, the byte replaced by
        // a space, or its top bit stripped.
        if(eightbit){
            final byte[] delData=new byte[dataField.length],
                    spaceData=dataField.clone(),shortData=dataField.clone();
            int delDataLen=0;
            byte tbyte;
            for(int i=0;i<dataField.length;i++){
                tbyte=dataField[i];
                if(tbyte<0){
                    spaceData[i]=0x20;
                    shortData[i]=(byte)(tbyte&0x7f);
                }else delData[delDataLen++]=tbyte;
            }
            dupes=new HashSet<>(Arrays.asList(this,newIfield(Arrays.copyOf(delData,delDataLen)),
                    newIfield(spaceData),newIfield(shortData)));
        }
        if(delchar){
            if(dupes==null) dupes=new HashSet<>(Collections.singleton(this));
            // The DEL variants are built from every variant made so far, and they are collected
            // into a list first so the set is not changed while it is being streamed.
            dupes.addAll(dupes.stream().flatMap(APRSPacket::DelCharCompensate).collect(Collectors.toList()));
        }
        if(lowdata) {
            if(dupes==null) dupes=new HashSet<>(Collections.singleton(this));
            dupes.addAll(dupes.stream().flatMap(APRSPacket::LowDataCompensate).collect(Collectors.toList()));
        }
        // When there are no unusual bytes, the only candidate is the copy with trailing whitespace
        // trimmed.
        if(dupes==null){
            final APRSPacket tpkt=TrimmedSpacesCompensate();
            return (tpkt==null)?Collections.emptySet():Collections.singleton(tpkt);
        }
        dupes.addAll(dupes.stream().map(APRSPacket::TrimmedSpacesCompensate).filter(Objects::nonNull)
                .collect(Collectors.toList()));
        // Variants equal to this packet are dropped, including any variant whose data came out
        // identical.
        dupes.remove(this);
        return dupes;
    }
    /**
     * Bytes 0 to 31 are removed in one variant and replaced by spaces in the other, while high-bit
     * bytes are left alone. The result is empty when there is nothing to change.
     */
    private Stream<APRSPacket> LowDataCompensate(){
        final byte[] delData=new byte[dataField.length],
                spaceData=dataField.clone();
        int j=0;
        byte tbyte;
        for(int i=0;i<dataField.length;i++){
            tbyte=dataField[i];
            if(tbyte<0x20 && tbyte>=0)
                spaceData[i]=0x20;
            else delData[j++]=tbyte;
        }
        return (j==dataField.length)?Stream.empty():
                Stream.of(newIfield(Arrays.copyOf(delData,j)),newIfield(spaceData));
    }
    /**
     * This works like LowDataCompensate but targets only byte 127.
     */
    private Stream<APRSPacket> DelCharCompensate(){
        final byte[] delData=new byte[dataField.length],
                spaceData=dataField.clone();
        int j=0;
        byte tbyte;
        for(int i=0;i<dataField.length;i++){
            tbyte=dataField[i];
            if(tbyte==127)
                spaceData[i]=0x20;
            else delData[j++]=tbyte;
        }
        return (j==dataField.length)?Stream.empty():
                Stream.of(newIfield(Arrays.copyOf(delData,j)),newIfield(spaceData));
    }
    /**
     * Trailing NUL, tab and space bytes are cut, but the loop stops at index 1 so the first byte
     * always stays. For example, "abc  " ends at index 2 and gives "abc". The result is null when
     * nothing is trimmed.
     */
    private APRSPacket TrimmedSpacesCompensate(){
        int spaces;
        for(spaces=dataField.length-1;spaces>0;spaces--)
            if(!(dataField[spaces]==0||dataField[spaces]==9||dataField[spaces]==0x20)) break;
        return(spaces<dataField.length-1)?newIfield(Arrays.copyOf(dataField,spaces+1)):null;

    }

    @Override
    public Iterator<APRSPacket> iterator() {
        return Stream.concat(Stream.of(this),getAll3rdParty()).iterator();
    }
}
