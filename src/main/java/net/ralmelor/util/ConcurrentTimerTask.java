/*
 * Wraps a task that hands itself to a caller-chosen scheduling function and keeps the returned
 * future. `cancel`, `isCancelled`, `isDone` and the two `get` methods delegate to that future.
 * Before `schedule` has been called, they report false or null.
 */
package net.ralmelor.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public abstract class ConcurrentTimerTask implements RunnableFuture {
	private ScheduledFuture<?> scheduledTask = null;

	/**
	 * The scheduling function receives this task as its `Runnable`. Calling `schedule` again
	 * replaces the held future, and the earlier one can no longer be reached through this object.
	 */
	final public void schedule(final Function<Runnable, ScheduledFuture<?>> scheduleMethod) {
		scheduledTask = scheduleMethod.apply(this);
	}

	@Override
	public abstract void run();

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		if (scheduledTask != null) {
			return scheduledTask.cancel(mayInterruptIfRunning);
		}
		return false;
	}

	/**
	 * Cancels without interrupting a run already in progress.
	 */
	public boolean cancel() {
		return cancel(false);
	}

	@Override
	public boolean isCancelled() {
		if (scheduledTask != null) {
			return scheduledTask.isCancelled();
		}
		return false;
	}

	@Override
	public boolean isDone() {
		if (scheduledTask != null) {
			return scheduledTask.isDone();
		}
		return false;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		// returns null if the task was never scheduled
		if (scheduledTask != null) {
			// Blocks until the scheduled run finishes; for a `Runnable` task the value yielded is
			// null.
			return scheduledTask.get();
		}
		return null;
	}

	@Override
	public Object get(final long timeout, final TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		// returns null if the task was never scheduled
		if (scheduledTask != null) {
			return scheduledTask.get(timeout, unit);
		}
		return null;
	}
}
