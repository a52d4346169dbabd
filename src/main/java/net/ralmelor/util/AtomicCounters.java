/*
 * Holds three `LongAdder` counters whose additions also flow up through an optional chain of
 * parent counters, so a parent totals all of its children.
 */
package net.ralmelor.util;

import java.util.concurrent.atomic.LongAdder;

public final class AtomicCounters {
	private final Number[] counters = { new LongAdder(), new LongAdder(), new LongAdder() };
	private final AtomicCounters superCounters;

	public AtomicCounters() {
		superCounters = null;
	}

	public AtomicCounters(final AtomicCounters superCounters) {
		this.superCounters = superCounters;
	}

	/**
	 * Each addition climbs the whole parent chain, so one call updates every ancestor.
	 */
	private void addindex(final int index, final long value) {
		((LongAdder) counters[index]).add(value);
		if (superCounters != null) {
			superCounters.addindex(index, value);
		}
	}

	public void add(final long count) {
		if (count != 0) {
			addindex(0, count);
		}
	}

	public void add(final long... counts) {
		// Only the first three values count; extra values are ignored and zeros are skipped.
		for (int i = 0; i < Math.min(3, counts.length); i++) {
			if (counts[i] != 0) {
				addindex(i, counts[i]);
			}
		}
	}

	public void add(@SuppressWarnings("hiding") final AtomicCounters counts) {
		for (int i = 0; i < 3; i++) {
			long count;
			if ((count = counts.counters[i].longValue()) != 0) {
				addindex(i, count);
			}
		}
	}

	/**
	 * Clears only this object's counters; parent totals keep what was already added.
	 */
	public void reset() {
		for (int i = 0; i < 3; i++) {
			((LongAdder) counters[i]).reset();
		}
	}

	/**
	 * Returns the live array itself, so callers see later updates.
	 */
	public Number[] getNumbers() {
		return counters;
	}
}
