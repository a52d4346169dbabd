package net.ralmelor.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A concurrent set whose elements are held for the hold time after they were added; a later add
 * of a held element neither replaces it nor extends its time. Expired elements behave as absent.
 * A hold time of 0 or less disables the set: nothing is stored and every add returns true.
 * Null elements are not allowed.
 */
public final class TimedSet<E> extends AbstractSet<E> {
    private final TimedMap<E, Boolean> map;

    public TimedSet(final long holdTime, final TimeUnit unit) { map=new TimedMap<>(holdTime, unit); }

    /** Atomic: of two concurrent adds of equal elements only one returns true. */
    @Override
    public boolean add(final E e) { return map.putIfAbsent(e, Boolean.TRUE)==null; }

    @Override
    public boolean contains(final Object o) { return map.containsKey(o); }

    /**
     * Removing an expired element returns false, though its entry is dropped.
     */
    @Override
    public boolean remove(final Object o) { return map.remove(o)!=null; }

    @Override
    public int size() { return map.size(); }

    @Override
    public boolean isEmpty() { return map.isEmpty(); }

    @Override
    public void clear() { map.clear(); }

    /** A weakly consistent iterator over the unexpired elements. */
    @Override
    public Iterator<E> iterator() { return map.keySet().iterator(); }

    /** Disables the set for good and drops its elements; later adds store nothing and return true. */
    public void shutdown() { map.shutdown(); }

    public long getHoldTime(final TimeUnit unit) { return map.getHoldTime(unit); }
}
