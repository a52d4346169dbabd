package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A blocking queue that can be enabled or disabled.
 * While disabled or after {@link #shutdown()}, additions are refused and the non-blocking retrieval methods
 * return empty (collections), null (individual items) or zero (size).
 * Items passed to {@link #enable(Stream)} on an already enabled queue are placed at the head of the queue ahead of any existing items.
 * An instance of this queue is always disabled after calling {@link #shutdown()}.
 * <P>
 * This queue also carries information regarding how long the oldest item has waited and, optionally, the time since the last removal.
 */
public final class ResetableBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {
    private final AtomicBoolean m_isShutdown=new AtomicBoolean();
    private volatile boolean m_isDisabled=false;
    /**
     * One permit per element in dq. Elements enter dq before their permit is released and leave it
     * before their permit is taken, so a caller holding a permit may still find the deque empty.
     */
    private final Semaphore queuesize=new Semaphore(0);
    private final ConcurrentLinkedDeque<QueueElement> dq=new ConcurrentLinkedDeque<>();
    /**
     * Starts at construction time, so before any retrieval LastPullDelay measures the time since
     * construction.
     */
    private volatile long lastPull=System.nanoTime();
    private boolean useLastPull=false;

    public ResetableBlockingQueue() { this(true, false); }
    public ResetableBlockingQueue(boolean enabled) { this(enabled, false); }
    public ResetableBlockingQueue(boolean enabled, boolean useLastPull) {
        m_isDisabled=!enabled;
        this.useLastPull=useLastPull;
    }

    /**
     * Once enabled, track the time of the last element removal using {@link System#nanoTime()}
     */
    public void UseLastPull() { useLastPull=true; }

    /**
     * Returns an iterator over the elements in this queue <i>in the order they would be extracted</i>.
     * The elements will be returned in order from first (head) to last (tail).
     *
     * @return an iterator over the elements in this queue
     */
    public Iterator<T> iterator() { return new QueueElementIterator(); }

    /**
     * Returns a {@link Spliterator} over the elements in this queue in same
     * encounter order as iterator, reporting
     * {@link Spliterator#CONCURRENT} and {@link Spliterator#ORDERED}.
     *
     * @return a {@link Spliterator} over the elements in this queue
     */
    public Spliterator<T> spliterator() { return Spliterators.spliterator(iterator(), size(), Spliterator.CONCURRENT | Spliterator.ORDERED); }

    /**
     * If this queue is enabled and not shut down, {@link BlockingQueue#clear()} will clear the queue. Otherwise this method has no effect.
     */
    @Override
    public void clear() {
        if(m_isDisabled||m_isShutdown.get()) return;
        // Permits go first, so a concurrent take blocks instead of holding a permit for an element
        // about to be cleared.
        queuesize.drainPermits();
        dq.clear();
    }

    /**
     * Retrieves and removes the head of this queue, or returns {@code null} if this queue is empty, disabled or shut down.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
    @Override
    public T poll() {
        if(m_isDisabled||m_isShutdown.get()) return null;
        // Updated on every attempt, even when nothing is returned.
        if(useLastPull) lastPull=System.nanoTime();
        return Optional.ofNullable(dq.poll()).map(qe -> {
                queuesize.tryAcquire();
                return qe.value;
              })
          .orElse(null);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException {@inheritDoc}
     * @throws IllegalArgumentException {@inheritDoc}
     */
    @Override
    public int drainTo(Collection<? super T> c) {
        if(m_isDisabled||m_isShutdown.get()) return 0;
        int drainsize=0;
        T ele=poll();
        while(ele!=null) {
            c.add(ele);
            ele=poll();
            drainsize++;
        }
        return drainsize;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException {@inheritDoc}
     * @throws IllegalArgumentException {@inheritDoc}
     */
    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        if(m_isDisabled||m_isShutdown.get()) return 0;
        if(useLastPull) lastPull=System.nanoTime();
        // A maxElements of 0 or less drains nothing but still counts as a pull.
        if(maxElements<=0) return 0;
        int drainsize=0;
        T ele;
        while(drainsize<maxElements && (ele=poll())!=null) {
            c.add(ele);
            drainsize++;
        }
        return drainsize;
    }

    /**
     * Inserts the specified element into this queue.
     * This method will always return {@code true} unless this instance has been shutdown or is disabled, in which case it returns {@code false}.
     * @param e the element to add
     * @param timeout this parameter is ignored
     * @param unit this parameter is ignored
     * @return {@code true} if the element was added, otherwise {@code false}
     * @throws InterruptedException never thrown in this implementation
     */
    @Override
    public boolean offer(T e, long timeout, TimeUnit unit) throws InterruptedException { return offer(e); }

    /**
     * Inserts the specified element into this queue. The element is dropped if this instance has been shutdown or is disabled.
     * @param e the element to add
     * @throws InterruptedException never thrown in this implementation
     */
    @Override
    public void put(T e) throws InterruptedException { offer(e); }

    /**
     * This implementation always returns {@link Integer#MAX_VALUE}.
     * {@inheritDoc}
     */
    @Override
    public int remainingCapacity() { return Integer.MAX_VALUE; }

    /**
     * Each element is stamped with its creation time when wrapped here, which is what QueueDepth
     * measures.
     */
    @Override
    public boolean offer(T inobj) {
        // Refused elements are dropped; put ignores this false result.
        if(m_isDisabled||m_isShutdown.get()) return false;
        dq.offer(new QueueElement(inobj));
        queuesize.release();
        return true;
    }

    private final ReentrantLock disableLock=new ReentrantLock();

    /**
     * Calling this method enables this queue for additions and retrievals.
     */
    public void enable() {
        if(m_isShutdown.get()) return;
        if(m_isDisabled) {
            disableLock.lock();
            try {
                // Rechecked under the lock because shutdown may have run between the first check
                // and taking the lock.
                if(m_isShutdown.get()) return;
                m_isDisabled=false;
            }
            finally { disableLock.unlock(); }
        }
    }

    /**
     * This does the same as {@link #enable(Stream)}, with the {@link Stream} of a single object.
     * @param inobj this object
     */
    public void enable(T inobj) {
        enable(Stream.of(inobj));
    }

    /**
     * This does the same as {@link #enable(Stream)}, with the {@link Stream} of an array of objects.
     * @param inobjs these objects
     */
    @SuppressWarnings({"MethodOverridesStaticMethodOfSuperclass","squid:S1598"})
    @SafeVarargs
    public final void enable(T...inobjs) {
        enable(Arrays.stream(inobjs));
    }

    /**
     * Enabling a disabled instance enqueues the non-null items in the supplied {@link Stream} in encounter order and then enables the queue.
     * If the instance had not been disabled, the non-null items included in the {@link Stream} are placed at the head of the queue, in encounter order, preceding any elements already in the queue.
     *
     * @param startStream items to add along with maintaining any existing items in the queue
     */
    public void enable(Stream<T> startStream) {
        if(m_isShutdown.get()) return;
        if(m_isDisabled) {
            disableLock.lock();
            try {
                if(m_isShutdown.get()) return;
                // Nothing can be offered while disabled, so after this the deque holds just these
                // items in encounter order.
                startStream.filter(Objects::nonNull).map(QueueElement::new).forEachOrdered(dq::offer);
                int size=dq.size();
                // Permits are released only after the flag flips, one per item in the deque.
                m_isDisabled=false;
                queuesize.release(size);
            }
            finally { disableLock.unlock(); }
        } else {
            List<QueueElement> rl=startStream
              .filter(Objects::nonNull)
              .map(QueueElement::new)
              .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
                  // Reversed so that pushing each onto the head restores encounter order.
                  // enable(a, b) on [x] pushes b, then a, giving [a, b, x].
                  Collections.reverse(l);
                  return l;
                }));
            // Permits stay drained while the head changes, so size() reads 0 and take blocks until
            // the total is released. One existing item plus 2 new ones releases 3.
            int newsize=queuesize.drainPermits()+rl.size();
            rl.forEach(dq::offerFirst);
            queuesize.release(newsize);
        }
    }

    /**
     * True only after shutdown().
     */
    public boolean isCleared() { return m_isShutdown.get(); }

    /**
     * Returns {@code false} if either {@link #enable()} has been called or the instance had never been disabled at instantiation.
     *
     * @return {@code true} if this queue is currently disabled, {@code false} otherwise
     */
    public boolean isDisabled() { return m_isDisabled; }

    public boolean shutdown() {
        disableLock.lock();
        try {
            // already shutdown
            if(m_isShutdown.getAndSet(true)) return false;

            // Disabled first, so offers and non-blocking reads stop before the deque is emptied.
            m_isDisabled=true;
            queuesize.drainPermits();
            dq.clear();
            // The deque is empty here, so this releases 1000 permits. Blocked take and timed poll
            // callers wake, see the shutdown flag and return null.
            queuesize.release(dq.size()+1000); // release any waiting methods that block on a permit
            return true;
        }
        finally { disableLock.unlock(); }
    }

    /**
     * This method will return {@code null} if this queue is empty.
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public T peek() { return Optional.ofNullable(dq.peek()).map(t -> t.value).orElse(null); }

    /**
     * This method will return {@code null} if this queue has been shut down.
     * {@inheritDoc}
     * @return {@inheritDoc}
     * @throws InterruptedException {@inheritDoc}
     */
    @Override
    public T take() throws InterruptedException {
        if(m_isShutdown.get()) return null;
        if(useLastPull) lastPull=System.nanoTime();
        QueueElement ele=null;
        // A shutdown during the wait also ends the loop, which then returns null.
        while(ele==null && !m_isShutdown.get()) {
            queuesize.acquire();
            ele=dq.poll(); // the queue may still be empty after the wait, so loop until an element is found
        }
        return (ele==null)?null:ele.value;
    }

    /**
     * This method will return {@code null} if this queue has been shut down.
     * {@inheritDoc}
     * @param timeout the time to wait for an item to be added
     * @param unit the unit of {@code timeout}
     * @return the head of the queue, or {@code null} if an object was not added before the timeout lapsed
     * @throws InterruptedException {@inheritDoc}
     */
    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        if(m_isShutdown.get()) return null;
        if(useLastPull) lastPull=System.nanoTime();
        QueueElement ele=null;
        while(ele==null && !m_isShutdown.get()) {
            // Each retry after losing an element to another thread waits the full timeout again.
            if(queuesize.tryAcquire(timeout, unit)) ele=dq.poll();
            else return null; // timeout expired, there isn't anything to get
        }
        return (ele==null)?null:ele.value;
        }

    /**
     * Returns the number of elements in this queue, as tracked by the queue's permit count.
     * If this queue is disabled or shut down, returns {@code 0}.
     *
     * @return the number of elements in this queue
     */
    @Override
    public int size() {
        if(m_isDisabled||m_isShutdown.get()) return 0;
        // Counts permits, which can briefly differ from the deque size during an add or a removal.
        return queuesize.availablePermits();
    }

    /**
     * returns the age of the oldest element in the queue in supplied Timeunit, converted from {@link System#nanoTime()}. returns 0 if the queue is empty or is disabled.
     * @param unit the unit to convert the nanotime offset
     * @return age of the oldest element in queue
     */
    public long QueueDepth(TimeUnit unit) {
        if(m_isDisabled||m_isShutdown.get()||queuesize.availablePermits()==0) return 0;
        QueueElement ele=dq.peek();
        // Age of the head element, truncated to unit: 2,500,000,000 ns in SECONDS gives 2.
        return (ele==null)?0:unit.convert(System.nanoTime()-ele.created, TimeUnit.NANOSECONDS);
    }

    /**
     * returns the time since the last retrieval attempt. returns 0 if last pull tracking is not in use.
     * @param unit the unit to convert the nanotime offset
     * @return time since the last retrieval attempt
     */
    public long LastPullDelay(TimeUnit unit) { return useLastPull?unit.convert(System.nanoTime()-lastPull, TimeUnit.NANOSECONDS):0; }


    /**
     * Iterates the deque live: concurrent changes may or may not show, and it never throws
     * ConcurrentModificationException.
     */
    private class QueueElementIterator implements Iterator<T> {
        private final Iterator<QueueElement> it=dq.iterator();

        public boolean hasNext() { return it.hasNext(); }
        public T next() { return it.next().value; }
        public void remove() { // as in poll, the element leaves the deque first, then its permit
            it.remove();
            queuesize.tryAcquire();
        }
    }

    /**
     * Wraps each value together with its enqueue time from System.nanoTime.
     */
    private class QueueElement {
        private T value;
        private long created=System.nanoTime();

        private QueueElement(T value) {
            this.value=value;
        }
    }

}
