package net.ralmelor.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

/**
 * A concurrent map whose entries expire the hold time after their last write. An expired entry
 * behaves as absent; expired entries are purged lazily, at most once per purge interval.
 * A hold time of 0 or less disables the map: nothing is stored. Null keys and values are not allowed.
 */
public final class TimedMap<K, V> extends AbstractMap<K, V> {
    /**
     * The purge interval is capped. A hold of 10 s purges every 10 s; a hold of 1 h purges every
     * minute.
     */
    private static final long maxPurgeInterval=TimeUnit.MINUTES.toNanos(1);

    private static final class Held<V> {
        private final V value;
        private final long expiry;
        private Held(final V value, final long expiry) {
            this.value=value;
            this.expiry=expiry;
        }
    }

    private final ConcurrentHashMap<K, Held<V>> map=new ConcurrentHashMap<>();
    private final long holdNanos;
    private final AtomicLong nextPurge;
    private volatile boolean shutdown=false;

    public TimedMap(final long holdTime, final TimeUnit unit) {
        holdNanos=unit.toNanos(holdTime);
        nextPurge=new AtomicLong(System.nanoTime()+purgeInterval());
    }

    /**
     * The floor of 1 ns keeps the interval positive when the hold time is 0 or less.
     */
    private long purgeInterval() { return Math.min(Math.max(holdNanos, 1), maxPurgeInterval); }

    private boolean disabled() { return holdNanos<=0 || shutdown; }

    /**
     * A null entry counts as expired, so an absent key and an expired key look the same. The
     * difference form survives nanoTime wrap.
     */
    private static boolean live(final Held<?> held, final long now) { return held!=null && held.expiry-now>0; }

    /** Drops expired entries if the purge interval has passed; one thread does the work. */
    private void purge(final long now) {
        final long next=nextPurge.get();
        // Only the thread whose compareAndSet wins does the sweep. The others go on without
        // purging.
        if(now-next>=0 && nextPurge.compareAndSet(next, now+purgeInterval())) map.values().removeIf(held -> !live(held, now));
    }

    @Override
    public V get(final Object key) {
        final Held<V> held=map.get(key);
        // A disabled or shut-down map answers null even for entries still in the backing map.
        return (!disabled() && live(held, System.nanoTime()))?held.value:null;
    }

    @Override
    public boolean containsKey(final Object key) { return get(key)!=null; }

    @Override
    public V put(final K key, final V value) {
        // The value is checked before the disabled test, so a null value throws even on a disabled
        // map.
        Objects.requireNonNull(value);
        if(disabled()) return null;
        final long now=System.nanoTime();
        purge(now);
        final Held<V> old=map.put(key, new Held<>(value, now+holdNanos));
        // An expired previous value is reported as absent.
        return live(old, now)?old.value:null;
    }

    /** Atomic; a held entry is left as it is, its expiry unchanged. */
    @Override
    public V putIfAbsent(final K key, final V value) {
        Objects.requireNonNull(value);
        if(disabled()) return null;
        final long now=System.nanoTime();
        purge(now);
        final Held<V> fresh=new Held<>(value, now+holdNanos);
        // A live entry keeps its own Held, so its expiry is unchanged. The identity test on fresh
        // tells whether this call stored it.
        final Held<V> held=map.compute(key, (k, old) -> live(old, now)?old:fresh);
        return (held==fresh)?null:held.value;
    }

    /** Atomic; the function sees an expired entry as null. A non-null result is held for the hold time from now. */
    @Override
    public V compute(final K key, final BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        // When disabled, the function still runs and its result is returned, but nothing is
        // stored.
        if(disabled()) return remappingFunction.apply(key, null);
        final long now=System.nanoTime();
        purge(now);
        final Held<V> held=map.compute(key, (k, old) -> {
            final V value=remappingFunction.apply(k, live(old, now)?old.value:null);
            // A null result removes the key, as in ConcurrentHashMap.compute.
            return (value==null)?null:new Held<>(value, now+holdNanos);
        });
        return (held==null)?null:held.value;
    }

    @Override
    public V remove(final Object key) {
        final Held<V> held=map.remove(key);
        // An expired entry is still removed but reported as absent.
        return live(held, System.nanoTime())?held.value:null;
    }

    @Override
    public int size() {
        if(disabled()) return 0;
        final long now=System.nanoTime();
        purge(now);
        // The filter is needed because purge may be skipped until the interval has passed.
        return (int)map.values().stream().filter(held -> live(held, now)).count();
    }

    @Override
    public boolean isEmpty() {
        if(disabled()) return true;
        final long now=System.nanoTime();
        purge(now);
        return map.values().stream().noneMatch(held -> live(held, now));
    }

    @Override
    public void clear() { map.clear(); }

    /** Disables the map for good and drops its entries. */
    public void shutdown() {
        shutdown=true;
        map.clear();
    }

    public long getHoldTime(final TimeUnit unit) { return unit.convert(holdNanos, TimeUnit.NANOSECONDS); }

    /** A weakly consistent view of the unexpired entries; removal through its iterator is supported. */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() { return new EntryIterator(); }
            @Override
            public int size() { return TimedMap.this.size(); }
        };
    }

    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<K, Held<V>>> it=map.entrySet().iterator();
        private final long now=System.nanoTime();
        private Map.Entry<K, Held<V>> next=null, last=null;

        @Override
        public boolean hasNext() {
            // Checking disabled on each step ends an iteration that a shutdown interrupts.
            while(next==null && !disabled() && it.hasNext()) {
                final Map.Entry<K, Held<V>> entry=it.next();
                if(live(entry.getValue(), now)) next=entry;
            }
            return next!=null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if(!hasNext()) throw new NoSuchElementException();
            last=next;
            next=null;
            // Entries are immutable snapshots; setValue throws UnsupportedOperationException.
            return new AbstractMap.SimpleImmutableEntry<>(last.getKey(), last.getValue().value);
        }

        @Override
        public void remove() {
            if(last==null) throw new IllegalStateException();
            // The two-argument remove only succeeds if the key still maps to this Held, so a value
            // rewritten since it was seen survives.
            map.remove(last.getKey(), last.getValue());
            last=null;
        }
    }
}
