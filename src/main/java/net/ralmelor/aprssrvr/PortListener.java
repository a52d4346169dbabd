/*
 * Abstract base for network listener ports and the receive side of their client sessions. Provider
 * instances come from a ServiceLoader on the addon class loader. createListeners loads each
 * property file, asks every provider's getListener for a match, records the first non-null
 * listener in a static registry and runs it on the shared executor. The constructor turns port
 * properties into a bind address, connection limits, IP allow and block sets, a callsign allow
 * list and filter commands. The inner PortRcv copies these into each session, adjusts login send
 * rights, picks the initial filter command and rewrites messy TNC2 headers before the base parser
 * sees them.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public abstract class PortListener implements Runnable {
	private static final Logger classlogger = Logger.getLogger(PortListener.class.getName());

	protected static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;

	/**
	 * Group 1 is the source call (letters, digits, hyphens) just before the '>' that follows any
	 * leading <...> segments, group 2 is the path up to the first '[' or ':', and group 3 is the 1
	 * to 256 character information field after the ':'. Possessive and atomic groups skip
	 * bracketed segments without backtracking.
	 */
	private static final Pattern headerpat = Pattern.compile("^(?>[^<>]*<[^>]*>)*+[^>]*?([A-Z0-9-]+)\\s*>([^\\[:]+)(?>[^\\[:]*\\[[^\\]]*\\]?)*+[^:]*:(.{1,256})$", Pattern.CASE_INSENSITIVE);

	protected final InetSocketAddress listenerPort;
	protected final ciPropMap portProps;
	/**
	 * Filled from AlwaysAllowIP and AlwaysBlockIP in the constructor; a name that does not resolve
	 * is logged and left out.
	 */
	protected final HashSet<InetAddress> alwaysAllow = new HashSet<>(0);
	protected final HashSet<InetAddress> alwaysBlock = new HashSet<>(0);
	/**
	 * When empty, processLoginLine leaves a login's send permission unchanged; otherwise only
	 * listed callsigns may send.
	 */
	protected final Set<CallsignSSID> AllowedList = new HashSet<>();
	protected final String ServerCommand;
	/**
	 * Non-null only when the FixedCommand property is true, and then StartXmtThread applies it in
	 * place of any per-login or explicitly passed command.
	 */
	protected final String FixedCommand;

	/**
	 * Maps a login callSSID to its filter command; loaded only when FixedCommand is off.
	 */
	protected final Properties loginCommands = new Properties();

	/**
	 * Each per-port counter is built on the matching ClientRcv total. getStatus reads index 0 as
	 * bytes, 1 as lines and 2 as packets.
	 */
	protected final AtomicCounters rcvPortCounts = new AtomicCounters(ClientRcv.totRcvdCounts);
	protected final AtomicCounters rcvUDPPortCounts = new AtomicCounters(ClientRcv.totRcvdUDPCounts);
	protected final AtomicCounters xmtPortCounts = new AtomicCounters(ClientRcv.totXmtdCounts);
	protected final AtomicCounters xmtUDPPortCounts = new AtomicCounters(ClientRcv.totXmtdUDPCounts);
	protected final AtomicLong totalConnections = new AtomicLong();
	/**
	 * Static, so it counts sessions across every listener; it is compared with maxTotalConns when
	 * maxConns is 0.
	 */
	protected static final AtomicInteger currentConnections = new AtomicInteger();
	protected final AtomicInteger portConnections = new AtomicInteger();
	
	/**
	 * Negative means unlimited, zero defers to the global maxTotalConns, and a positive value is
	 * this port's own limit.
	 */
	protected final int maxConns;
	public static int maxTotalConns;
	
	protected final APRSISLogin APRSISloginauth = LoginAuthority.logInstance(APRSISLogin.class);
	
	private static final List<PortListener> portListeners = new ArrayList<>();
	
	@SuppressWarnings({"unchecked", "varargs"})
	protected static Set<String>  createPortTypeSet(String... types) {
		// Case-insensitive ordering makes entries that differ only in case collapse, so "tcp" and
		// "TCP" give one member.
		Set<String> tset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		tset.addAll(Arrays.asList(types));
		return tset;
	}

	private static final ServiceLoader<PortListener> sl = ServiceLoader.load(PortListener.class, AddonClassLoader.getClassLoader());

	private final String description;

	/**
	 * Runs only when SO_LINGER is off (getSoLinger returns -1). It clears the read timeout,
	 * half-closes output so the peer sees end of stream, then sets a 5 second linger so close
	 * waits for unsent data. Every failure is swallowed so that close is always attempted.
	 */
	protected static void closeTCP(Socket sock) {
		try {
			if (sock.getSoLinger() < 0) {
				try { 			
					sock.setSoTimeout(0);
				} catch (IOException e1) {
				}
				try { 			
					sock.shutdownOutput();
				} catch (IOException e1) {
				}
				sock.setSoLinger(true, 5);
			}
		} catch (SocketException e) {
		}
		try { sock.close();	} catch (IOException e1) { }
	}

	// ------------------------------------------------- static methods for finding the loader dynamically -------------------------------

	protected abstract PortListener getListener(ciPropMap props);

	/**
	 * Same search as createListener but does not start the listener, so the caller must run it.
	 * The first non-null result wins, and an exception from any provider ends the search with
	 * null.
	 */
	public static PortListener createSublistener(ciPropMap props) {
		try {
			for (PortListener pl : sl) {
				PortListener pli = pl.getListener(props);
				if (pli != null) {
					portListeners.add(pli);
					return pli;
				}
			}
		} catch (Exception e) {
			classlogger.log(Level.WARNING, "Unable to find portlistner", e);
		}
		return null;
	}

	public static void createListener(ciPropMap props) {
		try {
			// If no provider matches, the loop ends and nothing is started or logged.
			for (PortListener pl : sl) {
				PortListener pli = pl.getListener(props);
				if (pli != null) {
					portListeners.add(pli);
					subthreads.execute(pli);
					return;
				}
			}
		} catch (Exception e) {
			classlogger.log(Level.WARNING, "Unable to find portlistner", e);
		}
	}

	protected final boolean loadHelper(ciPropMap props) {
		// Matches the Class property against the simple or fully qualified class name, ignoring
		// case.
		return getClass().getSimpleName().equalsIgnoreCase(props.getProperty("Class")) || getClass().getName().equalsIgnoreCase(props.getProperty("Class"));
	}

	// =========================================================================================================================
	// create some listener ports
	// =========================================================================================================================

	public static void createListeners(String[] propfiles) {
		// Each file is handled on its own, so a missing or bad file is logged under its name and
		// the rest are still loaded.
		if (propfiles != null && propfiles.length != 0) {
			for (String propfile : propfiles) {
				try {
					try (InputStream is = Files.newInputStream(Paths.get(propfile.trim()))) {
						ciPropMap props = new ciPropMap();
						props.load(is);
						createListener(props);
					} 
				} catch (Exception e) {
					classlogger.log(Level.WARNING, propfile, e);
				}
			}
		}
	}

	// =========================================================================================================================
	// generic portlistener code
	// =========================================================================================================================

	protected PortListener() {
		// Leaves every configuration field null or zero, so such an instance has no address,
		// properties, commands or description.
		this.portProps = null;
		this.listenerPort = null;
		this.ServerCommand = null;
		this.FixedCommand = null;
		this.maxConns = 0;
		this.description = null;
	}

	protected PortListener(ciPropMap portProps) {
		// Resource defaults are loaded first, so any key absent from the port file falls back to a
		// PortListener or InternalClientRcv default.
		portProps.loadDefaultsFromResource(PortListener.class);
		portProps.loadDefaultsFromResource(InternalClientRcv.class);   // let us use almost any clientrcv default

		this.portProps = portProps;
		// A StatusListenerPort gets no description, so getStatus omits the description element for
		// it.
		if (this instanceof  StatusListenerPort) {
			this.description = null;
		} else {
			this.description = portProps.getProperty("Description");
		}
		{
			// Stays null when NICAddress is absent or unresolvable, and InetSocketAddress then
			// uses the wildcard address.
			InetAddress NICAddress = null;
			try {
				if (portProps.containsKey("NICAddress"))
					NICAddress = InetAddress.getByName(portProps.getProperty("NICAddress"));
			} catch (UnknownHostException e) {
				classlogger.log(Level.WARNING, portProps.getProperty("NICAddress"), e);
			}

			listenerPort = new InetSocketAddress(NICAddress, portProps.getIntegerProperty("NICPort").intValue());
		}
		maxConns = portProps.getIntegerProperty("MaximumConnects").intValue();

		portProps.getPropertiesStream("AlwaysAllowIP").forEach(alwaysIP -> {
			try {
				alwaysAllow.add(InetAddress.getByName(alwaysIP));
			} catch (UnknownHostException e2) {
				classlogger.log(Level.WARNING, alwaysIP, e2);
			}
		});
		portProps.getPropertiesStream("AlwaysBlockIP").forEach(alwaysIP -> {
			try {
				alwaysBlock.add(InetAddress.getByName(alwaysIP));
			} catch (UnknownHostException e2) {
				classlogger.log(Level.WARNING, alwaysIP, e2);
			}
		});

		portProps.getPropertiesStream("AllowedList").map(CallsignSSID::parse).forEach(AllowedList::add);

		ServerCommand = portProps.getProperty("ServerCommand");
		// With FixedCommand true, the fixed command is ServerCommand or "" when none is set, and
		// no login command file is read. Otherwise any failure to open or parse LoginCommands
		// leaves loginCommands empty.
		if (portProps.getBooleanProperty("FixedCommand")) {
			FixedCommand = (ServerCommand == null) ? ("") : ServerCommand;
		} else {
			FixedCommand = null;
			try {
				try (InputStream fis = Files.newInputStream(MiscTools.getPath(portProps.getProperty("LoginCommands")))) {
					loginCommands.load(fis);
				} 
			} catch (Exception e) {
			}
		}
	}	

	/**
	 * Reported maximum is -1 for unlimited, the global limit when maxConns is 0, and maxConns
	 * otherwise; the class info is added only when detailed is true.
	 */
	public XMLElement getStatus(boolean detailed) {
		XMLElement retel = XMLElement.createElement("portlistener");
		XMLElement tel = XMLElement.createElement("rcvd");
		retel.appendChild(tel);
		Number[] tots = rcvPortCounts.getNumbers();
		tel.setAttribute("bytes", tots[0]);
		tel.setAttribute("lines", tots[1]);
		tel.setAttribute("packets", tots[2]);
		XMLElement utel = XMLElement.createElement("udp");
		tel.appendChild(utel);
		tots = rcvUDPPortCounts.getNumbers();
		utel.setAttribute("bytes", tots[0]);
		utel.setAttribute("lines", tots[1]);
		utel.setAttribute("packets", tots[2]);
		
		tel = XMLElement.createElement("xmtd");
		retel.appendChild(tel);
		tots = xmtPortCounts.getNumbers();
		tel.setAttribute("bytes", tots[0]);
		tel.setAttribute("lines", tots[1]);
		tel.setAttribute("packets", tots[2]);
		utel = XMLElement.createElement("udp");
		tel.appendChild(utel);
		tots = xmtUDPPortCounts.getNumbers();
		utel.setAttribute("bytes", tots[0]);
		utel.setAttribute("lines", tots[1]);
		utel.setAttribute("packets", tots[2]);
		
		tel = XMLElement.createElement("connections");
		tel.setAttribute("total", totalConnections);
		if (maxConns < 0) {
			tel.setAttribute("maximum", -1);
		} else if (maxConns == 0) {
			tel.setAttribute("maximum", maxTotalConns);
		} else {
			tel.setAttribute("maximum", maxConns);
		}
		
		retel.appendChild(tel);

		if (description != null) {
			tel = XMLElement.createElement("description", description);
			tel.setAttribute("Port", listenerPort.getPort());
			retel.appendChild(tel);
		}

		if (detailed) {
			retel.appendChild(XMLElement.getClassInfo(getClass()));
		}

		return retel;
	}

	/**
	 * Wraps the status of every registered listener, with the global limit and current inbound
	 * count.
	 */
	public static XMLElement getAllStatus(boolean detailed) {
		XMLElement retel = XMLElement.createElement("listenerports");
		retel.setAttribute("total", portListeners.size());
		XMLElement tel = XMLElement.createElement("connections");
		tel.setAttribute("maximum", maxTotalConns);
		tel.setAttribute("currentin", currentConnections);
		retel.appendChild(tel);
	
		portListeners.forEach(pl -> retel.appendChild(pl.getStatus(detailed)));

		return retel;
	}

	/**
	 * For example, with maxConns 0, maxTotalConns 100 and 100 current sessions across all ports,
	 * this returns true.
	 */
	protected final boolean atMaxConnections() {
		if (maxConns < 0) {
			return false;
		}
		if (maxConns == 0) {
			return currentConnections.get() >= maxTotalConns;
		}
		return portConnections.get() >= maxConns;
	}

	// =========================================================================================================================

	protected abstract class PortRcv extends ClientRcv {

		/**
		 * Each constructor passes the listener's properties and receive counters to ClientRcv and
		 * copies both commands into the session, so later per-session code reads its own fields.
		 */
		protected PortRcv() {
			super(PortListener.this.portProps, PortListener.this.rcvPortCounts, PortListener.this.rcvUDPPortCounts);

			this.ServerCommand = PortListener.this.ServerCommand;
			this.FixedCommand = PortListener.this.FixedCommand;
		}

		protected PortRcv(ciPropMap portProps) {
			super(portProps, PortListener.this.rcvPortCounts, PortListener.this.rcvUDPPortCounts);

			this.ServerCommand = PortListener.this.ServerCommand;
			this.FixedCommand = PortListener.this.FixedCommand;
		}

		protected PortRcv(boolean connect) {
			super(PortListener.this.portProps, connect, PortListener.this.rcvPortCounts, PortListener.this.rcvUDPPortCounts);

			this.ServerCommand = PortListener.this.ServerCommand;
			this.FixedCommand = PortListener.this.FixedCommand;
		}

		/**
		 * Returns null when parsing fails, throws IOException, or processValidLogin rejects the
		 * filter. Otherwise returns the logresp line, extended with the adjunct result when there
		 * is one.
		 */
		@SuppressWarnings("resource")
		protected final StringBuilder processLoginLine(LineInputStream is, final AtomicCounters bytecount) {
			try {
				Login = APRSISloginauth.parseLogin(is, bytecount);
			} catch (IOException e) {
			}
			if (Login == null) return null;
			
			// here is where the login is reprocessed for allowedlist validity	
			boolean tcsp = (! isXmtOnly && Login.canSendPackets);  // if it's not Xmtonly and it _can_ send packets, should it now _be_ able to send packets ???
			if (tcsp && ! AllowedList.isEmpty()) {  // if empty, just go with whatever  otherwise, see if in the allowed set
				tcsp = AllowedList.contains(Login.login);
			}
			// Rebuilt with the same fields only when the permission actually changed.
			if (tcsp != Login.canSendPackets) {  // rebuild the login with the adjusted send permission
				Login = APRSISloginauth.createLogin(Login.login, Login.software, Login.version, Login.extrainfo, tcsp, Login.isRemote);
			}

			// ---------------------------------------------------------------------------------- create the correct server response
			StringJoiner respstr = new StringJoiner(" ","# logresp ","").add(Login.login.callSSID);
				if (Login.canSendPackets) {
					respstr.add("verified, server");
				} else {
					respstr.add("unverified, server"); 
				}
			respstr.add(serverCall.callSSID);
			StringBuilder sb = new StringBuilder(respstr.toString());
			// Without a transmit thread, there is no filter to set up, so only the bare response
			// is returned.
			if (xmtThread == null) {
				return sb;
			}
			
			// Login extra info is the requested filter; processValidLogin returning null aborts
			// the login, and a non-empty result is appended after the quoted request.
			if (! Login.extrainfoIsEmpty() ) {
				String tresp = processValidLogin(Login.extrainfo.toString());
				if (tresp == null) return null;
				if (!tresp.isEmpty()) {
					sb.append(", adjunct \"").append(Login.extrainfo).append("\" ").append(tresp);
				}
			} else {
				String tresp = processValidLogin(null);
				if (tresp == null) return null;
				if (!tresp.isEmpty()) {
					sb.append(", adjunct \"filter default\" ").append(tresp);
				}
			}
			return sb;
		}

		/**
		 * Starts the transmit thread and registers it with DupeProcessing on every path. When
		 * adjuncts exist, the fixed command wins outright; else the per-login command, then
		 * ServerCommand, then defaults apply.
		 */
		@Override
		protected String StartXmtThread(String serverCmd) {
			String retstr;

			if (xmtThread.SrvrAdjuncts.length > 0) {
				if (FixedCommand != null) {
					retstr = processServerAdjunctDefaultCommand(FixedCommand); 
					DupeProcessing.AddClient(xmtThread.startThread());
					return retstr;
				}
				
				if (loginCommands.containsKey(Login.login.callSSID)) {
					retstr = processServerAdjunctDefaultCommand(loginCommands.getProperty(Login.login.callSSID));
				} else {
					if (ServerCommand != null) {
						retstr = processServerAdjunctDefaultCommand(ServerCommand);
					} else {
						retstr = processServerAdjunctDefaultCommand(null);  // set the defaults
					}
				}

				// apply any explicitly passed server command
				if (serverCmd != null && ! serverCmd.trim().isEmpty()) {
					retstr = processServerAdjunctCommand(serverCmd);
				}

				DupeProcessing.AddClient(xmtThread.startThread());

				return (retstr != null) ? (retstr) : ("");
			} else {
				DupeProcessing.AddClient(xmtThread.startThread());
			}
			return "";
		}		

		/**
		 * Gives subclasses the base parser without this class's header normalisation.
		 */
		protected final ClientRcv.ClientPacket ClientRcv_parseTNC2Header(byte pkt[], int startpos) {
			return super.parseTNC2Header(pkt, startpos);
		}
		
		@Override
		public final ClientRcv.ClientPacket parseTNC2Header(byte pkt[], int startpos) {
			// Lines with fewer than 8 bytes from startpos, '#' comments and '}' third-party lines
			// are rejected before the regex runs.
			if (startpos > (pkt.length - 8)) {
				return null;
			}

			if (pkt[startpos] == '#') {
				return null;
			}

			if (pkt[startpos] == '}') {
				return null;
			}

			// match the header against the pattern
			Matcher hdrmtch = MiscTools.getMatcher(headerpat, MiscTools.getASCII(pkt, startpos, pkt.length-startpos));
			if (! hdrmtch.matches()) {
				return null;
			}

			// Absolute index of the first information byte; control bytes below 28 and DEL there
			// reject the line.
			int IFieldPtr = hdrmtch.start(3) + startpos;				
			if (pkt[IFieldPtr] < 28 || pkt[IFieldPtr] == 127) {  
				return null;
			}

			String fullhdrpath = hdrmtch.group(2);
			String headerpath = fullhdrpath.trim();
			if (headerpath.length() < 3) {  // at least destination and a source
				return null;
			}
			// True when the call starts the text, exactly one byte ('>') separates call and path,
			// and exactly one (':') separates path and information, so no spaces or bracketed
			// segments were skipped.
			boolean regexclean = hdrmtch.start(1) == 0  && (hdrmtch.end(1) + 1) == hdrmtch.start(2) && (hdrmtch.end(2) + 1) == hdrmtch.start(3);

			String callstr = hdrmtch.group(1);  
			CallsignSSID OrgCall = CallsignSSID.parse(callstr);  // must actually be a valid callsign
			// Callsigns shorter than 3 characters or failing validation reject the line.
			if (OrgCall.callsign.length() < 3 || ! OrgCall.isValidCallSSID) {
				return null;
			}

			// handle the <UI of tncs -- kind of a hack
			int lb = headerpath.indexOf(" <UI");
			if (lb > 0) {
				int rb = headerpath.indexOf('>', lb+3);
				if (rb < 0) {
					rb = headerpath.indexOf(',', lb+3);
					if (rb > 0 && (rb < headerpath.length()-1)) {
						headerpath = headerpath.substring(rb+1).trim() + ','+ headerpath.substring(0,lb).trim();
					} else {
						headerpath = headerpath.substring(0,lb).trim();
					}
				} else if (rb > 0) {
					if (rb < (headerpath.length()-1)) {
						headerpath = headerpath.substring(0,lb).trim() + headerpath.substring(rb+1).trim();
					} else {
						headerpath = headerpath.substring(0,lb).trim();
					}
				}
			}

			// Per the existing comments, the cut point is the earliest '/', space or '<', else the
			// whole length.
			lb = MiscTools.idxmin(headerpath.indexOf('/'),  headerpath.indexOf(' '));  // end of head "overridden"
			lb = MiscTools.idxmin(lb, headerpath.indexOf('<'));  // end of head "overridden"
			lb = MiscTools.idxmin(lb, headerpath.length());   // otherwise, just do the whole string

			// Commas and then chevrons just before the cut are dropped: "APRS,WIDE1-1,/x" cuts at
			// '/' (index 13) and steps back to 12, giving "APRS,WIDE1-1".
			while (lb > 0 && headerpath.charAt(lb-1) == ',') {
				lb--;   // clean up extra commas from outside the <>
			}

			while (lb > 0 && headerpath.charAt(lb-1) == '>') {
				lb--;   // clean up extra chevrons from outside the <>		
			}

			// A path under 2 characters after cutting rejects the line.
			if (lb < 2) {
				return null;
			}
			
			if (lb < headerpath.length()) {
				headerpath = headerpath.substring(0, lb).trim();
				if (headerpath.length() < 2) {
					return null;
				}
			}

			ClientRcv.ClientPacket retpacket;

			// If nothing was skipped or changed, the original bytes go straight to the base
			// parser.
			if (regexclean && OrgCall.callSSID.equals(callstr) && fullhdrpath.equals(headerpath)) {  // regex matched, no changes, simple parsing needed
				retpacket = super.parseTNC2Header(pkt, startpos);
			} else {
				// ================================= build a new line
				byte fixedpkt[] = new byte[OrgCall.callSSID.length() + headerpath.length() + 2 + pkt.length - IFieldPtr];
				MiscTools.getASCIIBytes(OrgCall.callSSID, fixedpkt, 0);
				fixedpkt[OrgCall.callSSID.length()] = '>';
				MiscTools.getASCIIBytes(headerpath, fixedpkt, OrgCall.callSSID.length()+1);  //  write path with the two extra chars of the >:
				System.arraycopy(pkt, IFieldPtr-1, fixedpkt, OrgCall.callSSID.length()+headerpath.length()+1, pkt.length - IFieldPtr + 1);
				retpacket = super.parseTNC2Header(fixedpkt, 0);
			}

			return retpacket;
		}

		protected abstract class PortXmt extends ClientRcv.ClientXmt {

			protected PortXmt() {
				// Sessions' transmit sides count into this listener's transmit counters, which
				// also feed the ClientRcv totals.
				super(PortListener.this.xmtPortCounts, PortListener.this.xmtUDPPortCounts);
			}

		}

	}
	
}
