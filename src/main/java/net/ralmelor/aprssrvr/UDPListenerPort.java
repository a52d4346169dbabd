/*
 * Accepts APRS packets sent as UDP datagrams on one bound port. The run loop receives each
 * datagram into a shared buffer, drops those that are too short or fill the buffer, and strips a
 * trailing zero byte. It then picks a receiver: the prebuilt one for an address in alwaysAllow, or
 * a new one for each datagram from any other sender. The receiver runs on the same thread and
 * reuses the shared line reader and counters, so each datagram is fully processed before the next
 * receive. Receivers with isUDP set take the first line as the packet; the others must first pass
 * a login line.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class UDPListenerPort extends PortListener {
	private static final Logger classlogger = Logger.getLogger(UDPListenerPort.class.getName());

	private final ByteBuffer buffer;
	private final DatagramChannel sock;
	private final ByteBufferInputStream bis;
	private final LineInputStream lis;
	private final AtomicCounters incount = new AtomicCounters();
	/**
	 * Keyed by address only, so a listed host may send from any source port.
	 */
	private final Map<InetAddress, UDPClientRcv> directList = new HashMap<>();

	// creates a default object
	public UDPListenerPort() {
		super();
		buffer = null;
		bis = null;
		lis = null;
		sock = null;
	}

	private UDPListenerPort(final ciPropMap portProps) {
		super(portProps);
		buffer = ByteBuffer.allocate(portProps.getProperty("BufferSize", 512));
		bis = new ByteBufferInputStream(buffer);
		lis = new LineInputStream(bis, portProps.getProperty("BufferSize", 512));

		DatagramChannel dg = null;
		try {
			dg = DatagramChannel.open();
			dg.bind(listenerPort);
			// Receivers for always-allowed hosts are built once here and reused for every datagram
			// from them.
			alwaysAllow.forEach(ia -> {
				directList.put(ia, new UDPClientRcv(ia));
			});
		} catch (final IOException e) {
			if (dg != null) {
				try {
					dg.close();
				} catch (final IOException e2) {
				}
			}
			dg = null;
			classlogger.log(Level.WARNING, "UDP Open Error", e);
		}
		sock = dg;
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
		if (sock == null)
			return;

		while (true) { // loop until a receive error
			buffer.clear();

			final InetSocketAddress rmtsa;
			try {
				// A receive error closes the channel and ends this loop.
				rmtsa = (InetSocketAddress) sock.receive(buffer);
			} catch (final IOException e) {
				classlogger.log(Level.WARNING, "UDP Receive Error", e);
				try {
					sock.close();
				} catch (final IOException e2) {
				}
				return;
			}
			if (rmtsa == null)
				continue;

			int inlen = buffer.position();
			// Minimum "AA0ZZ>A" followed by zero termination
			if (inlen < 8 || inlen == buffer.limit()) {
				rcvUDPPortCounts.add(inlen, 1L);
				continue;
			}
			// A single trailing zero terminator is removed: a 9-byte datagram ending in 0 is
			// parsed as 8 bytes.
			if (buffer.get(inlen - 1) == 0)
				inlen--;
			// flip sets position 0 and the limit to the bytes received; limit(inlen) then drops
			// the stripped terminator so the reader sees only packet text.
			buffer.flip().limit(inlen);

			UDPClientRcv rcvr = directList.get(rmtsa.getAddress());
			// A sender not in directList gets a fresh receiver, whose constructor resets the
			// shared incount.
			if (rcvr == null)
				rcvr = new UDPClientRcv(rmtsa);

			rcvr.run();
		}
	}

	@Override
	protected PortListener getListener(final ciPropMap props) {
		if (!"UDP".equalsIgnoreCase(props.getProperty("PortType", "").trim()) && !loadHelper(props))
			return null;
		return new UDPListenerPort(props);
	}

	private class UDPClientRcv extends PortRcv {
		private final InetSocketAddress clientAddr;

		private UDPClientRcv(final InetSocketAddress clientAddr) {
			super(false);
			this.clientAddr = clientAddr;
			// incount is shared by all receivers and holds the login-line counts of the current
			// datagram, so it is reset for each new one.
			incount.reset();
		}

		private UDPClientRcv(final InetAddress clientAddr) {
			super(true);
			this.clientAddr = new InetSocketAddress(clientAddr, 0);
			// Always-allowed hosts get a fixed UDPDIR login built from this class's name and
			// package version.
			Login = APRSISloginauth.createLogin(CallsignSSID.create("UDPDIR"), this.getClass().getSimpleName(),
					LocalPackage.getPackage(this.getClass()).getSpecificationVersion(),
					null, true, true);
		}

		@Override
		public XMLElement getStatus(final boolean detailed) {
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed) {
				XMLElement tel = XMLElement.createElement("client", clientAddr.getAddress().getHostAddress());
				tel.setAttribute("port", clientAddr.getPort());
				retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
				tel.setAttribute("port", listenerPort.getPort());
				retxml.appendChild(tel);
			}
			return retxml;
		}

		@Override
		public String getLogText() {
			return Login.login.callSSID + " udp " + listenerPort.getAddress().getHostAddress() + " "
					+ listenerPort.getPort() + " r " + clientAddr.getAddress().getHostAddress() + " "
					+ clientAddr.getPort();
		}

		@Override
		public void run() {
			try {
				totalConnections.incrementAndGet();
				// The byte stream is rewound to cover exactly the datagram bytes the listener loop
				// left in the shared buffer.
				bis.resetPointers(buffer.limit());
				lis.clear();
				if (isUDP) {
					rcvdPacket(lis.readLine(true), buffer.limit());
					return;
				}
				// Without an accepted login line the datagram is dropped, but the bytes read so
				// far are still added to the UDP totals. The same holds when the login may not
				// send packets and unverified positions are not allowed.
				if (processLoginLine(lis, incount) == null) {
					rcvdUDPCounts.add(incount);
					return;
				}
				if (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx()) {
					rcvdUDPCounts.add(incount);
					return;
				}
				rcvdUDPCounts.add(incount);
				// Blocked callsigns and those already present in qVerified are dropped without
				// further counting.
				if (ClientRcv.isBlocked(Login.login) || ClientRcv.qVerified.containsKey(Login.login))
					return;

				// The packet's byte count excludes the login line: with a limit of 100 and 40 in
				// incount's first number, 60 bytes are recorded.
				rcvdPacket(lis.readLine(true), buffer.limit() - incount.getNumbers()[0].intValue());
			} catch (final Exception e) {
				classlogger.log(Level.WARNING, "UDP Packet Error", e);
			}
		}

		private void rcvdPacket(final byte inline[], final int packlen) {
			if (inline == null) {
				// A missing line is recorded with both flags false, while a header that fails to
				// parse gets only the first flag and raises the global error count.
				updateRcvdUDPTotals(packlen, false, false);
				return;
			}

			final ClientRcv.ClientPacket packet = parseTNC2Header(inline, 0);
			if (packet == null) {
				updateRcvdUDPTotals(packlen, true, false);
				DupeProcessing.errorPackets.increment();
			} else {
				passPacket(packet);
				updateRcvdUDPTotals(packlen, true, true);
			}
		}
	}
}
