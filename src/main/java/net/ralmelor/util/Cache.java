package net.ralmelor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Values are held through soft or weak references. A background task, ending only when interrupted,
 * removes entries whose referent was collected.
 */
public final class Cache<T> {
	// default to SoftReferences, WeakReferences optionally
	private final ReferenceQueue<? super T> refQ = new ReferenceQueue<>();
	private final ConcurrentHashMap<String, Reference<T>> cachemap = new ConcurrentHashMap<>();
	/**
	 * Maps each reference back to its key by identity; only touched under the write lock.
	 */
	private final Map<Reference<T>, String> refmap = new IdentityHashMap<>();
	private final StampedLock cachelock = new StampedLock();

	public Cache() {
		this(false);
	}

	public Cache(final boolean weakReferences) {
		softReference = !weakReferences;
		MiscTools.threadPerTaskExecSvc.execute(() -> {
			// Spin until interrupted, dropping cleared references from the maps
			while (true) {
				try {
					final Reference<?> refT;
					if ((refT = refQ.remove()) == null) {
						continue;
					}
					final long stamp = cachelock.writeLock();
					try {
						final String tkey;
						if ((tkey = refmap.remove(refT)) != null) {
							// The two-argument remove leaves a newer reference stored under the
							// same key in place.
							cachemap.remove(tkey, refT);
						}
					} finally {
						cachelock.unlockWrite(stamp);
					}
				} catch (final InterruptedException ie) {
					// the executor is shutting down, so this task ends
					return;
				}
			}
		});
	}

	private boolean softReference = true;

	private Reference<T> createRef(final T cached) {
		return softReference ? new SoftReference<T>(cached, refQ) : new WeakReference<T>(cached, refQ);
	}

	/**
	 * Switch to using WeakReferences instead of SoftReferences. Note this
	 * operation will <b>not</b> affect any previously instantiated references in
	 * the Cache.
	 */
	public void setWeakReference() {
		softReference = false;
	}

	/**
	 * Switch between using WeakReferences and SoftReferences. Note this operation
	 * will <b>not</b> affect any previously instantiated references in the Cache.
	 */
	public void setWeakReference(final boolean useWeak) {
		softReference = !useWeak;
	}

	public T get(final String key, final Function<String, T> newInstance) {
		T cached;
		Reference<T> refcached;
		// Lock-free fast path; a cleared reference falls through to recreate the value.
		if (((refcached = cachemap.get(key)) != null && ((cached = refcached.get()) != null))) {
			return cached;
		}
		// as close to putIfAbsent as possible...
		final long stamp = cachelock.writeLock();
		try {
			// Re-checked under the lock so concurrent callers for one key share a single instance.
			// The factory runs while the lock is held; a null result is returned but not cached.
			if (((refcached = cachemap.get(key)) != null && ((cached = refcached.get()) != null))) {
				return cached;
			}
			if ((cached = newInstance.apply(key)) == null) {
				return null;
			}
			refcached = createRef(cached);
			cachemap.put(key, refcached);
			refmap.put(refcached, key);
			return cached;
		} finally {
			cachelock.unlockWrite(stamp);
		}
	}

	public void forEach(final Consumer<T> action) {
		// Parallelism threshold 1 may spread the action across threads; cleared references map to
		// null and are skipped.
		cachemap.forEachValue(1, (Reference<T> refcached) -> refcached.get(), action);
	}

	public int size() {
		return cachemap.size();
	}

	public final static class StringCache {
		private final Cache<String> cache = new Cache<>();

		private StringCache() {
		}

		private StringCache(final boolean weakReference) {
			cache.setWeakReference(weakReference);
		}

		public String get(final String key) {
			// A fresh String per key, so the cache hands out one shared instance for equal
			// strings.
			return cache.get(key, (final String key2) -> new String(key2));
		}

		public int size() {
			return cache.size();
		}

		public void forEach(final Consumer<String> action) {
			cache.forEach(action);
		}
	}

	public static StringCache newStringCache() {
		return new StringCache();
	}

	public static StringCache newWeakStringCache() {
		return new StringCache(true);
	}
}
