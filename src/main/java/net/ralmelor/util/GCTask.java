/*
 * Schedules one repeating job that requests garbage collection and records heap usage before and
 * after, plus the time of the last run. `getStatus` reports these values as an XML element.
 */
package net.ralmelor.util;

import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GCTask {
    private static volatile Instant lastrun = Instant.now();
    private static volatile long heapbefore = 0L;
    private static volatile long heapafter = 0L;
    private static ScheduledFuture<?> gcrunning = null;

    private GCTask() {
    }

    public static void setGCTask(final long interval, final TimeUnit unit) {
        // A second call throws instead of scheduling a duplicate job.
        if (gcrunning != null) {
            throw new NullPointerException("GC Task already set.");
        } else {
            // The first run starts after one interval, and each later run starts one interval
            // after the previous one ends.
            gcrunning = MiscTools.scheduledTasks.scheduleWithFixedDelay(() -> {
                heapbefore = ManagementInfo.getHeapUsed();
                System.gc();
                heapafter = ManagementInfo.getHeapUsed();
                lastrun = Instant.now();
            }, interval, interval, unit);
        }
    }

    public static XMLElement getStatus(final boolean detailed) {
        if (gcrunning == null) {
            // Null signals that the job was never set.
            return null;
        } else {
            final XMLElement retxml = XMLElement.createElement("gctask");
            if (detailed) {
                // Before the first run, the heap figures are zero and `lastrun` is the class-load
                // time.
                retxml.setAttribute("lastrun", lastrun.toEpochMilli());
                retxml.setAttribute("heapbefore", heapbefore);
                retxml.setAttribute("heapafter", heapafter);
            }
            return retxml;
        }
    }
}
