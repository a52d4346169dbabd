/*
 * Relays APRS packets between this server and a fixed list of peer servers over a single UDP
 * channel. The constructor binds the channel to listenerPort, then builds one RemoteServer per
 * valid ServerList entry; each registers itself in rsrvrs, is handed to subthreads as a receive
 * worker and has its transmit thread started. The port's run loop receives each datagram into the
 * shared buffer and hands it to the RemoteServer that matches the sender's address. That server's
 * procdgram parses the first line and passes the packet through a SynchronousQueue to the server's
 * own run loop. Outgoing packets go through one transmit queue, whose thread sends each packet to
 * every peer.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class SrvrSrvrPort extends PortListener {
	private static final Logger classlogger = Logger.getLogger(SrvrSrvrPort.class.getName());

	private final int BufferSize;
	private final DatagramChannel ds;
	private final ByteBuffer buffer;
	private final ByteBufferInputStream bis;
	private final LineInputStream lis;
	private final Map<SocketAddress, RemoteServer> rsrvrs = new HashMap<>();

	/**
	 * Overrides the peer-link settings before they reach the superclass: the port is marked
	 * upstream and local-only, hold and last-heard times are set to -1, history and read-only are
	 * off, and any server or login commands are removed.
	 */
	private static ciPropMap InitProps(final ciPropMap portProps) {
		portProps.setProperty("Upstream", true);
		portProps.setProperty("LocalOnly", true);
		portProps.setProperty("ServerAdjuncts", false);
		portProps.setProperty("MessageHoldTime", -1L);
		portProps.setProperty("LastHeardTime", -1L);
		portProps.setProperty("ReadOnly", false);
		portProps.setProperty("History", false);
		portProps.remove("ServerCommand");
		portProps.setProperty("FixedCommand", false);
		portProps.remove("LoginCommands");
		return portProps;
	}

	// creates a default object
	public SrvrSrvrPort() {
		super();
		BufferSize = 0;
		ds = null;
		buffer = null;
		bis = null;
		lis = null;
	}

	private SrvrSrvrPort(final ciPropMap portProps) {
		super(InitProps(portProps));
		// BufferSize sizes the receive buffer and line reader and also marks truncation: a
		// datagram that fills the whole buffer is discarded, and outgoing packets must be shorter
		// than it.
		BufferSize = portProps.getProperty("BufferSize", 512);

		DatagramChannel tds = null;
		try {
			tds = DatagramChannel.open();
			tds.bind(listenerPort);
		} catch (final IOException e) {
			classlogger.log(Level.WARNING, listenerPort.toString(), e);
			if (tds != null) {
				try {
					tds.close();
				} catch (final IOException e2) {
				}
			}
			tds = null;
		}
		// The buffer and readers are created even when binding failed, so every final field is
		// set; the early return below then leaves rsrvrs empty, and run exits at once.
		ds = tds;
		buffer = ByteBuffer.allocate(BufferSize);
		bis = new ByteBufferInputStream(buffer);
		lis = new LineInputStream(bis, BufferSize);

		if (tds == null)
			return;

		// Entries are built for their side effect: the RemoteServer constructor adds itself to
		// rsrvrs keyed by its address, so a later entry with the same host and port replaces the
		// earlier one in the map.
		portProps.getPropertiesStream("ServerList").map(serverDef -> MiscTools.commaPattern.split(serverDef.trim()))
				.filter(parts -> {
					// Each entry must be "host,port,callsign" with a non-empty host, a port number
					// up to 65535 and a callsign of at least 3 characters; the callsign may not be
					// this server's own.
					if (parts.length != 3 || parts[0].trim().isEmpty() || !parts[1].trim().matches("[0-9]{1,5}")
							|| Integer.parseInt(parts[1].trim()) > 65535 || parts[2].length() < 3) {
						classlogger.warning("Unable to parse core.lst " + Arrays.toString(parts));
						return false;
					}
					final CallsignSSID remoteCall = CallsignSSID.parse(parts[2]);
					// An entry that names this server's own callsign is dropped silently; only an
					// invalid callsign is logged.
					if (remoteCall.isValidCallSSID && !remoteCall.equals(ClientRcv.serverCall))
						return true;
					if (!remoteCall.isValidCallSSID)
						classlogger.warning(remoteCall.callSSID.concat(" is not valid."));
					return false;
				}).forEach(parts -> new RemoteServer(parts));

		// The threads start only after every entry is registered, so the transmit loop iterates a
		// complete peer map.
		rsrvrs.values().forEach(rs -> {
			subthreads.execute(rs);
			rs.xmtThread.startThread();
		});
	}

	@Override
	public XMLElement getStatus(final boolean detailed) {
		final XMLElement retxml = super.getStatus(detailed);
		if (detailed) {
			XMLElement tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
			tel.setAttribute("port", listenerPort.getPort());
			retxml.appendChild(tel);
		}
		return retxml;
	}

	@Override
	public void run() {
		if (ds == null)
			return;

		while (!Thread.currentThread().isInterrupted()) {
			try {
				buffer.clear();
				// The sender address is then looked up in rsrvrs, so datagrams from any host and
				// port not configured in ServerList are dropped without logging.
				final SocketAddress sa = ds.receive(buffer);
				final int bytesin = buffer.position();
				if (bytesin < 0)
					throw new EOFException("Receive length less than zero");
				if (bytesin == 0) {
					Thread.yield();
					continue;
				}

				final RemoteServer rsrvr = rsrvrs.get(sa);
				if (rsrvr == null) {
					Thread.yield();
					continue;
				}

				// procdgram runs on this receive thread with the shared buffer and readers. Its
				// put on the SynchronousQueue blocks until that peer's run loop takes the packet,
				// so a slow passPacket stalls reception from all peers.
				rsrvr.procdgram(bytesin);

			} catch (final Exception e) {
				classlogger.log(Level.WARNING, "UDP Read Error", e);
				Thread.yield();
			}
		}
	}

	@Override
	protected PortListener getListener(final ciPropMap props) {
		if (!"Srvr-Srvr".equalsIgnoreCase(props.getProperty("PortType", "").trim()) && !loadHelper(props))
			return null;
		return new SrvrSrvrPort(props);
	}

	/**
	 * One configured peer: its constructor logs in with the peer's callsign and registers in
	 * rsrvrs, and its run loop forwards queued packets through passPacket.
	 */
	private class RemoteServer extends PortListener.PortRcv {
		private final InetSocketAddress rmtServerAddr;
		private final BlockingQueue<ClientRcv.ClientPacket> rcvq = new SynchronousQueue<>();

		private RemoteServer(final String[] parts) {
			super();
			rmtServerAddr = new InetSocketAddress(parts[0].trim(), Integer.parseUnsignedInt(parts[1].trim()));
			if (rmtServerAddr.isUnresolved())
				classlogger.warning(rmtServerAddr.toString().concat(" is unresolved."));

			xmtThread = this.new SrvrSrvrClientXmt();

			Login = APRSISloginauth.createLogin(CallsignSSID.parse(parts[2]), serverSoftwareName, serverSoftwareVersion,
					null, true, false);
			processValidLogin(null);
			totalConnections.incrementAndGet();

			// Registration comes after the login steps, so any StartXmtThread call made during
			// them sees only peers built earlier.
			rsrvrs.put(rmtServerAddr, this);
			addClient();
		}

		// only the first remote server's transmit queue is enabled; it sends to all remote servers
		@Override
		protected String StartXmtThread(final String serverCmd) {
			if (rsrvrs.isEmpty()) {
				xmtThread.outqueue.enable();
				DupeProcessing.AddClient(this);
			} else
				xmtThread.outqueue.shutdown();
			return null;
		}

		private void procdgram(final int bytesin) {
			// A datagram that exactly fills the buffer may have been cut off, so it is counted but
			// not parsed; a first line under 7 bytes is treated the same way.
			if (bytesin == BufferSize) {
				updateRcvdUDPTotals(bytesin, true, false);
				return;
			}

			bis.resetPointers(bytesin);
			lis.clear();
			try {
				final byte[] tbuf = lis.readLine(false);
				if (tbuf.length < 7) {
					updateRcvdUDPTotals(bytesin, true, false);
					return;
				}
				final ClientRcv.ClientPacket packet = parseTNC2Header(tbuf, 0);

				if (packet == null) {
					updateRcvdUDPTotals(bytesin, true, false);
					// A header that fails to parse is counted with only the first flag set and
					// also raises the global error counter.
					DupeProcessing.errorPackets.increment();
				} else {
					updateRcvdUDPTotals(bytesin, true, true);

					try {
						rcvq.put(packet);
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} catch (final IOException e) {
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					passPacket(rcvq.take());
				} catch (final InterruptedException e) {
					// An interrupt is the only way out of this loop.
					return;
				}
			}
		}

		private volatile String logtext = null;

		@Override
		public String getLogText() {
			// The text is built once and cached; two threads racing here both build the same
			// string.
			if (logtext == null)
				logtext = Login.login.callSSID + " srvr " + listenerPort.getAddress().getHostAddress() + " "
						+ listenerPort.getPort() + " r " + rmtServerAddr.getAddress().getHostAddress() + " "
						+ rmtServerAddr.getPort();
			return logtext;
		}

		@Override
		public XMLElement getStatus(final boolean detailed) {
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed) {
				XMLElement tel = XMLElement.createElement("remoteserver", rmtServerAddr.getAddress().getHostAddress());
				tel.setAttribute("port", rmtServerAddr.getPort());
				retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
				tel.setAttribute("port", listenerPort.getPort());
				retxml.appendChild(tel);
			}
			return retxml;
		}

		private class SrvrSrvrClientXmt extends PortXmt {
			@Override
			protected boolean sendPacketToClient(final ClientRcv.ClientPacket packetOut) {
				// Packets that came from upstream connections are not sent out here. A packet of
				// BufferSize bytes or more is withheld because a receiver with the same buffer
				// size would discard it as truncated.
				return !packetOut.getClientRcv().isUpstream && (packetOut.getTNC2Bytes().length < BufferSize);
			}

			@Override
			public void run() {
				// Every peer's transmit thread is started, but those whose queue StartXmtThread
				// shut down return here at once, leaving one thread to serve all peers.
				if (outqueue.isCleared())
					return;

				while (true) {
					final ByteBuffer xdp = ByteBuffer.wrap(GetPacket().getTNC2Bytes());
					rsrvrs.forEach((sa, rs) -> {
						try {
							// Each send gets a read-only view with its own position, so every peer
							// receives the wrapped array from its first byte; each peer's own
							// transmit counters record the bytes.
							ds.send(xdp.asReadOnlyBuffer(), sa);
							rs.xmtThread.updateXmtdUDPTotals(xdp.limit(), true, true);
						} catch (final IOException e) {
						}
					});
				}
			}
		}
	}
}
