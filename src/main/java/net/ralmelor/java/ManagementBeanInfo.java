/*
 * Supplies Java runtime, operating system, memory and thread figures to the ManagementInfo base.
 * Each _i method reads one value from one of four platform MXBeans. The beans are looked up once,
 * when the class loads, and every instance shares them. Each call queries the live JVM, so two
 * calls can return different values.
 */
package net.ralmelor.java;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

import net.ralmelor.util.ManagementInfo;

public class ManagementBeanInfo extends ManagementInfo {
    /**
     * The four beans come from ManagementFactory and are reused for the life of the JVM; no method
     * here reassigns them.
     */
    private static final RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();
    private static final MemoryMXBean memb = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
    private static final ThreadMXBean threadb = ManagementFactory.getThreadMXBean();

    @Override
    public String getSpecVersion_i() {
        return rmxb.getSpecVersion();
    }

    @Override
    public String getVmVendor_i() {
        return rmxb.getVmVendor();
    }

    @Override
    public String getVmVersion_i() {
        return rmxb.getVmVersion();
    }

    /**
     * Start time is in milliseconds since the Unix epoch, while the uptime below is in
     * milliseconds since that start.
     */
    @Override
    public long getStartTime_i() {
        return rmxb.getStartTime();
    }

    @Override
    public long getUptime_i() {
        return rmxb.getUptime();
    }

    @Override
    public String getArch_i() {
        return osb.getArch();
    }

    @Override
    public int getAvailableProcessors_i() {
        return osb.getAvailableProcessors();
    }

    @Override
    public String getOSName_i() {
        return osb.getName();
    }

    @Override
    public String getOSVersion_i() {
        return osb.getVersion();
    }

    /**
     * Each memory method takes its own MemoryUsage snapshot, so used and committed figures read by
     * separate calls may come from different moments.
     */
    @Override
    public long getHeapUsed_i() {
        return memb.getHeapMemoryUsage().getUsed();
    }

    @Override
    public long getHeapCommitted_i() {
        return memb.getHeapMemoryUsage().getCommitted();
    }

    @Override
    public long getNonHeapUsed_i() {
        return memb.getNonHeapMemoryUsage().getUsed();
    }

    @Override
    public long getNonHeapCommitted_i() {
        return memb.getNonHeapMemoryUsage().getCommitted();
    }

    @Override
    public int getThreadCount_i() {
        return threadb.getThreadCount();
    }

    @Override
    public long getTotalStartedThreadCount_i() {
        return threadb.getTotalStartedThreadCount();
    }

    /**
     * The peak is the highest live thread count since the JVM started or since the peak was last
     * reset.
     */
    @Override
    public int getPeakThreadCount_i() {
        return threadb.getPeakThreadCount();
    }

}
