package net.ralmelor.util;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 *
 * A class to access management informationabout the Java VM implementation in use.
 */
public abstract class ManagementInfo
{
	/** Provider for management data **/
	private static ManagementInfo info=null;
	/** Build the provider **/
	static 
	{
	   // Providers are found through META-INF/services entries via the loader from
	   // AddonClassLoader and are created with a public no-argument constructor. If none loads,
	   // info stays null and every static getter throws NullPointerException.
	   Iterator<ManagementInfo> providers=ServiceLoader.load(ManagementInfo.class,AddonClassLoader.getClassLoader()).iterator();
	   // With net.ralmelor.java.X listed before other.Y, Y is kept; with only net.ralmelor.java
	   // providers, the last one loaded is kept.
	   while(providers.hasNext()) 
	   {
	      // A provider that fails to instantiate throws ServiceConfigurationError from next() and
	      // is skipped, and info keeps the previous provider.
	      try 
	      {
		 // The choice is made once at class initialization, and all getters delegate to this one
		 // instance for the life of the class.
		 info=providers.next();
		 /**  Prefer any provider outside net.ralmelor.java, keeping the last one otherwise **/
		 if(info.getClass().getName().startsWith("net.ralmelor.java.")) {continue;} else {break;}
	      }
      		/** Skip any providers that fail to load **/
	      catch(ServiceConfigurationError e) {continue;}
	   }
	}
	/** Return the specification version **/
	public static String getSpecVersion() {return info.getSpecVersion_i();}
	/** Return the vendor for the VM **/
	public static String getVmVendor() {return info.getVmVendor_i();}
	/** Return the VM implementation version **/
	public static String getVmVersion() {return info.getVmVersion_i();}
	/** Return VM start time **/
	public static long getStartTime() {return info.getStartTime_i();}
	/** Returns the uptime of the Java virtual machine. **/
	public static long getUptime() {return info.getUptime_i();}
	/** Returns the operating system architecture. **/
	public static String getArch() {return info.getArch_i();}
	/** Returns the number of processors available to the Java virtual machine. **/
	public static int getAvailableProcessors() {return info.getAvailableProcessors_i();}
	/** Returns the operating system name. **/
	public static String getOSName() {return info.getOSName_i();}
	/** Returns the operating system version. **/
	public static String getOSVersion() {return info.getOSVersion_i();}
	/** Returns the currently used size of heap memory. **/
	public static long getHeapUsed() {return info.getHeapUsed_i();}
	/** Returns the currently committed size of heap memory. **/
	public static long getHeapCommitted() {return info.getHeapCommitted_i();}
	/** Returns the currently used size of non-heap memory. **/
	public static long getNonHeapUsed() {return info.getNonHeapUsed_i();}
	/** Returns the currently committed size of non-heap memory. **/
	public static long getNonHeapCommitted() {return info.getNonHeapCommitted_i();}
	/** Returns the current number of live threads. **/
	public static int getThreadCount() {return info.getThreadCount_i();}
	/** Returns the total number of threads started. **/
	public static long getTotalStartedThreadCount() {return info.getTotalStartedThreadCount_i();}
	/** Returns the peak live thread count. **/
	public static int getPeakThreadCount() {return info.getPeakThreadCount_i();}
	/** Get the specification version **/
	protected abstract String getSpecVersion_i();
	/** Get system vendor info **/
	protected abstract String getVmVendor_i();
	/** Get VM version **/
	protected abstract String getVmVersion_i();
	/** Get VM start time **/
	protected abstract long getStartTime_i();
	/** Get VM uptime **/
	protected abstract long getUptime_i();
	/** Get architecture **/
	protected abstract String getArch_i();
	/** Get number of available processors **/
	protected abstract int getAvailableProcessors_i();
	/** Get name of OS **/
	protected abstract String getOSName_i();
	/** Get version of OS **/
	protected abstract String getOSVersion_i();
	/** Returns the currently used size of heap memory. **/
	protected abstract long getHeapUsed_i();
	/** Returns the currently committed size of heap memory. **/
	protected abstract long getHeapCommitted_i();
	/** Returns the currently used size of non-heap memory. **/
	protected abstract long getNonHeapUsed_i();
	/** Returns the currently committed size of non-heap memory. **/
	protected abstract long getNonHeapCommitted_i();
	/** Returns the current number of live threads. **/
	protected abstract int getThreadCount_i();
	/** Returns the total number of threads started. **/
	protected abstract long getTotalStartedThreadCount_i();
	/** Returns the peak live thread count. **/
	protected abstract int getPeakThreadCount_i();
}
