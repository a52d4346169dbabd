package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A concurrent FIFO queue whose elements expire the hold time after they were offered. Expired
 * elements are dropped from the head and are never seen by {@link #stream()}, {@link #size()} or
 * the iterator, which are weakly consistent. A hold time of 0 or less stores nothing.
 * A new hold time applies to the elements already held as well.
 */
public final class TimedConcurrentLinkedQueue<E> extends AbstractQueue<E> {
    private static final class Held<E> {
        private final E value;
        private final long created=System.nanoTime();
        private Held(final E value) { this.value=value; }
    }

    private final ConcurrentLinkedQueue<Held<E>> queue=new ConcurrentLinkedQueue<>();
    private volatile long holdNanos;

    public TimedConcurrentLinkedQueue(final long holdTime, final TimeUnit unit) { setHoldTime(holdTime, unit); }

    public void setHoldTime(final long holdTime, final TimeUnit unit) {
        holdNanos=unit.toNanos(holdTime);
        // Only a hold time of 0 or less empties the queue. A positive change only changes which
        // held elements count as live.
        if(holdNanos<=0) queue.clear();
    }

    public long getHoldTime(final TimeUnit unit) { return unit.convert(holdNanos, TimeUnit.NANOSECONDS); }

    /**
     * The nanoTime values are compared by their difference, which stays correct when the counter
     * wraps.
     */
    private boolean live(final Held<E> held, final long now) { return now-held.created<holdNanos; }

    /** Drops expired elements from the head; removal by identity never drops an element another thread put there. */
    private void purge(final long now) {
        Held<E> head;
        while((head=queue.peek())!=null && !live(head, now)) queue.remove(head);
    }

    /** @return false (nothing stored) if the hold time is 0 or less */
    @Override
    public boolean offer(final E e) {
        Objects.requireNonNull(e);
        // Returning false makes AbstractQueue.add throw IllegalStateException, so add on a
        // disabled queue fails instead of silently doing nothing.
        if(holdNanos<=0) return false;
        purge(System.nanoTime());
        return queue.offer(new Held<>(e));
    }

    @Override
    public E poll() {
        final long now=System.nanoTime();
        Held<E> head;
        // Expired elements met on the way are discarded until a live one is found.
        while((head=queue.poll())!=null) {
            if(live(head, now)) return head.value;
        }
        return null;
    }

    @Override
    public E peek() {
        purge(System.nanoTime());
        final Held<E> head=queue.peek();
        return (head==null)?null:head.value;
    }

    @Override
    public int size() {
        final long now=System.nanoTime();
        purge(now);
        // Creation times are taken before queueing, so concurrent offers can be slightly out of
        // time order; the filter catches expired elements behind a live head.
        return (int)queue.stream().filter(held -> live(held, now)).count();
    }

    @Override
    public boolean isEmpty() { return peek()==null; }

    @Override
    public void clear() { queue.clear(); }

    @Override
    public Stream<E> stream() {
        final long now=System.nanoTime();
        purge(now);
        return queue.stream().filter(held -> live(held, now)).map(held -> held.value);
    }

    @Override
    public Spliterator<E> spliterator() {
        // Wrapping the iterator keeps expired elements out of bulk operations as well.
        return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED|Spliterator.NONNULL|Spliterator.CONCURRENT);
    }

    @Override
    public Iterator<E> iterator() {
        purge(System.nanoTime());
        return new Iterator<>() {
            private final Iterator<Held<E>> it=queue.iterator();
            // One instant serves the whole pass, so an element live at the start is not skipped
            // halfway through.
            private final long now=System.nanoTime();
            private Held<E> next=null, last=null;

            @Override
            public boolean hasNext() {
                while(next==null && it.hasNext()) {
                    final Held<E> held=it.next();
                    if(live(held, now)) next=held;
                }
                return next!=null;
            }

            @Override
            public E next() {
                if(!hasNext()) throw new NoSuchElementException();
                last=next;
                next=null;
                return last.value;
            }

            @Override
            public void remove() {
                if(last==null) throw new IllegalStateException();
                // Removal by the wrapper drops only this element; an equal value offered
                // separately stays.
                queue.remove(last);
                last=null;
            }
        };
    }
}
