/*
 * Base for internal clients that exchange APRS messages: it numbers outgoing messages per
 * addressee, retransmits them until acknowledged, and screens incoming messages for acks, rejects,
 * queries and duplicates. sendNumberedMessage records each outgoing message in msgsout and
 * schedules it to resend every minute; AckRejRcvd, reached from checkAck, removes a matching entry
 * and cancels its task, while the task itself gives up after four sends. Received messages go into
 * rcvdMessageList so repeats are acknowledged again but not handled twice. A NumberedMsgAction,
 * when given, is told how each numbered message ended.
 */
package net.ralmelor.aprssrvr;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.util.ConcurrentTimerTask;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.TimedMap;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public abstract class MessagingClientRcv extends net.ralmelor.aprssrvr.InternalClientRcv
{

    /**
     * Changes the given map in place, forcing five flags to false and dropping LoginCommands, and
     * returns the same map.
     */
    private static ciPropMap InitProps(ciPropMap portProps)
    {
        portProps.setProperty("ReadOnly",false);
        portProps.setProperty("History",false);
        portProps.setProperty("Upstream",false);
        portProps.setProperty("LocalOnly",false);
        portProps.setProperty("FixedCommand",false);
        portProps.remove("LoginCommands");
        return portProps;
    }

    protected MessagingClientRcv()
    {
        super();
    }

    protected MessagingClientRcv(ciPropMap portProps,CallsignSSID ToCall)
    {
        super(portProps,ToCall);
    }

    protected final void setInternalClientLogin(String command)
    {
        setInternalClientLogin(true,command);
    }

    @Override
    public XMLElement getStatus(boolean fullstatus)
    {
        XMLElement retel=super.getStatus(fullstatus);
        if (fullstatus)
        {
            XMLElement tel=XMLElement.createElement("messages");
            // callssids counts addressees holding a message counter; unacked counts numbered
            // messages still awaiting an ack.
            tel.setAttribute("callssids",messageNumbers.size());
            tel.setAttribute("unacked",msgsout.size());
            retel.appendChild(tel);
        }
        return retel;
    }

    private static class MessageNumber
    {
        /**
         * Starts at a random value from 0 to 1295; 1296 is 36 squared, the count of two-character
         * base-36 numbers.
         */
        private int msgnum=java.util.concurrent.ThreadLocalRandom.current().nextInt(1296);

        private MessageNumber inc()
        {
            msgnum++;
            // Wraps from 1295 back to 0.
            if (msgnum>=1296)
                msgnum=0;
            return this;
        }

        @Override
        public String toString()
        {
            // Always two characters: values below 36 get a leading '0' before
            // MessageInfo.getAlphaNumChar, larger ones are base 36 in upper case, e.g. 100 gives
            // "2S" and 1295 gives "ZZ".
            if (msgnum<36)
                return String.valueOf(new char[]{'0',MessageInfo.getAlphaNumChar(msgnum)});
            return Integer.toString(msgnum,36).toUpperCase(Locale.US);
        }

    }

    private final Map<String,MessageNumber> messageNumbers=new TimedMap<>(1,java.util.concurrent.TimeUnit.DAYS);

    private String getNextMessageNumber(CallsignSSID Addressee,MessageInfo orgmsg)
    {
        // A new addressee gets a random start that is used as-is; each later call for that
        // callsign-SSID string advances it by one.
        final MessageNumber nextnum=messageNumbers.compute(Addressee.callSSID,(k,v)->v==null ? new MessageNumber():v.inc());
        // Plain decimal is used unless replying to a message that carried an AckNumber, e.g.
        // counter 100 gives "100" here but "2S" for such a reply.
        if (orgmsg==null || orgmsg.AckNumber==null)
            return Integer.toString(nextnum.msgnum);
        return nextnum.toString();
    }

    /**
     * Handles acks, rejects, queries and duplicates of a received message,
     * sending an ack where one is due.
     *
     * @param cpacket the received message packet
     * @return true if the message needs no further handling
     */
    protected final boolean checkAck(ClientRcv.ClientPacket cpacket)
    {
        return checkAck(cpacket,true);
    }
    
    protected final boolean checkAck(ClientRcv.ClientPacket cpacket,boolean hamonly)
    {
        // Works on the innermost third-party packet, so the checks apply to the real originator
        // rather than the wrapper.
        APRSPacket packet=cpacket.getDeepest3rdParty();
        // With callsign validation on, messages from non-ham calls are swallowed unless hamonly is
        // false.
        if ((hamonly && LoginAuthority.isValidateCallsigns()) && !packet.OrgCall.isHamCall())
            return true;
        // The packet must carry a MessageInfo, or this cast throws.
        MessageInfo msginfo=(MessageInfo) packet.getPacketInfo();
        if (msginfo.msginfo instanceof MessageInfo.ackRejInfo)
        {
            AckRejRcvd(packet);
            return true;
        }

        // A numbered message without AckNumber is acked at once; one with an AckNumber also
        // carries an ack for one of ours, passed to AckRejRcvd.
        if (msginfo.MessageID!=null)
        {
            if (msginfo.AckNumber==null)
            {
                sendAckRejMessage(packet.OrgCall,true,msginfo);
            }
            else
                AckRejRcvd(packet);
        }
        // Bare ack or rej text is never passed on as an ordinary message.
        if (msginfo.msgText.trim().equals("ack") || msginfo.msgText.trim().equals("rej"))
            return true;

        if (msginfo.msginfo instanceof MessageInfo.APRSQueryInfo)
        {
            if (msginfo.MessageID!=null && msginfo.AckNumber!=null)
            {
                sendAckRejMessage(packet.OrgCall,true,msginfo);
            }

            // 'P' and 'S' return whatever sendPosit and sendStatus return; 'T' replies with the
            // packet's trace, sent from the query's addressee back to its sender; other queries
            // are left to the caller.
            switch (((MessageInfo.APRSQueryInfo) msginfo.msginfo).query)
            {
                case 'P':
                    return sendPosit();
                case 'S':
                    return sendStatus();
                case 'T':
                    sendUnnumberedMessage(msginfo.Addressee,ToCall,netPath,0,packet.OrgCall,packet.getTrace());
                    return true;
                default:
                    return false;
            }
        }
        // The add fails for a message already held; such a repeat is acked again if it used
        // AckNumber form, then dropped.
        if (!rcvdMessageList.add(new RcvdMessage(packet)))
        {
            if (msginfo.MessageID!=null && msginfo.AckNumber!=null)
                sendAckRejMessage(packet.OrgCall,true,msginfo);
            return true;
        }
        // false means a new ordinary message that the caller must handle.
        return false;
    }

    public final void sendNumberedMessage(CallsignSSID orgcall,CallsignSSID destcall,CallsignSSID[] path,int lastdigi,
        CallsignSSID addressee,String msgtext,MessageInfo orgmsg,NumberedMsgAction obs)
    {
        MessageInfo tmsg=new MessageInfo(addressee);
        tmsg.msgText=msgtext;
        tmsg.MessageNumber=getNextMessageNumber(addressee,orgmsg);
        // MessageID is the new number, followed by '}' and the original message's number when
        // replying to a message that had an AckNumber.
        StringBuilder msgn=new StringBuilder(tmsg.MessageNumber);
        if (orgmsg!=null && orgmsg.AckNumber!=null)
          msgn.append('}').append(orgmsg.MessageNumber);
        tmsg.MessageID=msgn.toString();

        NumberedMessage outmsg=new NumberedMessage(orgcall,destcall,path,lastdigi,tmsg,obs);
        // Registered before scheduling, so an ack arriving after the first send still finds the
        // entry.
        msgsout.put(outmsg.key,outmsg);
        // Runs immediately and then every minute until canceled.
        outmsg.schedule((task)->MiscTools.scheduledTasks.scheduleWithFixedDelay(task,0,1,java.util.concurrent.TimeUnit.MINUTES));
    }

    public final void sendNumberedMessage(CallsignSSID orgcall,CallsignSSID destcall,CallsignSSID[] path,int lastdigi,
        CallsignSSID addressee,String msgtext,MessageInfo orgmsg)
    {
        sendNumberedMessage(orgcall,destcall,path,lastdigi,addressee,msgtext,orgmsg,null);
    }
    
    public final void sendNumberedMessage(CallsignSSID addressee,String msgtext,MessageInfo orgmsg)
    {
        sendNumberedMessage(stationCall,ToCall,netPath,0,addressee,msgtext,orgmsg,null);
    }

    public final void sendUnnumberedMessage(CallsignSSID orgcall,CallsignSSID destcall,CallsignSSID[] path,int lastdigi,CallsignSSID addressee,String msgtext)
    {
        // Without a transmit thread the message is silently dropped.
        if (xmtThread==null)
            return;
        MessageInfo tmsg=new MessageInfo(addressee);
        tmsg.msgText=msgtext;
        sendPacket(orgcall,destcall,lastdigi,tmsg,path);
    }
    
    public final void sendUnnumberedMessage(CallsignSSID addressee,String msgtext)
    {
        sendUnnumberedMessage(stationCall,ToCall,netPath,0,addressee,msgtext);
    }
    
    public final void sendAckRejMessage(CallsignSSID addressee,boolean isAck,MessageInfo rcvdmsg)
    {
        if (xmtThread==null)
            return;
        // The ack or reject is sent from the station the received message was addressed to.
        sendPacket(rcvdmsg.Addressee,ToCall,0,rcvdmsg.ackRej(addressee,isAck),netPath);
    }

    /**
     * Received messages kept for duplicate checks, in a TimedSet created with a ten-minute
     * setting.
     */
    private final Set<MessagingClientRcv.RcvdMessage> rcvdMessageList=new TimedSet<>(10,java.util.concurrent.TimeUnit.MINUTES);

    private static class RcvdMessage
    {
        protected final AckTrackKey key;
        private final String msgtxt;

        public RcvdMessage(APRSPacket rcvdpacket)
        {
            APRSPacket rcvdpack=rcvdpacket.getDeepest3rdParty();
            MessageInfo pi=(MessageInfo) rcvdpack.getPacketInfo();
            key=new AckTrackKey(rcvdpack.OrgCall,pi.MessageNumber);
            msgtxt=pi.msgText;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            // Same sender and same number match; when both lack a number, the texts must match
            // too.
            if (obj instanceof RcvdMessage && key.equals(((RcvdMessage) obj).key))
            {
                if (key.mymsgnumber==null)
                    return msgtxt.equals(((RcvdMessage) obj).msgtxt);
                else
                    return true;
            }
            return false;
        }

    }

    private static class AckTrackKey
    {
        private final CallsignSSID sendercall;
        private final String mymsgnumber;

        private AckTrackKey(CallsignSSID sendercall,String mymsgnumber)
        {
            this.sendercall=sendercall;
            this.mymsgnumber=mymsgnumber;
        }

        @Override
        public int hashCode()
        {
            // Hashes on the sender only, so keys differing just in number share a bucket; equals
            // still compares the number, with two null numbers equal.
            return sendercall.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof AckTrackKey && sendercall.equals(((AckTrackKey) obj).sendercall))
            {
                if (mymsgnumber==null)
                    return ((AckTrackKey) obj).mymsgnumber==null;
                else
                    return mymsgnumber.equals(((AckTrackKey) obj).mymsgnumber);
            }
            else
                return false;
        }

    }

    /**
     * Pending numbered messages by addressee and number; touched by senders, by the receiver and
     * by retry tasks on the scheduler thread.
     */
    private final Map<AckTrackKey,NumberedMessage> msgsout=new ConcurrentHashMap<>(0);

    private void AckRejRcvd(APRSPacket packet)
    {
        if (!(packet.getPacketInfo() instanceof MessageInfo))
            return;
        MessageInfo tmsg=(MessageInfo) packet.getPacketInfo();
        NumberedMessage rm=null;
        if (tmsg.msginfo instanceof MessageInfo.ackRejInfo)
        {
            // An ack or reject is looked up by the replying station and the packet's
            // MessageNumber; otherwise only a two-character AckNumber is looked up.
            rm=msgsout.remove(new AckTrackKey(packet.getDeepest3rdParty().OrgCall,tmsg.MessageNumber));
        }
        else if (tmsg.AckNumber!=null && tmsg.AckNumber.length()==2)
            rm=msgsout.remove(new AckTrackKey(packet.getDeepest3rdParty().OrgCall,tmsg.AckNumber));
        // Nothing happens when no pending message matches, as for a late or repeated ack.
        if (rm!=null)
        {
            if (tmsg.msginfo instanceof MessageInfo.ackRejInfo)
            {
                // A reply carrying an AckNumber counts as an ack.
                if (((MessageInfo.ackRejInfo) tmsg.msginfo).isAck)
                    rm.cancel(NumberedMsgStatus.ack);
                else
                    rm.cancel(NumberedMsgStatus.rej);
            }
            else
                rm.cancel(NumberedMsgStatus.ack);
        }
    }

    protected enum NumberedMsgStatus
    {

        ack,
        rej,
        /**
         * Reported when retries run out without an ack or reject.
         */
        canceled;
    }

    private class NumberedMessage extends ConcurrentTimerTask
    {
        private final CallsignSSID orgcall;
        private final AckTrackKey key;
        private final CallsignSSID destcall;
        private final CallsignSSID[] path;
        private final int lastdigi;
        private final MessageInfo minfo;
        private int sendcount=0;
        private final NumberedMsgAction obs; 

        private NumberedMessage(CallsignSSID orgcall,CallsignSSID destcall,CallsignSSID[] path,int lastdigi,MessageInfo minfo,NumberedMsgAction obs)
        {
            this.orgcall=orgcall;
            // Keyed by addressee and number, matching the sender and number AckRejRcvd builds from
            // the reply.
            key=new AckTrackKey(minfo.Addressee,minfo.MessageNumber);
            this.destcall=destcall;
            this.path=path;
            this.lastdigi=lastdigi;
            this.minfo=minfo;
            this.obs=obs;
        }

        private void cancel(NumberedMsgStatus status)
        {
            // Stops further runs before telling the observer.
            cancel();
            if (obs!=null)
                obs.ChangeStatus(status);
        }
        
        
        @Override
        public void run()
        {
            sendcount++;
            // Runs one to four send; the fifth removes the entry and reports canceled, so a
            // message goes out at most four times, a minute apart.
            if (sendcount>4 && msgsout.remove(key)!=null)
                cancel(NumberedMsgStatus.canceled);
            else
                sendPacket(orgcall,destcall,lastdigi,minfo,path);
        }
    }

    protected interface NumberedMsgAction
    {

        void ChangeStatus(NumberedMsgStatus status);

    }

}
