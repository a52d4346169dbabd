/*
 * Opens TCP listening ports that stream server packets to connected log clients, one port per
 * properties file. Each file names one of the StandardLogPorts kinds through its Class property.
 * The constructor binds a socket only when at least one AllowIP address resolves, and run then
 * accepts connections, dropping any whose remote address is not in that list. Each accepted client
 * gets a LogClientXmt with its own queue and thread, registered in the table of its kind, so
 * SendLog on a kind fans each packet out to every registered client of every port of that kind. A
 * client removes itself from the table when a write fails or close is called.
 */
package net.ralmelor.aprssrvr;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * Handler for Logging connections and processing.
 */
public final class LogPort implements Runnable
{

    private static final Logger classlogger = Logger.getLogger(LogPort.class.getName());
    /**
     * Every accept loop and every per-client writer thread is started on this executor.
     */
    private final static java.util.concurrent.ExecutorService subthreads=MiscTools.threadPerTaskExecSvc;  
    
    /**
     * Create all defined Logging ports.
     * @param propfiles List of all properties files defining logging ports.
     * @see LogPort#createLogPort
     */
    public static void createLogPorts(String[] propfiles)
    {
        // A null or empty list simply means no log ports are configured.
        if (propfiles==null || propfiles.length==0)
            return;
        for (String propfile : propfiles)
        {
            // Paths are trimmed first, so entries with surrounding spaces still resolve.
            try(InputStream is=Files.newInputStream(Paths.get(propfile.trim())))
            {
                ciPropMap props=new ciPropMap();
                props.load(is);
                createLogPort(props);
            }
            catch (Exception e)
            {
                // Any failure, whether reading the file or building the port, is logged with the
                // file name and the loop moves on, so one bad file does not stop the rest.
                classlogger.log(Level.WARNING,propfile,e);
            }
        }
    }

    /**
     * Create a logging port.
     * @param props All Properties for a Logging port.
     */
    public static void createLogPort(ciPropMap props)
    {
        StandardLogPorts.createLogPort(props);
    }

    /**
     * Each constant is one kind of log feed and owns its own set of connected clients, shared by
     * every LogPort created for that kind.
     */
    public enum StandardLogPorts
    {
        ConnectLogPort,
        DupeLogPort,
        ErrorLogPort,
        StandardLogPort;

        /**
         * Fixed payloads for connect and disconnect records, encoded once and reused for every
         * event.
         */
        private static final byte[] connectedLog=MiscTools.getUTF8Bytes("Connected");
        private static final byte[] disconnectedLog=MiscTools.getUTF8Bytes("Disconnected");
        
        public static void ConnectLogSend(ClientRcv rcvThread,boolean isDisconnect)
        {
            // Returns before building a packet when no connect-log client is attached, so connects
            // cost nothing while that feed is unused.
            if (ConnectLogPort.logPortTable.isEmpty())
                return;
            ClientRcv.ClientPacket packet;
            if (isDisconnect)
                packet=rcvThread.getRawClientPacket(disconnectedLog);           
            else
                packet=rcvThread.getRawClientPacket(connectedLog);
            ConnectLogPort.SendLog(packet);
        }

        private static void createLogPort(ciPropMap props)
        {
            try
            {
                // The Class property is passed through MiscTools.getClassName and the result must
                // match a constant name exactly; any other value makes valueOf throw, which lands
                // in the catch below.
                StandardLogPorts LogPortType=StandardLogPorts.valueOf(MiscTools.getClassName(props.getProperty("Class")));
                LogPortType.createPort(props);
            }
            catch (Exception ex)
            {
                classlogger.log(Level.WARNING,"Error loading ".concat(props.getProperty("Class")),ex);
            }
        }

        /**
         * Copy-on-write, so SendLog can iterate while accept loops add clients and writer threads
         * remove themselves, without locking.
         */
        private final Set<LogClientXmt> logPortTable=new java.util.concurrent.CopyOnWriteArraySet<LogClientXmt>();

        public final void SendLog(ClientRcv.ClientPacket packet)
        {
            // Only queues the packet on each client; the socket writes happen on each client's own
            // thread.
            logPortTable.forEach((xmt)->xmt.SendPacket(packet));
        }

        private void createPort(ciPropMap props)
        {
            // The constructor leaves srvrSock null when no allowed address resolved or binding
            // failed; such a port is dropped without starting an accept thread.
            LogPort tlp=new LogPort(this,props);
            if (tlp.srvrSock!=null)
                subthreads.execute(tlp);
        }

        private void AddLogger(LogClientXmt xmt)
        {
            logPortTable.add(xmt);
        }

        private void RemoveLogger(LogClientXmt xmt)
        {
            logPortTable.remove(xmt);
        }
    }


    private final LogPort.StandardLogPorts logPortType;
    private final ciPropMap portProps;
    /**
     * Only connections from these exact addresses are kept; the set is filled in the constructor
     * and only read afterwards.
     */
    private final Set<InetAddress> alwaysAllow = new java.util.HashSet<>();
    private final ServerSocket srvrSock;

    private LogPort(StandardLogPorts logPortType,ciPropMap portProps)
    {
        this.logPortType=logPortType;
        this.portProps=portProps;
        // Every AllowIP value is resolved; names that do not resolve are skipped rather than
        // failing the port.
        portProps.getPropertiesStream("AllowIP")
            .map((allow)->
            {
                try
                {
                    return InetAddress.getByName(allow);
                }
                catch (UnknownHostException e)
                {
                    return null;
                }                
            })
            .filter(Objects::nonNull)
            .forEach(alwaysAllow::add);
        ServerSocket ss=null;
        // With no allowed address nothing could be accepted, so no socket is opened.
        if (!alwaysAllow.isEmpty())
        {
            InetAddress NICAddress=null;
            try
            {
                // NICAddress is optional; if absent or unresolvable it stays null, and
                // InetSocketAddress then uses the wildcard address, listening on all interfaces.
                if (portProps.containsKey("NICAddress"))
                    NICAddress=InetAddress.getByName(portProps.getProperty("NICAddress"));
                    
            }
            catch (UnknownHostException ex)
            {
                classlogger.log(Level.WARNING,portProps.getProperty("NICAddress"),ex);
            }

            // A missing NICPort yields -1, which InetSocketAddress rejects with
            // IllegalArgumentException; that is not caught here and reaches the catch in
            // StandardLogPorts.createLogPort.
            InetSocketAddress listenerPort=new InetSocketAddress(NICAddress,portProps.getProperty("NICPort",-1));
            try
            {
                ss=new ServerSocket();
                ss.bind(listenerPort);              
            }
            catch (IOException ex)
            {
                // On bind failure the half-made socket is closed and left null so createPort does
                // not start it.
                classlogger.log(Level.WARNING,listenerPort.toString(),ex);
                if (ss!=null)
                {
                    try
                    {
                        ss.close();
                    }
                    catch (IOException ex2)
                    {
                    }
                }
                ss=null;
            }
        }
        srvrSock=ss;
    }

    @Override
    public void run()
    {
        do
        {
            Socket connsock;
            try
            {
                // Blocks until a client connects; an accept error ends the loop and this port's
                // thread, while clients already connected keep running.
                connsock=srvrSock.accept();
            }
            catch (IOException e)
            {
                classlogger.log(Level.WARNING,"Accept Error",e);
                break;
            }
            if (connsock==null)
                continue;
            // Connections from unlisted addresses are closed at once without reading or writing
            // anything.
            if (!alwaysAllow.contains(connsock.getInetAddress()))
            {
                try
                {
                    connsock.close();
                }
                catch (IOException ex)
                {
                }
                continue;
            }
            LogClientXmt xmt=new LogClientXmt(connsock);
            // The constructor enables the queue only after getting the output stream and shutting
            // input both succeed; otherwise the client is neither registered nor started.
            if (!xmt.outqueue.isDisabled())
            {
                logPortType.AddLogger(xmt);
                subthreads.execute(xmt);
            }
            Thread.yield();
        }
        while(true);
    }

    /**
     * One connected log client: SendPacket queues packets from any thread and run writes them to
     * the socket on a dedicated thread.
     */
    private final class LogClientXmt implements Runnable,Closeable
    {
        private final net.ralmelor.util.ResetableBlockingQueue<LogPacket> outqueue=new net.ralmelor.util.ResetableBlockingQueue<>();
        private final Socket sock;
        private java.io.OutputStream os;

        private void SendPacket(ClientRcv.ClientPacket packetOut)
        {
            outqueue.offer(new LogPacket(packetOut));
        }

        /**
         * Waits for the next queued packet, ignoring interrupts.
         * @return the queued packet.
         */
        private LogPacket GetPacket()
        {
            // Interrupts are swallowed and the take retried, so an interrupt alone never ends the
            // wait.
            while (true)
                try
                {
                    return outqueue.take();
                }
                catch (InterruptedException e)
                {
                }
        }

        private LogClientXmt(Socket sock)
        {
            this.sock=sock;
            try
            {
                os=sock.getOutputStream();
                // The log feed is output-only, so the input side is shut at once.
                sock.shutdownInput();
                outqueue.enable();
            }
            catch (IOException e)
            {
                close();
            }
        }

        @Override
        public void close()
        {
            // Cleanup runs only when shutdown returns true, so table removal and the socket close
            // are not repeated by a second call.
            if (outqueue.shutdown())
            {
                logPortType.RemoveLogger(this);
                try
                {
                    sock.shutdownOutput();
                }
                catch (IOException e)
                {
                }
                try
                {
                    sock.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        @Override
        public void run()
        {
            do
            {
                LogPacket packet=GetPacket();
                // A packet taken after close cleared the queue ends the thread without writing.
                if (outqueue.isCleared())
                    return;
                
                // A tab follows each field, so fields ">", T and X give ">", tab, T, tab, X, tab.
                java.util.StringJoiner logheader=new java.util.StringJoiner("\t","","\t");
                logheader.add(">");
                logheader.add(packet.packetToLog.timeCreated.toString());
                logheader.add(packet.packetToLog.getClientRcv().getLogText());
                String logheaderstr=logheader.toString();
                byte[] outbuf;
                // Sources with a valid call and SSID are logged in TNC2 form; others fall back to
                // the raw data field.
                if (packet.packetToLog.OrgCall.isValidCallSSID)
                {

                    byte[] TNC2bytes=packet.packetToLog.getTNC2Bytes();
                    // Header characters are copied as one ASCII byte each, so its String length is
                    // its byte length; e.g. a 20-character header and 50 TNC2 bytes give a 72-byte
                    // buffer with the payload at offset 20.
                    outbuf=new byte[logheaderstr.length()+TNC2bytes.length+2];
                    MiscTools.getASCIIBytes(logheaderstr,outbuf,0);
                    System.arraycopy(TNC2bytes,0,outbuf,logheaderstr.length(),TNC2bytes.length);
                }
                else
                {
                    outbuf=new byte[logheaderstr.length()+packet.packetToLog.dataField.length+2];
                    MiscTools.getASCIIBytes(logheaderstr,outbuf,0);
                    System.arraycopy(packet.packetToLog.dataField,0,outbuf,logheaderstr.length(),packet.packetToLog.dataField.length);
                }
                // The last two slots hold CR and LF, bytes 13 and 10, ending every record.
                outbuf[outbuf.length-2]=13;
                outbuf[outbuf.length-1]=10;
                try
                {
                    os.write(outbuf);
                }
                catch (IOException e)
                {
                    // A failed write means the client is gone: it is removed from the table, its
                    // socket closed, and this thread ends.
                    close();
                    break;
                }
                Thread.yield();
            }
            while (true);
        }

        private final class LogPacket
        {
            private final ClientRcv.ClientPacket packetToLog;

            private LogPacket(ClientRcv.ClientPacket packetToLog)
            {
                this.packetToLog=packetToLog;
            }
        }

    }
}
