/*
 * Builds the server's own internal APRS stations, which send periodic packets into the server's
 * client stream. The full constructor reads port properties and may schedule status, position and
 * telemetry send tasks; it may also start a GPS reader or a telemetry-file watcher on
 * `subthreads`, then registers the client. `createInternalClients` loads property files, extends
 * the addon class path, and asks each `ServiceLoader` provider in turn to build a client from
 * them. Every send task holds its packet in an `AtomicStampedReference`; updaters bump the stamp,
 * and a task with `checkLastStamp` set sends only when the stamp has changed since its last send.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicStampedReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.CapabilitiesInfo;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.StatusInfo;
import net.ralmelor.aprs.TelemetryInfo;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.ConcurrentTimerTask;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.LineReader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public abstract class InternalClientRcv extends ClientRcv
{
	/**
	 * Shared by the static factory methods and by the nested reader threads for their warnings.
	 */
	private static final Logger classlogger = Logger.getLogger(InternalClientRcv.class.getName());
	
	/**
	 * `stationCall` is the source call of every standard packet; `ToCall` is its destination and
	 * stays null in the two shorter constructors.
	 */
	protected final CallsignSSID stationCall;
	protected final CallsignSSID ToCall;
	
	/**
	 * Returns the same map after loading the class defaults into it, so the defaults are in place
	 * within the `super(...)` call, where no statement may come first.
	 */
	private static ciPropMap setDefaults(ciPropMap portProps)
	{
		portProps.loadDefaultsFromResource(InternalClientRcv.class);
		return portProps;
	}
	
	protected final void setInternalClientLogin(boolean canSend, String command)
	{
		setInternalClientLogin(stationCall, canSend, command);
	}
	
	/**
	 * Leaves every task null and never calls `addClient`, so an instance made this way sends
	 * nothing and is not registered as a client.
	 */
	protected InternalClientRcv()
	{
		stationCall = null;
		ToCall = null;
		positTask = null;
	}
	
	/**
	 * Takes its call from the argument and schedules no periodic tasks.
	 */
	protected InternalClientRcv(ciPropMap portProps, String callsignSSID)
	{
		super(setDefaults(portProps));
		stationCall = CallsignSSID.parse(callsignSSID);
		ToCall = null;
		positTask = null;
		addClient();
	}
	
	protected InternalClientRcv(ciPropMap portProps, CallsignSSID ToCall)
	{
		super(setDefaults(portProps));
		this.ToCall = ToCall;
		stationCall = CallsignSSID.parse(portProps.getProperty("stationCall"));
		
		// A `StatusText` property alone is enough to start a status task.
		portProps.getPropertyString("StatusText").ifPresent(status ->
			{
				StatusInfo tstatus = new StatusInfo();
				tstatus.status = status;
				createStatusTask(tstatus);
			});
		
		// `PositInterval` is in minutes, default 20; zero or less leaves `positTask` null, so no
		// posits are sent and no GPS reader starts.
		if(portProps.getProperty("PositInterval", Long.valueOf(20)).longValue() > 0)
		{
			positTask = new PositTask(new PositInfo(portProps));
			if(SerialIntf.getInterface(portProps.getProperty("GPSIntfName")) != null)
				subthreads.execute(new GPSReader());
			// The first posit goes out after `Delay` seconds (default 30), then every
			// `PositInterval` minutes as seconds, e.g. 20 becomes 1200.
			MiscTools.scheduledTasks.scheduleWithFixedDelay(positTask, portProps.getProperty("Delay", Long.valueOf(30)).longValue(), TimeUnit.MINUTES.toSeconds(portProps.getProperty("PositInterval", Long.valueOf(20)).longValue()), TimeUnit.SECONDS);
		}
		else 
			positTask = null;
		
		portProps.getPropertyString("TelemetrySource").ifPresent(source ->
			{
				// For a source such as "file,dir/telemetry.txt", the path after the five-character
				// prefix locates `telmessages.txt` in the same directory. Its BITS., PARM., UNIT.
				// and EQNS. lines are stored, minus the prefix, as properties. Any read error is
				// swallowed and leaves the properties as they were.
				if(source.toLowerCase(Locale.US).startsWith("file,"))
				{
					try
					{
						Files.readAllLines(MiscTools.getPath(source.substring(5)).getParent().resolve("telmessages.txt"),
								StandardCharsets.UTF_8  /* makes assumption on the charset being UTF8 but that is a requirement */
								).stream().filter(line -> line.length() > 5).forEach(line ->
									{
										if(line.startsWith("BITS."))
											this.portProps.setProperty("telBITSInfo", line.substring(5));
										else if(line.startsWith("PARM."))
											this.portProps.setProperty("telPARMInfo", line.substring(5));
										else if(line.startsWith("UNIT."))
											this.portProps.setProperty("telUNITInfo", line.substring(5));
										else if(line.startsWith("EQNS."))
											this.portProps.setProperty("telEQNSInfo", line.substring(5));									
									});
					}
					catch(Exception ex)
					{}
				}
				
				// Built after the file is read, so it sees those properties. It is scheduled only
				// if at least one message parsed: first after 45 s, then every `TelMsgInterval`
				// minutes (default 60).
				TelemetryMsgTask tmsgt = new TelemetryMsgTask();
				if(tmsgt.bitsinfo != null || tmsgt.eqnsinfo != null || tmsgt.parminfo != null || tmsgt.unitinfo != null)
					MiscTools.scheduledTasks.scheduleWithFixedDelay(tmsgt, 45L, TimeUnit.MINUTES.toSeconds(portProps.getProperty("TelMsgInterval", Long.valueOf(60)).longValue()), TimeUnit.SECONDS);
				
				// Starts with no packet and checks stamps, so nothing is sent until
				// `updateTelemetry` supplies a reading, and the same reading is not resent. First
				// run is at 55 s, then every `TelemetryInterval` minutes (default 5).
				telemetryTask = new SendPacketTask<TelemetryInfo>(null)
				{
					{checkLastStamp = true;}
				};
				MiscTools.scheduledTasks.scheduleWithFixedDelay(telemetryTask, 55L, TimeUnit.MINUTES.toSeconds(portProps.getProperty("TelemetryInterval", Long.valueOf(5)).longValue()), TimeUnit.SECONDS);
				
				if(source.toLowerCase(Locale.US).startsWith("file,"))
					subthreads.execute(new TelemetryFileReader());
			});
		
		// Runs after all tasks are built.
		addClient();
	}
	
	/**
	 * Each provider returns a client when the properties select it, or null so the next provider
	 * is tried.
	 */
	protected abstract InternalClientRcv getInternalClient(ciPropMap portProps);

	/**
	 * Uses the addon class loader so providers found through the `Packages` and `ClassPath`
	 * properties can be discovered.
	 */
	private static final ServiceLoader<InternalClientRcv> sl = ServiceLoader.load(InternalClientRcv.class, AddonClassLoader.getClassLoader());

	/**
	 * True when the `Class` property names this concrete class, compared without regard to case.
	 */
	protected final boolean loadHelper(ciPropMap props)
	{
		return getClass().getName().equalsIgnoreCase(props.getProperty("Class"));
	}
	
	protected static Set<String> createClientTypeSet(String ... types)
	{
		Set<String> tset = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		tset.addAll(Arrays.asList(types));
		
		return tset;
	}
	
	/**
	 * Returns null at once for upstream ports. Otherwise the first provider that returns a client
	 * has it started on `subthreads`, and that client is returned. No match, or an exception while
	 * iterating providers, yields null; the exception is logged.
	 */
	public static final InternalClientRcv createInternalClient(ciPropMap props)
	{
		if(props.getProperty("Upstream", Boolean.valueOf(false)).booleanValue())
			return null;
		
		AddonClassLoader.getClassLoader().addPackagesToClasspath(props.getProperties("Packages"));
		
		AddonClassLoader.getClassLoader().loadClassPathPackages(props.getPropertiesStream("ClassPath"));
		
	    try
	    {
	        for(final Iterator<InternalClientRcv> iterator = sl.iterator(); iterator.hasNext();)
	        {
	        	InternalClientRcv icri;
	        	if((icri = iterator.next().getInternalClient(props)) != null)
	        	{
	        		subthreads.execute(icri);
	        		return icri;
	        	}
	        }
	    }
	    catch(Exception ex)
	    {
	    	classlogger.log(Level.WARNING, "Unable to find portlistner", ex);
	    }
	    
	    return null;
	}
	
	/**
	 * Files are handled one by one, with names trimmed; a file that fails to load or build is
	 * logged and the rest still run.
	 */
	public static void createInternalClients(String[] propfiles)
	{
		if(propfiles == null || propfiles.length == 0)
			return;
		
		for(String propfile : propfiles)
		{
		    try(InputStream is = Files.newInputStream(Paths.get(propfile.trim())))
		    {
		    	ciPropMap props = new ciPropMap();
		    	props.load(is);
		    	
		    	createInternalClient(props);	
		    }
		    catch(Exception ex)
		    {
		    	classlogger.log(Level.WARNING, "Error loading "+propfile, ex);
		    }
		}
	}

	/**
	 * Standard packets always use `stationCall` as source, `ToCall` as destination, 0 and the
	 * port's `netPath`.
	 */
	protected final ClientRcv.ClientPacket createStandardClientPacket(PacketInfo msginfo)
	{
		return new ClientRcv.ClientPacket(stationCall, ToCall, 0, msginfo, netPath);
	}

	protected final ClientRcv.ClientPacket createStandardClientPacket(byte[] ifield)
	{
		return new ClientRcv.ClientPacket(stationCall, ToCall, 0, ifield, netPath);
	}

	protected final void sendStandardPacket(PacketInfo msginfo)
	{
		sendPacket(stationCall, ToCall, 0, msginfo, netPath);
	}

	protected final void sendStandardPacket(byte[] ifield)
	{
		sendPacket(stationCall, ToCall, 0, ifield, netPath);
	}

	/**
	 * Skips a scheduled run while the held position has no valid location, e.g. before a GPS fix.
	 */
	private class PositTask	extends SendPacketTask<PositInfo>
	{
		protected PositTask(PositInfo pi)
		{
			super(pi);
		}
		
		public void run()
		{
			if(pi.getReference().GeoLocation.isValid())
				super.run();
		}
	}
	private final SendPacketTask<PositInfo> positTask;
	
	protected boolean isPositEnabled()
	{
		return positTask != null;
	}
	
	/**
	 * After this, scheduled posits go out only once `updatePosit` has bumped the stamp.
	 */
	protected final void setPositStampCheck()
	{
		if(positTask != null)
			positTask.checkLastStamp = true;
	}
	
	/**
	 * Stamp + 1 marks the position as new for a stamp-checking task.
	 */
	protected final void updatePosit(PositInfo newPI)
	{
		if(positTask != null)
			positTask.pi.set(newPI, positTask.pi.getStamp()+1);
	}
	
	/**
	 * Sends at once, outside the schedule; false when posits are disabled, nothing is held, or the
	 * location is invalid.
	 */
	protected final boolean sendPosit()
	{
		if(positTask != null)
		{
			PositInfo pi = positTask.pi.getReference();
			if(pi != null && pi.GeoLocation.isValid())
			{
				sendStandardPacket(pi);
				return true;
			}
		}
		return false;
	}
	
	private SendPacketTask<CapabilitiesInfo> capTask = null;
	protected final void createCapabilitiesTask(CapabilitiesInfo capinfo)
	{
		capTask = new SendPacketTask<CapabilitiesInfo>(capinfo);
		// First after `Delay` seconds (default 30), then every `CapsInterval` minutes (default
		// 20).
		MiscTools.scheduledTasks.scheduleWithFixedDelay(capTask, portProps.getProperty("Delay", Long.valueOf(30)).longValue(), TimeUnit.MINUTES.toSeconds(portProps.getProperty("CapsInterval", Long.valueOf(20)).longValue()), TimeUnit.SECONDS);
	}
	
	/**
	 * True whenever a capabilities task exists, without checking the held value.
	 */
	protected final boolean sendCapabilities()
	{
		if(capTask != null)
		{
			sendStandardPacket(capTask.pi.getReference());
			return true;
		}
		return false;
	}
	
	protected SendPacketTask<StatusInfo> statusTask = null;
	
	/**
	 * Sends after 20 s, then every 1200 s. The returned reference lets the caller swap in new
	 * status text; because stamp checking is off, the current text is resent on every run.
	 */
	protected final AtomicStampedReference<StatusInfo> createStatusTask(StatusInfo sinfo)
	{
		statusTask = new SendPacketTask<StatusInfo>(sinfo);
		MiscTools.scheduledTasks.scheduleWithFixedDelay(statusTask, 20, TimeUnit.MINUTES.toSeconds(20), TimeUnit.SECONDS);
		
		return statusTask.pi;
	}
	
	protected final boolean sendStatus()
	{
		PacketInfo tpi;
		if(statusTask != null && (tpi = statusTask.pi.getReference()) != null)
		{
			sendStandardPacket(tpi);
			return true;
		}
		return false;
	}
	
	protected class SendPacketTask<T extends PacketInfo> extends ConcurrentTimerTask
	{
		/**
		 * One-element array because `AtomicStampedReference.get(int[])` writes the stamp into
		 * index 0.
		 */
		private final int[] laststampsent = new int[1];
		protected final AtomicStampedReference<T> pi;
		protected volatile boolean checkLastStamp = false;

		protected SendPacketTask(T pi)
		{
			this.pi = new AtomicStampedReference<T>(pi, 0);
		}

		@Override
		public void run()
		{
			// The initial packet has stamp 0 and `laststampsent` starts at 0, so a checking task
			// skips its first runs until an update moves the stamp. For example, last sent 7 and
			// still 7 means skip; updated to 8 means send.
			if(checkLastStamp && pi.getStamp() == laststampsent[0])
				return;

			// Reads packet and stamp together, so the recorded stamp matches the packet actually
			// sent.
			PacketInfo tpi = pi.get(laststampsent);
			if(tpi == null)
				return;

			sendStandardPacket(tpi);
		}
	}
	
	private class GPSReader implements Runnable
	{
		private final LineReader sis;
		
		private GPSReader()
		{
			sis = new LineReader(new LineInputStream(SerialIntf.getInterface(portProps.getProperty("GPSIntfName")).getInputStream(),
					256));
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					// End of input becomes an `EOFException`, an `IOException`, which the handler
					// below swallows; the loop then keeps reading.
					String gpsline = sis.readLine();
					if(gpsline == null)
						throw new EOFException();
					
					// Lines that `calcGPS` cannot turn into a position give null and are skipped.
					PositInfo pinfo = PositInfo.calcGPS(gpsline, true);
					if(pinfo == null)
						continue;
					
					// The GPS supplies only position data, so the messaging flag, comment and
					// symbol carry over from the current posit.
					PositInfo oldinfo = positTask.pi.getReference();
					pinfo.canMessage = oldinfo.canMessage;
					pinfo.comment = oldinfo.comment;
					pinfo.symbol[0] = oldinfo.symbol[0];
					pinfo.symbol[1] = oldinfo.symbol[1];
					
					updatePosit(pinfo);
				}
				catch(IOException ex)
				{}
			}
		}
	}
	
	protected void updateTelemetry(TelemetryInfo ti)
	{
		// A MIC frame has no sequence number, so it takes the next stamp to count as new.
		if(telemetryTask != null && ti != null)
			telemetryTask.pi.set(ti, "MIC".equals(ti.seqnum) ? telemetryTask.pi.getStamp() + 1 : Integer.parseInt(ti.seqnum));
	}
	
	private SendPacketTask<TelemetryInfo> telemetryTask = null;
	
	/**
	 * The four messages are parsed once, at construction. Each is kept only if parsing produced
	 * the matching telemetry message type; later property changes are not seen.
	 */
	private class TelemetryMsgTask extends ConcurrentTimerTask
	{
		private final MessageInfo bitsinfo;
		private final MessageInfo eqnsinfo;
		private final MessageInfo parminfo;
		private final MessageInfo unitinfo;
		
		private TelemetryMsgTask()
		{
			String prop = portProps.getProperty("telBitsInfo");
			MessageInfo tif = null;
			if(prop != null)
			{
				MessageInfo tinfo = new MessageInfo(stationCall);
				tinfo.parseMessage(stationCall, "BITS."+prop);
				if(tinfo.msginfo instanceof MessageInfo.telBITSInfo)
					tif = tinfo;
			}
			bitsinfo = tif;
			
			prop = portProps.getProperty("telEQNSInfo");
			tif = null;
			if(prop != null)
			{
				MessageInfo tinfo = new MessageInfo(stationCall);
				tinfo.parseMessage(stationCall, "EQNS."+prop);
				if(tinfo.msginfo instanceof MessageInfo.telEQNSInfo)
					tif = tinfo;
			}
			eqnsinfo = tif;
			
			prop = portProps.getProperty("telPARMInfo");
			tif = null;
			if(prop != null)
			{
				MessageInfo tinfo = new MessageInfo(stationCall);
				tinfo.parseMessage(stationCall, "PARM."+prop);
				if(tinfo.msginfo instanceof MessageInfo.telPARMInfo)
					tif = tinfo;
			}
			parminfo = tif;
			
			prop = portProps.getProperty("telUNITInfo");
			tif = null;
			if(prop != null)
			{
				MessageInfo tinfo = new MessageInfo(stationCall);
				tinfo.parseMessage(stationCall, "UNIT."+prop);
				if(tinfo.msginfo instanceof MessageInfo.telUNITInfo)
					tif = tinfo;
			}
			unitinfo = tif;
		}
		
		@Override
		public void run()
		{
			// Sent in a fixed order each run: BITS, EQNS, PARM, UNIT.
			if(bitsinfo != null)
				sendStandardPacket(bitsinfo);
			
			if(eqnsinfo != null)
				sendStandardPacket(eqnsinfo);
			
			if(parminfo != null)
				sendStandardPacket(parminfo);
			
			if(unitinfo != null)
				sendStandardPacket(unitinfo);
		}
	}
	
	private class TelemetryFileReader implements Runnable
	{
		private final Path filepath;
		
		private TelemetryFileReader()
		{
			// Drops the five-character "file," prefix; the default is used only if the property is
			// absent.
			filepath = MiscTools.getPath(portProps.getProperty("TelemetrySource", "file,telemetry.txt").substring(5));
		}

		@Override
		public void run()
		{
			try(WatchService watcher = FileSystems.getDefault().newWatchService())
			{
				// A `WatchService` watches directories, so the parent is registered and events are
				// filtered by file name below.
				filepath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);

				WatchKey wkey;
				while(true)
				{
					wkey = watcher.take();

					for(WatchEvent<?> event : wkey.pollEvents())
					{
						WatchEvent.Kind<?> kind = event.kind();

						// Overflow means events were lost; it is logged and skipped.
						if(kind == StandardWatchEventKinds.OVERFLOW)
						{
							InternalClientRcv.classlogger.warning("Overflow WatchEvent watching for telemetry.txt file change");
							continue;
						}
						
						if(filepath.getFileName().equals(event.context()))
						{
							if(kind == StandardWatchEventKinds.ENTRY_DELETE)
							{
								InternalClientRcv.classlogger.warning("telemetry.txt file deleted!");
								continue;
							}

							/* sleep a short time to allow editors to finish saving the file somehow */
							try
							{
								// An interrupt during this wait ends the watcher thread.
								TimeUnit.SECONDS.sleep(5);
							}
							catch(InterruptedException ie)
							{ return; }
							
							try
							{
								// The whole file is read and trimmed. A blank file is logged as an
								// error, and the telemetry waits for the next change.
								String telemetry = new String(Files.readAllBytes(filepath), StandardCharsets.UTF_8);
								if(telemetry.trim().isEmpty())
									throw new IOException("Less than 1 lines read");

								updateTelemetry(TelemetryInfo.parseTelemetry(telemetry.trim()));
							}
							catch(IOException ioe)
							{
								InternalClientRcv.classlogger.log(Level.WARNING, "Error reading telemetry.txt.", ioe);
								continue;
							}
						}
					}

					// The key must be reset to receive further events; false means the directory
					// can no longer be watched, so the loop ends.
					if(!wkey.reset())
					{
						InternalClientRcv.classlogger.severe("telemetry.txt file watcher key is no longer registered");
						break;
					}
				}
			}
			catch(Exception ex)
			{
				// Any other failure, such as a source path with no parent, ends the watcher after
				// logging.
				InternalClientRcv.classlogger.log(Level.SEVERE, "Error using telemetry.txt file for watching", ex);
			}
		}
	}
}
