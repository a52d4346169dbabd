/*
 * TimedSet refuses a duplicate until the entry expires. A negative time disables it, and a
 * shut-down set holds nothing, so every add succeeds and contains stays false.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TimedSetTest {
    @Test
    void duplicateIsRefusedUntilExpiry() throws InterruptedException {
        TimedSet<String> set=new TimedSet<>(100, TimeUnit.MILLISECONDS);
        assertTrue(set.add("N0CALL"));
        // Returns false for a duplicate within 100 ms.
        assertFalse(set.add("N0CALL"));
        assertTrue(set.contains("N0CALL"));
        // Sleeping 200 ms, twice the lifetime, lets the entry expire.
        Thread.sleep(200);
        assertFalse(set.contains("N0CALL"));
        assertTrue(set.isEmpty());
        // After expiry the same value can be added again.
        assertTrue(set.add("N0CALL"));
    }

    @Test
    void disabledOrShutDownSetStoresNothing() {
        // A negative lifetime stores nothing, so every add returns true.
        TimedSet<String> set=new TimedSet<>(-1, TimeUnit.MINUTES);
        assertTrue(set.add("N0CALL"));
        assertTrue(set.add("N0CALL"));
        assertFalse(set.contains("N0CALL"));
        TimedSet<String> shut=new TimedSet<>(1, TimeUnit.MINUTES);
        shut.add("N0CALL");
        // Shutting down empties the set, and later adds succeed without storing anything.
        shut.shutdown();
        assertEquals(0, shut.size());
        assertTrue(shut.add("N0CALL"));
        assertFalse(shut.contains("N0CALL"));
    }
}
