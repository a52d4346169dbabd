/*
 * Forwards packets one way to an upstream server, either as UDP datagrams or as HTTP POST
 * requests, with the path chosen once in the constructor from the Protocol property. The
 * constructor builds the login line and picks an authorization style. It also fills a shared
 * 512-byte buffer, with the mark placed just after any login prefix. The chosen transmit thread
 * then resets to that mark before each packet, appends the packet's TNC2 bytes and sends the
 * buffer up to that position. On the UDP path the outer run() only drains inbound datagrams, and
 * neither path forwards packets that came from local-only clients.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.DatagramChannel;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

final class UniUpstreamDialer extends ClientRcv
{
    private static final Logger classlogger=Logger.getLogger(UpstreamDialer.class.getName());
    /**
     * Login line bytes; they prefix every UDP datagram, and they also prefix the HTTP body when no
     * Authorization header is used.
     */
    private final byte[] loginstr;
    /**
     * Credentials for the Authorization header: the Basic encoding when AuthType is Basic,
     * otherwise the login line without its final two bytes when Base64 is wanted, otherwise null.
     */
    private final String base64lstr;
    /**
     * constbuf is the only writable buffer. xmtbuf is what gets sent, and gzipinbuf, present only
     * when compressing, is what the compressor reads. Read-only views share constbuf's bytes but
     * keep their own position and limit, so each send only has to reset their bounds.
     */
    private final ByteBuffer constbuf, xmtbuf, gzipinbuf;

    /**
     * One-byte drain buffer; DatagramChannel.receive discards any part of a datagram that does not
     * fit, so each inbound datagram is consumed and dropped.
     */
    private final ByteBuffer rdp=ByteBuffer.allocate(1);
    private final AuthType authtype;

    /**
     * With none, the login line travels in the HTTP body. APRSIS and Basic send base64lstr in an
     * Authorization header under that scheme name.
     */
    private enum AuthType { none,APRSIS,Basic };

    // Forces the port properties every upstream dialer needs.
    //
    private static ciPropMap InitProps(ciPropMap portProps)
    {
        portProps.setProperty("Upstream", true);
        portProps.setProperty("MessageHoldTime", (long)-1);
        portProps.setProperty("LastHeardTime", (long)-1);
        portProps.setProperty("ServerAdjuncts", false);
        portProps.setProperty("History", false);
        portProps.setProperty("ReadOnly", true);
        portProps.setProperty("FullFeed", true);

        return portProps;
    }

    public UniUpstreamDialer(ciPropMap portProps)
    {
        // InitProps runs inside the super call, so the forced upstream settings (read-only, full
        // feed, no history, hold times of -1) are in the caller's map before ClientRcv reads it.
        super(InitProps(portProps));

        Login=LoginAuthority.logInstance(APRSISLogin.class).createLogin(serverCall,serverSoftwareName,serverSoftwareVersion,
                        null,true,false);

        // Base64 is wanted when Base64Encode forces it or when AuthType is APRS-IS; the match
        // ignores case and surrounding spaces.
        boolean b64encode=portProps.getProperty("Base64Encode",false)||portProps.getProperty("AuthType","").trim().equalsIgnoreCase("APRS-IS");

        loginstr=((APRSISLogin.APRSISLoginInfo)Login).generateLoginLine(b64encode);

        if(portProps.getProperty("AuthType","").trim().equalsIgnoreCase("Basic"))
            base64lstr=((APRSISLogin.APRSISLoginInfo)Login).generateBasicB64();
        else if(b64encode)
            base64lstr=MiscTools.getASCII(loginstr,0,loginstr.length-2);
        else
            base64lstr=null;

        // 512 bytes bounds login plus packet, and both transmit loops drop any packet that would
        // reach that size.
        constbuf=ByteBuffer.allocate(512);

        // UDP path _always_ prefixes the login line to every datagram.
        //
        if(portProps.getProperty("Protocol","UDP").trim().equalsIgnoreCase("udp"))
        {
            gzipinbuf=null;
            xmtbuf=constbuf.asReadOnlyBuffer();
            // The login goes in once; the mark after it lets each send overwrite only the packet
            // part.
            constbuf.put(loginstr).mark();

            xmtThread=new UDPUpstreamDialerXmt();

            authtype=AuthType.none;
        }
        else  // This is the _only_ other possibility at this point
        {
            if(portProps.getProperty("Compress",false))
            {
                // With compression, the payload is read through gzipinbuf and the gzip output goes
                // into a separate xmtbuf, so compressed bytes never overwrite the payload being
                // read.
                gzipinbuf=constbuf.asReadOnlyBuffer();
                xmtbuf=ByteBuffer.allocate(512);
            }
            else
            {
                gzipinbuf=null;
                xmtbuf=constbuf.asReadOnlyBuffer();
            }

            // AuthType takes precedence here
            //
            String auth=portProps.getProperty("AuthType");
            if(auth==null||auth.trim().isEmpty())
            {
                if(base64lstr==null) // No Authtype eliminates need for Base64-encoding unless old style is forced
                {
                    authtype=AuthType.none;
                    constbuf.put(loginstr);
                }
                else
                    authtype=AuthType.APRSIS;
            }
            else switch(auth.trim().toUpperCase())
            {
                case "APRS-IS":
                    authtype=AuthType.APRSIS;
                    break;

                case "BASIC":
                    authtype=AuthType.Basic;
                    break;

                // Any unrecognised AuthType falls back to sending the login line in the body.
                default:
                    authtype=AuthType.none;
                    constbuf.put(loginstr);
                    break;
            }
            // The mark sits at 0 when credentials travel in a header, or right after the login
            // line when it is part of the body; the HTTP loop resets to it before every packet.
            constbuf.mark();

            xmtThread=new HTTPUpstreamDialerXmt();
        }

        // Registers this receiver, then starts the transmit thread and hands what startThread
        // returns to DupeProcessing.
        addClient();
        DupeProcessing.AddClient(xmtThread.startThread());
    }

    @Override
    public String getLogText()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class UDPUpstreamDialerXmt extends ClientXmt
    {
        private final DatagramChannel ds;
        private final SocketAddress remoteServer;

        private UDPUpstreamDialerXmt()
        {
            super();

            remoteServer=new InetSocketAddress(UniUpstreamDialer.this.portProps.getProperty("RemoteHost"),
                    UniUpstreamDialer.this.portProps.getProperty("RemotePort",8080));

            DatagramChannel tds=null;

            try {
                String tstr=UniUpstreamDialer.this.portProps.getProperty("NICAddress");
                InetSocketAddress tlcladdr=null;

                // A local bind address is built only when NICAddress or a nonzero NICPort is set;
                // any error while building it leaves tlcladdr null.
                if((tstr!=null)||(UniUpstreamDialer.this.portProps.getProperty("NICPort",0)!=0))
                    try{
                        if(tstr!=null)
                            tlcladdr=new InetSocketAddress(tstr,UniUpstreamDialer.this.portProps.getProperty("NICPort",0));
                        else
                            tlcladdr=new InetSocketAddress(UniUpstreamDialer.this.portProps.getProperty("NICPort",0));
                    }
                    catch(Exception e){  }

                tds=DatagramChannel.open();
                // Binding to a null address lets the system choose the local address and port.
                tds.bind(tlcladdr);
            } catch (IOException e) {
                classlogger.log(Level.WARNING,"UDP unable to set up DatagramChannel",e);
                // tds may still be null if open itself failed, so the close is wrapped in a catch
                // of any exception.
                try{tds.close();}catch(Exception e1){}
                tds=null;
            }

            // A null ds makes run() return at once, so this path then sends nothing.
            ds=tds;
        }

        @Override
        public XMLElement getStatus(boolean detailed)
        {
            XMLElement retxml=super.getStatus(detailed);

            retxml.appendChild(XMLElement.createElement("remoteserver",remoteServer.toString()));

            // The local address is queried only for detailed status; an IOException just leaves
            // the element out.
            if(detailed&&ds!=null)
                try{
                    XMLElement tel=XMLElement.createElement("networkinterface",((InetSocketAddress)ds.getLocalAddress()).getHostString());
                    tel.setAttribute("port", ((InetSocketAddress)ds.getLocalAddress()).getPort());
                    retxml.appendChild(tel);
                } catch (IOException e){}

            return retxml;
        }

        @Override
        protected boolean sendPacketToClient(ClientPacket packetOut)
        {
            // Packets whose source client is local-only are never sent upstream; all others go
            // through the usual passPacketToClient test.
            return !packetOut.getClientRcv().isLocalOnly&&passPacketToClient(packetOut);
        }

        @Override
        public void run()
        {
            // The DatagramChannel setup failed, so we're gonna silently die...
            //
            if(ds==null)
                return;

            // Start the reader that drains and discards anything arriving on the socket
            //
            subthreads.execute(UniUpstreamDialer.this);

            // Queueing starts only after the drain reader is running; isCleared below is the
            // signal that ends this loop.
            outqueue.enable();

            for(;;)
            {
                ClientPacket packet=GetPacket();

                if(outqueue.isCleared())
                    return;

                // A null packet on an uncleared queue just yields and polls again.
                if(packet==null)
                {
                    Thread.yield();
                    continue;
                }

                // We need to assure that we don't exceed 512 bytes while transmitting login information,
                // as well as dropping packets that don't fit in the configured buffer

                if(loginstr.length+packet.getTNC2Bytes().length>=512)
                    continue;

                // The size test keeps login plus packet under 512 bytes, so this put cannot
                // overflow: with a 60-byte login, a 451-byte packet fits (511) and a 452-byte one
                // is dropped. reset() returns to the mark after the login, so only the packet part
                // is rewritten.
                constbuf.reset();
                constbuf.put(packet.getTNC2Bytes());

                // and repoint xmtbuf, ready to use...
                //
                xmtbuf.clear().limit(constbuf.position());

                try {
                    // Each datagram carries the login line followed by the packet, and the totals
                    // count the two parts separately. A failed send is logged and that packet is
                    // not retried.
                    ds.send(xmtbuf,remoteServer);
                    updateXmtdUDPTotals(loginstr.length,true,false);
                    updateXmtdUDPTotals(packet.getTNC2Bytes().length,true,true);
                } catch (IOException e) {
                    classlogger.log(Level.WARNING,"UDP upstream write",e);
                }
            }
        }
    }

    private class HTTPUpstreamDialerXmt extends ClientXmt
    {
        private final URL remoteServer;
        private final nsByteArrayOutputStream baos;
        private final String authhdrtype;

        private HTTPUpstreamDialerXmt()
        {
            super();

            // The header value is the scheme name, a space and base64lstr; with none, no
            // Authorization header is sent at all.
            switch(authtype)
            {
                case APRSIS:
                    authhdrtype="APRS-IS "+base64lstr;
                    break;

                case Basic:
                    authhdrtype="Basic "+base64lstr;
                    break;

                default:
                    authhdrtype=null;
            }

            URL trs=null;

            try{
                // An explicit URL wins. Otherwise the URL is built from RemoteHost with path /,
                // using https with default port 8443 when Secure is set, else http with port 8080.
                // Any failure is logged and leaves remoteServer null, which makes run() return
                // immediately.
                if(UniUpstreamDialer.this.portProps.containsKey("URL"))
                    trs=URI.create(UniUpstreamDialer.this.portProps.getProperty("URL")).toURL();
                else
                    if(UniUpstreamDialer.this.portProps.getProperty("Secure",false))
                        trs=new URI("https",null,UniUpstreamDialer.this.portProps.getProperty("RemoteHost"),
                                UniUpstreamDialer.this.portProps.getProperty("RemotePort",8443),"/",null,null).toURL();
                    else
                        trs=new URI("http",null,UniUpstreamDialer.this.portProps.getProperty("RemoteHost"),
                                UniUpstreamDialer.this.portProps.getProperty("RemotePort",8080),"/",null,null).toURL();
            }catch(Exception ex){ classlogger.log(Level.WARNING,"HTTP URL error",ex); }

            remoteServer=trs;

            // The gzip output buffer exists only when compression is on.
            if(gzipinbuf==null)
                baos=null;
            else
                baos=new nsByteArrayOutputStream(512);
        }

        @Override
        protected boolean sendPacketToClient(ClientPacket packetOut)
        {
            return !packetOut.getClientRcv().isLocalOnly&&passPacketToClient(packetOut);
        }

        @Override
        public XMLElement getStatus(boolean detailed)
        {
            XMLElement retxml=super.getStatus(detailed);

            retxml.appendChild(XMLElement.createElement("remoteserver",String.valueOf(remoteServer)));

            return retxml;
        }

        @Override
        public void run()
        {
            if(remoteServer==null)
                return;

            outqueue.enable();

            for(;;)
            {
                ClientPacket packet=GetPacket();

                if(outqueue.isCleared())
                    break;

                if(packet==null)
                {
                    Thread.yield();
                    continue;
                }

                // The content must fit the 512 byte buffer, including the login string
                // when it is sent in the body.

                int contentlength=packet.getTNC2Bytes().length;

                // Login bytes count toward the size only when they travel in the body, which
                // happens only when authtype is none.
                if(authtype==AuthType.none)
                    contentlength+=loginstr.length;

                // This drop test uses the uncompressed size; with header credentials, a 511-byte
                // packet is kept and a 512-byte one is dropped.
                if(contentlength>=512)
                    continue;

                constbuf.reset();
                constbuf.put(packet.getTNC2Bytes());

                // Repoint xmtbuf, whether compressed or not
                //
                if(gzipinbuf==null)
                    xmtbuf.clear().limit(constbuf.position());
                else
                {
                    baos.reset();
                    gzipinbuf.clear().limit(constbuf.position());
                    // Each payload goes into a fresh gzip stream. Closing the channel through
                    // try-with-resources finishes that stream, so baos holds complete gzip data
                    // before it is copied into xmtbuf and flipped for sending.
                    try(WritableByteChannel gos=Channels.newChannel(new GZIPOutputStream(baos))) {
                        gos.write(gzipinbuf);
                    } catch(Exception e) {
                        classlogger.log(Level.WARNING,"Couldn't compress data",e);
                    }

                    xmtbuf.clear();
                    xmtbuf.put(baos.toByteBuffer()).flip();
                    // Content-Length becomes the compressed size rather than the payload size.
                    contentlength=xmtbuf.remaining();
                }

                HttpURLConnection conn=null;
                try
                {
                    int rc;

                    conn=(HttpURLConnection)remoteServer.openConnection();
                    conn.setRequestMethod("POST");
                    // Input stays on: reading the response code below needs it.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept-Type","text/plain");
                    if(authhdrtype!=null)
                        conn.setRequestProperty("Authorization",authhdrtype);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    if(gzipinbuf!=null)
                        conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Content-Length",Integer.toString(contentlength));
                    // Fixed-length streaming expects exactly contentlength bytes, which must equal
                    // what xmtbuf has remaining when it is written below.
                    conn.setFixedLengthStreamingMode(contentlength);

                    conn.connect();

                    try(WritableByteChannel os=Channels.newChannel(conn.getOutputStream())){
                        os.write(xmtbuf);
                    }

                    // getResponseCode waits for the server's reply to the posted body before the
                    // totals are decided.
                    rc=conn.getResponseCode();

                    // Anything below 300 counts as success
                    //
                    if(rc<300)
                    {
                        // Login bytes are counted only when they were sent in the body.
                        if(authtype==AuthType.none)
                            updateXmtdTotals(loginstr.length,true,false);
                        updateXmtdTotals(packet.getTNC2Bytes().length,true,true);
                    }
                    else
                        classlogger.log(Level.INFO,"Packet not accepted with {0} response from {1}",new Object[]{rc,remoteServer});
                } catch (IOException e) {
                    // A network failure is logged and the packet is dropped; the loop then moves
                    // on to the next packet.
                    classlogger.log(Level.WARNING,"HTTP upstream write",e);
                } finally {
                    // Released on failure too, not only after a response.
                    if(conn!=null)
                        conn.disconnect();
                }
            }
        }
    }

    @Override
    public void run()
    {
        // Only the UDP path needs draining; for HTTP this run returns at once.
        if(xmtThread instanceof UDPUpstreamDialerXmt)
        {
            for(;;)
            {
                // We just sit and read, harmlessly, so the receive buffer never fills up.
                rdp.clear();
                // receive blocks until a datagram arrives, IOExceptions are ignored, and the loop
                // never exits.
                try { ((UDPUpstreamDialerXmt)xmtThread).ds.receive(rdp); } catch (IOException e) {}
                Thread.yield();
            }
        }
    }
}
