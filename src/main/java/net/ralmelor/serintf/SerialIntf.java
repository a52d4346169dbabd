/*
 * Connects a serial device to any number of local readers and writers, including TCP clients. The
 * device's bytes go to every registered SerialInputStream, and writers' bytes go through one queue
 * drained by a single output thread. Providers are found through ServiceLoader, and each is asked
 * to build an interface from a property map; created interfaces are kept by IntfName. A built
 * interface needs FinishInit to start its output thread and TCP listeners, while run() is the
 * reader loop and returns at once unless the subclass has set is. In KISSMode the reader groups
 * bytes into FEND-delimited frames before handing them out.
 */
package net.ralmelor.serintf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

public abstract class SerialIntf implements Runnable {

	private static final Logger classlogger = Logger.getLogger(SerialIntf.class.getName());

	/**
	 * Shared executor that runs the output writer thread and each TCP listener.
	 */
	protected static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;

	/**
	 * When true, bytes written by one client are also copied into every other client's input
	 * queue.
	 */
	protected final boolean sharedXmt;

	/**
	 * Incremented by run() as bytes arrive from the port; bytesXmtd is incremented by pace() after
	 * each port write.
	 */
	protected LongAdder bytesRcvd = new LongAdder();
	protected LongAdder bytesXmtd = new LongAdder();
	
	/**
	 * True only while run() is inside its read loop; cleared in its finally block.
	 */
	protected volatile boolean isConnected = false;

	/**
	 * Only with detailed set is each interface's status added, tagged with its name; otherwise the
	 * element comes back empty.
	 */
	public static XMLElement getAllStatus(boolean detailed) {
		final XMLElement retxml = XMLElement.createElement("serialinterfaces");

		if(detailed)
			serialintfs.forEach((k,v) -> {
				final XMLElement tel = v.getStatus(detailed);

				tel.setAttribute("name", k);
				retxml.appendChild(tel);
			});

		return retxml;
	}

	public XMLElement getStatus(boolean detailed) {
		XMLElement tel;
		final XMLElement retxml = XMLElement.createElement("serialintf");

		if(detailed)
			retxml.appendChild(XMLElement.getClassInfo(this.getClass()));

		tel = XMLElement.createElement("rcvd");
		tel.setAttribute("bytes", bytesRcvd.toString());
		retxml.appendChild(tel);

		tel = XMLElement.createElement("xmtd");
		tel.setAttribute("bytes", bytesXmtd.toString());
		retxml.appendChild(tel);

		tel = XMLElement.createElement("clients");
		// Counts the client streams currently registered for fan-out.
		tel.setAttribute("current", Integer.toString(inputstreams.size()));
		retxml.appendChild(tel);

		retxml.appendChild(XMLElement.createElement("connected", Boolean.toString(isConnected)));

		return retxml;
	}

	/**
	 * Asks every provider for port names; the TreeSet drops duplicates and sorts them before they
	 * are copied to a list.
	 */
	public static List<String> getOSSerialPortNames() {
		final TreeSet<String> retlist = new TreeSet<>();

		for(final SerialIntf si : sl)
			retlist.addAll(si.getSvcOSSerialPortNames());

		return new ArrayList<>(retlist);
	}

	protected List<String> getSvcOSSerialPortNames() { return Arrays.asList(MiscTools.emptyStringArray); }

	protected InputStream is = null;
	/**
	 * Non-null only in KISSMode; holds the frame run() is assembling, always starting with a FEND.
	 */
	protected final nsByteArrayOutputStream rawKISSin;

	protected OutputStream os = null;

	/**
	 * RFSpeed divided by 10 is used by pace() as bytes per second; for example, 1200 gives 120, so
	 * a 60-byte write sleeps 500 ms. A value of 0 turns pacing off.
	 */
	protected final long RFspeed;

	protected final ciPropMap portProps;

	public static SerialIntf getInterface(String intfname) {
		return serialintfs.get(intfname);
	}

	/**
	 * Runs during field initialization, before any subclass constructor body, so an override of
	 * getSerialIntfOutput cannot rely on the subclass's own fields.
	 */
	protected final SerialIntfOutput out = getSerialIntfOutput();
	protected SerialIntfOutput getSerialIntfOutput() { return new SerialIntfOutput(); }

	/**
	 * Provider factory that returns null when the properties are not meant for this provider, so
	 * createSerialInterface moves on to the next one.
	 */
	protected abstract SerialIntf getSerialInterface(ciPropMap props);

	private final static ServiceLoader<SerialIntf> sl = ServiceLoader.load(SerialIntf.class, net.ralmelor.util.AddonClassLoader.getClassLoader());

	/**
	 * True when the Class property names this provider's class, ignoring case.
	 */
	protected final boolean loadHelper(ciPropMap props) {
		return getClass().getName().equalsIgnoreCase(props.getProperty("Class"));
	}

	protected static Set<String> createInterfaceTypeSet(String... types) {
		final Set<String> tset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		tset.addAll(Arrays.asList(types));

		return tset;
	}

	/**
	 * Keyed by the trimmed IntfName; a second interface with the same name replaces the first.
	 */
	private static final Map<String, SerialIntf> serialintfs = new HashMap<>();

	/**
	 * Extends the addon class loader from the properties first, so that providers in those
	 * packages or paths are visible to the ServiceLoader iteration. The first provider that
	 * returns non-null is registered and the search stops. If none match, nothing is registered
	 * and nothing is logged. An exception from a provider is logged and ends the search.
	 */
	public static void createSerialInterface(ciPropMap props) {
		AddonClassLoader.getClassLoader().addPackagesToClasspath(props.getProperty("Packages"));
		AddonClassLoader.getClassLoader().addToLibraryPath(props.getPropertiesStream("LibraryPath"));

		AddonClassLoader.getClassLoader().loadClassPathPackages(props.getPropertiesStream("ClassPath"));

		try {
			for(final SerialIntf intf : sl) {
				final SerialIntf intfi = intf.getSerialInterface(props);

				if(intfi != null) {
					serialintfs.put(props.getProperty("IntfName").trim(), intfi);
					return;
				}
			}
		} catch(Exception e) {
			classlogger.log(Level.WARNING, "Error loading " + props.getProperty("IntfName"), e);
		}
	}

	public static void createSerialInterfaces(String[] serialpropfiles) {
		if(serialpropfiles == null || serialpropfiles.length == 0)
			return;

		// Each file gets its own property map; a failure in one file is logged and the remaining
		// files are still processed.
		for(final String propfile : serialpropfiles) try(final InputStream is = Files.newInputStream(Paths.get(propfile.trim()))) {
			final ciPropMap props = new ciPropMap();

			props.load(is);

			createSerialInterface(props);
		} catch(Exception e) {
			classlogger.log(Level.WARNING, propfile, e);
		}
	}

	/**
	 * Used for provider instances that only act as factories; they carry no configuration.
	 */
	protected SerialIntf() {
		sharedXmt = false;
		rawKISSin = null;
		RFspeed = 0;

		portProps = null;
	}

	protected SerialIntf(ciPropMap portProps) {
		this.portProps = portProps;
		// Defaults are loaded before any property is read, so unset RFSpeed, SharedTransmit or
		// KISSMode values come from that resource.
		this.portProps.loadDefaultsFromResource(SerialIntf.class);
		
		this.RFspeed = this.portProps.getLongProperty("RFSpeed") / 10;

		this.sharedXmt = portProps.getBooleanProperty("SharedTransmit");
		if(portProps.getBooleanProperty("KISSMode"))
			rawKISSin = new nsByteArrayOutputStream(1024);
			else
				rawKISSin = null;
	}

	/**
	 * Starts the output thread first, then one listener per TCPPorts entry.
	 */
	protected void FinishInit() {
		subthreads.execute(out);

		portProps.getPropertiesStream("TCPPorts").forEach(tcpport -> {
			// The entry is split at the last colon, so the host may itself contain colons:
			// "::1:8001" gives host "::1" and port 8001. With no colon, the listener binds every
			// address. ":8001" has ndx 0, so the whole string is parsed as a number, fails and is
			// logged.
			final int ndx = tcpport.lastIndexOf(':');

			try {
				if(ndx > 0)
					new SerialIntfTCPListenerPort(tcpport.substring(0, ndx), Integer.parseUnsignedInt(tcpport.substring(ndx + 1)));
				else
					new SerialIntfTCPListenerPort(null, Integer.parseUnsignedInt(tcpport));
			} catch(NumberFormatException e) {
				classlogger.log(Level.WARNING, "Invalid port number: " + tcpport, e);
			}
		});
	}

	public abstract SerialInputStream getInputStream();

	/**
	 * A copy-on-write set lets the reader iterate while clients open and close without locking.
	 */
	private final Set<SerialInputStream> inputstreams = new CopyOnWriteArraySet<>();

	/**
	 * Every registered stream wraps the same array, so callers must not reuse it after this call.
	 */
	protected final void WriteToInputStreams(byte... inbytes) {
		inputstreams.forEach((inputstream) -> inputstream.writeToInputStream(inbytes));
	}

	protected final void WriteToInputStreams(byte[] inbytes, int offset, int length) {
		inputstreams.forEach((inputstream) -> inputstream.writeToInputStream(inbytes, offset, length));
	}

	protected final void WriteToInputStreams(ByteBuffer inbytes) {
		inputstreams.forEach((inputstream) -> inputstream.writeToInputStream(inbytes));
	}

	/**
	 * Reader loop. It runs until EOF or an IOException, and does not restart itself.
	 */
	@Override
	public void run() {
		if(is == null)
			return;

		isConnected = true;

		try {
			byte[] inbytes = null;
			int inbyte = 0;
			int readbytes;

			if(rawKISSin != null)
				//We are looking for the start of a hopefully valid packet
				//If a packet starts off half way through a KISS packet, we skip forward until we find the next FEND
				while((inbyte = is.read()) != KISS.SpecialBytes.FEND.value)
					if(inbyte < 0)
						throw new EOFException("Error reading serial port");

			//If we are in raw KISS format, start the buffer with the leading FEND, dropping a partial frame left by a lost connection
			if(rawKISSin != null) {
				rawKISSin.reset();
				rawKISSin.write(KISS.SpecialBytes.FEND.value);
			}

			while(true) {
				inbyte = is.read();

				if(inbyte < 0)
					throw new EOFException("Error reading serial port");

				if(rawKISSin == null)
					if(is.available() == 0) {
						bytesRcvd.add(1);
						WriteToInputStreams((byte)inbyte);
					}
					else {
						inbytes = new byte[is.available() + 1];

						inbytes[0] = (byte)inbyte;
						readbytes = 0;
						if(inbytes.length > 1)
							if((readbytes = is.read(inbytes, 1, inbytes.length - 1)) < 0) throw new EOFException("Error reading serial port");
						readbytes++;

						bytesRcvd.add(readbytes);
						WriteToInputStreams(inbytes, 0, readbytes);
					}
				else if(inbyte == KISS.SpecialBytes.FEND.value) {
					//Check to see if we have more than just a FEND in our buffer
					if(rawKISSin.size() > 1) {
						if(inbytes == null) {
							rawKISSin.write(inbyte);
							inbytes = rawKISSin.toByteArray();
						}

						bytesRcvd.add(inbytes.length);
						WriteToInputStreams(inbytes);

						rawKISSin.reset();
						rawKISSin.write(KISS.SpecialBytes.FEND.value);
						inbytes = null;
					}
				}
				else
					rawKISSin.write(inbyte);
			}
		} catch(IOException ie) {
			// Any read error ends the loop; the finally block closes the port stream and clears
			// isConnected.
			classlogger.log(Level.WARNING, "Serial read error.", ie);
		}

		finally {
			try {is.close();} catch(IOException e) {}
			isConnected = false;
		}
	}

	/**
	 * Each value is split on commas. A non-numeric entry is logged and dropped, and only entries
	 * of exactly two integers survive, so "0,30" becomes [0,30] while "0,30,5" is dropped without
	 * a log.
	 */
	private static Stream<int[]> getIntPairStream(Stream<String> props) {
		return props
				.map(MiscTools.commaPattern::splitAsStream)
				.map(strm -> {
					try {
						return strm.mapToInt(Integer::parseInt).toArray();
					} catch(NumberFormatException nfe) {
						classlogger.log(Level.WARNING, "Invalid integer pair", nfe);
					}
					return null;
				})
				.filter(Objects::nonNull)
				.filter(inta -> inta.length == 2)
				;
	}

	/**
	 * Concatenates the InitFile contents, then KISS parameter commands in the fixed order TXDELAY,
	 * P, SLOTTIME, TXTAIL, FULLDUPLEX. In each pair the first number is the TNC port and the
	 * second is cast to a byte, so 300 is sent as 44. Returns null rather than an empty array when
	 * nothing is configured.
	 */
	protected byte[] getInitBytes() {
		List<byte[]> outbytes = new ArrayList<>();

		portProps.getPropertyString("InitFile")
		.map(MiscTools::getPath)
		.ifPresent(initfile -> {
			try {
				outbytes.add(Files.readAllBytes(initfile));
			} catch (IOException e) {
				classlogger.log(Level.WARNING, "Error reading InitFile", e);
			}
		});

		getIntPairStream(portProps.getPropertiesStream("TXDELAY")).forEach(pair -> outbytes.add(KISS.createKISSCommand(pair[0], KISS.Commands.TXDelay, (byte) pair[1]).frameRawPacket()));
		getIntPairStream(portProps.getPropertiesStream("P")).forEach(pair -> outbytes.add(KISS.createKISSCommand(pair[0], KISS.Commands.Persistance, (byte) pair[1]).frameRawPacket()));
		getIntPairStream(portProps.getPropertiesStream("SLOTTIME")).forEach(pair -> outbytes.add(KISS.createKISSCommand(pair[0], KISS.Commands.SlotTime, (byte) pair[1]).frameRawPacket()));
		getIntPairStream(portProps.getPropertiesStream("TXTAIL")).forEach(pair -> outbytes.add(KISS.createKISSCommand(pair[0], KISS.Commands.TXTail, (byte) pair[1]).frameRawPacket()));
		getIntPairStream(portProps.getPropertiesStream("FULLDUPLEX")).forEach(pair -> outbytes.add(KISS.createKISSCommand(pair[0], KISS.Commands.FullDuplex, (byte) pair[1]).frameRawPacket()));

		if(outbytes.isEmpty())
			return null;

		int newsize = 0;
		final byte[] retbytes = new byte[outbytes.stream().mapToInt(packet -> packet.length).sum()];

		for(byte[] outpack : outbytes) {
			System.arraycopy(outpack, 0, retbytes, newsize, outpack.length);
			newsize += outpack.length;
		}

		return retbytes;
	}

	/**
	 * Single consumer of an unbounded queue: each queued array is written and flushed as one unit,
	 * then paced. os must be set before the first array is queued.
	 */
	protected class SerialIntfOutput implements Runnable {
		protected final LinkedBlockingQueue<byte[]> outqueue = new LinkedBlockingQueue<>();

		/**
		 * Sleeps datalen*1000/RFspeed ms after each write; an interrupt during the sleep is
		 * ignored and cuts the wait short.
		 */
		protected final void pace(int datalen) {
			bytesXmtd.add(datalen);
			if(RFspeed > 0) try {
				TimeUnit.MILLISECONDS.sleep(datalen * 1000L / RFspeed);
			} catch (InterruptedException ie) {}
		}

		public final void write(byte[] b) {
			// Never blocks because the queue is unbounded; the array is queued by reference.
			outqueue.offer(b);
		}

		@Override
		public void run() {
			while(true) try {
				byte[] outbytes = outqueue.take();
				os.write(outbytes);
				os.flush();
				pace(outbytes.length);
			} catch (InterruptedException ie) {
				return;
			} catch (IOException e) {
				classlogger.log(Level.WARNING, "Serial Port Error", e);
				//After a port error, keep draining the queue so writers never block
				while(true) try {
					outqueue.take();
				} catch (InterruptedException e1) {return;}
			}
		}
	}

	/**
	 * One client's view of the port. Registration in the constructor means it sees only bytes read
	 * after it was created, held as a queue of chunks.
	 */
	public class SerialInputStream extends InputStream {
		protected final ResetableBlockingQueue<ByteBuffer> queue = new ResetableBlockingQueue<>();

		public SerialOutputStream getOutputStream() { return new SerialOutputStream(); }

		public SerialInputStream() {
			inputstreams.add(this);
		}

		protected final void writeToInputStream(byte[] b) {
			if(b.length == 0)
				return;

			queue.offer(ByteBuffer.wrap(b));
		}

		protected final void writeToInputStream(byte[] b, int offset, int length) {
			if(length == 0)
				return;

			queue.offer(ByteBuffer.wrap(b, offset, length));
		}

		protected final void writeToInputStream(ByteBuffer b) {
			if(!b.hasRemaining())
				return;

			queue.offer(b.asReadOnlyBuffer());
		}

		@Override
		public void close() {
			// The stream leaves the fan-out set only when the queue's shutdown() returns true.
			if(queue.shutdown())
				inputstreams.remove(this);
		}

		/**
		 * Chunk currently being consumed; available counts only the bytes left in this chunk, not
		 * in queued ones.
		 */
		protected ByteBuffer bytebuf = null;
		private final AtomicInteger available = new AtomicInteger();

		@Override
		public int available() throws IOException {
			return available.get();
		}

		/**
		 * Blocks until a chunk arrives, retrying after interrupts. Returns -1 once the queue
		 * reports cleared, and drops the chunk when its count reaches zero so the next call takes
		 * a new one.
		 */
		@Override
		public int read() throws IOException {
			while(bytebuf == null) {
				try {
					bytebuf = queue.take();
				} catch (InterruptedException e) {}
				if(queue.isCleared())
					return -1;
				if(bytebuf != null)
					available.set(bytebuf.remaining());
			}

			final int retval = 0xff & bytebuf.get();

			if(available.decrementAndGet() == 0)
				bytebuf = null;
			return retval;
		}

		public byte[] ReadKISS(int TNCPort) throws IOException {
			KISS inpacket = null;

			//A TNCPort of -1 accepts data frames from any port
			if(rawKISSin == null)
				while(inpacket == null || inpacket.cmd != KISS.Commands.Data || (TNCPort != -1 && TNCPort != inpacket.port))
					inpacket = KISS.receivePacket(this);
			else {
				while(inpacket == null || inpacket.cmd != KISS.Commands.Data || (TNCPort != -1 && TNCPort != inpacket.port)) {
					while(bytebuf == null) {
						try {
							bytebuf = queue.take();
							if(bytebuf == null)
								throw new EOFException("EOF in read()");
						} catch (InterruptedException e) {}
					}
					inpacket = KISS.parseRawPacket(bytebuf);
					bytebuf = null;
				}
			}

			return inpacket.data;
		}

		/**
		 * Each getOutputStream call makes a new writer tied to its enclosing input stream.
		 */
		public class SerialOutputStream extends OutputStream {
			protected SerialOutputStream() {}

			/**
			 * The writer's own stream is skipped, so a client never reads back its own
			 * transmissions.
			 */
			protected void echo(byte[] outbytes) {
				if(!sharedXmt || outbytes.length == 0)
					return;

				for(final SerialInputStream sisel : inputstreams)
					if(sisel != SerialInputStream.this)
						sisel.writeToInputStream(outbytes);
			}

			@Override
			public void write(int b) throws IOException {
				// Each single byte becomes its own queue entry, with its own port write, flush and
				// pacing delay.
				write(new byte[] {(byte) b});
			}

			@Override
			public void write(byte[] b) throws IOException {
				if(b.length == 0)
					return;
				echo(b);

				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if(len == 0)
					return;

				// A full array is passed through as is; a slice is copied first so the queued
				// entry holds exactly len bytes.
				if(off == 0 && len == b.length)
					write(b);
				else
					write(Arrays.copyOfRange(b, off, off + len));
			}

			public void writeKISS(int port, byte[] kissout) throws IOException {
				writeKISS(port, KISS.Commands.Data, kissout);
			}

			public void writeKISS(int port, KISS.Commands command, byte[] kissout) throws IOException {
				// Wraps the payload as a KISS command for the given TNC port and sends the framed
				// bytes.
				write(KISS.createKISSCommand(port, command, kissout).frameRawPacket());
			}
		}
	}

	/**
	 * Bridges one TCP connection. run() copies socket bytes to the port, and TCPXmt copies this
	 * client's port bytes to the socket. If either socket stream cannot be obtained, the socket is
	 * closed, the fields stay null, and both loops return at once.
	 */
	private class TCPRcv implements Runnable {
		private final Socket sock;
		private final InputStream sis;
		private final OutputStream sos;

		private final SerialInputStream siis;
		private final SerialInputStream.SerialOutputStream sios;

		private class TCPXmt implements Runnable {
			@Override
			public void run() {
				if(sos == null)
					return;

				try {
					while(true) {
						// The first read blocks for a chunk. The rest of that same chunk is then
						// read with available(), so the inherited multi-byte read never waits.
						int tbyte = siis.read();

						if(tbyte < 0) throw new EOFException();

						if(siis.available() > 0) {
							byte[] tbytes = new byte[siis.available() + 1];
							tbytes[0] = (byte) tbyte;
							siis.read(tbytes, 1, tbytes.length - 1);

							sos.write(tbytes);
						}
						else
							sos.write(tbyte);

						sos.flush();
					}
				} catch(IOException e) {
					// On a socket or stream error only the client stream is closed; the socket is
					// closed by run().
					try {siis.close();} catch(Exception e1) {}
				}
			}
		}

		private TCPRcv(Socket sock) {
			this.sock = sock;
			InputStream tis = null;
			OutputStream tos = null;

			try {
				// Disables Nagle buffering so small frames go out without delay.
				sock.setTcpNoDelay(true);
			} catch (SocketException e) {}

			try {
				tis = sock.getInputStream();
			} catch (IOException e) {
				try {sock.close();} catch (IOException e1) {}
			}

			this.sis = tis;

			if(sis == null) {
				this.sos = null;
				this.siis = null;
				this.sios = null;
				return;
			}

			try {
				tos = sock.getOutputStream();
			} catch (IOException e) {
				try {sock.close();} catch (IOException e1) {}
			}

			this.sos = tos;

			if(sos == null) {
				siis = null;
				sios = null;
				return;
			}
			// The client stream is created only after both socket streams exist, so a failed
			// connection never registers a client.
			siis = SerialIntf.this.getInputStream();
			sios = siis.getOutputStream();

			serialtcpthreads.execute(new TCPXmt());
		}

		@Override
		public void run() {
			if(sis == null)
				return;

			try {
				while(true) {
					int tbyte = sis.read();

					if(tbyte < 0) throw new EOFException();

					// Each socket byte is queued to the port separately.
					sios.write(tbyte);
				}
			} catch(IOException e) {
			}

			// Closes the socket and then the client stream, so it can leave the fan-out set.
			try {sock.close();} catch(IOException e1) {}

			try {siis.close();} catch(Exception e1) {}
		}
	}

	private static final ExecutorService serialtcpthreads = MiscTools.threadPerTaskExecSvc;

	/**
	 * Listens on one address and port and hands each connection to a TCPRcv.
	 */
	public class SerialIntfTCPListenerPort implements Runnable {
		private final InetSocketAddress listenPort;

		public SerialIntfTCPListenerPort(String NICAddress, int NICPort) {
			InetAddress nicaddr = null;

			try {
				if(NICAddress != null) nicaddr = InetAddress.getByName(NICAddress);
			} catch (UnknownHostException e) {}

			this.listenPort = new InetSocketAddress(nicaddr, NICPort);

			// The listener starts itself as soon as it is constructed.
			subthreads.execute(this);
		}

		@Override
		public void run() {
			final ServerSocket srvrSock;

			try {
				srvrSock = new ServerSocket();
				srvrSock.bind(listenPort);
			} catch (IOException e) {
				// A bind failure is logged and this listener ends; no retry follows.
				classlogger.log(Level.WARNING, listenPort.toString(), e);
				return;
			}

			while(true) {
				Socket connsock;

				try {
					connsock = srvrSock.accept();
				} catch (IOException e) {
					classlogger.log(Level.WARNING, "Accept Error", e);
					// An accept error closes the server socket and stops this listener for good.
					try {srvrSock.close();} catch(IOException e1) {}
					return;	//returns from function after exception
				}

				if(connsock != null) {
					// The TCPRcv is built on this thread, which also starts its TCPXmt; its
					// receive loop then runs on another thread.
					serialtcpthreads.execute(new TCPRcv(connsock));
					Thread.yield();
				}
			}
		}
	}
}
